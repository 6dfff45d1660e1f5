/*
 * A MongoDB document in def_sku_stock that holds the stock of one product SKU: the stock that was
 * set, the stock left, where the figure came from, an active flag, the corp code and audit fields.
 * It only carries data. Its accessors neither compare the two stock figures nor keep them in step.
 * Any rule, such as the left stock staying within the set stock, has to be kept by whoever writes
 * the record.
 */
package kr.soltadex.business.entity.stock;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 条码库存
 */
@Document(collection = "def_sku_stock")
public class SkuStock {
    /**
     * Spring Data maps this field to the MongoDB _id. It is separate from sku_stock_id, and
     * nothing here keeps the two related.
     */
    @Id
    private ObjectId _id;
    /**
     * A second identifier held as a plain string next to _id. It has no annotation, so it is never
     * filled automatically.
     */
    private String sku_stock_id;
    private String product_id;
    private String sku_id;
    /** 设置的库存 */
    private Integer original_stock;
    /** 剩余库存 */
    private Integer left_stock;
    /** 来源 background/sys */
    private String source;
    /**
     * The active flag is a string, not a boolean, so readers must compare it with the exact text
     * the writers store. A null flag fails any equality test against a literal.
     */
    private String is_active;
    private String corp_code;
    private String creator_id;
    /**
     * The setters do not stamp the current time, so callers must set the created and modified
     * fields themselves on each write.
     */
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getSku_stock_id() {
        return sku_stock_id;
    }

    public void setSku_stock_id(String sku_stock_id) {
        this.sku_stock_id = sku_stock_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    /**
     * Both stock figures are boxed Integers and can come back null from a document that lacks
     * them, so unboxing needs a null check.
     */
    public Integer getOriginal_stock() {
        return original_stock;
    }

    public void setOriginal_stock(Integer original_stock) {
        this.original_stock = original_stock;
    }

    public Integer getLeft_stock() {
        return left_stock;
    }

    /**
     * No bound check is made: a negative value, or one above original_stock, is stored as given.
     */
    public void setLeft_stock(Integer left_stock) {
        this.left_stock = left_stock;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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
