/*
 * Stand-in, not part of the service: the kr.soltadex ui (management) service, for activities.
 * - /management/activity/mob/getActivityById: info = the def_activity document with that _id, e.g.
 *   {create_team, child_teams[], team_array[{t_id, is_send_child}], activity_status, activity_type,
 *   products[{product_id, product_name, ...}]}; no info when there is none;
 * - /management/activity/mob/getSeckillSales: info = [{product_id, num_sales}] for the asked products,
 *   num_sales summing productList[].product_num of that product over the paid (pay_status "1")
 *   def_order documents whose activity_id is the activity.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import org.bson.Document;

import java.util.List;

public class UiStub {

    public static void register(StubServer server, MongoDatabase db) {
        server.service("/management/activity/mob/getActivityById", data -> {
            Document activity = db.getCollection("def_activity").find(StubServer.byId(data.getString("activity_id"))).first();
            JSONObject answer = new JSONObject();
            if (activity != null) {
                JSONObject info = StubServer.json(activity);
                info.put("id", info.get("_id"));
                answer.put("info", info);
            }
            return answer;
        });

        server.service("/management/activity/mob/getSeckillSales", data -> {
            JSONArray info = new JSONArray();
            JSONArray products = data.getJSONArray("products");
            for (int i = 0; products != null && i < products.size(); i++) {
                String productId = products.getJSONObject(i).getString("product_id");
                int sales = 0;
                for (Document order : db.getCollection("def_order").find(Filters.and(
                        Filters.eq("activity_id", data.getString("activity_id")), Filters.eq("pay_status", "1")))) {
                    for (Object item : order.get("productList", List.class)) {
                        Document product = (Document) item;
                        if (productId.equals(product.getString("product_id"))) {
                            sales += Integer.parseInt(String.valueOf(product.get("product_num")));
                        }
                    }
                }
                JSONObject sold = new JSONObject();
                sold.put("product_id", productId);
                sold.put("num_sales", sales);
                info.add(sold);
            }
            JSONObject answer = new JSONObject();
            answer.put("info", info);
            return answer;
        });
    }
}
