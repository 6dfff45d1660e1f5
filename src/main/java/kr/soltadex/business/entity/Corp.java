/*
 * Maps one enterprise record in the MongoDB collection def_corp: an ObjectId key plus string
 * fields for corp code, app identity, keys, offline address, active flag and creator, each read
 * and written through a plain getter and setter with no derived values.
 */
package kr.soltadex.business.entity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 企业
 */
@Document(collection = "def_corp")
public class Corp {
    /**
     * Filled with a new ObjectId on insert when left null; set_id only replaces it and, unlike
     * Product or Material, derives no other field.
     */
    @Id
    private ObjectId _id;
    /**
     * corp_code is a string here and in the other entities that carry it, so records are matched
     * by equal text.
     */
    private String corp_code;
    private String app_name;
    private String app_id;
    private String hash;
    private String access_key;
    private String app_key;
    private String offline_url;
    /**
     * Active flag kept as a string, so checks compare text rather than a boolean.
     */
    private String is_active;
    private String creator_id;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public String getApp_key() {
        return app_key;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getOffline_url() {
        return offline_url;
    }

    public void setOffline_url(String offline_url) {
        this.offline_url = offline_url;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }
}
