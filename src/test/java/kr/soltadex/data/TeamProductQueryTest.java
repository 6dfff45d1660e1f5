/*
 * Tests the team product query endpoints under /teamProduct, from listings and single lookups to
 * the team's price, stock and commission for each member. Products, skus, team products, members,
 * commission rules, payment accounts and stock records are written straight into MongoDB, while
 * the team price and stock are set through /teamProduct/mod so they are stored as the service
 * stores them. Each test then posts a request and checks the fields that are derived: team price
 * over product price, commission from the member's grade, lowest sku price, payment account
 * fallback, signed image URLs and remaining stock.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import kr.soltadex.common.util.TimeUtils;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Querying team products: /teamProduct/query, /queryPriceStock, /queryStockLog, /querySingle, /choose,
 * /chooseV2, /teamList, /getTeamProduct, /getTeamSkuPrice, /getTeamSkuStock.
 */
public class TeamProductQueryTest extends ServiceTest {

    @Test
    public void queryListsTheTeamsProductsAtTheTeamPriceByStatusAndPage() {
        String team = team(id());
        // Both products cost 10, but only the on-sale one (status "1") gets a team price of "8".
        String onSale = product("在售", 10, id());
        String offSale = product("下架", 10, id());
        String onSaleTeamProduct = teamProduct(team, onSale, "1", "8");
        teamProduct(team, offSale, "2", null);

        // Filtering on status "1" leaves only the on-sale team product.
        JSONObject answer = post("/teamProduct/query", data("team_id", team, "status", "1", "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        assertEquals("1", answer.getJSONObject("data").getString("count"));
        JSONObject listed = answer.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(onSaleTeamProduct, listed.getString("team_product_id"));
        // product_price answers the team price "8" instead of the product's own 10; the name still
        // comes from def_product.
        assertEquals("8", listed.getString("product_price"));
        assertEquals("在售", listed.getString("product_name"));

        // Without a status both team products are counted: with one per page, pages is 2 (2
        // products / 1 per page) and the page holds one item.
        answer = post("/teamProduct/query", data("team_id", team, "page_num", 1, "page_size", 1));
        assertEquals("2", answer.getJSONObject("data").getString("count"));
        assertEquals("2", answer.getJSONObject("data").getString("pages"));
        assertEquals(1, answer.getJSONObject("data").getJSONArray("list").size());
    }

    @Test
    public void queryPriceStockAnswersTheTeamPriceAndStockOfAPublishedProductOnly() {
        String leader = id();
        String team = team(leader);
        String product = product("柿", 12, id());
        String sku = sku(product, 12);
        teamProduct(team, product, "1", null);
        // mod sets team price 9.9 and stock 7 on the product's only sku, overriding the product
        // price of 12.
        mod(leader, team, product, "9.9", "7");

        JSONObject answer = post("/teamProduct/queryPriceStock", data("team_id", team, "product_id", product, "sku_id", sku));
        assertSuccess(answer);
        assertEquals("9.9", answer.getJSONObject("data").getString("team_product_price"));
        assertEquals("7", answer.getJSONObject("data").getString("team_product_stock_num"));
        assertEquals("柿", answer.getJSONObject("data").getString("product_name"));

        // A fresh team that holds no team product for this product answers FAILED instead of a
        // price.
        answer = post("/teamProduct/queryPriceStock", data("team_id", team(id()), "product_id", product));
        assertEquals("FAILED", answer.getString("status"));
    }

    @Test
    public void queryStockLogListsTheManualStockSettingsOfOneTeam() {
        String leader = id();
        String team = team(leader);
        // Both teams share a leader and the product, and each gets its own stock setting (7 and
        // 3), so the log must keep them apart.
        String other = team(leader);
        String product = product("桔", 5, id());
        String sku = sku(product, 5);
        teamProduct(team, product, "1", null);
        teamProduct(other, product, "1", null);
        mod(leader, team, product, null, "7");
        mod(leader, other, product, null, "3");

        JSONObject answer = post("/teamProduct/queryStockLog", data("team_id", team, "product_id", product, "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        JSONArray logs = answer.getJSONObject("data").getJSONArray("message");
        // Only the 7 set for this team is listed, never the other team's 3; the sku is the
        // product's single sku, which mod chose without being named.
        assertEquals(1, logs.size());
        assertEquals(7, logs.getJSONObject(0).getIntValue("stock_num"));
        assertEquals(sku, logs.getJSONObject(0).getString("sku_id"));
        // A stock set through mod is logged with the manual-adjustment type.
        assertEquals("人工调整", logs.getJSONObject(0).getString("type"));
    }

    @Test
    public void querySingleAnswersATeamProductByIdAndRefusesMissingOrUnknownIds() {
        String team = team(id());
        String product = product("枇杷", 5, id());
        String teamProduct = teamProduct(team, product, "1", null);

        JSONObject answer = post("/teamProduct/querySingle", data("id", teamProduct));
        assertSuccess(answer);
        assertEquals(teamProduct, answer.getJSONObject("data").getString("id"));
        assertEquals(team, answer.getJSONObject("data").getString("team_id"));
        assertEquals(product, answer.getJSONObject("data").getString("product_id"));

        // An empty id answers the parameter message even when other keys are present.
        assertEquals("请维护好参数", post("/teamProduct/querySingle", data("id", "", "x", "y")).getString("msg"));
        // A well-formed id that matches no team product answers the get-team-failed message.
        assertEquals("获取团队失败", post("/teamProduct/querySingle", data("id", id())).getString("msg"));
    }

    @Test
    public void chooseListsTheTeamsProductsOnSaleWithTheMembersCommission() {
        String member = id();
        String team = team(id());
        // The member's grade "gold" is what links them to the commission rule's grade_scale.
        member(team, member, "gold");
        String rule = rule(team, "gold", 0.1);
        String creator = user("张三");
        String onSale = product("茶", 50, creator);
        String teamProduct = teamProduct(team, onSale, "1", null);
        // Only the on-sale team product carries the rule; the second product is off sale (status
        // "2") and must not be listed.
        setRule(teamProduct, rule);
        teamProduct(team, product("酒", 50, creator), "2", null);

        JSONObject answer = post("/teamProduct/choose", data("type", "team_product", "team_id", team, "user_id", member,
                "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals(teamProduct, list.getJSONObject(0).getString("team_product_id"));
        assertEquals("0.1", list.getJSONObject(0).getString("commission_scale"));
        // commission = price × the member's grade scale: 50 × 0.1 = 5.
        assertEquals("5", list.getJSONObject(0).getString("commission"));
        assertEquals("张三", list.getJSONObject(0).getString("creator_name"));
    }

    @Test
    public void chooseNamesTheCreatorWhoIsGoneAsTheDefaultUser() {
        String team = team(id());
        // The creator id has no def_user record.
        teamProduct(team, product("无主", 50, id()), "1", null);

        JSONObject answer = post("/teamProduct/choose", data("type", "team_product", "team_id", team, "user_id", id(),
                "page_num", 0, "page_size", 10));
        // With no creator record, creator_name falls back to the default user name instead of
        // being empty.
        assertEquals("微淘客用户", answer.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("creator_name"));
    }

    @Test
    public void chooseCorpProductsLeavesOutWhatTheJoiningTeamAlreadyHas() {
        String corp = "C" + id();
        // Both products carry the same corp code; the first is then added to the joining team.
        String joined = corpProduct(product("已加入", 1, user("甲")), corp);
        String fresh = corpProduct(product("未加入", 1, user("乙")), corp);
        String joinTeam = team(id());
        teamProduct(joinTeam, joined, "1", null);

        // join_team_id names the team whose existing products are left out of the corp list.
        JSONObject answer = post("/teamProduct/choose", data("type", "corp_product", "corp_code", corp, "join_team_id", joinTeam,
                "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals(fresh, list.getJSONObject(0).getString("product_id"));
        // A corp product not yet in any listed team answers an empty team_product_id instead of
        // null.
        assertEquals("", list.getJSONObject(0).getString("team_product_id"));
    }

    @Test
    public void chooseV2AnswersTheLowestSkuPriceOfTeamProducts() {
        String team = team(id());
        String product = product("套装", 30, user("丙"));
        // Three skus priced 30, 20 and 25; the lowest, 20, is what chooseV2 reports, not the
        // product's own price of 30.
        sku(product, 30);
        sku(product, 20);
        sku(product, 25);
        teamProduct(team, product, "1", null);

        JSONObject answer = post("/teamProduct/chooseV2", data("type", "team_product", "team_id", team, "user_id", id(),
                "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals(20.0, list.getJSONObject(0).getDoubleValue("lowest_product_price"), 0.001);
    }

    @Test
    public void chooseV2GivesTeamProductsWithoutAnAccountTheTeamsAccount() {
        String team = team(id());
        ObjectId teamAccount = new ObjectId();
        // The team's payment account is default and active, so it can serve as the fallback.
        mongoTemplate.getCollection("def_payment_account").insert(new BasicDBObject("_id", teamAccount).append("team_id", team)
                .append("type", "team").append("is_default", "Y").append("is_active", "Y"));
        String own = teamProduct(team, product("有账户", 10, user("甲")), "1", null);
        // One team product carries its own account id, which must be kept as it is.
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(own)),
                new BasicDBObject("$set", new BasicDBObject("payment_account_id", "own-account")));
        String without = teamProduct(team, product("无账户", 10, user("乙")), "1", null);
        // The other has no account and an older created_date, which puts it second in the list.
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(without)),
                new BasicDBObject("$set", new BasicDBObject("created_date", "2020-01-01 00:00:00")));

        JSONArray list = post("/teamProduct/chooseV2", data("type", "team_product", "team_id", team, "user_id", id(),
                "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals("own-account", list.getJSONObject(0).getString("payment_account_id"));
        assertEquals(without, list.getJSONObject(1).getString("team_product_id"));
        // The team product without an account is given the team's default account.
        assertEquals(teamAccount.toHexString(), list.getJSONObject(1).getString("payment_account_id"));
    }

    @Test
    public void chooseV2GivesAProductWithoutAccountOrCorpItsCreatorsAccount() {
        String team = team(id());
        String creator = user("戊");
        ObjectId account = new ObjectId();
        // The account is linked only by creator_id; there is no team account and no corp code, so
        // the creator's account is the one left.
        mongoTemplate.getCollection("def_payment_account").insert(new BasicDBObject("_id", account).append("creator_id", creator));
        teamProduct(team, product("自营", 10, creator), "1", null);

        JSONArray list = post("/teamProduct/chooseV2", data("type", "team_product", "team_id", team, "user_id", id(),
                "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(account.toHexString(), list.getJSONObject(0).getString("payment_account_id"));
    }

    @Test
    public void chooseV2SignsTheImagesOfCorpProducts() {
        String corp = "C" + id();
        corpProduct(product("图片", 1, user("丙")), corp);
        // on_sale 1 is set on the corp product before it is listed.
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("corp_code", corp), new BasicDBObject("$set", new BasicDBObject("on_sale", 1)));

        JSONArray list = post("/teamProduct/chooseV2", data("type", "corp_product", "corp_code", corp,
                "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        String image = list.getJSONObject(0).getJSONArray("product_image_url").getJSONObject(0).getString("image_url");
        // The stored image is a bare path; the answer adds an auth_key parameter to sign it.
        assertTrue(image, image.contains("auth_key="));
    }

    @Test
    public void teamListShowsTheUsersTeamsWithRoleAndProductCountAndTheirOwnProducts() {
        String user = id();
        // The user leads one team, is a member of a second and is an admin of a third, giving one
        // team per role.
        String led = team(user);
        String joined = team(id());
        member(joined, user, "g1");
        String administered = team(id());
        mongoTemplate.getCollection("def_team").update(new BasicDBObject("_id", new ObjectId(administered)),
                new BasicDBObject("$set", new BasicDBObject("admins", Arrays.asList(id(), user))));
        // Two on-sale and one off-sale product in the led team, so its product_count is 2.
        teamProduct(led, product("甲", 1, id()), "1", null);
        teamProduct(led, product("乙", 1, id()), "1", null);
        teamProduct(led, product("丙", 1, id()), "2", null);
        // A product created by the user outside any team, counted under my_product.
        product("自有", 1, user);

        JSONObject answer = post("/teamProduct/teamList", data("user_id", user, "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        JSONObject data = answer.getJSONObject("data");
        // count is 3, one for each team the user has a role in; entries are found by team_id
        // because the list order is not fixed here.
        assertEquals("3", data.getString("count"));
        assertEquals("admin", entry(data.getJSONArray("list"), administered).getString("team_authority"));
        JSONObject ledEntry = entry(data.getJSONArray("list"), led);
        assertEquals("leader", ledEntry.getString("team_authority"));
        assertEquals(2, ledEntry.getIntValue("product_count"));
        JSONObject joinedEntry = entry(data.getJSONArray("list"), joined);
        assertEquals("member", joinedEntry.getString("team_authority"));
        assertEquals(0, joinedEntry.getIntValue("product_count"));
        assertEquals(1, data.getJSONObject("my_product").getIntValue("product_count"));
    }

    @Test
    public void teamListCountsTheCorpProductsOfACorpUserEvenIfNeverModified() {
        String user = id();
        String corp = "C" + id();
        // The user record links the user to the corp through corp_code and has role_type R4000.
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("user_id", user).append("corp_code", corp).append("role_type", "R4000"));
        corpProduct(product("企业", 1, id()), corp);
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("corp_code", corp), new BasicDBObject("$set", new BasicDBObject("on_sale", 1)));

        JSONObject answer = post("/teamProduct/teamList", data("user_id", user, "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        // The corp product is counted even though it has no team product and was never changed
        // through mod.
        assertEquals(1, answer.getJSONObject("data").getJSONObject("corp_product").getIntValue("product_count"));
    }

    @Test
    public void getTeamProductListsOnSaleProductsWithSignedImages() {
        String team = team(id());
        String product = product("蜜", 10, user("丁"));
        String teamProduct = teamProduct(team, product, "1", "7");
        // A second on-sale product in the same team; filtering on product_id keeps it out, so
        // count is 1.
        teamProduct(team, product("糖", 10, id()), "1", null);

        JSONObject answer = post("/teamProduct/getTeamProduct", data("team_id", team, "product_id", product, "page_num", 0, "page_size", 10));
        assertSuccess(answer);
        assertEquals("1", answer.getJSONObject("data").getString("count"));
        JSONObject listed = answer.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(teamProduct, listed.getString("team_product_id"));
        // The team price "7" is answered as team_product_price, and the image comes back signed.
        assertEquals("7", listed.getString("team_product_price"));
        String image = listed.getJSONArray("product_image_url").getJSONObject(0).getString("image_url");
        assertTrue(image, image.contains("auth_key="));
    }

    @Test
    public void getTeamSkuPriceAnswersTheTeamsOwnPriceElseTheProductPrice() {
        String leader = id();
        String team = team(leader);
        String other = team(id());
        String product = product("笋", 12, id());
        String sku = sku(product, 12);
        teamProduct(team, product, "1", null);
        teamProduct(other, product, "1", null);
        // Only the first team gets a team price; the other team has none.
        mod(leader, team, product, "9.9", null);

        JSONObject answer = post("/teamProduct/getTeamSkuPrice", data("team_id", team, "product_id", product, "sku_id", sku));
        assertSuccess(answer);
        assertEquals("9.9", answer.getJSONObject("data").getString("team_sku_price"));
        answer = post("/teamProduct/getTeamSkuPrice", data("team_id", other, "product_id", product, "sku_id", sku));
        // Without a team price the answer falls back to 12, which is both the product price and
        // the sku price here.
        assertEquals(12.0, answer.getJSONObject("data").getDoubleValue("team_sku_price"), 0.001);
    }

    @Test
    public void getTeamSkuStockSubtractsPaidOrdersAndCountsUnpaidOnes() {
        String leader = id();
        String team = team(leader);
        String product = product("菌", 12, id());
        String sku = sku(product, 12);
        teamProduct(team, product, "1", null);
        // Stock is set to 10; the two order records take 3 paid and 2 unpaid away as negative
        // stock_num.
        mod(leader, team, product, null, "10");
        order(team, product, sku, "1", -3);
        order(team, product, sku, "0", -2);

        JSONObject answer = post("/teamProduct/getTeamSkuStock", data("team_id", team, "product_id", product, "sku_id", sku));
        assertSuccess(answer);
        JSONObject stock = answer.getJSONObject("data");
        assertEquals("10", stock.getString("team_product_stock_num"));
        // Remaining stock counts only paid orders: 10 + (-3) = 7, while the 2 unpaid units are
        // reported on their own and not subtracted.
        assertEquals("7", stock.getString("team_product_stock_num_last"));
        assertEquals("2", stock.getString("team_product_stock_num_unpay"));
    }

    // ---- helpers ----

    private static JSONObject entry(JSONArray teams, String team) {
        // Searches by team_id and fails the test with the whole list when the team is absent.
        for (int i = 0; i < teams.size(); i++) {
            if (team.equals(teams.getJSONObject(i).getString("team_id"))) {
                return teams.getJSONObject(i);
            }
        }
        throw new AssertionError(team + " not in " + teams);
    }

    private String team(String leader) {
        ObjectId id = new ObjectId();
        // The team is named "团队" plus its id and starts with an empty admins list; members are
        // recorded in def_team_member instead.
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", id).append("name", "团队" + id).append("leader", leader)
                .append("admins", Arrays.asList()));
        return id.toHexString();
    }

    private void member(String team, String user, String grade) {
        // The grade is what the commission rule is looked up by; membership is always active.
        mongoTemplate.getCollection("def_team_member").insert(new BasicDBObject("team_id", team).append("user_id", user)
                .append("grade_id", grade).append("is_active", "Y"));
    }

    private String user(String name) {
        // Only _id and a name are stored, which is enough for creator_name lookups.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id).append("user_name", name));
        return id.toHexString();
    }

    private String rule(String team, String grade, double scale) {
        ObjectId id = new ObjectId();
        // One grade per rule, with grade_scale the fraction of the price paid as commission.
        mongoTemplate.getCollection("def_team_commission_rule").insert(new BasicDBObject("_id", id).append("team_id", team)
                .append("name", "规则").append("grades", Arrays.asList(new BasicDBObject("grade_id", grade).append("grade_scale", scale))));
        return id.toHexString();
    }

    /** A product owned by creator (its creator_id and user_id), with one image. */
    private String product(String name, double price, String creator) {
        // The product is active with status "1", and created_date is the current time formatted by
        // TimeUtils. The image path is bare, so signing shows up as an added auth_key.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", id).append("product_id", id.toHexString())
                .append("product_name", name).append("product_price", price).append("creator_id", creator).append("user_id", creator)
                .append("is_active", "Y").append("status", "1").append("pay_type", "0").append("created_date", TimeUtils.getTime(System.currentTimeMillis()))
                .append("product_image_url", Arrays.asList(new BasicDBObject("image_url", "/img/" + id + ".jpg"))));
        return id.toHexString();
    }

    private String corpProduct(String product, String corp) {
        // Marks an existing product with the corp code and returns the same product id for
        // chaining.
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("product_id", product),
                new BasicDBObject("$set", new BasicDBObject("corp_code", corp)));
        return product;
    }

    private String sku(String product, double price) {
        ObjectId id = new ObjectId();
        // Each sku has its own price, so several skus on one product can differ.
        mongoTemplate.getCollection("def_sku").insert(new BasicDBObject("_id", id).append("product_id", product)
                .append("price", price).append("is_active", "Y"));
        return id.toHexString();
    }

    private String teamProduct(String team, String product, String status, String teamPrice) {
        ObjectId id = new ObjectId();
        BasicDBObject teamProduct = new BasicDBObject("_id", id).append("team_id", team).append("product_id", product)
                .append("status", status).append("created_date", TimeUtils.getTime(System.currentTimeMillis()));
        // The team price is written only when given, so the field is absent, not null, for team
        // products without one.
        if (teamPrice != null) {
            teamProduct.append("team_product_price", teamPrice);
        }
        mongoTemplate.getCollection("def_team_product").insert(teamProduct);
        return id.toHexString();
    }

    private void setRule(String teamProduct, String rule) {
        // Links a team product to a commission rule by the rule's hex id.
        mongoTemplate.getCollection("def_team_product").update(new BasicDBObject("_id", new ObjectId(teamProduct)),
                new BasicDBObject("$set", new BasicDBObject("team_commission_rule_id", rule)));
    }

    /** The leader sets the team price and/or stock of the product's only sku through /teamProduct/mod. */
    private void mod(String leader, String team, String product, String price, String stock) {
        // Goes through the endpoint, not the collection, so price and stock land wherever the
        // service keeps them and are logged as it logs them. Either value may be null to leave it
        // unset, and the call fails the test unless it succeeds.
        JSONObject answer = post("/teamProduct/mod", data("user_id", leader, "team_id", team, "product_id", product,
                "team_product_price", price, "team_product_stock_num", stock));
        assertSuccess(answer);
    }

    /** An online order's stock record of the team (paid "1" or unpaid "0"). */
    private void order(String team, String product, String sku, String payStatus, int num) {
        // A negative stock_num takes units away; pay_status separates the paid orders from the
        // unpaid ones in the team's stock.
        mongoTemplate.getCollection("def_product_stock").insert(new BasicDBObject("product_id", product).append("sku_id", sku)
                .append("team_id", team).append("type", "order").append("pay_status", payStatus).append("is_active", "Y")
                .append("trade_type", "online").append("stock_num", num).append("created_date", TimeUtils.getTime(System.currentTimeMillis())));
    }
}
