/*
 * Stand-in, not part of the service: the kr.soltadex activity service. /activity/getActivity answers
 * the def_promotion_activity document with the asked _id as activityInfo (FAILED when there is none).
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public class ActivityStub {

    public static void register(StubServer server, MongoDatabase db) {
        server.service("/activity/getActivity", data -> {
            Document activity = db.getCollection("def_promotion_activity").find(StubServer.byId(data.getString("id"))).first();
            if (activity == null) {
                return null;
            }
            JSONObject answer = new JSONObject();
            answer.put("activityInfo", StubServer.json(activity));
            return answer;
        });
    }
}
