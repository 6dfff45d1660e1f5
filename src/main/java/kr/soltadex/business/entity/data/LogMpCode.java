/*
 * Maps one mini-program code share record in log_mp_code, storing a type, the share parameters as
 * a fastjson JSONObject, a read flag and a creation time.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 小程序码分享记录
 */
@Document(collection = "log_mp_code")
public class LogMpCode {
    @Id
    private ObjectId _id;
    private String type;
    /** 分享参数（s_uid、product_id、product_price、can_mini_show 等） */
    private JSONObject param;
    /**
     * Read flag kept as a string, so updates and queries compare text values.
     */
    private String is_read;
    private String created_time;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getParam() {
        // Returns the held JSONObject itself, so a caller's changes alter this record before it is
        // saved.
        return param;
    }

    public void setParam(JSONObject param) {
        this.param = param;
    }

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }
}
