/*
 * A thin wrapper over one shared okhttp client. sendBufferByUrl does a GET and returns the body
 * text, closing the response itself. post sends JSON and hands back the still-open Response, which
 * the caller must close.
 */
package kr.soltadex.common.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基于 okhttp 的 HTTP 调用
 */
public class HttpClient {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /** okhttp 客户端全局共用一个（连接池、线程池） */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * GET 请求，返回响应体文本
     */
    public String sendBufferByUrl(String url) throws IOException {
        // execute is synchronous and throws IOException on a network failure. A non-2xx status is
        // not treated as an error: its body is returned like any other.
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // string() reads the whole body into memory.
            return response.body().string();
        }
    }

    /**
     * POST 一段 JSON，返回响应；调用方读完响应体（或 close）后释放连接
     */
    public Response post(String url, String json) throws IOException {
        // The body is encoded with the charset given in the media type, here UTF-8.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json)).build();
        return CLIENT.newCall(request).execute();
    }
}
