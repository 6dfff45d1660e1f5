/*
 * Stand-in, not part of the service: a small HTTP server that plays the other kr.soltadex services
 * (team, user, activity, ui, wechat, message) and the express-query API for local runs and tests.
 * Each path takes the JSON body the agents send and answers in the DataResponse shape.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class StubServer {
    private final HttpServer server;
    private final Map<String, Function<String, String>> handlers = new ConcurrentHashMap<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    /** A path that answers the request's data with a DataResponse; a null answer is FAILED, with no data. */
    public void service(String path, Function<JSONObject, JSONObject> handler) {
        raw(path, body -> {
            JSONObject request = JSON.parseObject(body);
            JSONObject data = request == null || request.getJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
            JSONObject answer = handler.apply(data);
            JSONObject response = new JSONObject();
            response.put("status", answer == null ? "FAILED" : "SUCCESS");
            response.put("code", answer == null ? "-1" : "0");
            response.put("data", answer);
            return response.toJSONString();
        });
    }

    /** A path that answers the raw body (or the query string of a GET or an empty POST) with raw JSON text. */
    public void raw(String path, Function<String, String> handler) {
        handlers.put(path, handler);
    }

    /** Routes by path. */
    private void dispatch(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        Function<String, String> handler = handlers.get(path);
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = read(exchange.getRequestBody());
        if (body.isEmpty()) {
            body = uri.getRawQuery();
        }
        String answer;
        try {
            answer = handler.apply(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        reply(exchange, answer.getBytes(StandardCharsets.UTF_8));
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

    /** A stored document as JSON: ObjectIds become their hex strings, nested documents and lists likewise. */
    public static Object json(Object value) {
        if (value instanceof ObjectId) {
            return ((ObjectId) value).toHexString();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.add(json(item));
            }
            return array;
        }
        return value;
    }

    public static JSONObject json(Document document) {
        return (JSONObject) json((Object) document);
    }

    /** Matches an _id given as hex string, whether stored as ObjectId or as string. */
    public static Bson byId(String id) {
        return id != null && ObjectId.isValid(id)
                ? Filters.or(Filters.eq("_id", new ObjectId(id)), Filters.eq("_id", id)) : Filters.eq("_id", id);
    }

    /** Records a call that only has effects elsewhere, so tests can see it; answers an empty data. */
    public static JSONObject record(MongoDatabase db, String collection, JSONObject data) {
        db.getCollection(collection).insertOne(Document.parse(data.toJSONString()));
        return new JSONObject();
    }

    /** A text resource of the stand-ins (stubs/src/main/resources). */
    public static String resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            return read(in);
        }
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
