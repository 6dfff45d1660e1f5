/*
 * Maps one stock record to the def_product_stock collection, tying a stock_num to a product, a sku
 * and a team. It also holds a type, a remark, an active flag that starts as "Y", a corp_code and
 * audit stamps. It is a getter/setter bean without checks, and toString renders it as JSON with
 * fastjson.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品库存记录（type 为 manualSet 的是人工设置的库存）
 */
@Document(collection = "def_product_stock")
public class ProductStock {
    @Id
    private ObjectId _id;
    /**
     * The product, sku and team ids together say which stock this record concerns. They are plain
     * strings, and nothing here checks that the sku belongs to the product.
     */
    private String product_id;
    private String sku_id;
    private String team_id;
    private String type;
    /**
     * An Integer, so null means unset and is distinct from a recorded 0; unboxing a null into an
     * int throws NullPointerException.
     */
    private Integer stock_num;
    /** 修改前的库存 */
    private String reamrk;
    /** 是否有效 Y/N */
    private String is_active = "Y";
    private String corp_code;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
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

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getStock_num() {
        return stock_num;
    }

    public void setStock_num(Integer stock_num) {
        this.stock_num = stock_num;
    }

    /**
     * Returns the remark as a String even though it holds a stock figure, so comparing it with
     * stock_num, for example "12" against 10, needs Integer.parseInt first.
     */
    public String getReamrk() {
        return reamrk;
    }

    public void setReamrk(String reamrk) {
        this.reamrk = reamrk;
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

    @Override
    public String toString() {
        // Uses fastjson's default serialization through the getters, so null fields are omitted
        // from the output.
        return JSON.toJSONString(this);
    }
}
