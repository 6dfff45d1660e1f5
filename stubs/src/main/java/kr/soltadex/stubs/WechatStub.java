/*
 * Stand-in, not part of the service: the kr.soltadex wechat service's material list, i.e. WeChat's
 * batchget_material for news. /wechat/material/getBatchMaterial pages (offset, count) through the news
 * of the asked public_appid kept in wechat-news.json; an unknown app id has none.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class WechatStub {

    public static void register(StubServer server) throws IOException {
        JSONObject newsByApp = JSON.parseObject(StubServer.resource("wechat-news.json"));
        server.service("/wechat/material/getBatchMaterial", data -> {
            JSONArray news = newsByApp.getJSONArray(data.getString("public_appid"));
            if (news == null || !"news".equals(data.getString("material_type"))) {
                news = new JSONArray();
            }
            int offset = Math.min(data.getIntValue("offset"), news.size());
            int end = Math.min(offset + data.getIntValue("count"), news.size());
            JSONObject answer = new JSONObject();
            answer.put("total_count", news.size());
            answer.put("item_count", end - offset);
            answer.put("item", new JSONArray(news.subList(offset, end)));
            return answer;
        });
    }
}
