/*
 * Maps one sellable variant of a product to the def_sku collection. It holds the variant's
 * product_id, code and external id, the spec values that define it, five prices, a stock figure,
 * refund and pickup flags, store conditions, an active flag that starts as "Y", a corp_code and
 * audit stamps. The spec_array entries refer to spec items by spec_item_id, which is the hex form
 * of a SpecItem's _id. The class only holds values and computes nothing from them.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSONArray;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品条码（SKU）
 */
@Document(collection = "def_sku")
public class Sku {
    @Id
    private ObjectId _id;
    /**
     * A plain product id string; the sku does not embed or check the product.
     */
    private String product_id;
    private String code;
    /** 外部条码（库存同步按此匹配） */
    private String outter_id;
    /** 规格值 [{spec_id, spec_item_id}] */
    private JSONArray spec_array;
    /**
     * Prices are Doubles, so sums follow binary floating point: 0.1 + 0.2 gives
     * 0.30000000000000004, and a total shown to users must be rounded first.
     */
    private Double price;
    private Double market_price;
    private Double original_price;
    private Double current_price;
    private Double cost_price;
    /**
     * Stock held on the sku itself, separate from the per-team stock_num records in
     * def_product_stock; nothing here keeps the two in agreement.
     */
    private Integer stock;
    /**
     * Flags are stored as Strings, so tests compare text, and a null value matches no flag value.
     */
    private String can_refund;
    private String need_self_pickup;
    /**
     * A JSONArray, stored as a BSON array; this class does not set the shape of its elements.
     */
    private JSONArray store_condition;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOutter_id() {
        return outter_id;
    }

    public void setOutter_id(String outter_id) {
        this.outter_id = outter_id;
    }

    public JSONArray getSpec_array() {
        return spec_array;
    }

    public void setSpec_array(JSONArray spec_array) {
        this.spec_array = spec_array;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getMarket_price() {
        return market_price;
    }

    public void setMarket_price(Double market_price) {
        this.market_price = market_price;
    }

    public Double getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(Double original_price) {
        this.original_price = original_price;
    }

    public Double getCurrent_price() {
        return current_price;
    }

    public void setCurrent_price(Double current_price) {
        this.current_price = current_price;
    }

    public Double getCost_price() {
        return cost_price;
    }

    public void setCost_price(Double cost_price) {
        this.cost_price = cost_price;
    }

    public Integer getStock() {
        return stock;
    }

    public void setStock(Integer stock) {
        this.stock = stock;
    }

    public String getCan_refund() {
        return can_refund;
    }

    public void setCan_refund(String can_refund) {
        this.can_refund = can_refund;
    }

    public String getNeed_self_pickup() {
        return need_self_pickup;
    }

    public void setNeed_self_pickup(String need_self_pickup) {
        this.need_self_pickup = need_self_pickup;
    }

    public JSONArray getStore_condition() {
        return store_condition;
    }

    public void setStore_condition(JSONArray store_condition) {
        this.store_condition = store_condition;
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
