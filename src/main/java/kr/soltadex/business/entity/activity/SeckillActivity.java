/*
 * Maps a seckill activity in def_seckill_activity: its ObjectId key, which rel_seckill_activity
 * rows point to via activity_id, plus product_id, status and is_active strings.
 */
package kr.soltadex.business.entity.activity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 秒杀活动
 */
@Document(collection = "def_seckill_activity")
public class SeckillActivity {
    @Id
    private ObjectId _id;
    private String product_id;
    /** 1：进行中 */
    private String status;
    /**
     * Flag held as a string, like status, whose documented value "1" must be compared as the text
     * "1", not the number 1.
     */
    private String is_active;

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
}
