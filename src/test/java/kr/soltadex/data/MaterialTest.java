package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kr.soltadex.data.service.impl.MaterialServiceImpl;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.stubs.StubServer;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * /material/*: managing materials, the material lists and searches, the send log, the change log and
 * the WeChat news sync.
 */
public class MaterialTest extends ServiceTest {

    /** The material group id the service keeps out of a material's groups (the "deleted" group). */
    private static final String DELETED_GROUP = "5afcef997582b80b0ae54764";

    /**
     * Lets one test call addv2 on the service directly.
     */
    @Autowired
    private MaterialServiceImpl materialServiceImpl;

    @Test
    public void createModAndQueryDetail() {
        String corp = corp();
        String clerk = user(corp, "R1000");
        String group = new ObjectId().toHexString();
        // The posted groups include DELETED_GROUP, but detail lists only the other group, so that
        // id is dropped when the material is stored. The input field material_des comes back as
        // material_desc.
        JSONObject created = post("/material/create", data("user_id", clerk, "material_name", "春装上新",
                "material_type", "1", "material_content", "新款到店", "material_des", "初稿说明",
                "material_group_id", groups(group, DELETED_GROUP)), clerk, corp);
        assertSuccess(created);
        String id = created.getJSONObject("data").getString("id");

        JSONObject detail = detail(clerk, id);
        assertEquals("春装上新", detail.getString("material_name"));
        assertEquals("初稿说明", detail.getString("material_desc"));
        assertEquals("Y", detail.getString("is_active"));
        assertEquals(Arrays.asList(group), groupIds(detail));

        // A mod using material_des updates material_desc, and the answer carries no material_des
        // key.
        assertSuccess(post("/material/mod", data("id", id, "material_name", "春装上新（改）",
                "material_des", "改后说明"), clerk, corp));
        detail = detail(clerk, id);
        assertEquals("春装上新（改）", detail.getString("material_name"));
        assertEquals("改后说明", detail.getString("material_desc"));
        assertFalse(detail.containsKey("material_des"));

        // someone of another corp is not shown the material
        String stranger = user(corp(), "R1000");
        // The material is hidden from another corp's user by an empty list, not by a failure.
        assertTrue(message(post("/material/queryDetail", data("user_id", stranger, "id", id), stranger, null)).isEmpty());
    }

