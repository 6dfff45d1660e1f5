/*
 * Maps a product in def_product with its names, numbers, prices, stock, payment options, media,
 * specs, presale, group-buy, schedule and sale-state fields. The constructor creates an ObjectId
 * and copies its hex form into product_id, set_id keeps the two in step and also accepts null, and
 * spec_list starts as an empty JSONArray. Getters return the held objects, not copies, and
 * toString serializes the whole bean with fastjson.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品（product_id 即 _id 的十六进制串）
 */
@Document(collection = "def_product")
public class Product {
    /**
     * Generated at construction, so a Spring Data save writes this key rather than letting MongoDB
     * pick one.
     */
    @Id
    private ObjectId _id;
    /**
     * Equals _id.toHexString() after construction or set_id, i.e. 24 lowercase hex characters, but
     * setProduct_id can change it alone.
     */
    private String product_id;
    private String product_name;
    private String product_short_name;
    private String product_no;
    private String sku_no;
    private String product_type;
    /**
     * Array, so a product can sit under several categories.
     */
    private JSONArray category_id;
    private String brand_name;
    private String class_name;
    /**
     * Prices are Doubles: sums such as 0.1 + 0.2 give 0.30000000000000004, so round before showing
     * or comparing amounts, and null means unset.
     */
    private Double product_price;
    private Double original_price;
    private Double product_low_price;
    private Double cost_price;
    private Double lowest_product_price;
    private Double discount_rate;
    /**
     * product_num and stock_num are strings, unlike the Integer qty, so they must be parsed before
     * arithmetic, and parsing fails on non-numeric text.
     */
    private String product_num;
    private String stock_num;
    /** 已售数量 */
    private Integer qty;
    /** 0:不限 1：仅限在线支付 2：仅限现货交易 */
    private String pay_type;
    /**
     * Kept as a separate string beside pay_type; this class does not derive one from the other.
     */
    private String is_online_pay;
    private String can_bankroll;
    private String first_image_url;
    /**
     * Array of image entries; first_image_url is a separate string and is not filled from it here.
     */
    private JSONArray product_image_url;
    private String product_video_url;
    /**
     * Camel-case name, so both MongoDB and fastjson use the key firstSpecificationItem instead of
     * a snake_case one.
     */
    private JSONArray firstSpecificationItem;
    /**
     * product_url and product_description are arrays, while graphic_desc is a single string.
     */
    private JSONArray product_url;
    private JSONArray product_description;
    private String graphic_desc;
    /** 商品规格 [{spec_id, value_list:[{spec_item_id}]}] */
    private JSONArray spec_list = new JSONArray();
    /**
     * attribute, product_match and product_label are typed Object, so they hold whatever the
     * mapper or parser produced, and callers must check the runtime type before casting.
     */
    private Object attribute;
    private Object product_match;
    private Object product_label;
    private String set_type;
    private String automatic_receive_time;
    /**
     * Presale flag, day count and date are all strings; days must be parsed before use in date
     * arithmetic.
     */
    private String is_presell;
    private String presell_days;
    private String presell_date;
    /**
     * Separate string id, not derived from _id.
     */
    private String product_offline_id;
    /** 拼团组合信息 [{product_id, sku_id}] */
    private JSONArray group_info;
    /**
     * Free-form JSONObject whose keys this class does not check.
     */
    private JSONObject product_reback_time;
    private JSONObject recurrence;
    /**
     * Camel-case key recurrenceList, stored alongside the snake_case recurrence object.
     */
    private JSONArray recurrenceList;
    /**
     * Stored as a string, not as an ObjectId.
     */
    private String promotion_activity_id;
    /** 上下架（上架：1 下架：3） */
    private Integer on_sale;
    /**
     * Sale times are strings; comparing them by text gives time order only for one fixed-width
     * format.
     */
    private String on_sale_time;
    private String off_sale_time;
    /** 是否展示到小程序 Y/N */
    private String can_mini_show;
    /** 是否拼团商品 Y/N */
    private String is_group;
    private String is_to_outer;
    /**
     * status is a separate string from on_sale and is_active; nothing here keeps them consistent.
     */
    private String status;
    /** 是否有效 Y/N */
    private String is_active;
    /**
     * corp_code and user_id are strings matched by text against the same-named fields in other
     * collections.
     */
    private String corp_code;
    private String user_id;
    private String creator_id;
    /**
     * Audit dates are strings, not dates, so range queries follow text order.
     */
    private String created_date;
    private String modifier_id;
    private String modified_date;

