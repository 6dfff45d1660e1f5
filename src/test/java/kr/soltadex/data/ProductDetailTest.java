/*
 * Tests the product-detail endpoints against documents written straight into Mongo. Before each
 * test one spec with two items is inserted. product() lists both items in every product's
 * spec_list. sku() writes a def_sku row and a def_sku_stock row that both carry the same stock.
 * Each test adds the products, SKUs, activities, promotions or orders it needs, posts a product id
 * through message() or post(), and checks data.message or data.info. Most stock and sales figures
 * checked are sums or differences of the seeded numbers.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/**
 * 商品详情：/product/getProduct(/v2), /queryOne(V2/V3/V4), /querySku, /getSkuById,
 * /queryProductGroupInfo, /queryProductGroupById, /product/v2/queryProductSimpleInfo.
 */
public class ProductDetailTest extends ServiceTest {

    /**
     * JUnit 4 builds a new instance for each test, so every test tags its specs, products and SKUs
     * with a corp code of its own.
     */
    private final String corp = "C" + new ObjectId();
    /** 规格「颜色」及规格值「红」「蓝」的 id */
    private String colorId;
    private String redId;
    private String blueId;

    /**
     * Runs before each test. The spec must be inserted first, because specItem() stores colorId in
     * each item it creates.
     */
    @Before
    public void specs() {
        Spec color = new Spec();
        color.setName("颜色");
        color.setCorp_code(corp);
        mongoTemplate.insert(color);
        colorId = color.getSpec_id();
        redId = specItem("红");
        blueId = specItem("蓝");
    }

    @Test
    public void getProductAnswersTheStoredProductWithSignedImages() {
        // The URL is stored unsigned. The answer is expected to carry the same URL followed by an
        // auth_key query.
        String productId = product("卫衣", new BasicDBObject("first_image_url", "http://img.example/a.jpg"));

        JSONObject info = post("/product/getProduct", json("{product_id:'" + productId + "'}")).getJSONObject("data").getJSONObject("info");
        assertEquals("卫衣", info.getString("product_name"));
        assertEquals(productId, info.getString("id"));
        assertTrue(info.getString("first_image_url"), info.getString("first_image_url").startsWith("http://img.example/a.jpg?auth_key="));

        // An unknown id still answers SUCCESS, with a null info, whereas /product/getProduct/v2
        // refuses it.
        JSONObject unknown = post("/product/getProduct", json("{product_id:'" + new ObjectId() + "'}"));
        assertEquals("SUCCESS", unknown.getString("status"));
        assertNull(unknown.getJSONObject("data").get("info"));
    }

    @Test
    public void getProductAndTheSimpleInfoAnswerAlikeWhicheverCachedTheProduct() {
        // The loop runs twice on a fresh product each time, once with each endpoint called first.
        // After either order, getProduct must still return a signed URL and the simple info must
        // return the raw stored URL.
        for (String first : new String[]{"/product/v2/queryProductSimpleInfo", "/product/getProduct"}) {
            String productId = product("卫衣", new BasicDBObject("first_image_url", "http://img.example/a.jpg"));
            post(first, data("user_id", "u1", "product_id", productId));
            JSONObject info = post("/product/getProduct", data("product_id", productId)).getJSONObject("data").getJSONObject("info");
            assertTrue(info.getString("first_image_url"), info.getString("first_image_url").startsWith("http://img.example/a.jpg?auth_key="));
            JSONObject message = post("/product/v2/queryProductSimpleInfo", data("user_id", "u1", "product_id", productId)).getJSONObject("data").getJSONObject("message");
            assertEquals(productId, message.getString("id"));
            assertEquals("http://img.example/a.jpg", message.getString("first_image_url"));
        }
    }

    @Test
    public void querySingleRefusesATeamProductIdThatIsNoObjectId() {
        // The team product row is only there so the collection is not empty. The request id "nope"
        // is not a valid ObjectId string.
        mongoTemplate.getCollection("def_team_product").insert(new BasicDBObject("product_id", id()).append("team_id", "T" + id()));
        JSONObject answer = post("/teamProduct/querySingle", data("id", "nope"));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("获取团队失败", answer.getString("msg"));
    }

