/*
 * The common response envelope: status, code, message, id and a JSON data payload. Each setter
 * returns this, so a response can be built in one chain, as CommonExceptionHandler does.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口统一返回体
 */
public class DataResponse {
    /**
     * Stays null unless set; fastjson writes the enum by its name.
     */
    private Status status;
    private String code;
    private String msg;
    private String id;
    private JSONObject data;

    public Status getStatus() {
        return status;
    }

    public DataResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getCode() {
        return code;
    }

    public DataResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public DataResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getId() {
        return id;
    }

    public DataResponse setId(String id) {
        this.id = id;
        return this;
    }

    public JSONObject getData() {
        return data;
    }

    public DataResponse setData(JSONObject data) {
        this.data = data;
        return this;
    }
}
