/*
 * The common request envelope: call metadata such as method, sign, timestamp and access_key, the
 * login user and corp, and a JSON data payload. Each setter returns this, so a request can be
 * built in one chain. Nothing here checks any field, including the signature.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口统一请求体
 */
public class DataRequest {
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;
    /**
     * Underscored field names make the property names derived from the getters match snake_case
     * JSON keys.
     */
    private String access_key;
    /**
     * login_user_id and login_corp_code are ordinary settable fields; this class does not fill
     * them.
     */
    private String login_user_id;
    private String login_corp_code;
    /**
     * getData returns the stored JSONObject itself, not a copy, so a caller's changes are visible
     * to anyone else holding the request.
     */
    private JSONObject data;

    public String getId() {
        return id;
    }

    public DataRequest setId(String id) {
        this.id = id;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public DataRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getSign() {
        return sign;
    }

    public DataRequest setSign(String sign) {
        this.sign = sign;
        return this;
    }

    public String getSource() {
        return source;
    }

    public DataRequest setSource(String source) {
        this.source = source;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public DataRequest setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getAccess_key() {
        return access_key;
    }

    public DataRequest setAccess_key(String access_key) {
        this.access_key = access_key;
        return this;
    }

    public String getLogin_user_id() {
        return login_user_id;
    }

    public DataRequest setLogin_user_id(String login_user_id) {
        this.login_user_id = login_user_id;
        return this;
    }

    public String getLogin_corp_code() {
        return login_corp_code;
    }

    public DataRequest setLogin_corp_code(String login_corp_code) {
        this.login_corp_code = login_corp_code;
        return this;
    }

    public JSONObject getData() {
        return data;
    }

    public DataRequest setData(JSONObject data) {
        this.data = data;
        return this;
    }
}
