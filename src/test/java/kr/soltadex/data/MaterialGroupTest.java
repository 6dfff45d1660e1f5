package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * /materialGroup/*: a user's (or a corp's) material groups, their order, removal and the lists.
 */
public class MaterialGroupTest extends ServiceTest {

    /**
     * A corp group from an R4000 user comes back in detail with level 100 and corp_code set, and
     * its cover_color, posted as the string "3", is read back as the number 3.
     */
    @Test
    public void createModAndQueryDetail() {
        String corp = corp();
        String boss = user(corp, "R4000");
        JSONObject created = post("/materialGroup/create", data("user_id", boss, "material_group_name", "新品",
                "image_url", "group/cover.jpg", "cover_color", "3", "is_corp", "Y"), boss, corp);
        assertSuccess(created);
        String id = created.getJSONObject("data").getString("id");

        JSONObject detail = detail(id);
        assertEquals("新品", detail.getString("material_group_name"));
        assertEquals(id, detail.getString("id"));
        assertEquals(100, detail.getIntValue("level"));
        assertEquals(3, detail.getIntValue("cover_color"));
        assertEquals(corp, detail.getString("corp_code"));

        // A mod that sends only the name still succeeds, and the new name shows up in detail.
        assertSuccess(post("/materialGroup/mod", data("id", id, "material_group_name", "新品（春）"), boss, corp));
        assertEquals("新品（春）", detail(id).getString("material_group_name"));

        // only an R4000 user's is_corp group belongs to the corp
        String clerk = user(corp, "R1000");
        String own = group(clerk, "Y");
        assertFalse(stored(own).containsField("corp_code"));
    }

    @Test
    public void queryDetailOfAnUnknownOrInactiveGroupFails() {
        // Passing null for is_corp creates a plain personal group. It is then deactivated directly
        // in the collection, bypassing the service.
        String inactive = group(user(corp(), "R1000"), null);
        mongoTemplate.getCollection("def_material_group").update(new BasicDBObject("_id", new ObjectId(inactive)),
                new BasicDBObject("$set", new BasicDBObject("is_active", "N")));
        // The inactive group and an id that was never stored must both be refused. The full answer
        // serves as the assertion message to help diagnose a failure.
        for (String id : Arrays.asList(inactive, new ObjectId().toHexString())) {
            JSONObject refused = post("/materialGroup/queryDetail", data("id", id), null, null);
            assertEquals(refused.toJSONString(), "FAILED", refused.getString("status"));
        }
    }

    @Test
    public void modLevelOrdersTheUsersGroups() {
        String clerk = user(corp(), "R1000");
        String a = group(clerk, null);
        String b = group(clerk, null);
        String c = group(clerk, null);
        material(clerk, null, "1", a);

        JSONArray levels = new JSONArray();
        levels.add(data("id", c, "level", 1));
        levels.add(data("id", a, "level", 2));
        levels.add(data("id", b, "level", 3));
        assertSuccess(post("/materialGroup/modLevel", data("content", levels), clerk, null));

        JSONArray list = message(post("/materialGroup/query", data("user_id", clerk, "page_num", 0, "page_size", 10), clerk, null));
        assertEquals(Arrays.asList(c, a, b), ids(list));
        assertEquals("1", list.getJSONObject(1).getString("size"));
        assertEquals("0", list.getJSONObject(0).getString("size"));

        // A content list naming an unknown group fails the whole request.
        JSONArray unknown = new JSONArray();
        unknown.add(data("id", new ObjectId().toHexString(), "level", 1));
        assertEquals("FAILED", post("/materialGroup/modLevel", data("content", unknown), clerk, null).getString("status"));
    }

    @Test
    public void removeDropsTheGroupFromItsMaterials() {
        String clerk = user(corp(), "R1000");
        String gone = group(clerk, null);
        String kept = group(clerk, null);
        ObjectId material = material(clerk, null, "1", gone, kept);

        JSONObject removed = post("/materialGroup/remove", data("user_id", clerk, "id", gone), clerk, null);
        assertSuccess(removed);
        assertEquals("删除成功", removed.getJSONObject("data").getString("message"));
        assertNull(stored(gone));
        List<?> groups = (List<?>) mongoTemplate.getCollection("def_material").findOne(new BasicDBObject("_id", material))
                .get("material_group_id");
        assertEquals(1, groups.size());
        assertEquals(kept, ((DBObject) groups.get(0)).get("material_group_id"));
    }