    @Test
    public void queryDetailWithoutIdListsEachMaterialWithItsOwnId() {
        String clerk = user(corp(), "R1000");
        String first = create(clerk, "第一个", "1", new ObjectId().toHexString(), null);
        String second = create(clerk, "第二个", "1", new ObjectId().toHexString(), null);
        JSONArray found = message(post("/material/queryDetail", data("user_id", clerk), clerk, null));
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(ids(found)));
    }

    @Test
    public void createAndModRefuseAnInvalidProductLink() {
        String clerk = user(corp(), "R1000");
        String name = "坏链接" + new ObjectId();
        // A product_url that is not a link refuses the whole create. The unique name lets the
        // count prove that nothing was stored.
        JSONObject refused = post("/material/create", data("user_id", clerk, "material_name", name, "material_type", "2",
                "material_group_id", groups(), "image_url", links("不是链接")), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertTrue(refused.getString("msg"), refused.getString("msg").contains("地址无效"));
        assertEquals(0, mongoTemplate.getCollection("def_material").count(new BasicDBObject("material_name", name)));

        String id = create(clerk, name, "2", new ObjectId().toHexString(), null);
        // A mod with a bad link is refused as a whole: even the name change it carried is not
        // applied.
        refused = post("/material/mod", data("id", id, "material_name", "改了名", "image_url", links("ftp:/x")), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals(name, stored(id).get("material_name"));
    }

    @Test
    public void createRefusesAnUnknownProductAndKeepsTheCorpOfAnEarlierProduct() {
        String corp = corp();
        String clerk = user(corp(), "R1000");
        String name = "无此商品" + new ObjectId();
        // A random product id matches no def_product, so the create is refused and nothing is
        // stored.
        JSONObject refused = post("/material/create", data("user_id", clerk, "material_name", name, "material_type", "2",
                "material_group_id", groups(), "image_url", items(data("product_id", id()))), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertTrue(refused.getString("msg"), refused.getString("msg").contains("商品不存在"));
        assertEquals(0, mongoTemplate.getCollection("def_material").count(new BasicDBObject("material_name", name)));
        // addv2 (no endpoint calls it) refuses it too, for a user of C10055
        String c10055 = user("C10055", "R1000");
        // addv2 takes a DataRequest directly, and its status enum is compared by name.
        assertEquals("FAILED", materialServiceImpl.addv2(new DataRequest().setData(data("user_id", c10055, "material_name", name,
                "material_type", "2", "material_group_id", groups(), "image_url", items(data("product_id", id()))))).getStatus().name());

        // a later product without corp code keeps the corp's group buying link of the earlier one
        mongoTemplate.getCollection("def_corp_param").insert(new BasicDBObject("is_active", "Y").append("corp_code", corp)
                .append("group_product_url", "/m/group/buy.html"));
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp).append("app_id", "wx" + corp));
        String id = create(clerk, data("material_name", name, "material_type", "2", "material_group_id", groups(),
                "image_url", items(data("product_id", product(corp), "url", "https://shop.example/a"),
                        data("product_id", product(null), "url", "https://shop.example/b"))));
        // Every stored image item must end with the corp's group link, including the item of the
        // product that has no corp.
        for (Object image : (List<?>) stored(id).get("image_url")) {
            assertTrue(image.toString(), ((DBObject) image).get("url").toString().endsWith("/m/group/buy.html"));
        }
        // /material/mod takes an unknown product next to the corp's one
        assertSuccess(post("/material/mod", data("id", id, "image_url", items(data("product_id", product(corp),
                "url", "https://shop.example/a"), data("product_id", id(), "url", "https://shop.example/c"))), clerk, null));
    }

    @Test
    public void modKeepsThePlainImagesNextToProductItems() {
        String clerk = user(corp(), "R1000");
        String id = create(clerk, "有商品", "2", new ObjectId().toHexString(), null);
        assertSuccess(post("/material/mod", data("id", id, "image_url", items(data("product_id", product(null),
                "url", "https://shop.example/a", "image_url", "material/a.jpg"), data("image_url", "material/b.jpg"))), clerk, null));
        assertEquals(2, ((List<?>) stored(id).get("image_url")).size());
    }

    @Test
    public void modOfAMaterialWhoseOwnerIsGoneIsSaved() {
        String clerk = user(corp(), "R1000");
        String id = create(clerk, "旧素材", "1", new ObjectId().toHexString(), null);
        mongoTemplate.getCollection("def_user").remove(new BasicDBObject("user_id", clerk));
        assertSuccess(post("/material/mod", data("id", id, "material_name", "新名"), null, null));
        assertEquals("新名", stored(id).get("material_name"));
    }

    @Test
    public void removeDropsTheMaterialFromTeamGroups() {
        String clerk = user(corp(), "R1000");
        String id = create(clerk, "要删的素材", "1", new ObjectId().toHexString(), null);
        String kept = new ObjectId().toHexString();
        ObjectId teamGroup = teamGroup(new ObjectId().toHexString(), id, kept);

        assertSuccess(post("/material/remove", data("user_id", clerk, "id", id), clerk, null));

        assertNull(stored(id));
        DBObject group = mongoTemplate.getCollection("def_team_material_group").findOne(new BasicDBObject("_id", teamGroup));
        assertEquals(Arrays.asList(kept), teamMaterialIds(group));
        assertEquals(1, ((Number) group.get("material_count")).intValue());
    }

    @Test
    public void removeOfSeveralIdsDropsEachFromTeamGroups() {
        String clerk = user(corp(), "R1000");
        String first = create(clerk, "第一个", "1", new ObjectId().toHexString(), null);
        String second = create(clerk, "第二个", "1", new ObjectId().toHexString(), null);
        ObjectId teamGroup = teamGroup(new ObjectId().toHexString(), first, second);

        assertSuccess(post("/material/remove", data("user_id", clerk, "id", first + "," + second), clerk, null));

        DBObject group = mongoTemplate.getCollection("def_team_material_group").findOne(new BasicDBObject("_id", teamGroup));
        assertTrue(teamMaterialIds(group).isEmpty());
        assertEquals(0, ((Number) group.get("material_count")).intValue());
    }

    @Test
    public void removeWithTeamOnlyDropsItFromThatTeamGroupForTeamManagers() {
        String leader = user(corp(), "R1000");
        String outsider = user(corp(), "R1000");
        ObjectId team = new ObjectId();
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", team).append("name", "一队")
                .append("leader", leader));
        String id = create(leader, "团队素材", "1", new ObjectId().toHexString(), null);
        ObjectId teamGroup = teamGroup(team.toHexString(), id);
        JSONObject remove = data("id", id, "team_id", team.toHexString(), "group_id", teamGroup.toHexString());

        // someone without rights in the team changes nothing
        post("/material/remove", data("user_id", outsider).fluentPutAll(remove), outsider, null);
        DBObject group = mongoTemplate.getCollection("def_team_material_group").findOne(new BasicDBObject("_id", teamGroup));
        assertEquals(Arrays.asList(id), teamMaterialIds(group));

        assertSuccess(post("/material/remove", data("user_id", leader).fluentPutAll(remove), leader, null));
        group = mongoTemplate.getCollection("def_team_material_group").findOne(new BasicDBObject("_id", teamGroup));
        assertTrue(teamMaterialIds(group).isEmpty());
        assertEquals(0, ((Number) group.get("material_count")).intValue());
        assertTrue("the material itself is kept", stored(id) != null);
    }

    @Test
    public void querySeparatesOwnCorpAndAllMaterials() {
        String corp = corp();
        String boss = user(corp, "R4000");
        String clerk = user(corp, "R1000");
        String group = new ObjectId().toHexString();
        String own = create(clerk, "自己的", "1", group, null);
        String notCorp = create(clerk, "想当企业素材", "1", group, "Y");  // only R4000 makes corp materials
        String corpMaterial = create(boss, "企业的", "1", group, "Y");
        String otherGroup = create(clerk, "别组的", "1", new ObjectId().toHexString(), null);

        JSONArray user = message(query("/material/query", clerk, "user", group));
        assertEquals(new HashSet<>(Arrays.asList(own, notCorp)), new HashSet<>(ids(user)));
        assertEquals("true", user.getJSONObject(0).getString("can_edit"));

        JSONArray corpList = message(query("/material/query", clerk, "corp", group));
        assertEquals(Arrays.asList(corpMaterial), ids(corpList));
        assertEquals(corp, corpList.getJSONObject(0).getString("corp_code"));
        assertEquals("false", corpList.getJSONObject(0).getString("can_edit"));
        assertEquals("false", corpList.getJSONObject(0).getString("can_remove"));

        List<String> all = ids(message(query("/material/query", clerk, "all", null)));
        assertTrue(all.toString(), all.containsAll(Arrays.asList(own, notCorp, corpMaterial, otherGroup)));
        String stranger = user(corp(), "R4000");
        assertTrue(message(query("/material/query", stranger, "all", null)).isEmpty());
    }

    @Test
    public void commonListsTheMostSentMaterialsFirst() {
        String clerk = user(corp(), "R1000");
        String once = create(clerk, "发过一次", "1", new ObjectId().toHexString(), null);
        String twice = create(clerk, "发过两次", "1", new ObjectId().toHexString(), null);
        for (String sent : Arrays.asList(once, twice, twice)) {
            JSONObject saved = post("/material/saveLog", data("user_id", clerk, "vip_id", "vip1", "material_id", sent), clerk, null);
            assertSuccess(saved);
            assertEquals("保存成功", saved.getJSONObject("data").getString("message"));
        }
        assertEquals(Arrays.asList(twice, once), ids(message(query("/material/query", clerk, "common", null))));
    }

    @Test
    public void queryV2HidesUnpublishedNewsFiltersByNameAndPages() {
        String corp = corp();
        String boss = user(corp, "R4000");
        String group = new ObjectId().toHexString();
        String older = create(boss, data("material_name", "针织开衫", "material_type", "1", "is_corp", "Y",
                "material_group_id", groups(group), "modified_time", "2024-01-01 10:00:00"));
        String newer = create(boss, data("material_name", "亚麻衬衫", "material_type", "1", "is_corp", "Y",
                "material_group_id", groups(group), "modified_time", "2024-02-01 10:00:00"));
        String news = create(boss, data("material_name", "图文", "material_type", "1", "is_corp", "Y",
                "material_group_id", groups(group)));
        mongoTemplate.getCollection("def_material").update(new BasicDBObject("_id", new ObjectId(news)),
                new BasicDBObject("$set", new BasicDBObject("material_type", "6").append("can_app_show", "N")));

        assertEquals(Arrays.asList(newer, older), ids(message(query("/material/queryV2", boss, "corp", group))));
        JSONObject page = data("user_id", boss, "query_type", "corp", "material_group_id", group, "page_num", 1, "page_size", 1);
        assertEquals(Arrays.asList(older), ids(message(post("/material/queryV2", page, boss, corp))));
        JSONObject named = data("user_id", boss, "query_type", "corp", "material_group_id", group, "material_name", "衬衫");
        assertEquals(Arrays.asList(newer), ids(message(post("/material/queryV2", named, boss, corp))));
    }

    @Test
    public void searchLooksInTheUsersOrTheCorpsMaterials() {
        String corp = corp();
        String boss = user(corp, "R4000");
        String clerk = user(corp, "R1000");
        String group = new ObjectId().toHexString();
        String own = create(clerk, "夏季防晒衣", "1", group, null);
        create(clerk, "冬季大衣", "1", group, null);
        String corpMaterial = create(boss, "夏季连衣裙", "1", group, "Y");
        String offline = create(clerk, data("material_name", "线下", "material_type", "1", "material_group_id", groups(group),
                "material_offline_id", "OFF-" + new ObjectId()));

        assertEquals(Arrays.asList(own), ids(message(search(clerk, "material_name", "夏季"))));
        assertEquals(Arrays.asList(corpMaterial), ids(message(search(clerk, "material_name", "夏季", "corp_code", corp))));
        assertEquals(Arrays.asList(offline), ids(message(search(clerk, "material_offline_id", stored(offline).get("material_offline_id")))));
    }

    @Test
    public void getMaterialFindsByIdOrOfflineIdAndSignsImages() {
        String clerk = user(corp(), "R1000");
        String offlineId = "OFF-" + new ObjectId();
        JSONArray images = new JSONArray();
        images.add(data("image_url", "material/coat.jpg"));
        String id = create(clerk, data("material_name", "有图", "material_type", "2", "material_group_id", groups(),
                "material_offline_id", offlineId, "image_url", images));

        JSONObject byId = post("/material/getMaterial", data("material_id", id), clerk, null).getJSONObject("data").getJSONObject("message");
        assertEquals("有图", byId.getString("material_name"));
        assertEquals(id, byId.getString("id"));
        String signed = byId.getJSONArray("image_url").getJSONObject(0).getString("image_auth_url");
        assertTrue(signed, signed.contains("material/coat.jpg?auth_key="));

        JSONObject byOffline = post("/material/getMaterial", data("material_id", offlineId), clerk, null).getJSONObject("data");
        assertEquals(id, byOffline.getJSONObject("message").getString("id"));
        assertNull(post("/material/getMaterial", data("material_id", new ObjectId().toHexString()), clerk, null)
                .getJSONObject("data").get("message"));
    }

    @Test
    public void getMaterialV2PagesTheUsersMaterialsNewestFirst() {
        String clerk = user(corp(), "R1000");
        List<String> ids = new ArrayList<>();
        for (int day = 1; day <= 3; day++) {
            ids.add(create(clerk, data("material_name", "第" + day + "天", "material_type", "1", "material_group_id", groups(),
                    "created_time", "2024-03-0" + day + " 09:00:00")));
        }
        JSONObject first = post("/material/getMaterialV2", data("user_id", clerk, "page_num", 0, "page_size", 2), clerk, null).getJSONObject("data");
        assertEquals(Arrays.asList(ids.get(2), ids.get(1)), ids(first.getJSONArray("list")));
        assertEquals(3, first.getIntValue("count"));
        assertEquals(2, first.getIntValue("pages"));
        JSONObject second = post("/material/getMaterialV2", data("user_id", clerk, "page_num", 1, "page_size", 2), clerk, null).getJSONObject("data");
        assertEquals(Arrays.asList(ids.get(0)), ids(second.getJSONArray("list")));

        JSONObject single = post("/material/getMaterialV2", data("material_id", ids.get(0), "page_num", 0, "page_size", 2), clerk, null);
        assertEquals("第1天", single.getJSONObject("data").getJSONObject("message").getString("material_name"));
    }

    @Test
    public void materialLogListsEditsAndRemovalsOfTheCorpsMaterials() throws InterruptedException {
        String corp = corp();
        String boss = user(corp, "R4000");
        String id = create(boss, "企业素材", "1", new ObjectId().toHexString(), "Y");
        assertSuccess(post("/material/mod", data("id", id, "material_des", "改说明"), boss, corp));
        assertSuccess(post("/material/remove", data("user_id", boss, "id", id), boss, corp));
        BasicDBObject logged = new BasicDBObject("corp_code", corp).append("ids", id);
        for (int i = 0; i < 100 && mongoTemplate.getCollection("log_user_operation").count(logged) < 2; i++) {
            Thread.sleep(50);  // the service writes its log in a thread of its own
        }

        JSONObject log = post("/material/getMaterialLog", data("corp_code", corp, "type", "material", "page_num", 0,
                "page_size", 10), boss, corp).getJSONObject("data");
        assertEquals(2, log.getIntValue("count"));
        List<String> actions = new ArrayList<>();
        for (Object entry : log.getJSONArray("message")) {
            assertEquals(id, ((JSONObject) entry).getString("ids"));
            actions.add(((JSONObject) entry).getString("action_type"));
        }
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList("edit", "del")));
        // A start_time far in the future filters out both entries, so the log is filtered by time.
        JSONObject later = data("corp_code", corp, "type", "material", "start_time", "2999-01-01 00:00:00", "page_num", 0, "page_size", 10);
        assertEquals(0, post("/material/getMaterialLog", later, boss, corp).getJSONObject("data").getIntValue("count"));
    }

    @Test
    public void newsSynBringsInEveryArticleOnceAndUpdatesOnTheNextRun() throws Exception {
        String corp = corp();
        String boss = user(corp, "R4000");
        String group = new ObjectId().toHexString();
        JSONArray news = JSON.parseObject(StubServer.resource("wechat-news.json")).getJSONArray("wx-public-local");
        assertTrue("the stand-in's news take more than two pages of 20", news.size() > 20);
        mongoTemplate.getCollection("def_news_synchronization").insert(new BasicDBObject("app_id", "wx-public-local")
                .append("user_id", boss).append("corp_code", corp)
                .append("material_group_id", Arrays.asList(new BasicDBObject("material_group_id", group)
                        .append("material_group_name", "公众号图文"))));

        for (int run = 0; run < 2; run++) {
            assertSuccess(post("/material/newsSyn", data("user_id", boss), boss, corp));
            Map<String, Integer> seen = new HashMap<>();
            for (DBObject material : mongoTemplate.getCollection("def_material").find(new BasicDBObject("corp_code", corp))) {
                // The first media entry's media_id links a stored material back to its source
                // article.
                String mediaId = (String) ((DBObject) ((List<?>) material.get("media")).get(0)).get("media_id");
                seen.merge(mediaId, 1, Integer::sum);
                JSONObject item = find(news, mediaId);
                assertTrue("not in the stand-in's news: " + mediaId, item != null);
                JSONArray items = item.getJSONObject("content").getJSONArray("news_item");
                assertEquals("6", material.get("material_type"));
                assertEquals(items.getJSONObject(0).getString("title"), material.get("material_name"));
                assertEquals(items.size(), ((List<?>) material.get("articles")).size());
                assertEquals(group, ((DBObject) ((List<?>) material.get("material_group_id")).get(0)).get("material_group_id"));
            }
            for (Object item : news) {
                String mediaId = ((JSONObject) item).getString("media_id");
                // seen.get gives null for an article that was never stored, which also fails this
                // check.
                assertEquals("materials of " + mediaId + " after run " + (run + 1), Integer.valueOf(1), seen.get(mediaId));
            }
        }
    }

    // ---- helpers ----

    private String corp() {
        return "C" + new ObjectId();
    }

    /** A def_user the user stand-in answers (by _id) and /material/mod reads (by user_id). */
    private String user(String corpCode, String roleType) {
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id).append("user_id", id.toHexString())
                .append("user_name", "用户" + id).append("corp_code", corpCode).append("role_type", roleType));
        return id.toHexString();
    }

    /** A team material group holding the given materials. */
    private ObjectId teamGroup(String teamId, String... materialIds) {
        // Entries are keyed by def_material_id, and material_count starts equal to the list
        // length, as removal expects.
        List<BasicDBObject> materials = new ArrayList<>();
        for (String materialId : materialIds) {
            materials.add(new BasicDBObject("def_material_id", materialId).append("material_name", "素材"));
        }
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_team_material_group").insert(new BasicDBObject("_id", id).append("team_id", teamId)
                .append("material_group_name", "团队组").append("materials", materials).append("material_count", materials.size()));
        return id;
    }

    private String create(String userId, String name, String type, String groupId, String isCorp) {
        // A one-group material with fixed content. isCorp may be null.
        return create(userId, data("material_name", name, "material_type", type, "material_content", "内容",
                "material_group_id", groups(groupId), "is_corp", isCorp));
    }

    private String create(String userId, JSONObject data) {
        // user_id is set first and then the given data is merged over it. The creator posts as
        // itself with no corp.
        JSONObject answer = post("/material/create", data("user_id", userId).fluentPutAll(data), userId, null);
        assertSuccess(answer);
        return answer.getJSONObject("data").getString("id");
    }

    private JSONObject detail(String userId, String id) {
        // Asserts that exactly one material matches before returning it.
        JSONArray found = message(post("/material/queryDetail", data("user_id", userId, "id", id), userId, null));
        assertEquals(1, found.size());
        return found.getJSONObject(0);
    }

    private JSONObject query(String path, String userId, String queryType, String groupId) {
        // groupId may be null, as with "all" and "common".
        return post(path, data("user_id", userId, "query_type", queryType, "material_group_id", groupId,
                "page_num", 0, "page_size", 10), userId, null);
    }

    private JSONObject search(String userId, Object... more) {
        // The extra key/value pairs are merged over the default paging fields.
        return post("/material/search", data("user_id", userId, "page_num", 0, "page_size", 10).fluentPutAll(data(more)), userId, null);
    }

    private DBObject stored(String id) {
        return mongoTemplate.getCollection("def_material").findOne(new BasicDBObject("_id", new ObjectId(id)));
    }

    /** material_group_id as the service reads it: [{material_group_id, material_group_name}]. */
    private static JSONArray groups(String... ids) {
        JSONArray groups = new JSONArray();
        for (String id : ids) {
            // The name uses the last 6 characters of a 24-character id, so a shorter id throws.
            // With no ids the result is an empty array.
            groups.add(data("material_group_id", id, "material_group_name", "组" + id.substring(18)));
        }
        return groups;
    }

    /** A def_product (of the corp, if given) as the service reads it by product_id. */
    private String product(String corpCode) {
        ObjectId id = new ObjectId();
        // With no corp code, corp_code is stored as an explicit null.
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", id).append("product_id", id.toHexString())
                .append("product_name", "商品").append("corp_code", corpCode));
        return id.toHexString();
    }

    private static JSONArray items(JSONObject... items) {
        return new JSONArray(Arrays.<Object>asList(items));
    }

    private static JSONArray links(String productUrl) {
        JSONArray links = new JSONArray();
        // One item with the given product_url and a fixed image.
        links.add(data("product_url", productUrl, "image_url", "material/a.jpg"));
        return links;
    }

    private static JSONArray message(JSONObject answer) {
        assertSuccess(answer);
        return answer.getJSONObject("data").getJSONArray("message");
    }

    private static List<String> ids(JSONArray list) {
        List<String> ids = new ArrayList<>();
        for (Object item : list) {
            ids.add(((JSONObject) item).getString("id"));
        }
        return ids;
    }

    private static List<String> groupIds(JSONObject material) {
        List<String> ids = new ArrayList<>();
        for (Object group : material.getJSONArray("material_group_id")) {
            ids.add(((JSONObject) group).getString("material_group_id"));
        }
        return ids;
    }

    private static List<String> teamMaterialIds(DBObject teamGroup) {
        List<String> ids = new ArrayList<>();
        for (Object material : (List<?>) teamGroup.get("materials")) {
            ids.add((String) ((DBObject) material).get("def_material_id"));
        }
        return ids;
    }

    /**
     * Linear scan by media_id; returns null when no article matches.
     */
    private static JSONObject find(JSONArray news, String mediaId) {
        for (Object item : news) {
            if (mediaId.equals(((JSONObject) item).getString("media_id"))) {
                return (JSONObject) item;
            }
        }
        return null;
    }
}
