package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * 线下（Leysen）接口工具
 */
public class LeysenApiUtil {
    /** 取 token 的接口路径 */
    private static final String TOKEN_PATH = "/leysen/thrid/getToken";

    /**
     * 用 appName、appKey 换取 token：把 request POST 到 baseUrl 的取 token 接口，返回解析后的应答（含 token）
     */
    public static JSONObject getToken(JSONObject request, String baseUrl) throws IOException {
        try (Response response = new HttpClient().post(baseUrl + TOKEN_PATH, request.toJSONString())) {
            return JSONObject.parseObject(response.body().string());
        }
    }
}
