/*
 * Exercises the /teamMaterial endpoints end to end. Each test seeds users, teams, parent–child
 * team links and materials straight into MongoDB through the private helpers, calls an endpoint
 * with post() and then checks both the JSON answer and the stored def_team_material_group
 * documents. Groups are found again by team id and name, so within a test a name is used once per
 * team. Each helper makes fresh ObjectIds, so the tests share one database without seeing each
 * other's data. Batch copies to child teams are polled with await.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Team materials: the groups of a team (def_team_material_group), the materials they refer to, and the queries on them.
 */
public class TeamMaterialTest extends ServiceTest {

    // ---------------------------------------------------------------- manage

    @Test
    public void leaderCreatesGroupWithDistinctMaterialsAndATeamNews() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m1 = material(leader, "面膜须知", "1");
        String m2 = material(leader, "面膜图片", "2");

        // m1 is sent twice, yet the assertions below expect 2 references. The service therefore
        // keeps each referenced material once, and material_count must agree with the list size.
        JSONObject answer = post("/teamMaterial/create", createData(team, leader, "面膜类", m1, m2, m1));
        assertSuccess(answer);

        DBObject group = group(team, "面膜类");
        assertEquals(2, ((List<?>) group.get("materials")).size());
        assertEquals(2, group.get("material_count"));
        assertEquals(leader, group.get("create_id"));
        // The team news is read without waiting, so it must already be written when the create
        // call answers. Its value_count counts the two distinct materials, not the three sent.
        DBObject news = mongoTemplate.getCollection("def_team_news").findOne(new BasicDBObject("team_id", team));
        assertEquals("addMaterial", news.get("news_type"));
        assertEquals(2, news.get("value_count"));
    }

    @Test
    public void createRefusesPlainMemberAndDuplicateName() {
        String leader = user("团长");
        String member = user("成员");
        String team = team(leader, null, null, member);
        String m = material(leader, "素材", "1");

        // The member sits only in the team's members list. The refusal must come before anything
        // is written, which the null lookup by name confirms.
        JSONObject refused = post("/teamMaterial/create", createData(team, member, "组", m));
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("只有管理员和团长才能创建素材组哦", refused.getString("msg"));
        assertNull(group(team, "组"));

        assertEquals("SUCCESS", post("/teamMaterial/create", createData(team, leader, "组", m)).getString("status"));
        // The same name in the same team is refused a second time, and counting the team's groups
        // shows only the first one was stored.
        JSONObject duplicate = post("/teamMaterial/create", createData(team, leader, "组", m));
        assertEquals("团队内已存在此分组名称", duplicate.getString("msg"));
        assertEquals(1, mongoTemplate.getCollection("def_team_material_group").count(new BasicDBObject("team_id", team)));
    }

    @Test
    public void createWithoutMaterialsMakesAnEmptyGroup() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        JSONObject data = createData(team, leader, "空组");
        // createData always sends a materials array, even an empty one. Removing the key covers a
        // request with no materials field at all, which must still give an empty list and a count
        // of 0.
        data.remove("materials");

        assertSuccess(post("/teamMaterial/create", data));
        assertTrue(materialIds(group(team, "空组")).isEmpty());
        assertEquals(0, group(team, "空组").get("material_count"));
    }

    @Test
    public void adminRenamesAndReordersGroupsButMemberMayNot() {
        String leader = user("团长");
        String admin = user("管理员");
        String member = user("成员");
        String team = team(leader, admin, null, member);
        String id = createGroup(team, leader, "旧名", material(leader, "素材", "1"));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        // content is an array of {id, level, name} entries. level is sent as a string and stored
        // as given, and the check against "3" relies on that.
        data.put("content", JSONArray.parseArray("[{\"id\":\"" + id + "\",\"level\":\"3\",\"name\":\"新名\"}]"));

        // The same data object is reused and only user_id changes, so the refusal and the success
        // differ only in the caller's role.
        data.put("user_id", member);
        assertEquals("只有管理员和团长才能修改素材组哦", post("/teamMaterial/mod", data).getString("msg"));
        assertNotNull(group(team, "旧名"));

        data.put("user_id", admin);
        assertEquals("SUCCESS", post("/teamMaterial/mod", data).getString("status"));
        DBObject group = group(team, "新名");
        // Finding the group under its new name with the old _id shows it was renamed in place, not
        // recreated.
        assertEquals(id, group.get("_id").toString());
        assertEquals("3", group.get("level"));
    }

    @Test
    public void adminRemovesGroupButMemberMayNot() {
        String leader = user("团长");
        String admin = user("管理员");
        String member = user("成员");
        String team = team(leader, admin, null, member);
        String id = createGroup(team, leader, "待删", material(leader, "素材", "1"));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("id", id);

        data.put("user_id", member);
        assertEquals("只有管理员和团长才能删除素材组哦", post("/teamMaterial/remove", data).getString("msg"));
        assertNotNull(group(team, "待删"));

        // an admin may not remove another team's group
        String otherLeader = user("别的团长");
        String otherTeam = team(otherLeader, null, null, null);
        data.put("user_id", admin);
        // team_id still names the admin's own team while id names a group of otherTeam. The
        // service must match the group against the requested team, and the other team's group must
        // survive.
        data.put("id", createGroup(otherTeam, otherLeader, "别人的组", material(otherLeader, "素材", "1")));
        assertEquals("FAILED", post("/teamMaterial/remove", data).getString("status"));
        assertNotNull(group(otherTeam, "别人的组"));

        data.put("id", id);
        assertEquals("SUCCESS", post("/teamMaterial/remove", data).getString("status"));
        assertNull(group(team, "待删"));
        // A second remove of the same id answers FAILED, since the group no longer exists.
        assertEquals("FAILED", post("/teamMaterial/remove", data).getString("status"));
    }

    @Test
    public void modifyMaterialsAddsAndRemovesReferences() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m1 = material(leader, "素材一", "1");
        String m2 = material(leader, "素材二", "2");
        String id = createGroup(team, leader, "组", m1);

        // m1 is already referenced and m2 is new. The expected [m1, m2] means existing references
        // are skipped and new ones are appended at the end.
        JSONObject added = post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "add", m1, m2));
        assertSuccess(added);
        DBObject group = group(team, "组");
        assertEquals(Arrays.asList(m1, m2), materialIds(group));
        assertEquals(2, group.get("material_count"));
        // The stored reference takes material_name from the request, which references() copied
        // from def_material.
        assertEquals("素材二", ((DBObject) ((List<?>) group.get("materials")).get(1)).get("material_name"));

        // del removes only the listed references, so the count drops from 2 to 1 and m2 keeps its
        // place.
        JSONObject removed = post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "del", m1));
        assertSuccess(removed);
        group = group(team, "组");
        assertEquals(Arrays.asList(m2), materialIds(group));
        assertEquals(1, group.get("material_count"));
    }

    @Test
    public void modifyMaterialsRefusesMemberAndLimitsMaterialAdminToOwnMaterials() {
        String leader = user("团长");
        String materialAdmin = user("素材管理员");
        String member = user("成员");
        // The material admin is listed only in material_admins and the member only in members, so
        // each call below tests a single role.
        String team = team(leader, null, materialAdmin, member);
        String leadersMaterial = material(leader, "团长的", "1");
        String ownMaterial = material(materialAdmin, "自己的", "1");
        String id = createGroup(team, leader, "组", leadersMaterial);

        JSONObject refused = post("/teamMaterial/modifyMaterials", modifyData(team, member, id, "add", ownMaterial));
        assertEquals("您暂未有操作团队素材的权限，可向有设置权限的管理员或团长申请哦", refused.getString("msg"));
        refused = post("/teamMaterial/modifyMaterials", modifyData(team, member, id, "del", leadersMaterial));
        assertEquals("FAILED", refused.getString("status"));
        // A material admin may add only materials whose user_id is their own. This material
        // belongs to the leader, so the call is refused with the own-material message.
        JSONObject notOwn = post("/teamMaterial/modifyMaterials", modifyData(team, materialAdmin, id, "add", material(leader, "别人的", "1")));
        assertEquals("您只能引用本人创建的素材哦", notOwn.getString("msg"));
        // After the three refused calls the group still holds only the leader's material, so none
        // of them wrote anything.
        assertEquals(Arrays.asList(leadersMaterial), materialIds(group(team, "组")));

        assertEquals("SUCCESS", post("/teamMaterial/modifyMaterials", modifyData(team, materialAdmin, id, "add", ownMaterial)).getString("status"));
        // The material admin's own material is accepted and appended after the existing reference.
        assertEquals(Arrays.asList(leadersMaterial, ownMaterial), materialIds(group(team, "组")));
    }

    @Test
    public void leaderMayNotChangeAnotherTeamsGroupThroughOwnTeam() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String otherLeader = user("别的团长");
        String otherTeam = team(otherLeader, null, null, null);
        String theirs = material(otherLeader, "别人的素材", "1");
        String id = createGroup(otherTeam, otherLeader, "别人的组", theirs);
        String ours = createGroup(team, leader, "自己的组", material(leader, "素材", "1"));

        // Each call below names the other team's group while team_id is the caller's own team. The
        // service must scope the group lookup by the requested team, so every call fails.
        JSONObject answer = post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "add", material(leader, "混入的", "1")));
        assertEquals("未查找到操作的素材组", answer.getString("msg"));
        answer = post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "del", theirs));
        assertEquals("FAILED", answer.getString("status"));
        JSONObject mod = data("team_id", team, "user_id", leader,
                "content", JSONArray.parseArray("[{\"id\":\"" + id + "\",\"name\":\"改名\"}]"));
        assertEquals("FAILED", post("/teamMaterial/mod", mod).getString("status"));
        JSONObject move = data("team_id", team, "user_id", leader, "material_id", theirs,
                "old_material_group_id", id, "new_material_group_id", ours);
        // Moving the other team's material out of its group into one of ours is refused too. The
        // last two checks show both groups unchanged, with ours still counting 1.
        assertEquals("FAILED", post("/teamMaterial/changeMaterialsGroup", move).getString("status"));
        assertEquals(Arrays.asList(theirs), materialIds(group(otherTeam, "别人的组")));
        assertEquals(1, group(team, "自己的组").get("material_count"));
    }

    @Test
    public void modifyMaterialsForAllGivesEveryChildTeamEveryMaterial() {
        String leader = user("团长");
        String parent = team(leader, null, null, null);
        String firstLeader = user("子团长一");
        String first = team(firstLeader, null, null, null);
        String second = team(user("子团长二"), null, null, null);
        // link stores the child in from_team_id and the parent in to_team_id of def_team_child.
        link(first, parent);
        link(second, parent);
        String m1 = material(leader, "素材一", "1");
        String m2 = material(leader, "素材二", "1");
        String id = createGroup(parent, leader, "组", m1);
        // The first child already has a same-named group holding m1, and the second child has
        // none. After is_all=Y both hold [m1, m2]: child groups are matched by name, a missing one
        // is made, and an existing one gains only what it lacks.
        createGroup(first, firstLeader, "组", m1);

        assertSuccess(post("/teamMaterial/modifyMaterials", modifyData(parent, leader, id, "add", m1, m2).fluentPut("is_all", "Y")));
        assertEquals(Arrays.asList(m1, m2), materialIds(group(first, "组")));
        assertEquals(Arrays.asList(m1, m2), materialIds(group(second, "组")));
    }

    @Test
    public void modifyMaterialsForAllByTheUsersGroupGivesChildTeamsItsMaterials() {
        String leader = user("团长");
        String parent = team(leader, null, null, null);
        String child = team(user("子团长"), null, null, null);
        link(child, parent);
        String own = material(leader, "分组的", "1");
        String userGroup = id();
        // The material's material_group_id list gets one entry with a fresh id that nothing else
        // stores. group_type user with group_ids then selects the materials by that entry instead
        // of by an explicit materials array.
        mongoTemplate.getCollection("def_material").update(new BasicDBObject("material_id", own), new BasicDBObject("$set",
                new BasicDBObject("material_group_id", Arrays.asList(new BasicDBObject("material_group_id", userGroup)))));
        String id = createGroup(parent, leader, "组");
        JSONObject data = modifyData(parent, leader, id, "add").fluentPut("is_all", "Y").fluentPut("group_type", "user")
                .fluentPut("group_ids", Arrays.asList(userGroup));
        data.remove("materials");

        // With materials removed, the only source of references is the user's group. Both the
        // parent's group and the linked child's same-named group must end up with just that
        // material.
        assertSuccess(post("/teamMaterial/modifyMaterials", data));
        assertEquals(Arrays.asList(own), materialIds(group(parent, "组")));
        assertEquals(Arrays.asList(own), materialIds(group(child, "组")));
    }

    @Test
    public void modifyMaterialsFailureSaysItFailed() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "素材", "1");
        String id = createGroup(team, leader, "组", m);

        // type is null, so the request asks for neither add nor del. The service answers FAILED
        // with its generic failure message.
        JSONObject answer = post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, null, m));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("修改失败", answer.getString("msg"));
    }

    @Test
    public void modifyMaterialsSkipsActivityMaterialOfAnotherTeamsActivity() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String otherTeam = team(user("别的团长"), null, null, null);
        // Both activity materials belong to the leader, but their activities were created by
        // different teams, recorded in create_team.
        String ours = activityMaterial(leader, activity(team));
        String theirs = activityMaterial(leader, activity(otherTeam));
        String id = createGroup(team, leader, "活动组", material(leader, "普通", "1"));

        // The call still answers SUCCESS. The material of the other team's activity is dropped
        // silently while the one for this team's activity is kept.
        assertEquals("SUCCESS", post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "add", ours, theirs)).getString("status"));
        List<String> ids = materialIds(group(team, "活动组"));
        assertTrue(ids.contains(ours));
        assertFalse(ids.contains(theirs));
    }

    @Test
    public void changeMaterialsGroupMovesAMaterialOnce() {
        String leader = user("团长");
        String member = user("成员");
        String team = team(leader, null, null, member);
        String m = material(leader, "移动的", "1");
        // from starts with m plus one other reference, and to starts with one. After the move from
        // must count 1 and to must count 2.
        String from = createGroup(team, leader, "旧组", m, material(leader, "留下的", "1"));
        String to = createGroup(team, leader, "新组", material(leader, "原有的", "1"));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("material_id", m);
        data.put("old_material_group_id", from);
        data.put("new_material_group_id", to);

        data.put("user_id", member);
        assertEquals("您暂未有操作团队素材的权限，可向有设置权限的管理员或团长申请哦",
                post("/teamMaterial/changeMaterialsGroup", data).getString("msg"));

        data.put("user_id", leader);
        assertEquals("SUCCESS", post("/teamMaterial/changeMaterialsGroup", data).getString("status"));
        assertFalse(materialIds(group(team, "旧组")).contains(m));
        assertEquals(1, group(team, "旧组").get("material_count"));
        assertTrue(materialIds(group(team, "新组")).contains(m));
        assertEquals(2, group(team, "新组").get("material_count"));

        // m now sits in to, and old and new group both name to. The move is refused because the
        // target already holds m.
        data.put("old_material_group_id", to);
        assertEquals("素材组内已存在", post("/teamMaterial/changeMaterialsGroup", data).getString("msg"));
    }

    @Test
    public void changeMaterialsGroupRefusesAMaterialNotInTheOldGroup() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "别处的", "1");
        createGroup(team, leader, "别组", m);
        String from = createGroup(team, leader, "旧组", material(leader, "留下的", "1"));
        String to = createGroup(team, leader, "新组", material(leader, "原有的", "1"));
        JSONObject data = data("team_id", team, "user_id", leader, "material_id", m,
                "old_material_group_id", from, "new_material_group_id", to);

        // m is in a third group, not in from, so the move fails. Checking both the list size and
        // material_count of the new group catches a reference pushed without its count, or the
        // reverse.
        assertEquals("FAILED", post("/teamMaterial/changeMaterialsGroup", data).getString("status"));
        assertEquals(1, group(team, "旧组").get("material_count"));
        assertEquals(1, ((List<?>) group(team, "新组").get("materials")).size());
        assertEquals(1, group(team, "新组").get("material_count"));
    }

    @Test
    public void batchSetCopiesParentGroupsToChildTeamsAndTellsTheUser() throws InterruptedException {
        String leader = user("总团长");
        String childLeader = user("子团长");
        String member = user("成员");
        String parent = team(leader, null, null, member);
        String child = team(childLeader, null, null, null);
        link(child, parent);
        String m = material(leader, "下发的", "1");
        createGroup(parent, leader, "下发组", m);
        JSONObject data = new JSONObject();
        data.put("parent_team_id", parent);

        data.put("user_id", member);
        // Only the parent team's admins and leader may sync. A plain member gets the sync refusal
        // message.
        assertEquals("只有管理员和团长才能同步素材", post("/teamMaterial/batchSetTeamMaterial", data).getString("msg"));

        data.put("user_id", leader);
        assertEquals("SUCCESS", post("/teamMaterial/batchSetTeamMaterial", data).getString("status"));
        // The copy is written by a thread of the service, so it is polled. Its create_id is the
        // child team's leader, not the caller.
        DBObject copy = await("def_team_material_group", new BasicDBObject("team_id", child).append("name", "下发组"));
        assertNotNull(copy);
        assertEquals(Arrays.asList(m), materialIds(copy));
        assertEquals(childLeader, copy.get("create_id"));
        DBObject reference = (DBObject) ((List<?>) copy.get("materials")).get(0);
        // references() sends an empty from_team_id, yet the copy carries the parent team id. The
        // batch stamps each copied reference with its source team.
        assertEquals(parent, reference.get("from_team_id"));
        // On completion the caller gets a message in stub_sys_message, and its
        // message_content.content must equal the fixed success text.
        DBObject message = await("stub_sys_message", new BasicDBObject("user_id", leader));
        assertNotNull(message);
        assertEquals("素材同步成功啦", ((DBObject) message.get("message_content")).get("content"));
    }

    @Test
    public void batchSetStampsEveryChildTeamsCopiesWithTheParentTeam() throws InterruptedException {
        String leader = user("总团长");
        String parent = team(leader, null, null, null);
        String first = team(user("子团长一"), null, null, null);
        String second = team(user("子团长二"), null, null, null);
        link(first, parent);
        link(second, parent);
        createGroup(parent, leader, "下发组", material(leader, "下发的", "1"));
        JSONObject data = new JSONObject();
        data.put("parent_team_id", parent);
        data.put("user_id", leader);

        assertSuccess(post("/teamMaterial/batchSetTeamMaterial", data));
        // The check targets the second linked child, so stamping from_team_id is not limited to
        // the first child the service finds.
        DBObject copy = await("def_team_material_group", new BasicDBObject("team_id", second).append("name", "下发组"));
        assertNotNull(copy);
        assertEquals(parent, ((DBObject) ((List<?>) copy.get("materials")).get(0)).get("from_team_id"));
    }

    @Test
    public void batchSetWithGroupIdsCopiesOnlyTheChosenGroups() throws InterruptedException {
        String leader = user("总团长");
        String parent = team(leader, null, null, null);
        String child = team(user("子团长"), null, null, null);
        link(child, parent);
        String m1 = material(leader, "一", "1");
        String m2 = material(leader, "二", "1");
        String first = createGroup(parent, leader, "甲", m1);
        String second = createGroup(parent, leader, "乙", m2);
        createGroup(parent, leader, "丙", material(leader, "三", "1"));
        // is_batch_set N with group_ids limits the copy to the two chosen groups, so the third
        // group must not reach the child.
        JSONObject data = data("user_id", leader, "parent_team_id", parent, "is_batch_set", "N",
                "group_ids", Arrays.asList(first, second));

        assertSuccess(post("/teamMaterial/batchSetTeamMaterial", data));
        // The test waits for the caller's message and then reads the child's groups without
        // polling. It relies on the message being written after the copies.
        assertNotNull(await("stub_sys_message", new BasicDBObject("user_id", leader)));
        assertEquals(Arrays.asList(m1), materialIds(group(child, "甲")));
        assertEquals(Arrays.asList(m2), materialIds(group(child, "乙")));
        assertNull(group(child, "丙"));
    }

    @Test
    public void modTeamMaterialNameRenamesEveryReference() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "旧标题", "1");
        createGroup(team, leader, "组一", m);
        createGroup(team, leader, "组二", m);
        JSONObject data = new JSONObject();
        // The request carries only the material id and the new name, with no team or user. Every
        // group referencing the material is renamed.
        data.put("id", m);
        data.put("material_name", "新标题");

        assertEquals("SUCCESS", post("/teamMaterial/modTeamMaterialName", data).getString("status"));
        for (String name : Arrays.asList("组一", "组二")) {
            assertEquals("新标题", ((DBObject) ((List<?>) group(team, name).get("materials")).get(0)).get("material_name"));
        }
        // A fresh id that no group references gives FAILED.
        data.put("id", new ObjectId().toHexString());
        assertEquals("FAILED", post("/teamMaterial/modTeamMaterialName", data).getString("status"));
    }

    @Test
    public void modTeamMaterialNameWithoutANameChangesNothing() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "标题", "1");
        createGroup(team, leader, "组", m);
        JSONObject data = new JSONObject();
        data.put("id", m);

        // Without material_name the answer has code -1 and a failure message under data.message.
        // The group, made by create without modified_date, must still lack one, so nothing was
        // written.
        JSONObject answer = post("/teamMaterial/modTeamMaterialName", data);
        assertEquals("-1", answer.getString("code"));
        assertEquals("修改失败", answer.getJSONObject("data").getString("message"));
        assertNull(group(team, "组").get("modified_date"));
    }

    @Test
    public void delTeamMaterialClearsEveryReference() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "删除的", "1");
        String kept = material(leader, "保留的", "1");
        createGroup(team, leader, "组一", m, kept);
        createGroup(team, leader, "组二", m);
        JSONObject data = new JSONObject();
        data.put("id", m);

        // m is referenced by both groups. Success answers code "0", one group keeps only kept with
        // a count of 1, and the other is left empty with a count of 0.
        JSONObject answer = post("/teamMaterial/delTeamMaterial", data);
        assertSuccess(answer);
        assertEquals("0", answer.getString("code"));
        assertEquals(Arrays.asList(kept), materialIds(group(team, "组一")));
        assertEquals(1, group(team, "组一").get("material_count"));
        assertEquals(0, group(team, "组二").get("material_count"));

        // No reference to m is left, so the second call answers code -1 with the not-found
        // message.
        JSONObject none = post("/teamMaterial/delTeamMaterial", data);
        assertEquals("-1", none.getString("code"));
        assertEquals("未找到需要删除的团队素材", none.getString("msg"));
    }

    // ---------------------------------------------------------------- query

    @Test
    public void querylistPagesTheTeamsGroupsByLevel() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String m = material(leader, "素材", "1");
        String first = createGroup(team, leader, "甲", m);
        String second = createGroup(team, leader, "乙", m);
        JSONObject mod = new JSONObject();
        mod.put("team_id", team);
        mod.put("user_id", leader);
        // first gets level 2 and second level 1. The answer to this mod call is not checked, and
        // the paging below depends on it having worked.
        mod.put("content", JSONArray.parseArray("[{\"id\":\"" + first + "\",\"level\":\"2\"},{\"id\":\"" + second + "\",\"level\":\"1\"}]"));
        post("/teamMaterial/mod", mod);
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("page_size", 1);

        // With page_size 1 the two groups give count 2 and pages 2. Without page_num the single
        // entry is second, the level-1 group, so groups are ordered by ascending level.
        JSONObject page = post("/teamMaterial/querylist", data).getJSONObject("data");
        assertEquals(2, page.getIntValue("count"));
        assertEquals(2, page.getIntValue("pages"));
        assertEquals(second, page.getJSONArray("message").getJSONObject(0).getString("id"));
        // page_num 1 answers first, the level-2 group, so page numbers start at 0 and 1 is the
        // second page.
        data.put("page_num", 1);
        page = post("/teamMaterial/querylist", data).getJSONObject("data");
        assertEquals(first, page.getJSONArray("message").getJSONObject(0).getString("id"));

        data.put("team_id", new ObjectId().toHexString());
        // An unknown team id answers the not-found message.
        assertEquals("not find team", post("/teamMaterial/querylist", data).getString("msg"));
    }

    @Test
    public void queryByMaterialTypeListsGroupsHoldingThatType() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String texts = createGroup(team, leader, "文字组", material(leader, "文字", "1"));
        createGroup(team, leader, "图片组", material(leader, "图片", "2"));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        // Only the group holding a type "1" material is listed, by its group id.
        data.put("material_type", "1");

        JSONObject answer = post("/teamMaterial/queryByMaterialType", data);
        assertSuccess(answer);
        JSONArray groups = answer.getJSONObject("data").getJSONArray("message");
        assertEquals(1, groups.size());
        assertEquals(texts, groups.getJSONObject(0).getString("id"));

        data.remove("material_type");
        // material_type is required, and leaving it out gives the empty-type message.
        assertEquals("素材类型不能为空", post("/teamMaterial/queryByMaterialType", data).getString("msg"));
    }

    @Test
    public void queryMaterialListsTheGroupsMaterialsWithCreatorAndHidesOtherTeamsActivities() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String otherTeam = team(user("别的团长"), null, null, null);
        String m = material(leader, "图文", "2");
        // The material gets two images, each tagged with an activity. One activity belongs to this
        // team and the other to otherTeam.
        mongoTemplate.getCollection("def_material").update(new BasicDBObject("material_id", m), new BasicDBObject("$set",
                new BasicDBObject("image_url", Arrays.asList(
                        new BasicDBObject("image_url", "http://img/ours.jpg").append("activity_id", activity(team)),
                        new BasicDBObject("image_url", "http://img/theirs.jpg").append("activity_id", activity(otherTeam))))));
        String id = createGroup(team, leader, "组", m);
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("group_id", id);

        JSONArray list = post("/teamMaterial/queryMaterial", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        JSONObject material = list.getJSONObject(0);
        assertEquals(m, material.getString("id"));
        assertEquals("团长", material.getString("creator_name"));
        // The material's own material_group_id list was stored empty, yet the answer lists the
        // queried group's name, so the service fills it from the group.
        assertEquals("组", material.getJSONArray("material_group_id").getJSONObject(0).getString("material_group_name"));
        JSONArray images = material.getJSONArray("image_url");
        assertNotNull(images.getJSONObject(0).getString("activity_id"));
        // The image for another team's activity loses its activity_id but keeps its url. The one
        // for this team's activity keeps its activity_id.
        assertNull(images.getJSONObject(1).getString("activity_id"));
        assertEquals("http://img/theirs.jpg", images.getJSONObject(1).getString("image_url"));
    }

    @Test
    public void queryMaterialV2FiltersAndPagesTheGroupsMaterials() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String text = material(leader, "口红文字", "1");
        String picture = material(leader, "口红图片", "2");
        String other = material(leader, "面膜图片", "2");
        String id = createGroup(team, leader, "组", text);
        post("/teamMaterial/modifyMaterials", modifyData(team, leader, id, "add", picture, other));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("group_id", id);
        data.put("page_size", 10);
        data.put("material_type", "2");
        // Of the three materials, only picture is type "2" and also carries the name fragment, so
        // one item comes back. This endpoint answers the id under "_id".
        data.put("material_name", "口红");

        JSONArray list = post("/teamMaterial/queryMaterialV2", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        assertEquals(picture, list.getJSONObject(0).getString("_id"));

        data.remove("material_name");
        // Without the name filter two type "2" materials match. With page_size 1, page_num 1 is
        // the second page and holds exactly one.
        data.put("page_size", 1);
        data.put("page_num", 1);
        list = post("/teamMaterial/queryMaterialV2", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
    }

    @Test
    public void queryMaterialV2WithoutPageSizeAnswersTheFirstPage() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String id = createGroup(team, leader, "组", material(leader, "一", "1"), material(leader, "二", "1"));

        // Neither page_size nor page_num is sent, and both materials of the group come back in one
        // answer.
        JSONObject answer = post("/teamMaterial/queryMaterialV2", data("team_id", team, "group_id", id));
        assertSuccess(answer);
        assertEquals(2, answer.getJSONObject("data").getJSONArray("message").size());
    }

    @Test
    public void queriesNameTheCreatorOfAMaterialWhoseUserIsGone() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        String word = "搜" + id();
        // The material's user_id is a fresh id with no def_user document. The word is made unique
        // so that only this material matches in the search endpoint.
        String id = createGroup(team, leader, "组", material(id(), word, "1"));

        for (String path : Arrays.asList("/teamMaterial/queryMaterial", "/teamMaterial/queryMaterialV2", "/teamMaterial/searchTeamMaterial")) {
            JSONObject answer = post(path, data("team_id", team, "group_id", id, "page_size", 10, "material_name", word));
            assertSuccess(answer);
            // searchTeamMaterial answers its list under team_material_list and the two other
            // endpoints under message. Each must fill creator_name with the same fixed fallback
            // name.
            JSONArray list = answer.getJSONObject("data").getJSONArray(path.endsWith("searchTeamMaterial") ? "team_material_list" : "message");
            assertEquals(path, "微淘客用户", list.getJSONObject(0).getString("creator_name"));
        }
    }

    @Test
    public void queryTeamMaterialsSumsTheUsersTeamsAndOwnMaterials() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        // leader leads team and is both admin and material admin of otherTeam, so the user has two
        // teams with different roles.
        String otherTeam = team(user("别的团长"), leader, leader, null);
        createGroup(team, leader, "组", material(leader, "一", "1"), material(leader, "二", "1"));
        material(leader, "我的", "1");
        JSONObject data = new JSONObject();
        data.put("user_id", leader);

        JSONObject answer = post("/teamMaterial/queryTeamMaterials", data).getJSONObject("data");
        assertEquals(2, answer.getIntValue("count"));
        // my_material counts every material whose user_id is the leader: the two in the group plus
        // the one outside it, 3 in all.
        assertEquals(3, answer.getJSONObject("my_material").getIntValue("material_count"));
        for (Object item : answer.getJSONArray("list")) {
            JSONObject entry = (JSONObject) item;
            if (entry.getString("team_id").equals(team)) {
                assertEquals(2, entry.getIntValue("material_count"));
                // The leader is not listed in team's material_admins, yet is_material_admin is Y,
                // so the leader role counts as material admin.
                assertEquals("leader", entry.getString("team_authority"));
                assertEquals("Y", entry.getString("is_material_admin"));
            } else {
                assertEquals(otherTeam, entry.getString("team_id"));
                assertEquals(0, entry.getIntValue("material_count"));
                assertEquals("admin", entry.getString("team_authority"));
                assertEquals("Y", entry.getString("is_material_admin"));
            }
        }

        data.put("user_id", new ObjectId().toHexString());
        // An unknown user id answers the user-does-not-exist message.
        assertEquals("用户不存在", post("/teamMaterial/queryTeamMaterials", data).getString("msg"));
    }

    @Test
    public void searchFindsTeamAndOwnMaterialsByName() {
        String leader = user("团长");
        String member = user("成员");
        String team = team(leader, null, null, member);
        String word = "搜" + new ObjectId().toHexString();
        String teamMaterial = material(leader, word + "团队", "1");
        createGroup(team, leader, "组", teamMaterial, material(leader, "无关", "1"));
        String own = material(member, word + "我的", "1");
        material(member, "不相干", "1");
        JSONObject data = new JSONObject();
        data.put("user_id", member);
        // The member searches. The team list must find the leader's material through team
        // membership and leave out the unrelated one, while the own list holds only the member's
        // matching material. The word is unique per run, so other tests' materials cannot match.
        data.put("material_name", word);

        JSONObject answer = post("/teamMaterial/search", data).getJSONObject("data");
        // The list keys are spelled as the service returns them.
        JSONArray teamList = answer.getJSONArray("team_matrial_list");
        assertEquals(1, teamList.size());
        assertEquals(teamMaterial, teamList.getJSONObject(0).getString("id"));
        JSONArray myList = answer.getJSONArray("my_matrial_list");
        assertEquals(1, myList.size());
        assertEquals(own, myList.getJSONObject(0).getString("id"));
    }

    @Test
    public void searchTeamMaterialSearchesOnlyThatTeam() {
        String leader = user("团长");
        String team = team(leader, null, null, null);
        // The same leader leads both teams, so the user cannot limit the search. The team_id alone
        // must confine it to the team's own groups.
        String otherTeam = team(leader, null, null, null);
        String word = "搜" + new ObjectId().toHexString();
        String ours = material(leader, word + "一", "1");
        createGroup(team, leader, "组", ours);
        createGroup(otherTeam, leader, "组", material(leader, word + "二", "1"));
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("material_name", word);

        JSONArray list = post("/teamMaterial/searchTeamMaterial", data).getJSONObject("data").getJSONArray("team_material_list");
        assertEquals(1, list.size());
        assertEquals(ours, list.getJSONObject(0).getString("id"));
        // creator_name is the user_name stored for the material's user_id.
        assertEquals("团长", list.getJSONObject(0).getString("creator_name"));

        data.put("team_id", new ObjectId().toHexString());
        // An unknown team id answers the team-not-found message.
        assertEquals("数据异常并未查找到该团队", post("/teamMaterial/searchTeamMaterial", data).getString("msg"));
    }

    // ---------------------------------------------------------------- helpers

    private String user(String name) {
        ObjectId id = new ObjectId();
        // _id and user_id hold the same id, once as ObjectId and once as hex text. Callers receive
        // the hex form.
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id)
                .append("user_id", id.toHexString()).append("user_name", name));
        return id.toHexString();
    }

    private String team(String leader, String admin, String materialAdmin, String member) {
        ObjectId id = new ObjectId();
        // Each role field is a list with at most one user, empty for null. The name is made unique
        // with the id.
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", id).append("name", "团队" + id)
                .append("leader", leader).append("admins", list(admin)).append("material_admins", list(materialAdmin))
                .append("members", list(member)));
        return id.toHexString();
    }

    private static List<String> list(String user) {
        // Arrays.asList gives a fixed-size one-element list. It is only handed to the insert and
        // never grown.
        return user == null ? new ArrayList<>() : Arrays.asList(user);
    }

    private void link(String child, String parent) {
        mongoTemplate.getCollection("def_team_child").insert(new BasicDBObject("from_team_id", child).append("to_team_id", parent));
    }

    private String material(String userId, String name, String type) {
        ObjectId id = new ObjectId();
        // Every material is active and starts with an empty material_group_id list. The type is a
        // string code chosen by the caller.
        mongoTemplate.getCollection("def_material").insert(new BasicDBObject("_id", id).append("material_id", id.toHexString())
                .append("user_id", userId).append("material_name", name).append("material_type", type)
                .append("is_active", "Y").append("material_group_id", new ArrayList<>())
                .append("created_date", "2024-01-01 00:00:00").append("modified_date", "2024-01-01 00:00:00"));
        return id.toHexString();
    }

    /** An activity (for the ui stand-in) created by the team, with no child teams. */
    private String activity(String team) {
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_activity").insert(new BasicDBObject("_id", id).append("create_team", team)
                .append("child_teams", new ArrayList<>()));
        return id.toHexString();
    }

    private String activityMaterial(String userId, String activityId) {
        // Activity materials are type "4" and get is_activity Y plus the activity id that the
        // modify test filters on.
        String id = material(userId, "活动素材", "4");
        mongoTemplate.getCollection("def_material").update(new BasicDBObject("material_id", id), new BasicDBObject("$set",
                new BasicDBObject("is_activity", "Y").append("material_activity_content", new BasicDBObject("activity_id", activityId))));
        return id;
    }

    private JSONObject createData(String team, String userId, String name, String... materialIds) {
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("user_id", userId);
        data.put("name", name);
        // materials is always put, as an empty array when no ids are given.
        // createWithoutMaterialsMakesAnEmptyGroup removes it for the no-field case.
        data.put("materials", references(materialIds));
        return data;
    }

    private JSONObject modifyData(String team, String userId, String groupId, String type, String... materialIds) {
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("user_id", userId);
        data.put("id", groupId);
        // type may be null, which modifyMaterialsFailureSaysItFailed uses.
        data.put("type", type);
        data.put("materials", references(materialIds));
        return data;
    }

    /** References to materials as the app sends them: id, creator, name and time. */
    private JSONArray references(String... materialIds) {
        JSONArray materials = new JSONArray();
        for (String id : materialIds) {
            // Each id must already be in def_material. For a missing id, stored is null and the
            // next line throws.
            DBObject stored = mongoTemplate.getCollection("def_material").findOne(new BasicDBObject("material_id", id));
            JSONObject material = new JSONObject();
            material.put("def_material_id", id);
            material.put("def_user_id", stored.get("user_id"));
            material.put("material_name", stored.get("material_name"));
            // from_team_id is always sent empty, so a non-empty value in a stored reference was
            // set by the service.
            material.put("from_team_id", "");
            material.put("create_time", "2024-01-01 00:00:00");
            materials.add(material);
        }
        return materials;
    }

    /** Creates a group through the endpoint and answers its id. */
    private String createGroup(String team, String leader, String name, String... materialIds) {
        JSONObject answer = post("/teamMaterial/create", createData(team, leader, name, materialIds));
        assertSuccess(answer);
        // The new group is found by team and name, which is unambiguous because create refuses a
        // duplicate name within a team.
        return group(team, name).get("_id").toString();
    }

    private DBObject group(String team, String name) {
        // Answers null when the team has no group of that name. The tests use this to check
        // refusals and removals.
        return mongoTemplate.getCollection("def_team_material_group").findOne(new BasicDBObject("team_id", team).append("name", name));
    }

    private static List<String> materialIds(DBObject group) {
        List<String> ids = new ArrayList<>();
        for (Object material : (List<?>) group.get("materials")) {
            // Ids keep the stored order, which the list equality checks rely on. A reference
            // without def_material_id shows up as the text "null".
            ids.add(String.valueOf(((DBObject) material).get("def_material_id")));
        }
        return ids;
    }
}
