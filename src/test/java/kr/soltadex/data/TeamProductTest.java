/*
 * Tests for the team product endpoints, run by posting requests through the ServiceTest base and
 * then reading the Mongo collections the service writes. Each test first seeds its own documents
 * with the private helpers: teams with a leader, admins and members, parent and child links,
 * commission rules, products, SKUs and team products. It then posts one or more requests and
 * checks the stored fields or the returned msg. Changes passed on to child teams are checked in
 * two ways: directly on child team product documents, or through records in stub_batch_publish,
 * which awaitBatchPublish polls for.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Publishing and managing team products (/teamProduct/publish ... /setPaymentAccount) and their upkeep
 * (/updateProduct, /repairTeamProduct, /batchSetTeamProductCommissionRule).
 */
public class TeamProductTest extends ServiceTest {

    /**
     * The stored record takes product_name from def_product and status "1", and it gets the id of
     * the team's rule whose is_default is "Y". The batch record is read once here without polling,
     * so the test expects it to exist by the time publish returns.
     */
    @Test
    public void leaderPublishesProductsOnceWithTheDefaultRuleAndPassesThemOnToChildTeams() {
        String leader = id();
        String team = team(leader, null, null);
        String rule = rule(team, "默认", "Y");
        String apple = product("苹果", 10);
        String pear = product("梨", 20);

        JSONObject answer = post("/teamProduct/publish",
                data("user_id", leader, "team_id", team, "product_ids", apple + "," + pear, "is_all", "Y"));
        assertSuccess(answer);
        DBObject stored = teamProduct(team, apple);
        assertEquals("苹果", stored.get("product_name"));
        assertEquals("1", stored.get("status"));
        assertEquals(rule, stored.get("team_commission_rule_id"));
        DBObject batch = mongoTemplate.getCollection("stub_batch_publish").findOne(new BasicDBObject("parent_team_id", team));
        assertNotNull("child teams are asked to publish too", batch);
        assertEquals(Arrays.asList(apple, pear), batch.get("product_ids"));

        // publishing a product again does not add it twice
        answer = post("/teamProduct/publish", data("user_id", leader, "team_id", team, "product_ids", apple));
        // The count of 2 covers the apple and pear from the first call, so re-sending apple left
        // the earlier record in place.
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals(2, mongoTemplate.getCollection("def_team_product").count(new BasicDBObject("team_id", team)));
    }

    /**
     * publishV2 takes product_ids as a JSON array of objects, each naming its product, the parent
     * team product it comes from and a payment account. A second call with a changed account
     * updates the existing record rather than adding one.
     */
    @Test
    public void publishV2TakesTheSourceAndAccountAndUpdatesWhatIsAlreadyPublished() {
        String leader = id();
        String parent = team(id(), null, null);
        String team = team(leader, null, null);
        String product = product("桃", 30);
        String parentTeamProduct = teamProduct(parent, product, "1");

        JSONObject item = data("product_id", product, "from_team_product_id", parentTeamProduct, "payment_account_id", "acc1");
        JSONObject answer = post("/teamProduct/publishV2",
                data("user_id", leader, "team_id", team, "from_team_id", parent, "product_ids", array(item)));
        assertSuccess(answer);
        DBObject stored = teamProduct(team, product);
        assertEquals(parent, stored.get("from_team_id"));
        assertEquals(parentTeamProduct, stored.get("from_team_product_id"));
        assertEquals("acc1", stored.get("payment_account_id"));
        assertEquals("桃", stored.get("product_name"));

        // array(item) wraps this same JSONObject, so changing it here changes what the second
        // request sends.
        item.put("payment_account_id", "acc2");
        post("/teamProduct/publishV2", data("user_id", leader, "team_id", team, "from_team_id", parent, "product_ids", array(item)));
        assertEquals("acc2", teamProduct(team, product).get("payment_account_id"));
        assertEquals(1, mongoTemplate.getCollection("def_team_product").count(new BasicDBObject("team_id", team)));
    }

    /**
     * The admin is only in the team's admins list, not its leader. Removal must reach the child
     * team's copy and leave the other product alone. A second identical remove finds nothing to
     * delete and must fail.
     */
    @Test
    public void adminRemovesAProductFromTheTeamAndItsChildTeams() {
        String admin = id();
        String team = team(id(), admin, null);
        String child = team(id(), null, null);
        child(child, team);
        String product = product("橙", 5);
        String kept = product("柚", 6);
        teamProduct(team, product, "1");
        teamProduct(child, product, "1");
        teamProduct(team, kept, "1");

        JSONObject answer = post("/teamProduct/remove", data("user_id", admin, "team_id", team, "product_ids", product));
        assertSuccess(answer);
        assertNull(teamProduct(team, product));
        assertNull(teamProduct(child, product));
        assertNotNull(teamProduct(team, kept));

        answer = post("/teamProduct/remove", data("user_id", admin, "team_id", team, "product_ids", product));
        assertEquals("删除失败", answer.getString("msg"));
    }

