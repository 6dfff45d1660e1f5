/*
 * Maps one barcode entry of a seckill activity in rel_seckill_activity, tying a product and SKU to
 * the activity document through activity_id and holding that entry's seckill price and its
 * original and remaining stock.
 */
package kr.soltadex.business.entity.activity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 秒杀活动条码
 */
@Document(collection = "rel_seckill_activity")
public class RelSeckillActivity {
    @Id
    private ObjectId _id;
    /** 秒杀活动(def_seckill_activity)的 _id */
    private ObjectId activity_id;
    /**
     * product_id and sku_id are strings while activity_id is an ObjectId, so a query must use the
     * matching type for each.
     */
    private String product_id;
    private String sku_id;
    /**
     * Double price; round before showing money values.
     */
    private Double seckill_price;
    /**
     * Stocks are boxed Integers: null means unset, and unboxing null, e.g. in surplus_stock - 1,
     * throws NullPointerException.
     */
    private Integer original_stock;
    /** 剩余库存 */
    private Integer surplus_stock;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public ObjectId getActivity_id() {
        return activity_id;
    }

    public void setActivity_id(ObjectId activity_id) {
        this.activity_id = activity_id;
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

    public Double getSeckill_price() {
        return seckill_price;
    }

    public void setSeckill_price(Double seckill_price) {
        this.seckill_price = seckill_price;
    }

    public Integer getOriginal_stock() {
        return original_stock;
    }

    public void setOriginal_stock(Integer original_stock) {
        this.original_stock = original_stock;
    }

    public Integer getSurplus_stock() {
        return surplus_stock;
    }

    public void setSurplus_stock(Integer surplus_stock) {
        this.surplus_stock = surplus_stock;
    }
}