    @Test
    public void getProductV2MergesARunningSeckillActivityAndItsPaidSales() {
        String productId = product("卫衣", new BasicDBObject());
        // Activity status "1" is the case expected to merge. Of the two orders only the paid one
        // (pay_status "1", 2 pieces) is expected to count, giving num_sales 2 and not 7.
        String activityId = activity("1", productId);
        order(activityId, "1", productId, 2);
        order(activityId, "0", productId, 5);

        JSONObject info = post("/product/getProduct/v2", json("{product_id:'" + productId + "', activity_id:'" + activityId + "'}"))
                .getJSONObject("data").getJSONObject("info");
        assertEquals("卫衣", info.getString("product_name"));
        // The price 9.9 comes from the activity's products entry written by activity().
        assertEquals(9.9, info.getDoubleValue("seckill_price"), 0.001);
        assertEquals(2, info.getIntValue("num_sales"));
        assertEquals(activityId, info.getJSONObject("activity").getString("id"));
    }

    @Test
    public void getProductV2IgnoresAStoppedActivityAndRefusesAnUnknownProduct() {
        String productId = product("卫衣", new BasicDBObject());
        // Status "0" gives an activity that the answer must leave out entirely, with no activity
        // and no seckill_price keys.
        String activityId = activity("0", productId);

        JSONObject info = post("/product/getProduct/v2", json("{product_id:'" + productId + "', activity_id:'" + activityId + "'}"))
                .getJSONObject("data").getJSONObject("info");
        assertEquals("卫衣", info.getString("product_name"));
        assertFalse(info.containsKey("activity"));
        assertFalse(info.containsKey("seckill_price"));

        // Unlike /product/getProduct, v2 answers FAILED for an unknown product.
        JSONObject unknown = post("/product/getProduct/v2", json("{product_id:'" + new ObjectId() + "'}"));
        assertEquals("FAILED", unknown.getString("status"));
        assertEquals("商品已下架", unknown.getString("msg"));
    }

    @Test
    public void queryOneAnswersSkusWithSpecNamesStockAndARunningPromotion() {
        // The promotion status "1" is expected to show up as activity_info. The two SKUs have
        // stock 3 and 4.
        String promotion = promotion("1");
        String productId = product("卫衣", new BasicDBObject("promotion_activity_id", promotion));
        sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);

