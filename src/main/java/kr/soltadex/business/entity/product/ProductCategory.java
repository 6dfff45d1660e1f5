/*
 * Maps one product category to the def_product_category collection and keeps category_id equal to
 * the hex form of _id. The constructor creates a fresh ObjectId and copies its hex string, and
 * set_id repeats that copy, so the two stay in step unless setCategory_id is called with a
 * different value. Categories form a tree through parent_id, and is_active starts as "Y" on every
 * instance built in code.
 */
package kr.soltadex.business.entity.product;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品分类（category_id 即 _id 的十六进制串；parent_id 为上级分类的 category_id）
 */
@Document(collection = "def_product_category")
public class ProductCategory {
    @Id
    private ObjectId _id;
    private String category_id;
    private String name;
    private String parent_id;
    /** 排序等级，值越小越靠前 */
    private Integer level;
    /** 分类图片 */
    private String url;
    /** 是否显示 Y/N */
    private String display;
    /** 是否有效 Y/N */
    private String is_active = "Y";
    private String corp_code;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ProductCategory() {
        // The id is generated here rather than on insert, so a new category's id is known, and can
        // serve as a parent_id for children, before it is saved.
        _id = new ObjectId();
        // toHexString gives 24 lowercase hex characters, one pair for each of the ObjectId's 12
        // bytes.
        category_id = _id.toHexString();
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
        // A null id clears category_id too instead of throwing, which keeps the pair consistent.
        this.category_id = _id == null ? null : _id.toHexString();
    }

    public String getCategory_id() {
        return category_id;
    }

    /**
     * Sets the string alone without checking it against _id, so a mismatched value breaks the
     * equality that the constructor and set_id maintain.
     */
    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }

    public String getModified_date() {
        return modified_date;
    }

    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }
}
