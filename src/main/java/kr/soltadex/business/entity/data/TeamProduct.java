/*
 * Maps a product as listed by one team to the def_team_product collection. Besides the product's
 * own name, sku_no, categories, brand, class and price, it carries the team's own price, per-sku
 * price and stock entries, pay settings, the listing status, a source team and source team
 * product, a commission rule and a payment account. The class is a getter/setter bean with no
 * defaults, and toString serializes the current field values with fastjson.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队商品
 */
@Document(collection = "def_team_product")
public class TeamProduct {
    /**
     * Document key; when it is left null on a new listing, the MongoDB driver generates an
     * ObjectId on insert.
     */
    @Id
    private ObjectId _id;
    private String team_id;
    private String product_id;
    private String product_name;
    private String sku_no;
    /**
     * A JSONArray, so it can hold more than one category id, and it is stored as a BSON array.
     */
    private JSONArray category_id;
    private String brand_name;
    private String class_name;
    /**
     * Prices are kept as Strings, so arithmetic or numeric comparison needs parsing first;
     * compared as text, "10.00" sorts before "9.00".
     */
    private String product_price;
    private String team_product_price;
    /** sku_id 到团队条码价格(def_team_sku)主键的映射 */
    private JSONObject team_sku_list;
    /** 设置了团队库存的条码 [{sku_id, team_id}] */
    private JSONArray team_stock_list;
    /**
     * Pay settings are plain Strings, and this class does not fix their allowed values.
     */
    private String pay_type;
    /**
     * Flags here are Strings rather than booleans, so checks compare text, as in
     * "Y".equals(getIs_force_off()); a null flag matches neither Y nor N.
     */
    private String is_online_pay;
    /** 1：上架 2：下架 */
    private String status;
    /** 是否被上级团队下架 Y/N */
    private String is_force_off;
    private String is_self_price;
    /**
     * Together with from_team_product_id, this identifies a source team and its team product
     * record as plain strings; the class enforces no link between them and any stored document.
     */
    private String from_team_id;
    private String from_team_product_id;
    /**
     * Plain id strings; nothing here loads or checks the referenced rule or account.
     */
    private String team_commission_rule_id;
    private String payment_account_id;
    private String is_self_payment_account;
    /**
     * The audit stamps are all Strings, and this class does not fill them in automatically;
     * callers set them on create and update.
     */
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

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getSku_no() {
        return sku_no;
    }

    public void setSku_no(String sku_no) {
        this.sku_no = sku_no;
    }

    public JSONArray getCategory_id() {
        return category_id;
    }

    public void setCategory_id(JSONArray category_id) {
        this.category_id = category_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getProduct_price() {
        return product_price;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public String getTeam_product_price() {
        return team_product_price;
    }

    public void setTeam_product_price(String team_product_price) {
        this.team_product_price = team_product_price;
    }

    public JSONObject getTeam_sku_list() {
        return team_sku_list;
    }

    public void setTeam_sku_list(JSONObject team_sku_list) {
        this.team_sku_list = team_sku_list;
    }

    public JSONArray getTeam_stock_list() {
        return team_stock_list;
    }

    public void setTeam_stock_list(JSONArray team_stock_list) {
        this.team_stock_list = team_stock_list;
    }

    public String getPay_type() {
        return pay_type;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public String getIs_online_pay() {
        return is_online_pay;
    }

    public void setIs_online_pay(String is_online_pay) {
        this.is_online_pay = is_online_pay;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIs_force_off() {
        return is_force_off;
    }

    public void setIs_force_off(String is_force_off) {
        this.is_force_off = is_force_off;
    }

    public String getIs_self_price() {
        return is_self_price;
    }

    public void setIs_self_price(String is_self_price) {
        this.is_self_price = is_self_price;
    }

    public String getFrom_team_id() {
        return from_team_id;
    }

    public void setFrom_team_id(String from_team_id) {
        this.from_team_id = from_team_id;
    }

    public String getFrom_team_product_id() {
        return from_team_product_id;
    }

    public void setFrom_team_product_id(String from_team_product_id) {
        this.from_team_product_id = from_team_product_id;
    }

    public String getTeam_commission_rule_id() {
        return team_commission_rule_id;
    }

    public void setTeam_commission_rule_id(String team_commission_rule_id) {
        this.team_commission_rule_id = team_commission_rule_id;
    }

    public String getPayment_account_id() {
        return payment_account_id;
    }

    public void setPayment_account_id(String payment_account_id) {
        this.payment_account_id = payment_account_id;
    }

    public String getIs_self_payment_account() {
        return is_self_payment_account;
    }

    public void setIs_self_payment_account(String is_self_payment_account) {
        this.is_self_payment_account = is_self_payment_account;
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
        // Uses fastjson defaults: the getters drive the output, null fields are omitted, and the
        // nested JSONObject and JSONArray values are written as JSON objects and arrays.
        return JSON.toJSONString(this);
    }
}