        JSONObject message = message("/product/queryOne", productId);
        JSONArray skus = message.getJSONArray("skuList");
        assertEquals(2, skus.size());
        Map<String, JSONObject> byItem = bySpecItemName(skus);
        assertEquals("颜色", byItem.get("红").getJSONArray("spec_array").getJSONObject(0).getString("name"));
        // Per-SKU last_stock comes back as the string "3", while the product-level figure is the
        // number 7 = 3 + 4.
        assertEquals("3", byItem.get("红").getString("last_stock"));
        assertEquals(7, message.getIntValue("last_stock"));
        assertEquals("颜色", message.getJSONArray("spec_list").getJSONObject(0).getString("spec_name"));
        JSONObject activity = message.getJSONObject("activity_info");
        assertEquals("满减", activity.getString("name"));
        // The promotion is stored with a product_condition, and the answer must strip it.
        assertFalse(activity.containsKey("product_condition"));
    }

    @Test
    public void queryOneDropsAPromotionThatIsNotRunning() {
        // With promotion status "2", both activity_info and the product's own
        // promotion_activity_id are removed.
        String productId = product("卫衣", new BasicDBObject("promotion_activity_id", promotion("2")));

        JSONObject message = message("/product/queryOne", productId);
        assertFalse(message.containsKey("activity_info"));
        assertFalse(message.containsKey("promotion_activity_id"));
    }

    @Test
    public void queryOneV2AnswersSkusStockAndTheGroupsProducts() {
        // The member product's SKU has stock 6 and the set's own SKU has stock 3. The answer
        // reports 3 for the set and "6" inside group_info for the member.
        String memberId = product("袜子", new BasicDBObject());
        String memberSku = sku(memberId, 10.0, 6, redId);
        String productId = product("套装", new BasicDBObject("group_info", group(memberId, memberSku)));
        sku(productId, 99.0, 3, blueId);

        JSONObject message = message("/product/queryOneV2", productId);
        JSONObject sku = message.getJSONArray("skuList").getJSONObject(0);
        assertEquals("蓝", sku.getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"));
        assertEquals("3", sku.getString("last_stock"));
        assertEquals(3, message.getIntValue("last_stock"));
        JSONObject member = message.getJSONArray("group_info").getJSONObject(0);
        assertEquals("袜子", member.getString("product_name"));
        assertEquals("6", member.getString("last_stock"));
    }

    @Test
    public void queryOneV3AnswersTheLowestSkuPriceAndTheGroupsLeftStock() {
        // The stored product_price of 120 is replaced by the cheapest SKU price, 89.0, and
        // last_stock is 3 + 4 = 7.
        String productId = product("卫衣", new BasicDBObject("product_price", 120.0));
        sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);
        JSONObject message = message("/product/queryOneV3", productId);
        assertEquals("89.0", message.getString("product_price"));
        assertEquals("7", message.getString("last_stock"));

        // A group product with no SKUs. The expected left stock of 7 matches stock_num 10 minus
        // qty 3.
        String groupId = product("套装", new BasicDBObject("is_group", "Y").append("stock_num", "10").append("qty", 3));
        assertEquals("7", message("/product/queryOneV3", groupId).getString("last_stock"));
    }

    @Test
    public void queryOneV3AndQuerySkuAnswerSeckillPricesForTheActivitysSkus() {
        String productId = product("卫衣", new BasicDBObject());
        String red = sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);
        // The seckill activity only lists the red SKU, at 9.9 with 2 units left out of 5.
        ObjectId seckill = new ObjectId();
        mongoTemplate.getCollection("def_seckill_activity").insert(new BasicDBObject("_id", seckill)
                .append("product_id", productId).append("status", "1").append("is_active", "Y"));
        mongoTemplate.getCollection("rel_seckill_activity").insert(new BasicDBObject("activity_id", seckill)
                .append("product_id", productId).append("sku_id", red).append("seckill_price", 9.9)
                .append("original_stock", 5).append("surplus_stock", 2));

        // Both endpoints must list only the red SKU. Its price is the seckill price, sku_price
        // keeps the original 99.0, and last_stock is the surplus 2 instead of the def_sku_stock
        // figure 3.
        for (String path : new String[]{"/product/queryOneV3", "/product/querySku"}) {
            JSONObject message = message(path, productId);
            JSONArray skus = message.getJSONArray("skuList");
            assertEquals(path, 1, skus.size());
            assertEquals(path, red, skus.getJSONObject(0).getString("id"));
            assertEquals(path, 9.9, skus.getJSONObject(0).getDoubleValue("price"), 0.001);
            assertEquals(path, 99.0, skus.getJSONObject(0).getDoubleValue("sku_price"), 0.001);
            assertEquals(path, "2", skus.getJSONObject(0).getString("last_stock"));
        }
        assertEquals("SA", message("/product/queryOneV3", productId).getString("join_activity_type"));
    }

    @Test
    public void querySkuOfASeckillProductOffersOnlyTheSpecItemsOfItsSeckillSkus() {
        String productId = product("卫衣", new BasicDBObject());
        String red = sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);
        ObjectId seckill = new ObjectId();
        mongoTemplate.getCollection("def_seckill_activity").insert(new BasicDBObject("_id", seckill)
                .append("product_id", productId).append("status", "1").append("is_active", "Y"));
        // This relation row has no stock figures. The test checks only which spec items are
        // offered.
        mongoTemplate.getCollection("rel_seckill_activity").insert(new BasicDBObject("activity_id", seckill)
                .append("product_id", productId).append("sku_id", red).append("seckill_price", 9.9));

        // The product's spec_list holds both red and blue, but only red, whose SKU is in the
        // seckill, may be offered.
        JSONArray values = message("/product/querySku", productId).getJSONArray("spec_list").getJSONObject(0).getJSONArray("value_list");
        assertEquals(1, values.size());
        assertEquals("红", values.getJSONObject(0).getString("spec_item_name"));
    }

    @Test
    public void queryOneV4AnswersLeftStockAndTheGroupsProductNames() {
        // on_sale 3 replaces product()'s default of 1, and group_info is expected to report it.
        String memberId = product("袜子", new BasicDBObject("on_sale", 3));
        String productId = product("套装", new BasicDBObject("group_info", group(memberId, sku(memberId, 10.0, 6, redId))));
        sku(productId, 99.0, 3, blueId);

        JSONObject message = message("/product/queryOneV4", productId);
        assertEquals("3", message.getString("last_stock"));
        JSONObject member = message.getJSONArray("group_info").getJSONObject(0);
        assertEquals("袜子", member.getString("product_name"));
        assertEquals(3, member.getIntValue("on_sale"));
    }

    @Test
    public void querySkuAnswersEachSkusLeftStockAndTheSpecList() {
        // With no activity, both SKUs and both spec values are listed, each SKU with its own stock
        // from def_sku_stock.
        String productId = product("卫衣", new BasicDBObject());
        sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);

        JSONObject message = message("/product/querySku", productId);
        Map<String, JSONObject> byItem = bySpecItemName(message.getJSONArray("skuList"));
        assertEquals("3", byItem.get("红").getString("last_stock"));
        assertEquals("4", byItem.get("蓝").getString("last_stock"));
        JSONObject spec = message.getJSONArray("spec_list").getJSONObject(0);
        assertEquals("颜色", spec.getString("spec_name"));
        assertEquals(2, spec.getJSONArray("value_list").size());
    }

    @Test
    public void getSkuByIdAnswersOneSkuOrAllOfAProductWithSpecNames() {
        String productId = product("卫衣", new BasicDBObject());
        String red = sku(productId, 99.0, 3, redId);
        sku(productId, 89.0, 4, blueId);

        // With sku_id, only that SKU is returned. With product_id, every SKU of the product is
        // returned. With neither, the request is refused.
        JSONArray one = post("/product/getSkuById", json("{sku_id:'" + red + "'}")).getJSONObject("data").getJSONArray("list");
        assertEquals(1, one.size());
        JSONObject spec = one.getJSONObject(0).getJSONArray("spec_array").getJSONObject(0);
        assertEquals("颜色", spec.getString("name"));
        assertEquals("红", spec.getString("spec_item_name"));

        JSONArray all = post("/product/getSkuById", json("{product_id:'" + productId + "'}")).getJSONObject("data").getJSONArray("list");
        assertEquals(2, all.size());
        assertEquals("蓝", bySpecItemName(all).get("蓝").getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"));

        JSONObject refused = post("/product/getSkuById", new JSONObject());
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("sku_id不能为空", refused.getString("msg"));
    }

    @Test
    public void queryProductGroupInfoGroupsTheSkusByProduct() {
        // group_info holds three product/SKU pairs, two of them for socks. The answer groups them
        // by product into 2 entries, with both sock SKUs under one.
        String socksId = product("袜子", new BasicDBObject("product_price", 10.0));
        String red = sku(socksId, 10.0, 6, redId);
        String blue = sku(socksId, 11.0, 5, blueId);
        String hatId = product("帽子", new BasicDBObject());
        String hat = sku(hatId, 20.0, 2, redId);
        // The description mixes a relative image path with and without a leading slash. Both must
        // come back with the same host prefix, the slashes encoded as %2F, and an auth_key.
        String productId = product("套装", new BasicDBObject("stock_num", "10").append("qty", 3)
                .append("group_info", group(socksId, red, socksId, blue, hatId, hat))
                .append("graphic_desc", "<p><img src=\"goods/p/d1.jpg\"><img src=\"/goods/p/d2.jpg\"></p>"));

        JSONObject message = message("/product/queryProductGroupInfo", productId);
        assertTrue(message.getString("graphic_desc"), message.getString("graphic_desc").matches(
                "<p><img src=\"http://127\\.0\\.0\\.1:8080/goods%2Fp%2Fd1\\.jpg\\?auth_key=[^\"]+\"><img src=\"http://127\\.0\\.0\\.1:8080/goods%2Fp%2Fd2\\.jpg\\?auth_key=[^\"]+\"></p>"));
        // last_stock 7 matches stock_num 10 minus qty 3, and num_sales "3" matches qty.
        assertEquals(7, message.getIntValue("last_stock"));
        assertEquals("3", message.getString("num_sales"));
        Map<String, JSONObject> byName = new HashMap<>();
        for (Object one : message.getJSONArray("group_info")) {
            byName.put(((JSONObject) one).getString("product_name"), (JSONObject) one);
        }
        assertEquals(2, byName.size());
        JSONObject socks = byName.get("袜子");
        assertEquals(2, socks.getJSONArray("skuList").size());
        Map<String, JSONObject> socksSkus = bySpecItemName(socks.getJSONArray("skuList"));
        assertEquals("5", socksSkus.get("蓝").getString("last_stock"));
        assertEquals(11.0, socksSkus.get("蓝").getDoubleValue("price"), 0.001);
        assertEquals("颜色", socks.getJSONArray("spec_list").getJSONObject(0).getString("spec_name"));
        assertEquals(1, byName.get("帽子").getJSONArray("skuList").size());
    }

    @Test
    public void queryProductGroupInfoSignsAnImageUsedTwiceInTheDescriptionOnceEach() {
        // The same image appears twice. The regex forbids a second '?' in the key, so each
        // occurrence must be signed exactly once.
        String img = "<img src=\"http://img.example/d.jpg\">";
        String desc = message("/product/queryProductGroupInfo", product("套装", new BasicDBObject("graphic_desc", img + img))).getString("graphic_desc");
        assertTrue(desc, desc.matches("(<img src=\"http://img\\.example/d\\.jpg\\?auth_key=[^\"?]+\">){2}"));
    }

    @Test
    public void queryProductGroupByIdListsTheGroupsProductsWithTheirSkus() {
        String socksId = product("袜子", new BasicDBObject());
        String red = sku(socksId, 10.0, 6, redId);
        String hatId = product("帽子", new BasicDBObject());
        String hat = sku(hatId, 20.0, 2, blueId);
        // The group's products are checked by index, so the answer must keep the order of
        // group_info: socks first, then hat.
        String productId = product("套装", new BasicDBObject("group_info", group(socksId, red, hatId, hat)));

        JSONObject message = message("/product/queryProductGroupById", productId);
        assertEquals("套装", message.getString("product_name"));
        JSONArray group = message.getJSONArray("group_info");
        assertEquals(2, group.size());
        assertEquals("袜子", group.getJSONObject(0).getString("product_name"));
        assertEquals(red, group.getJSONObject(0).getString("sku_id"));
        assertEquals("6", group.getJSONObject(0).getString("last_stock"));
        assertEquals("帽子", group.getJSONObject(1).getString("product_name"));
        assertEquals(hat, group.getJSONObject(1).getString("sku_id"));
    }

    @Test
    public void queryProductSimpleInfoAnswersTheProductAndRefusesMissingOrBadInput() {
        String productId = product("卫衣", new BasicDBObject("product_price", 120.0));

        JSONObject answer = post("/product/v2/queryProductSimpleInfo", json("{user_id:'u1', product_id:'" + productId + "'}"));
        assertSuccess(answer);
        JSONObject message = answer.getJSONObject("data").getJSONObject("message");
        assertEquals(productId, message.getString("id"));
        assertEquals("卫衣", message.getString("product_name"));

        // A missing user_id fails before product_id is even checked.
        assertMsg("请先登陆", post("/product/v2/queryProductSimpleInfo", json("{product_id:'" + productId + "'}")));
        assertMsg("先选择要查询的商品", post("/product/v2/queryProductSimpleInfo", json("{user_id:'u1'}")));
        // A malformed id and a well-formed but unknown id both get the same message.
        assertMsg("商品信息有误", post("/product/v2/queryProductSimpleInfo", json("{user_id:'u1', product_id:'nope'}")));
        assertMsg("商品信息有误", post("/product/v2/queryProductSimpleInfo", json("{user_id:'u1', product_id:'" + new ObjectId() + "'}")));
    }

    /**
     * Sends the product id under the key "id", not product_id, and fails the test unless the
     * answer succeeds.
     */
    private JSONObject message(String path, String productId) {
        JSONObject answer = post(path, json("{id:'" + productId + "'}"));
        assertSuccess(answer);
        return answer.getJSONObject("data").getJSONObject("message");
    }

    /**
     * The whole answer is used as the failure text, so an unexpected status shows what came back.
     */
    private static void assertMsg(String msg, JSONObject answer) {
        assertEquals(answer.toJSONString(), "FAILED", answer.getString("status"));
        assertEquals(msg, answer.getString("msg"));
    }

    /** 按第一个规格值的名称索引 SKU */
    private static Map<String, JSONObject> bySpecItemName(JSONArray skus) {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < skus.size(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            map.put(sku.getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"), sku);
        }
        return map;
    }

    /**
     * Needs colorId, so it only works after the spec has been inserted in specs().
     */
    private String specItem(String name) {
        SpecItem item = new SpecItem();
        item.setName(name);
        item.setSpec_id(colorId);
        item.setCorp_code(corp);
        mongoTemplate.insert(item);
        return item.getSpec_item_id();
    }

    /** 上架的商品，规格为颜色（红、蓝） */
    private String product(String name, BasicDBObject fields) {
        ObjectId id = new ObjectId();
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("spec_item_id", redId));
        values.add(new BasicDBObject("spec_item_id", blueId));
        BasicDBList specList = new BasicDBList();
        specList.add(new BasicDBObject("spec_id", colorId).append("value_list", values));
        BasicDBObject product = new BasicDBObject("_id", id).append("product_id", id.toHexString())
                .append("product_name", name).append("corp_code", corp).append("on_sale", 1)
                .append("is_active", "Y").append("spec_list", specList);
        product.putAll(fields.toMap());
        mongoTemplate.getCollection("def_product").insert(product);
        return id.toHexString();
    }

    /** 一个规格值的 SKU 及其库存 */
    private String sku(String productId, double price, int stock, String specItemId) {
        ObjectId id = new ObjectId();
        BasicDBList specArray = new BasicDBList();
        specArray.add(new BasicDBObject("spec_id", colorId).append("spec_item_id", specItemId));
        mongoTemplate.getCollection("def_sku").insert(new BasicDBObject("_id", id).append("product_id", productId)
                .append("code", "SKU" + id).append("price", price).append("stock", stock)
                .append("spec_array", specArray).append("is_active", "Y").append("corp_code", corp));
        mongoTemplate.getCollection("def_sku_stock").insert(new BasicDBObject("sku_id", id.toHexString())
                .append("product_id", productId).append("original_stock", stock).append("left_stock", stock)
                .append("is_active", "Y").append("corp_code", corp));
        return id.toHexString();
    }

    /** 拼团组合：依次为 product_id, sku_id 对 */
    private static BasicDBList group(String... productAndSkuIds) {
        BasicDBList group = new BasicDBList();
        for (int i = 0; i < productAndSkuIds.length; i += 2) {
            group.add(new BasicDBObject("product_id", productAndSkuIds[i]).append("sku_id", productAndSkuIds[i + 1]));
        }
        return group;
    }

    /** ui 服务的秒杀活动，商品的秒杀价 9.9 */
    private String activity(String status, String productId) {
        ObjectId id = new ObjectId();
        BasicDBList products = new BasicDBList();
        products.add(new BasicDBObject("product_id", productId).append("product_name", "活动商品名").append("seckill_price", 9.9));
        mongoTemplate.getCollection("def_activity").insert(new BasicDBObject("_id", id).append("activity_status", status)
                .append("activity_type", "seckill").append("products", products));
        return id.toHexString();
    }

    /**
     * activity_id is stored as the hex string, not as an ObjectId. pay_status "1" marks a paid
     * order in the tests.
     */
    private void order(String activityId, String payStatus, String productId, int num) {
        BasicDBList productList = new BasicDBList();
        productList.add(new BasicDBObject("product_id", productId).append("product_num", num));
        mongoTemplate.getCollection("def_order").insert(new BasicDBObject("activity_id", activityId)
                .append("pay_status", payStatus).append("productList", productList));
    }

    /** 活动服务的促销活动「满减」 */
    private String promotion(String status) {
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_promotion_activity").insert(new BasicDBObject("_id", id).append("name", "满减")
                .append("status", status).append("product_condition", new BasicDBObject("min", 100)));
        return id.toHexString();
    }
}