    /**
     * The product has exactly one SKU. Setting the team price must mark the record as self-priced,
     * create a def_team_sku at that price, and record a manualSet stock entry for that SKU. An
     * unknown product id must be rejected.
     */
    @Test
    public void leaderSetsTheTeamPriceAndStockOfTheProductsOnlySku() {
        String leader = id();
        String team = team(leader, null, null);
        String product = product("柿", 12);
        String sku = sku(product, 12);
        teamProduct(team, product, "1");

        JSONObject answer = post("/teamProduct/mod", data("user_id", leader, "team_id", team, "product_id", product,
                "team_product_price", "9.9", "team_product_stock_num", "7"));
        assertSuccess(answer);
        DBObject stored = teamProduct(team, product);
        assertEquals("9.9", stored.get("team_product_price"));
        assertEquals("Y", stored.get("is_self_price"));
        // team_sku_list is parsed as a JSON object keyed by the product SKU id, and its value is
        // the hex id of the team SKU document.
        String teamSku = JSONObject.parseObject(stored.get("team_sku_list").toString()).getString(sku);
        assertEquals("9.9", mongoTemplate.getCollection("def_team_sku").findOne(new BasicDBObject("_id", new ObjectId(teamSku))).get("price"));
        assertEquals(team, JSONArray.parseArray(stored.get("team_stock_list").toString()).getJSONObject(0).getString("team_id"));
        DBObject stock = mongoTemplate.getCollection("def_product_stock").findOne(
                new BasicDBObject("team_id", team).append("sku_id", sku).append("type", "manualSet"));
        // The stock was sent as the string "7" but is compared with the integer 7, so the stored
        // stock_num must be numeric.
        assertEquals(7, stock.get("stock_num"));
        assertNotNull("child teams are asked to take the change", awaitBatchPublish(team));

        answer = post("/teamProduct/mod", data("user_id", leader, "team_id", team, "product_id", id(), "team_product_price", "1"));
        assertEquals("团队商品不存在", answer.getString("msg"));
    }

    /**
     * The rule is not the default one ("N"), so a match proves the request's rule was applied. A
     * product the team does not have must give the failure message.
     */
    @Test
    public void adminSetsTheCommissionRuleOfTeamProducts() {
        String admin = id();
        String team = team(id(), admin, null);
        String rule = rule(team, "金牌", "N");
        String product = product("枣", 3);
        teamProduct(team, product, "1");

        JSONObject answer = post("/teamProduct/setCommissionRule",
                data("user_id", admin, "team_id", team, "product_ids", product, "team_commission_rule_id", rule));
        assertSuccess(answer);
        assertEquals(rule, teamProduct(team, product).get("team_commission_rule_id"));

        answer = post("/teamProduct/setCommissionRule",
                data("user_id", admin, "team_id", team, "product_ids", id(), "team_commission_rule_id", rule));
        assertEquals("设置失败", answer.getString("msg"));
    }

    /**
     * Status "2" on the parent also sets the child's status to "2" and marks it is_force_off "Y".
     * The child's own leader then cannot set it back to "1". Only the parent's request with
     * is_update_childteam "Y" restores both and clears is_force_off to "N".
     */
    @Test
    public void takingAProductDownForcesItOffInChildTeamsUntilTheParentPutsItBack() {
        String leader = id();
        String team = team(leader, null, null);
        String childLeader = id();
        String child = team(childLeader, null, null);
        child(child, team);
        String product = product("杏", 8);
        teamProduct(team, product, "1");
        teamProduct(child, product, "1");

        JSONObject answer = post("/teamProduct/updateSatus", data("user_id", leader, "team_id", team, "product_ids", product, "status", "2"));
        assertSuccess(answer);
        assertEquals("2", teamProduct(team, product).get("status"));
        assertEquals("2", teamProduct(child, product).get("status"));
        assertEquals("Y", teamProduct(child, product).get("is_force_off"));

        answer = post("/teamProduct/updateSatus", data("user_id", childLeader, "team_id", child, "product_ids", product, "status", "1"));
        assertEquals("商品已从上级团队下架", answer.getString("msg"));
        assertEquals("2", teamProduct(child, product).get("status"));

        answer = post("/teamProduct/updateSatus", data("user_id", leader, "team_id", team, "product_ids", product,
                "status", "1", "is_update_childteam", "Y"));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("1", teamProduct(team, product).get("status"));
        assertEquals("1", teamProduct(child, product).get("status"));
        assertEquals("N", teamProduct(child, product).get("is_force_off"));
    }

