package kr.soltadex.data;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Base of the tests: the real application, started against the stand-ins, called over HTTP.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ContextConfiguration(initializers = StandIns.class)
public abstract class ServiceTest {
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected MongoTemplate mongoTemplate;

    /** POSTs a DataRequest with the given data (and login user / corp) and answers the DataResponse. */
    protected JSONObject post(String path, JSONObject data, String userId, String corpCode) {
        return JSON.parseObject(postText(path, data, userId, corpCode));
    }

    protected JSONObject post(String path, JSONObject data) {
        return post(path, data, null, null);
    }

    /** The same POST, answering the response body as it came. */
    protected String postText(String path, JSONObject data, String userId, String corpCode) {
        JSONObject request = new JSONObject();
        request.put("id", "test");
        // fastjson leaves null values out when serialising, so with no user or corp the request
        // has no login_user_id or login_corp_code key at all.
        request.put("login_user_id", userId);
        request.put("login_corp_code", corpCode);
        request.put("data", data);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return rest.postForObject(path, new HttpEntity<>(request.toJSONString(), headers), String.class);
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /** A request's data from key, value pairs; a null value leaves its key out. */
    protected static JSONObject data(Object... keyValues) {
        // The ordered form keeps the keys in the order given.
        JSONObject data = new JSONObject(true);
        // Pairs are read two at a time: an odd count throws on the missing value, and a non-String
        // key throws on the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                data.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return data;
    }

    /** The first document of the collection matching the query, waited for up to 10 s (the service writes it in a thread of its own); null if none came. */
    protected DBObject await(String collection, DBObject query) throws InterruptedException {
        DBObject found = mongoTemplate.getCollection(collection).findOne(query);
        // 100 polls with 100 ms between them is about 10 s, plus the time of each query.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(100);
            found = mongoTemplate.getCollection(collection).findOne(query);
        }
        return found;
    }

    protected static String id() {
        // A fresh 24-hex-digit id on each call, so tests sharing one database never collide.
        return new ObjectId().toHexString();
    }

    protected static void assertSuccess(JSONObject answer) {
        // The whole answer becomes the failure message, so a refusal shows its msg.
        assertEquals(answer.toJSONString(), "SUCCESS", answer.getString("status"));
    }
}