    @Test
    public void removeAfterRenameStillDropsTheGroupFromItsMaterials() {
        String clerk = user(corp(), "R1000");
        String renamed = group(clerk, null);
        ObjectId material = material(clerk, null, "1", renamed);
        assertSuccess(post("/materialGroup/mod", data("id", renamed, "material_group_name", "改名后"), clerk, null));

        assertSuccess(post("/materialGroup/remove", data("user_id", clerk, "id", renamed), clerk, null));
        List<?> groups = (List<?>) mongoTemplate.getCollection("def_material").findOne(new BasicDBObject("_id", material))
                .get("material_group_id");
        assertTrue(groups.isEmpty());
    }

    @Test
    public void removeRefusesDefaultAndSystemGroupsAndUnknownIds() {
        // The fixed default id and the sys group are both refused with the same msg, and the sys
        // group stays stored. For an unknown id the reason is given in data.message instead of
        // msg.
        String clerk = user(corp(), "R1000");
        JSONObject refused = post("/materialGroup/remove", data("user_id", clerk, "id", "5afcef997582b80b0ae54764"), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("默认素材组暂不支持删除", refused.getString("msg"));

        String sys = sysGroup();
        refused = post("/materialGroup/remove", data("user_id", clerk, "id", sys), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("默认素材组暂不支持删除", refused.getString("msg"));
        assertTrue(stored(sys) != null);

        refused = post("/materialGroup/remove", data("user_id", clerk, "id", new ObjectId().toHexString()), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("没有找到素材组", refused.getJSONObject("data").getString("message"));
    }

    @Test
    public void queryListsTheUsersTheCorpsOrTheDefaultGroups() {
        String corp = corp();
        String boss = user(corp, "R4000");
        String clerk = user(corp, "R1000");
        String sys = sysGroup();
        String own = group(clerk, null);
        String corpGroup = group(boss, "Y");
        // The default group is written directly, since the create endpoint is not used to make one
        // here.
        ObjectId defaultGroup = new ObjectId();
        mongoTemplate.getCollection("def_material_group").insert(new BasicDBObject("_id", defaultGroup)
                .append("material_group_name", "官方").append("type", "default").append("is_active", "Y").append("level", 1));
        material(clerk, null, "1", own);
        material(boss, corp, "1", corpGroup);

        JSONArray user = message(query(clerk, "user"));
        assertTrue(ids(user).containsAll(Arrays.asList(own, sys)));
        assertFalse(ids(user).contains(corpGroup));
        assertEquals("1", user.getJSONObject(ids(user).indexOf(own)).getString("size"));

        JSONArray corpList = message(query(clerk, "corp"));
        assertTrue(ids(corpList).containsAll(Arrays.asList(corpGroup, sys)));
        assertFalse(ids(corpList).contains(own));
        assertEquals("1", corpList.getJSONObject(ids(corpList).indexOf(corpGroup)).getString("size"));

        List<String> defaults = ids(message(query(clerk, "default")));
        assertTrue(defaults.contains(defaultGroup.toHexString()));
        assertFalse(defaults.contains(own));
    }

    @Test
    public void queryByMaterialTypeListsTheGroupsHoldingThatType() {
        String clerk = user(corp(), "R1000");
        String sys = sysGroup();
        String texts = group(clerk, null);
        String pictures = group(clerk, null);
        material(clerk, null, "1", texts);
        material(clerk, null, "2", pictures);

        JSONArray list = message(byType(clerk, "1"));
        assertEquals(Arrays.asList(texts), ids(list));
        assertEquals("1", list.getJSONObject(0).getString("size"));

        // the system group comes in once the user has an ungrouped material of the type
        material(clerk, null, "1");
        assertTrue(ids(message(byType(clerk, "1"))).containsAll(Arrays.asList(texts, sys)));

        // Leaving out material_type is refused with its own message before any listing is done.
        JSONObject refused = post("/materialGroup/queryByMaterialType", data("user_id", clerk, "query_type", "user"), clerk, null);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("素材类型不能为空", refused.getString("msg"));
    }

    // ---- helpers ----

    private String corp() {
        // A new corp code for each call, "C" followed by a 24-character hex id, so no two tests
        // share a corp.
        return "C" + new ObjectId();
    }

    /** A def_user the user stand-in answers. */
    private String user(String corpCode, String roleType) {
        // The same hex id is used as both _id and user_id, so either lookup finds this user.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id).append("user_id", id.toHexString())
                .append("user_name", "用户" + id).append("corp_code", corpCode).append("role_type", roleType));
        return id.toHexString();
    }

    private String group(String userId, String isCorp) {
        // The ObjectId suffix keeps group names unique. The creator posts as itself with no corp,
        // and a null isCorp is passed on as it is.
        JSONObject created = post("/materialGroup/create", data("user_id", userId, "material_group_name", "组" + new ObjectId(),
                "is_corp", isCorp), userId, null);
        assertSuccess(created);
        return created.getJSONObject("data").getString("id");
    }

    /** The system ("未分组") group the service looks up by type sys: the one there is, or a new one. */
    private String sysGroup() {
        // An existing sys group is reused, so repeated calls across tests never add more documents
        // of type sys.
        DBObject sys = mongoTemplate.getCollection("def_material_group").findOne(new BasicDBObject("type", "sys"));
        if (sys == null) {
            sys = new BasicDBObject("_id", new ObjectId()).append("material_group_name", "未分组").append("type", "sys")
                    .append("is_active", "Y").append("level", 0);
            mongoTemplate.getCollection("def_material_group").insert(sys);
        }
        return sys.get("_id").toString();
    }

    /** A material as /material/create stores it, in the given groups. */
    private ObjectId material(String userId, String corpCode, String type, String... groupIds) {
        List<BasicDBObject> groups = new ArrayList<>();
        for (String groupId : groupIds) {
            // Each group must already be stored, or the name lookup on the null result throws; the
            // name is copied as it is at this moment.
            DBObject group = stored(groupId);
            groups.add(new BasicDBObject("material_group_id", groupId).append("material_group_name", group.get("material_group_name")));
        }
        ObjectId id = new ObjectId();
        BasicDBObject material = new BasicDBObject("_id", id).append("material_id", id.toHexString()).append("material_name", "素材")
                .append("material_type", type).append("material_group_id", groups).append("is_active", "Y").append("user_id", userId);
        // A personal material gets no corp_code field at all, rather than a null one.
        if (corpCode != null) {
            material.append("corp_code", corpCode);
        }
        mongoTemplate.getCollection("def_material").insert(material);
        return id;
    }

    private JSONObject detail(String id) {
        JSONObject answer = post("/materialGroup/queryDetail", data("id", id), null, null);
        assertSuccess(answer);
        return answer.getJSONObject("data").getJSONObject("message");
    }

    private JSONObject query(String userId, String queryType) {
        return post("/materialGroup/query", data("user_id", userId, "query_type", queryType, "page_num", 0, "page_size", 100), userId, null);
    }

    private JSONObject byType(String userId, String materialType) {
        return post("/materialGroup/queryByMaterialType", data("user_id", userId, "query_type", "user", "material_type", materialType,
                "page_num", 0, "page_size", 100), userId, null);
    }

    private DBObject stored(String id) {
        // The id must be a valid 24-character hex string or the ObjectId constructor throws.
        // Returns null once the group is gone.
        return mongoTemplate.getCollection("def_material_group").findOne(new BasicDBObject("_id", new ObjectId(id)));
    }

    private static JSONArray message(JSONObject answer) {
        // Asserts success first, so a failed answer is reported here instead of as a null array
        // further on.
        assertSuccess(answer);
        return answer.getJSONObject("data").getJSONArray("message");
    }

    /**
     * Keeps the answer's order, so callers can compare it against an exact sequence.
     */
    private static List<String> ids(JSONArray list) {
        List<String> ids = new ArrayList<>();
        for (Object item : list) {
            ids.add(((JSONObject) item).getString("id"));
        }
        return ids;
    }
}