    /**
     * A plain member's request is refused before anything is written, so neither the team nor the
     * child changes. The admin's identical request then succeeds and reaches the child.
     */
    @Test
    public void onlyTheLeaderOrAnAdminPutsTheTeamsProductsOnOrOffSale() {
        String member = id();
        String admin = id();
        String team = team(id(), admin, member);
        String child = team(id(), null, null);
        child(child, team);
        String product = product("桑", 8);
        teamProduct(team, product, "1");
        teamProduct(child, product, "1");

        JSONObject answer = post("/teamProduct/updateSatus", data("user_id", member, "team_id", team, "product_ids", product, "status", "2"));
        assertEquals("只有团长或团队管理员可以操作商品", answer.getString("msg"));
        assertEquals("1", teamProduct(team, product).get("status"));
        assertEquals("1", teamProduct(child, product).get("status"));

        assertSuccess(post("/teamProduct/updateSatus", data("user_id", admin, "team_id", team, "product_ids", product, "status", "2")));
        assertEquals("2", teamProduct(child, product).get("status"));
    }

    /**
     * Setting the account must flag is_self_payment_account "Y". The batch record is polled
     * because it may appear after the response, and it must list only this one product.
     */
    @Test
    public void leaderSetsThePaymentAccountOfTeamProducts() {
        String leader = id();
        String team = team(leader, null, null);
        String product = product("李", 4);
        teamProduct(team, product, "1");

        JSONObject answer = post("/teamProduct/setPaymentAccount",
                data("user_id", leader, "team_id", team, "product_ids", product, "payment_account_id", "acc9"));
        assertSuccess(answer);
        DBObject stored = teamProduct(team, product);
        assertEquals("acc9", stored.get("payment_account_id"));
        assertEquals("Y", stored.get("is_self_payment_account"));
        DBObject batch = awaitBatchPublish(team);
        assertNotNull("child teams are asked to take the account", batch);
        assertEquals(Arrays.asList(product), batch.get("product_ids"));
    }

    /**
     * The caller is only in the members list. Each endpoint must answer with its own refusal
     * message. The checks after the calls confirm that none of them wrote anything.
     */
    @Test
    public void aMemberWhoIsNotLeaderOrAdminIsRefused() {
        String member = id();
        String team = team(id(), null, member);
        rule(team, "默认", "Y");
        String product = product("莓", 2);
        String other = product("榴", 2);
        teamProduct(team, product, "1");

        assertEquals("只有团长可以发布商品",
                post("/teamProduct/publish", data("user_id", member, "team_id", team, "product_ids", other)).getString("msg"));
        assertEquals("只有团长可以发布商品", post("/teamProduct/publishV2", data("user_id", member, "team_id", team,
                "product_ids", array(data("product_id", other)))).getString("msg"));
        assertEquals("只有团长可以更改", post("/teamProduct/mod", data("user_id", member, "team_id", team,
                "product_id", product, "team_product_price", "1")).getString("msg"));
        assertEquals("只有团长或团队管理员可以操作商品", post("/teamProduct/setCommissionRule", data("user_id", member,
                "team_id", team, "product_ids", product, "team_commission_rule_id", "r")).getString("msg"));
        assertEquals("只有团长可以更改收款账户", post("/teamProduct/setPaymentAccount", data("user_id", member,
                "team_id", team, "product_ids", product, "payment_account_id", "a")).getString("msg"));
        assertEquals("没有删除商品权限",
                post("/teamProduct/remove", data("user_id", member, "team_id", team, "product_ids", product)).getString("msg"));

        // The teamProduct helper stores none of these three fields, so their absence shows that
        // mod, setCommissionRule and setPaymentAccount made no change.
        assertNull(teamProduct(team, other));
        DBObject stored = teamProduct(team, product);
        assertNotNull(stored);
        assertFalse(stored.containsField("team_product_price"));
        assertFalse(stored.containsField("team_commission_rule_id"));
        assertFalse(stored.containsField("payment_account_id"));
    }

