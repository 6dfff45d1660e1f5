/*
 * A MongoDB document in def_sku_flow that records one stock movement for a product SKU. It holds
 * the kind of change, its source, a quantity, a left-stock figure, the corp code, and the creator
 * and time. The accessors copy values in and out without validation, so all rules for filling
 * these records belong to the callers.
 */
package kr.soltadex.business.entity.stock;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 条码库存流水
 */
@Document(collection = "def_sku_flow")
public class SkuFlow {
    /**
     * Spring Data maps this field to the document _id; it stays null until it is assigned or the
     * document is saved.
     */
    @Id
    private ObjectId _id;
    private String product_id;
    private String sku_id;
    /** replace/replaceNew/accumulation */
    private String type;
    private String source;
    /**
     * Both counts are boxed Integers, so a field missing from the stored document reads back as
     * null, and unboxing it into int arithmetic throws NullPointerException.
     */
    private Integer stock_num;
    private Integer left_stock;
    /**
     * corp_code and creator_id are plain strings; nothing here checks them.
     */
    private String corp_code;
    private String creator_id;
    /**
     * created_date is text, so ordering flows by time depends on every writer using the same
     * format.
     */
    private String created_date;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getStock_num() {
        return stock_num;
    }

    public void setStock_num(Integer stock_num) {
        this.stock_num = stock_num;
    }

    public Integer getLeft_stock() {
        return left_stock;
    }

    public void setLeft_stock(Integer left_stock) {
        this.left_stock = left_stock;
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
}