    /**
     * Runs for every new Product, so product_id is set before the first save.
     */
    public Product() {
        _id = new ObjectId();
        // Hex form of the key just created, so the two fields start equal.
        product_id = _id.toHexString();
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
        // A null _id clears product_id instead of throwing; a non-null one gives its 24-character
        // hex text.
        this.product_id = _id == null ? null : _id.toHexString();
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        // Changes product_id only; _id keeps its value, so toString and queries may then show two
        // different ids.
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_short_name() {
        return product_short_name;
    }

    public void setProduct_short_name(String product_short_name) {
        this.product_short_name = product_short_name;
    }

    public String getProduct_no() {
        return product_no;
    }

    public void setProduct_no(String product_no) {
        this.product_no = product_no;
    }

    public String getSku_no() {
        return sku_no;
    }

    public void setSku_no(String sku_no) {
        this.sku_no = sku_no;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public JSONArray getCategory_id() {
        // Returns the held array; edits by the caller change this product.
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

    public Double getProduct_price() {
        return product_price;
    }

    public void setProduct_price(Double product_price) {
        // Stores the boxed value as given; no rounding or range check happens here.
        this.product_price = product_price;
    }

    public Double getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(Double original_price) {
        this.original_price = original_price;
    }

    public Double getProduct_low_price() {
        return product_low_price;
    }

    public void setProduct_low_price(Double product_low_price) {
        this.product_low_price = product_low_price;
    }

    public Double getCost_price() {
        return cost_price;
    }

    public void setCost_price(Double cost_price) {
        this.cost_price = cost_price;
    }

    public Double getLowest_product_price() {
        return lowest_product_price;
    }

    public void setLowest_product_price(Double lowest_product_price) {
        this.lowest_product_price = lowest_product_price;
    }

    public Double getDiscount_rate() {
        return discount_rate;
    }

    public void setDiscount_rate(Double discount_rate) {
        this.discount_rate = discount_rate;
    }

    public String getProduct_num() {
        return product_num;
    }

    public void setProduct_num(String product_num) {
        this.product_num = product_num;
    }

    public String getStock_num() {
        return stock_num;
    }

    public void setStock_num(String stock_num) {
        this.stock_num = stock_num;
    }

    public Integer getQty() {
        // May return null when no sold count was set; unboxing it then throws
        // NullPointerException.
        return qty;
    }

    public void setQty(Integer qty) {
        this.qty = qty;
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

    public String getCan_bankroll() {
        return can_bankroll;
    }

    public void setCan_bankroll(String can_bankroll) {
        this.can_bankroll = can_bankroll;
    }

    public String getFirst_image_url() {
        return first_image_url;
    }

    public void setFirst_image_url(String first_image_url) {
        this.first_image_url = first_image_url;
    }

    public JSONArray getProduct_image_url() {
        // Returns the held array itself; the caller's edits change this product.
        return product_image_url;
    }

    public void setProduct_image_url(JSONArray product_image_url) {
        this.product_image_url = product_image_url;
    }

    public String getProduct_video_url() {
        return product_video_url;
    }

    public void setProduct_video_url(String product_video_url) {
        this.product_video_url = product_video_url;
    }

    public JSONArray getFirstSpecificationItem() {
        return firstSpecificationItem;
    }

    public void setFirstSpecificationItem(JSONArray firstSpecificationItem) {
        this.firstSpecificationItem = firstSpecificationItem;
    }

    public JSONArray getProduct_url() {
        return product_url;
    }

    public void setProduct_url(JSONArray product_url) {
        this.product_url = product_url;
    }

    public JSONArray getProduct_description() {
        return product_description;
    }

    public void setProduct_description(JSONArray product_description) {
        this.product_description = product_description;
    }

    public String getGraphic_desc() {
        return graphic_desc;
    }

    public void setGraphic_desc(String graphic_desc) {
        this.graphic_desc = graphic_desc;
    }

    public JSONArray getSpec_list() {
        // Non-null right after construction because the field starts as an empty array;
        // setSpec_list(null) can make it null.
        return spec_list;
    }

    public void setSpec_list(JSONArray spec_list) {
        // Replaces the whole array reference; later edits to the passed array show up in this
        // product.
        this.spec_list = spec_list;
    }

    public Object getAttribute() {
        return attribute;
    }

    public void setAttribute(Object attribute) {
        this.attribute = attribute;
    }

    public Object getProduct_match() {
        return product_match;
    }

    public void setProduct_match(Object product_match) {
        this.product_match = product_match;
    }

    public Object getProduct_label() {
        return product_label;
    }

    public void setProduct_label(Object product_label) {
        this.product_label = product_label;
    }

    public String getSet_type() {
        return set_type;
    }

    public void setSet_type(String set_type) {
        this.set_type = set_type;
    }

    public String getAutomatic_receive_time() {
        return automatic_receive_time;
    }

    public void setAutomatic_receive_time(String automatic_receive_time) {
        this.automatic_receive_time = automatic_receive_time;
    }

    public String getIs_presell() {
        return is_presell;
    }

    public void setIs_presell(String is_presell) {
        this.is_presell = is_presell;
    }

    public String getPresell_days() {
        return presell_days;
    }

    public void setPresell_days(String presell_days) {
        this.presell_days = presell_days;
    }

    public String getPresell_date() {
        return presell_date;
    }

    public void setPresell_date(String presell_date) {
        this.presell_date = presell_date;
    }

    public String getProduct_offline_id() {
        return product_offline_id;
    }

    public void setProduct_offline_id(String product_offline_id) {
        this.product_offline_id = product_offline_id;
    }

    public JSONArray getGroup_info() {
        // Returns the held array, or null when no group info was set.
        return group_info;
    }

    public void setGroup_info(JSONArray group_info) {
        this.group_info = group_info;
    }

    public JSONObject getProduct_reback_time() {
        // Returns the held JSONObject, or null when none was set.
        return product_reback_time;
    }

    public void setProduct_reback_time(JSONObject product_reback_time) {
        this.product_reback_time = product_reback_time;
    }

    public JSONObject getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(JSONObject recurrence) {
        this.recurrence = recurrence;
    }

    public JSONArray getRecurrenceList() {
        // Returns the held array; recurrence and recurrenceList are independent and are not synced
        // here.
        return recurrenceList;
    }

    public void setRecurrenceList(JSONArray recurrenceList) {
        this.recurrenceList = recurrenceList;
    }

    public String getPromotion_activity_id() {
        return promotion_activity_id;
    }

    public void setPromotion_activity_id(String promotion_activity_id) {
        this.promotion_activity_id = promotion_activity_id;
    }

    public Integer getOn_sale() {
        // Boxed Integer; the documented codes 1 and 3 are not checked here, so any number or null
        // can be stored.
        return on_sale;
    }

    public void setOn_sale(Integer on_sale) {
        this.on_sale = on_sale;
    }

    public String getOn_sale_time() {
        return on_sale_time;
    }

    public void setOn_sale_time(String on_sale_time) {
        this.on_sale_time = on_sale_time;
    }

    public String getOff_sale_time() {
        return off_sale_time;
    }

    public void setOff_sale_time(String off_sale_time) {
        this.off_sale_time = off_sale_time;
    }

    public String getCan_mini_show() {
        return can_mini_show;
    }

    public void setCan_mini_show(String can_mini_show) {
        // Stores any string; the documented Y/N values are not enforced.
        this.can_mini_show = can_mini_show;
    }

    public String getIs_group() {
        return is_group;
    }

    public void setIs_group(String is_group) {
        this.is_group = is_group;
    }

    public String getIs_to_outer() {
        return is_to_outer;
    }

    public void setIs_to_outer(String is_to_outer) {
        this.is_to_outer = is_to_outer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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
        // fastjson serializes through the getters, so each key is the property name, e.g.
        // getProduct_price gives "product_price", and null-valued fields are left out by default.
        return JSON.toJSONString(this);
    }
}
