/*
 * Tests the team news endpoints against the stores they read and write, seeding users, teams,
 * memberships, materials and news straight into MongoDB through the private helpers. Each test
 * posts JSON to /data/teamNews/add, /data/teamNews/query, /data/indexNews/query or
 * /data/indexNews/queryItems and then checks the answer, the def_team_news collection or the push
 * record. Ordering checks depend on the created_date strings the news helper writes, because a
 * later string means a newer news.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Team news (def_team_news): added with a push to the team's members, listed per team, across the user's teams,
 * and item by item.
 */
public class TeamNewsTest extends ServiceTest {

    @Test
    public void addStoresTheNewsAndPushesItToTheMembersPhones() throws InterruptedException {
        // The four members cover each receiver case: the leader and one member are active with
        // phones, one active member has no phone, and one member with a phone has is_active "N".
        String leader = user("团长", "13800000001", null);
        String team = team(leader, null, null);
        member(team, leader, "Y");
        member(team, user("成员", "13800000002", null), "Y");
        member(team, user("无手机", null, null), "Y");
        member(team, user("已退出", "13800000003", null), "N");
        // value_count goes in as a number. news_value is parsed JSON naming a real material, so
        // the stored news points at something that resolves.
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("user_id", leader);
        data.put("news_type", "addMaterial");
        data.put("news_value", json("{\"def_material_id\":\"" + material(leader, "新素材") + "\"}"));
        data.put("value_count", 1);

        JSONObject answer = post("/data/teamNews/add", data);
        assertSuccess(answer);
        DBObject news = mongoTemplate.getCollection("def_team_news").findOne(new BasicDBObject("team_id", team));
        assertEquals("addMaterial", news.get("news_type"));
        // Two receivers: only the two active members with phones are counted, so both the member
        // without a phone and the inactive member are left out.
        assertEquals(2, ((List<?>) news.get("receivers")).size());

        // The push is matched on extra.team_id, which is unique to this test's team; the assertion
        // below fails if no such record turns up.
        DBObject push = await("stub_push_message", new BasicDBObject("extra.team_id", team));
        assertNotNull("no push reached the user service", push);
        // The alias joins the two receivers' phones with a comma in the order the members were
        // inserted, leader first.
        assertEquals("13800000001,13800000002", push.get("alias"));
        assertEquals(leader, push.get("user_id"));
        assertEquals("团队有新的动态", push.get("title"));
    }

    @Test
    public void addStoresAnOrderNewsOnlyOnce() {
        String leader = user("团长", null, null);
        String team = team(leader, null, null);
        // A fresh ObjectId in the order number keeps earlier runs' news from matching the count
        // below.
        String orderNo = "NO" + new ObjectId();
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("user_id", leader);
        data.put("news_type", "addOrder");
        data.put("news_value", json("{\"order_no\":\"" + orderNo + "\"}"));

        // Both posts answer SUCCESS, so a repeated addOrder is not an error, yet the count shows
        // the second one stores nothing.
        assertEquals("SUCCESS", post("/data/teamNews/add", data).getString("status"));
        assertEquals("SUCCESS", post("/data/teamNews/add", data).getString("status"));
        assertEquals(1, mongoTemplate.getCollection("def_team_news").count(new BasicDBObject("news_value.order_no", orderNo)));
    }

