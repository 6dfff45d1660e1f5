/*
 * Stand-in, not part of the service: jisuapi's express query (GET /express/query?appkey&type&number).
 * Parcels come from express.json by number; a parcel is found when the type is its type or "auto".
 * Answers {status "0", msg "ok", result {number, type, list[{time, status}], deliverystatus, issign, ...}};
 * a missing appkey is status "101", an unknown parcel status "205", each with its msg.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class ExpressStub {

    public static void register(StubServer server) throws IOException {
        JSONObject parcels = JSON.parseObject(StubServer.resource("express.json"));
        server.raw("/express/query", query -> {
            String type = StubServer.query(query, "type");
            JSONObject parcel = parcels.getJSONObject(String.valueOf(StubServer.query(query, "number")));
            JSONObject answer = new JSONObject(true);
            String appkey = StubServer.query(query, "appkey");
            if (appkey == null || appkey.isEmpty()) {
                answer.put("status", "101");
                answer.put("msg", "APPKEY为空或不存在");
                answer.put("result", "");
            } else if (parcel == null || !("auto".equalsIgnoreCase(type) || parcel.getString("type").equalsIgnoreCase(type))) {
                answer.put("status", "205");
                answer.put("msg", "没有信息");
                answer.put("result", "");
            } else {
                answer.put("status", "0");
                answer.put("msg", "ok");
                answer.put("result", parcel);
            }
            return answer.toJSONString();
        });
    }
}