    /**
     * updateProduct is keyed by "id" and must rename the product in every team, including the one
     * whose copy has status "2". It also copies pay_type, which differs from the "0" the product
     * helper stores.
     */
    @Test
    public void updateProductRenamesTheProductInEveryTeam() {
        String product = product("旧名", 1);
        String team = team(id(), null, null);
        String other = team(id(), null, null);
        teamProduct(team, product, "1");
        teamProduct(other, product, "2");

        JSONObject answer = post("/teamProduct/updateProduct", data("user_id", id(), "id", product, "product_name", "新名", "pay_type", "1"));
        assertSuccess(answer);
        assertEquals("新名", teamProduct(team, product).get("product_name"));
        assertEquals("新名", teamProduct(other, product).get("product_name"));
        assertEquals("1", teamProduct(other, product).get("pay_type"));

        answer = post("/teamProduct/updateProduct", data("user_id", id(), "id", id(), "product_name", "x"));
        assertEquals("设置失败", answer.getString("msg"));
    }

    /**
     * The chain goes parent, child, grandchild. Repair with is_add "Y" must create copies level by
     * level, with each new copy becoming the source for the level below. So the grandchild's
     * from_team_product_id is the child's new record, not the parent's. creator_id is taken from
     * the receiving team's leader.
     */
    @Test
    public void repairAddsTheParentsProductsDownTheWholeChildTree() {
        String parent = team(id(), null, null);
        String childLeader = id();
        String child = team(childLeader, null, null);
        String grandchild = team(id(), null, null);
        child(child, parent);
        child(grandchild, child);
        String product = product("葡萄", 15);
        String parentTeamProduct = teamProduct(parent, product, "1");

        JSONObject answer = post("/teamProduct/repairTeamProduct",
                data("user_id", id(), "is_add", "Y", "parent_team_ids", array(parent)));
        assertSuccess(answer);
        DBObject inChild = teamProduct(child, product);
        assertEquals(parent, inChild.get("from_team_id"));
        assertEquals(parentTeamProduct, inChild.get("from_team_product_id"));
        assertEquals(childLeader, inChild.get("creator_id"));
        assertEquals("1", inChild.get("status"));
        DBObject inGrandchild = teamProduct(grandchild, product);
        assertEquals(child, inGrandchild.get("from_team_id"));
        assertEquals(inChild.get("_id").toString(), inGrandchild.get("from_team_product_id"));
    }