    @Test
    public void queryListsTheTeamsNewsNewestFirstWithAuthorAndMaterial() {
        String leader = user("团长", null, null);
        String admin = user("管理员", null, null);
        String team = team(leader, admin, null);
        String m = material(leader, "面膜须知");
        // Four news: one on a real material, one on a material id that exists nowhere, one
        // activity by the admin, and one in a different team. Only the created_date strings set
        // their order.
        news(team, leader, "addMaterial", new BasicDBObject("def_material_id", m), "2024-01-01 10:00:00");
        news(team, leader, "addMaterial", new BasicDBObject("def_material_id", new ObjectId().toHexString()), "2024-01-01 11:00:00");
        news(team, admin, "addActivity", new BasicDBObject("activity_id", "a1").append("products", new ArrayList<>()), "2024-01-01 12:00:00");
        news(team(leader, null, null), leader, "addMaterial", new BasicDBObject("def_material_id", m), "2024-01-01 13:00:00");
        JSONObject data = new JSONObject();
        data.put("user_id", leader);
        data.put("team_id", team);

        JSONObject answer = post("/data/teamNews/query", data).getJSONObject("data");
        // count is 3 because the other team's news is excluded, while the list holds 2 because the
        // news whose material cannot be found is dropped from the list but still counted.
        assertEquals("3", answer.getString("count"));
        JSONArray list = answer.getJSONArray("message");
        assertEquals(2, list.size());
        // Newest first: the activity news comes before the older material news even though it was
        // inserted later.
        JSONObject activity = list.getJSONObject(0);
        assertEquals("addActivity", activity.getString("news_type"));
        // Role comes from the team document: the admin is in admins, the leader is the team's
        // leader.
        assertEquals("admin", activity.getString("role"));
        assertEquals("管理员", activity.getString("user_name"));
        assertNotNull(activity.getString("material_dynamic_code_url"));
        // The activity redirect URL comes back as a template, its placeholders in angle brackets
        // still in place.
        assertEquals("http://127.0.0.1:8080/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>",
                activity.getString("redirect_url"));
        JSONObject material = list.getJSONObject(1);
        assertEquals("leader", material.getString("role"));
        // material_name is not stored in the news; it is filled in from def_material through
        // def_material_id.
        assertEquals("面膜须知", material.getJSONObject("news_value").getString("material_name"));

        // One news per page: pages becomes 3 (3 news / 1 per page), and page_num 2 answers the
        // news of m.
        data.put("page_size", 1);
        data.put("page_num", 2);
        answer = post("/data/teamNews/query", data).getJSONObject("data");
        assertEquals("3", answer.getString("pages"));
        assertEquals(m, answer.getJSONArray("message").getJSONObject(0).getJSONObject("news_value").getString("def_material_id"));
    }

    @Test
    public void newsOfAnAuthorWhoIsGoneIsListedWithoutAName() {
        String leader = user("团长", null, null);
        String team = team(leader, null, null);
        member(team, leader, "Y");
        // The author id is a fresh ObjectId with no def_user record, so no name can be found for
        // it.
        news(team, new ObjectId().toHexString(), "addMaterial", new BasicDBObject("def_material_id", material(leader, "素材")), "2024-01-01 10:00:00");
        JSONObject data = new JSONObject();
        data.put("user_id", leader);
        data.put("team_id", team);

        // Both the team list and the index list answer a null user_name instead of failing.
        assertNull(post("/data/teamNews/query", data).getJSONObject("data").getJSONArray("message").getJSONObject(0).getString("user_name"));
        assertNull(post("/data/indexNews/query", data).getJSONObject("data").getJSONArray("message").getJSONObject(0).getString("user_name"));
    }

    @Test
    public void queryNeedsALoginAndAKnownTeam() {
        JSONObject data = new JSONObject();
        data.put("team_id", new ObjectId().toHexString());
        // The team id is checked only after the login: without user_id the login message comes
        // first, and with a user the unknown team gives the team-missing message.
        assertEquals("登陆后才能操作", post("/data/teamNews/query", data).getString("msg"));
        data.put("user_id", user("用户", null, null));
        assertEquals("团队不存在", post("/data/teamNews/query", data).getString("msg"));
    }

    @Test
    public void indexNewsListsTheNewsOfAllTheUsersTeams() {
        String user = user("用户", null, null);
        // The user leads one team and is an active member of a second; the third team belongs to
        // an outsider.
        String own = team(user, null, null);
        String joined = team(user("别的团长", null, null), null, null);
        member(joined, user, "Y");
        String m = material(user, "素材");
        news(own, user, "addMaterial", new BasicDBObject("def_material_id", m), "2024-02-01 10:00:00");
        news(joined, "sys", "addMaterial", new BasicDBObject("def_material_id", m), "2024-02-01 11:00:00");
        // The outsider's team holds a news written by this user, yet it stays out of the list, so
        // news are chosen by the user's teams, not by author.
        news(team(user("外人", null, null), null, null), user, "addMaterial", new BasicDBObject("def_material_id", m), "2024-02-01 12:00:00");
        JSONObject data = new JSONObject();
        data.put("user_id", user);

        JSONArray list = post("/data/indexNews/query", data).getJSONObject("data").getJSONArray("message");
        assertEquals(2, list.size());
        // The joined team's news is newer, so it comes first; its author "sys" has no user record,
        // so user_name is null.
        assertEquals("团队" + joined, list.getJSONObject(0).getString("team_name"));
        assertNull(list.getJSONObject(0).getString("user_name"));
        assertEquals("团队" + own, list.getJSONObject(1).getString("team_name"));
        assertEquals("leader", list.getJSONObject(1).getString("role"));
        // Index news do not carry the news_values array.
        assertNull(list.getJSONObject(1).get("news_values"));

        // A user with a store_id gets no news and a count of "0", even though they lead a team
        // with a news of their own.
        String storeUser = user("门店用户", null, "5ee33aa484dbbd00018edc04");
        news(team(storeUser, null, null), storeUser, "addMaterial", new BasicDBObject("def_material_id", m), "2024-02-01 10:00:00");
        data.put("user_id", storeUser);
        JSONObject answer = post("/data/indexNews/query", data).getJSONObject("data");
        assertEquals(0, answer.getJSONArray("message").size());
        assertEquals("0", answer.getString("count"));
    }

