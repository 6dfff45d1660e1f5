/*
 * Stand-in, not part of the service: a small HTTP server that plays the other kr.soltadex services
 * (team, user, activity, ui, wechat, message) and the express-query API for local runs and tests.
 * Each path takes the JSON body the agents send and answers in the DataResponse shape.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class StubServer {
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    /** A path that answers the request's data with a DataResponse; a null answer is FAILED. */
    public void service(String path, Function<JSONObject, JSONObject> handler) {
        raw(path, body -> {
            JSONObject request = JSON.parseObject(body);
            JSONObject data = request == null || request.getJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
            JSONObject answer = handler.apply(data);
            JSONObject response = new JSONObject();
            response.put("status", answer == null ? "FAILED" : "SUCCESS");
            response.put("code", answer == null ? "-1" : "0");
            response.put("data", answer == null ? new JSONObject() : answer);
            return response.toJSONString();
        });
    }

    /** A path that answers the raw body (or the query string of a GET) with raw JSON text. */
    public void raw(String path, Function<String, String> handler) {
        server.createContext(path, exchange -> {
            String body = "GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery() : read(exchange.getRequestBody());
            byte[] out = handler.apply(body).getBytes(StandardCharsets.UTF_8);
            reply(exchange, out);
        });
    }

    public static String query(String rawQuery, String name) {
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                try {
                    return URLDecoder.decode(kv[1], "UTF-8");
                } catch (IOException e) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