    /**
     * The parent's team product gets sku_no and category_id set directly. The child copy must
     * carry both, with category_id stored as a list.
     */
    @Test
    public void repairCopiesTheParentsSkuNoAndCategories() {
        String parent = team(id(), null, null);
        String child = team(id(), null, null);
        child(child, parent);
        String product = product("蓝莓", 15);
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(teamProduct(parent, product, "1"))),
                new BasicDBObject("$set", new BasicDBObject("sku_no", "NO-9").append("category_id", array("cat-1"))));

        assertSuccess(post("/teamProduct/repairTeamProduct", data("user_id", id(), "is_add", "Y", "parent_team_ids", array(parent))));
        DBObject inChild = teamProduct(child, product);
        assertEquals("NO-9", inChild.get("sku_no"));
        assertEquals(Arrays.asList("cat-1"), inChild.get("category_id"));
    }

    /**
     * The linked child already holds the product but points at a nonexistent source id, while the
     * unlinked child does not hold it at all. With is_add "N" the first must be relinked to the
     * parent's record, and the second must still have no copy.
     */
    @Test
    public void repairWithoutAddOnlyRelinksProductsChildTeamsAlreadyHave() {
        String parent = team(id(), null, null);
        String linked = team(id(), null, null);
        String unlinked = team(id(), null, null);
        child(linked, parent);
        child(unlinked, parent);
        String product = product("荔枝", 15);
        String parentTeamProduct = teamProduct(parent, product, "1");
        String stale = teamProduct(linked, product, "1");
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(stale)),
                new BasicDBObject("$set", new BasicDBObject("from_team_id", parent).append("from_team_product_id", id())));

        JSONObject answer = post("/teamProduct/repairTeamProduct", data("user_id", id(), "is_add", "N",
                "product_ids", array(product), "parent_team_ids", array(parent)));
        assertSuccess(answer);
        assertEquals(parentTeamProduct, teamProduct(linked, product).get("from_team_product_id"));
        assertNull(teamProduct(unlinked, product));
    }

    /**
     * The child has two rules and the one named like the parent's rule was inserted second, so
     * picking the first rule would fail. The child's team product is linked to the parent's, which
     * is how the service finds which child products to update.
     */
    @Test
    public void batchSetGivesChildTeamProductsTheChildsRuleOfTheSameName() {
        String parent = team(id(), null, null);
        String child = team(id(), null, null);
        child(child, parent);
        String parentRule = rule(parent, "金牌", "N");
        rule(child, "银牌", "N");
        String childRule = rule(child, "金牌", "N");
        String product = product("芒果", 25);
        String parentTeamProduct = teamProduct(parent, product, "1");
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(parentTeamProduct)),
                new BasicDBObject("$set", new BasicDBObject("team_commission_rule_id", parentRule)));
        String childTeamProduct = teamProduct(child, product, "1");
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(childTeamProduct)),
                new BasicDBObject("$set", new BasicDBObject("from_team_id", parent).append("from_team_product_id", parentTeamProduct)));

        JSONObject answer = post("/teamProduct/batchSetTeamProductCommissionRule",
                data("user_id", id(), "parent_team_ids", array(parent)));
        assertSuccess(answer);
        assertEquals(childRule, teamProduct(child, product).get("team_commission_rule_id"));
    }

    @Test
    public void upkeepNeedsAUserAndParentTeams() {
        // Both upkeep endpoints must check for a missing user_id and a missing parent_team_ids.
        // The path is passed as the assertion message so a failure names the endpoint.
        for (String path : new String[]{"/teamProduct/repairTeamProduct", "/teamProduct/batchSetTeamProductCommissionRule"}) {
            assertEquals(path, "请先登陆", post(path, data("parent_team_ids", array(id()))).getString("msg"));
            assertEquals(path, "请选择父团队", post(path, data("user_id", id())).getString("msg"));
        }
    }

    // ---- helpers ----

    private static JSONArray array(Object... items) {
        // Used both for plain id strings and for JSONObject items such as publishV2 entries.
        return new JSONArray(Arrays.asList(items));
    }

    private static List<String> list(String value) {
        // A null admin or member becomes an empty list, so the team document always has admins and
        // members arrays.
        return value == null ? Arrays.<String>asList() : Arrays.asList(value);
    }

    private String team(String leader, String admin, String member) {
        // The name embeds the id only to keep team names distinct. The returned hex string is the
        // team_id used by every other helper and request.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", id).append("name", "团队" + id)
                .append("leader", leader).append("admins", list(admin)).append("members", list(member)));
        return id.toHexString();
    }

    private void child(String child, String parent) {
        // from_team_id holds the child and to_team_id the parent, so swapping the arguments
        // reverses the link.
        mongoTemplate.getCollection("def_team_child").insert(new BasicDBObject("from_team_id", child).append("to_team_id", parent));
    }

    private String rule(String team, String name, String isDefault) {
        // isDefault is "Y" or "N". publish picks the rule marked "Y".
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_team_commission_rule").insert(new BasicDBObject("_id", id).append("team_id", team)
                .append("name", name).append("is_default", isDefault));
        return id.toHexString();
    }

    private String product(String name, double price) {
        // _id and product_id carry the same hex value. The product starts active with status "1"
        // and pay_type "0", which updateProduct later changes.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", id).append("product_id", id.toHexString())
                .append("product_name", name).append("product_price", price).append("product_no", "NO" + id)
                .append("creator_id", id()).append("is_active", "Y").append("status", "1").append("pay_type", "0")
                .append("product_image_url", new JSONArray()));
        return id.toHexString();
    }

    private String sku(String product, double price) {
        // price is passed in separately and, in these tests, matches the product's price.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_sku").insert(new BasicDBObject("_id", id).append("product_id", product)
                .append("price", price).append("is_active", "Y"));
        return id.toHexString();
    }

    private String teamProduct(String team, String product, String status) {
        // Only the minimum fields are written: no price, rule, account, source team or SKU lists.
        // The tests use their absence to detect writes. created_date is a fixed value.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_team_product").insert(new BasicDBObject("_id", id).append("team_id", team)
                .append("product_id", product).append("product_name", "商品" + product).append("status", status)
                .append("created_date", "2020-01-01 00:00:00"));
        return id.toHexString();
    }

    private DBObject teamProduct(String team, String product) {
        // Returns the first document for the team and product pair, or null when there is none,
        // which the removal and refusal tests rely on.
        return mongoTemplate.getCollection("def_team_product").findOne(new BasicDBObject("team_id", team).append("product_id", product));
    }

    /** The asynchronous batch publish the stand-in recorded for a parent team (null after 5 s). */
    private DBObject awaitBatchPublish(String team) {
        // 50 tries at 100 ms each gives the 5 s limit.
        for (int i = 0; i < 50; i++) {
            DBObject batch = mongoTemplate.getCollection("stub_batch_publish").findOne(new BasicDBObject("parent_team_id", team));
            if (batch != null) {
                return batch;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // This restores the interrupt flag and keeps looping. Every later sleep then
                // throws at once, so the remaining tries run without waiting.
                Thread.currentThread().interrupt();
            }
        }
        // A null here makes the caller's assertNotNull fail with its own message.
        return null;
    }
}