    @Test
    public void queryItemsPagesTheMaterialsOfANewsWithTheirGroup() {
        String leader = user("团长", null, null);
        String team = team(leader, null, null);
        String m1 = material(leader, "一");
        String m2 = material(leader, "二");
        ObjectId group = new ObjectId();
        // The group holds only m1, so only m1 can be matched to a group below.
        mongoTemplate.getCollection("def_team_material_group").insert(new BasicDBObject("_id", group).append("team_id", team)
                .append("name", "组").append("materials", Arrays.asList(new BasicDBObject("def_material_id", m1))));
        String id = news(team, leader, "addMaterial", new BasicDBObject("def_material_id", m1), "2024-03-01 10:00:00");
        // news_values is replaced with three entries: m1, a material id that exists nowhere, and
        // m2.
        mongoTemplate.getCollection("def_team_news").update(new BasicDBObject("_id", new ObjectId(id)), new BasicDBObject("$set",
                new BasicDBObject("news_values", Arrays.asList(new BasicDBObject("def_material_id", m1),
                        new BasicDBObject("def_material_id", new ObjectId().toHexString()), new BasicDBObject("def_material_id", m2)))));
        JSONObject data = new JSONObject();
        data.put("id", id);

        JSONArray items = post("/data/indexNews/queryItems", data).getJSONObject("data").getJSONArray("message");
        // The unknown material is dropped, leaving m1 with its group id and m2 with a null
        // group_id.
        assertEquals(2, items.size());
        assertEquals(m1, items.getJSONObject(0).getString("id"));
        assertEquals(group.toHexString(), items.getJSONObject(0).getString("group_id"));
        assertNull(items.getJSONObject(1).getString("group_id"));

        // With one item per page, page_num 1 answers m2, so the unknown material is left out
        // before paging.
        data.put("page_size", 1);
        data.put("page_num", 1);
        items = post("/data/indexNews/queryItems", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, items.size());
        assertEquals("二", items.getJSONObject(0).getString("material_name"));
        // A request without an id answers a message containing the parameter-error text.
        assertTrue(post("/data/indexNews/queryItems", new JSONObject()).getString("msg").contains("参数错误"));
    }

    // ---------------------------------------------------------------- helpers

    private String user(String name, String phone, String storeId) {
        // The same hex id goes into both _id and user_id, so lookups by either field find the
        // user; phone and storeId may be null.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id).append("user_id", id.toHexString())
                .append("user_name", name).append("phone", phone).append("store_id", storeId));
        return id.toHexString();
    }

    private String team(String leader, String admin, String member) {
        ObjectId id = new ObjectId();
        // The team name is "团队" followed by the team's id, which the index test checks. Admin and
        // member are each stored as a one-element list, or as an empty list when null.
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", id).append("name", "团队" + id)
                .append("leader", leader).append("admins", admin == null ? new ArrayList<>() : Arrays.asList(admin))
                .append("material_admins", new ArrayList<>()).append("members", member == null ? new ArrayList<>() : Arrays.asList(member)));
        return id.toHexString();
    }

    private void member(String team, String user, String active) {
        // is_active takes "Y" or "N" and decides whether the membership counts.
        mongoTemplate.getCollection("def_team_member").insert(new BasicDBObject("team_id", team).append("user_id", user)
                .append("is_active", active));
    }

    private String material(String userId, String name) {
        ObjectId id = new ObjectId();
        // The material is stored active with type "1", and its material_id repeats the hex of _id.
        mongoTemplate.getCollection("def_material").insert(new BasicDBObject("_id", id).append("material_id", id.toHexString())
                .append("user_id", userId).append("material_name", name).append("material_type", "1").append("is_active", "Y"));
        return id.toHexString();
    }

    private String news(String team, String userId, String type, BasicDBObject value, String createdDate) {
        ObjectId id = new ObjectId();
        // news_value is also stored as the single entry of news_values, with value_count 1.
        // created_date is a string, so order between news follows string order.
        mongoTemplate.getCollection("def_team_news").insert(new BasicDBObject("_id", id).append("team_id", team)
                .append("user_id", userId).append("news_type", type).append("news_value", value)
                .append("news_values", Arrays.asList(value)).append("value_count", 1).append("created_date", createdDate));
        return id.toHexString();
    }
}
