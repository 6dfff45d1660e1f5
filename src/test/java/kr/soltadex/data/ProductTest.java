/*
 * Integration tests for the product endpoints. Each test seeds users, specs, categories, products
 * and log entries straight into MongoDB, or creates them through the API. It then calls an
 * endpoint with the `post` helpers and checks both the JSON answer and the stored documents. Every
 * test makes its own corp code and users from fresh `ObjectId`s, so no test depends on another's
 * data. One test also sets Redis directly and one calls `ProductV2Service.modv2` without going
 * through HTTP.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.ProductV2Service;
import kr.soltadex.starter.model.DataRequest;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Products: create / modify / remove, on and off sale, mini-program display, lists and searches,
 * filter conditions, product logs and price checks.
 */
public class ProductTest extends ServiceTest {
    /**
     * Used only to set the occupied-stock counter under the key `"STOCK" + productId + skuId`, so
     * the edit check has something to compare against.
     */
    @Autowired
    private StringRedisTemplate redis;
    /**
     * Called directly in the `modv2` test so the failure text comes from the returned result's
     * `getMsg()` rather than an HTTP answer.
     */
    @Autowired
    private ProductV2Service productV2Service;

    // ---- manage products ----

    @Test
    public void createStoresTheProductWithItsSkusAndStock() {
        String corp = corp();
        String user = user(corp);
        // Item index 0 is `S` and index 1 is `M`; the `item` argument of `sku` picks by this
        // position.
        Spec size = spec("尺码", "S", "M");
        // The null fourth argument sends no corp; the test still expects `corp_code` to be stored,
        // taken from the user's record.
        JSONObject answer = post("/product/create", product("棒球服",
                sku("CODE-S", 120, 5, size, 0), sku("CODE-M", 99, 7, size, 1)), user, null);
        assertSuccess(answer);
        String id = answer.getJSONObject("data").getString("id");

        DBObject product = find("def_product", "product_id", id);
        assertEquals("棒球服", product.get("product_name"));
        assertEquals(user, product.get("user_id"));
        assertEquals(corp, product.get("corp_code"));
        // `product` never sets `on_sale`, so a new product starts at 0.
        assertEquals(0, product.get("on_sale"));
        assertEquals("Y", product.get("can_mini_show"));
        // Lowest price is the smallest SKU price: min(120, 99) = 99.0.
        assertEquals(99.0, product.get("lowest_product_price"));
        // The stored document is turned into fastjson so the nested `spec_list` can be read as
        // arrays.
        JSONArray specList = json(product).getJSONArray("spec_list");
        assertEquals(1, specList.size());
        assertEquals(size.getSpec_id(), specList.getJSONObject(0).getString("spec_id"));
        // Two values because the two SKUs use different items, `S` and `M`, of the same spec.
        assertEquals(2, specList.getJSONObject(0).getJSONArray("value_list").size());

        List<DBObject> skus = all("def_sku", new BasicDBObject("product_id", id));
        assertEquals(2, skus.size());
        for (DBObject sku : skus) {
            String skuId = sku.get("_id").toString();
            // `outter_id` holds the `code` given to `sku`, which tells which SKU, and so which
            // stock, this document is.
            int stock = "CODE-S".equals(sku.get("outter_id")) ? 5 : 7;
            assertEquals(stock, sku.get("stock"));
            assertEquals(corp, sku.get("corp_code"));
            // Stock documents refer to the SKU by the hex string of its `_id`, not by the
            // `ObjectId` itself.
            DBObject skuStock = find("def_sku_stock", "sku_id", skuId);
            assertEquals(stock, skuStock.get("left_stock"));
            assertEquals(id, skuStock.get("product_id"));
            // Each SKU also gets one stock-change record of type `manualSet`.
            assertEquals("manualSet", find("def_product_stock", "sku_id", skuId).get("type"));
        }
    }

    @Test
    public void createByAUserTheUserServiceDoesNotKnowIsRefused() {
        // A fresh id that was never inserted into `def_user`.
        String stranger = new ObjectId().toHexString();
        JSONObject answer = post("/product/create", product("无主商品", sku("X1", 10, 1, spec("颜色", "黑"), 0)), stranger, null);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("用户不存在", answer.getString("msg"));
        // Nothing is written for the refused user.
        assertNull(find("def_product", "user_id", stranger));
    }

    @Test
    public void modUpdatesTheProductAndReplacesItsSkus() {
        String user = user(corp());
        Spec size = spec("尺码", "S", "M", "L");
        // Created through the `/product/v2/create` route; the edit below goes through
        // `/product/mod/v2`.
        String id = create("/product/v2/create", user, product("旧名字",
                sku("A", 120, 5, size, 0), sku("B", 99, 7, size, 1)));
        String skuA = skuId(id, "A");
        String skuB = skuId(id, "B");

        // Sending A's existing `sku_id` makes this line an update of A. C carries no id, so it is
        // new. B is left out, so it is deactivated.
        JSONObject keep = sku("A", 80, 9, size, 0);
        keep.put("sku_id", skuA);
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("product_name", "新名字");
        data.put("spec_list", array(keep, sku("C", 150, 4, size, 2)));
        JSONObject answer = post("/product/mod/v2", data, user, null);
        assertSuccess(answer);
        assertEquals("修改成功", answer.getJSONObject("data").getString("message"));

        DBObject product = find("def_product", "product_id", id);
        assertEquals("新名字", product.get("product_name"));
        // B no longer counts, so the lowest price is min(80, 150) = 80.0.
        assertEquals(80.0, product.get("lowest_product_price"));
        DBObject a = find("def_sku", "_id", new ObjectId(skuA));
        assertEquals(80.0, a.get("price"));
        assertEquals(9, a.get("stock"));
        assertEquals(9, find("def_sku_stock", "sku_id", skuA).get("left_stock"));
        // A dropped SKU is marked inactive in both `def_sku` and `def_sku_stock`, not deleted.
        assertEquals("N", find("def_sku", "_id", new ObjectId(skuB)).get("is_active"));
        assertEquals("N", find("def_sku_stock", "sku_id", skuB).get("is_active"));
        String skuC = skuId(id, "C");
        assertEquals("Y", find("def_sku", "_id", new ObjectId(skuC)).get("is_active"));
        // Exactly one stock document for the new SKU, so the edit did not write it twice.
        assertEquals(1, all("def_sku_stock", new BasicDBObject("sku_id", skuC)).size());
        assertEquals(4, find("def_sku_stock", "sku_id", skuC).get("left_stock"));
        // The detail view returns prices as strings, hence `"80.0"`.
        JSONObject detail = post("/product/queryV2", idData(id), user, null).getJSONObject("data").getJSONArray("message").getJSONObject(0);
        assertEquals("80.0", detail.getString("lowest_product_price"));
    }

    @Test
    public void modDroppingASkuTakesItsStockOutOfTheDetailsLastStock() {
        String user = user(corp());
        Spec size = spec("尺码", "S", "M", "L");
        // Stocks 3, 5 and 7, one per size.
        String id = create("/product/create", user, product("三款", sku("D1", 10, 3, size, 0), sku("D2", 10, 5, size, 1), sku("D3", 10, 7, size, 2)));
        // Only D2 and D3 are kept, each with its existing id; D1 is left out.
        JSONObject keepM = sku("D2", 10, 5, size, 1);
        keepM.put("sku_id", skuId(id, "D2"));
        JSONObject keepL = sku("D3", 10, 7, size, 2);
        keepL.put("sku_id", skuId(id, "D3"));
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("spec_list", array(keepM, keepL));
        assertSuccess(post("/product/mod", data, user, null));

        JSONObject detail = post("/product/queryV2", idData(id), user, null).getJSONObject("data").getJSONArray("message").getJSONObject(0);
        // `last_stock` is the sum over the remaining SKUs, 5 + 7 = 12; D1's 3 no longer counts.
        assertEquals("12", detail.getString("last_stock"));
    }

    @Test
    public void modRefusesUnknownProductsMiniProgramProductsWithoutLoginAndStockBelowOccupied() {
        String user = user(corp());
        Spec size = spec("尺码", "S");
        String id = create("/product/create/v2", user, product("小程序商品", sku("S1", 50, 5, size, 0)));
        String skuId = skuId(id, "S1");

        JSONObject unknown = new JSONObject();
        // An id no product has.
        unknown.put("id", new ObjectId().toHexString());
        JSONObject answer = post("/product/mod", unknown, user, null);
        assertEquals("FAILED", answer.getString("status"));
        // This failure puts its text in `data.message`, while most other failures below use `msg`.
        assertEquals("未查找到该商品", answer.getJSONObject("data").getString("message"));

        JSONObject rename = new JSONObject();
        rename.put("id", id);
        rename.put("product_name", "改名");
        // No login user is sent, and the product is refused as a mini-program product.
        answer = post("/product/v2/mod", rename, null, null);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("小程序商品不支持修改", answer.getString("msg"));
        // The name stays as stored.
        assertEquals("小程序商品", find("def_product", "product_id", id).get("product_name"));

        // Marks 3 units of the SKU as occupied, so any new stock below 3 must be refused.
        redis.opsForValue().set("STOCK" + id + skuId, "3");
        // A stock of 2 is below the 3 occupied units.
        JSONObject lower = sku("S1", 50, 2, size, 0);
        lower.put("sku_id", skuId);
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("spec_list", array(lower));
        answer = post("/product/mod", data, user, null);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("设置款式库存不得小于占用库存", answer.getString("msg"));
        // `left_stock` keeps its created value of 5.
        assertEquals(5, find("def_sku_stock", "sku_id", skuId).get("left_stock"));
    }

    @Test
    public void aRefusedModLeavesTheTeamProductPrice() {
        String corp = corp();
        // Stored on sale with no brand or category.
        String id = stored(corp, user(corp), "小程序商品", 1, null, null);
        // The team product price is stored as the string `"100"`, and the check below compares
        // against that string.
        mongoTemplate.getCollection("def_team_product").insert(new BasicDBObject("product_id", id).append("product_price", "100"));
        JSONObject data = idData(id);
        // Asks for a new price of 55, which the refused edit must not pass on to the team product.
        data.put("product_price", 55);
        assertEquals("小程序商品不支持修改", post("/product/mod", data, null, null).getString("msg"));
        assertEquals("100", find("def_team_product", "product_id", id).get("product_price"));
    }

    @Test
    public void modv2RefusingAStockBelowSalesOrAnUnknownSkuLeavesTheSkusAsTheyWere() {
        String user = user(corp());
        Spec size = spec("尺码", "S", "M");
        // M1 has stock 5 and M2 has stock 7.
        String id = create("/product/create", user, product("改库存", sku("M1", 10, 5, size, 0), sku("M2", 10, 7, size, 1)));
        String skuId = skuId(id, "M1");
        // With stock 5 and `left_stock` 1, 4 units count as sold. The answer reports 4.0 as the
        // minimum, so a new stock of 2 is refused.
        mongoTemplate.getCollection("def_sku_stock").update(new BasicDBObject("sku_id", skuId), new BasicDBObject("$set", new BasicDBObject("left_stock", 1)));
        JSONObject lower = sku("M1", 10, 2, size, 0);
        lower.put("sku_id", skuId);
        JSONObject unknown = sku("M1", 10, 5, size, 0);
        // A `sku_id` that belongs to no SKU of this product.
        unknown.put("sku_id", new ObjectId().toHexString());
        // Each request also keeps M2 unchanged, so a refusal must leave it untouched too.
        JSONObject keep = sku("M2", 10, 7, size, 1);
        keep.put("sku_id", skuId(id, "M2"));

        // `messages[i]` is the expected answer for `lines[i]`: the too-low stock first, then the
        // unknown SKU id.
        String[] messages = {"库存设置错误，库存不得小于：4.0", "条码编号错误"};
        JSONObject[] lines = {lower, unknown};
        for (int i = 0; i < lines.length; i++) {
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("spec_list", array(lines[i], keep));
            // Calls the service with the user set on the request and the edit as its data.
            assertEquals(messages[i], productV2Service.modv2(new DataRequest().setLogin_user_id(user).setData(data)).getMsg());
            // After each refusal both SKUs and both stock records are still active and M1's stock
            // is still 5, so nothing of the refused request is kept.
            assertEquals(2, all("def_sku", new BasicDBObject("product_id", id).append("is_active", "Y")).size());
            assertEquals(2, all("def_product_stock", new BasicDBObject("product_id", id).append("is_active", "Y")).size());
            assertEquals(5, find("def_sku", "_id", new ObjectId(skuId)).get("stock"));
        }
    }

    @Test
    public void removeIsRefusedWhileTheProductIsOnSale() {
        String user = user(corp());
        JSONObject data = product("在售商品", sku("R1", 10, 1, spec("颜色", "红"), 0));
        // The product is created already on sale.
        data.put("on_sale", 1);
        String id = create("/product/create", user, data);

        JSONObject answer = post("/product/remove", idData(id), user, null);
        // While `on_sale` is 1 the product is kept and the reason is returned in `data.message`.
        assertEquals("商品上架中，无法删除", answer.getJSONObject("data").getString("message"));
        assertNotNull(find("def_product", "product_id", id));

        // Taking it off sale is what allows the removal that follows.
        post("/product/offSale", idData(id), user, null);
        answer = post("/product/v2/remove", idData(id), user, null);
        assertEquals("删除成功", answer.getJSONObject("data").getString("message"));
        assertNull(find("def_product", "product_id", id));
        // Removal deletes the product's SKUs together with the product.
        assertTrue(all("def_sku", new BasicDBObject("product_id", id)).isEmpty());
    }

    @Test
    public void onSaleAndOffSaleSwitchProductsAndTheirTeamProducts() {
        String user = user(corp());
        String first = create("/product/create", user, product("一号", sku("O1", 10, 1, spec("颜色", "红"), 0)));
        String second = create("/product/create", user, product("二号", sku("O2", 10, 1, spec("颜色", "蓝"), 0)));
        // Only the first product has a team product, with status `"2"`.
        mongoTemplate.getCollection("def_team_product").insert(new BasicDBObject("product_id", first).append("status", "2"));

        // Several ids are sent as one comma-separated string.
        JSONObject answer = post("/product/onSale", idData(first + "," + second), user, null);
        assertEquals("上架成功", answer.getString("msg"));
        assertEquals(1, find("def_product", "product_id", first).get("on_sale"));
        assertEquals(1, find("def_product", "product_id", second).get("on_sale"));
        // Putting the product on sale moves its team product to status `"1"`.
        assertEquals("1", find("def_team_product", "product_id", first).get("status"));

        answer = post("/product/offSale", idData(first), user, null);
        assertEquals("下架成功", answer.getString("msg"));
        DBObject off = find("def_product", "product_id", first);
        // Off sale sets `on_sale` to 3, not 0, and records `off_sale_time`. Only the listed
        // product changes.
        assertEquals(3, off.get("on_sale"));
        assertNotNull(off.get("off_sale_time"));
        assertEquals(1, find("def_product", "product_id", second).get("on_sale"));
        // The team product goes back to `"2"`.
        assertEquals("2", find("def_team_product", "product_id", first).get("status"));

        // A request with no `id` is refused.
        answer = post("/product/onSale", new JSONObject(), user, null);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("请选择需要上架的商品", answer.getString("msg"));
    }

    @Test
    public void onSaleOfAProductTheEditRefusesFailsAndLeavesItsTeamProduct() {
        String corp = corp();
        // Stored with `on_sale` 3 and sent without a login user.
        String id = stored(corp, user(corp), "小程序商品", 3, null, null);
        mongoTemplate.getCollection("def_team_product").insert(new BasicDBObject("product_id", id).append("status", "2"));
        JSONObject answer = post("/product/onSale", idData(id), null, null);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("小程序商品不支持修改", answer.getString("msg"));
        // The refused request leaves the team product's status as it was.
        assertEquals("2", find("def_team_product", "product_id", id).get("status"));
    }

    @Test
    public void setShowHidesTheGivenProductsFromTheMiniProgram() {
        String corp = corp();
        String user = user(corp);
        // Products made by `stored` start with `can_mini_show` set to `Y`.
        String first = stored(corp, user, "甲", 1, null, null);
        String second = stored(corp, user, "乙", 1, null, null);
        String other = stored(corp, user, "丙", 1, null, null);
        JSONObject data = new JSONObject();
        // This endpoint takes the ids under `product_id`, comma-separated, rather than `id`.
        data.put("product_id", first + "," + second);
        data.put("can_mini_show", "N");
        JSONObject answer = post("/product/setShow", data, user, null);
        // The answer counts the products it changed, here 2.
        assertEquals("成功设置2条", answer.getJSONObject("data").getString("message"));
        assertEquals("N", find("def_product", "product_id", first).get("can_mini_show"));
        assertEquals("N", find("def_product", "product_id", second).get("can_mini_show"));
        // The product not listed keeps `Y`.
        assertEquals("Y", find("def_product", "product_id", other).get("can_mini_show"));
    }

    @Test
    public void setShowOfSeveralProductsRefreshesTheirCachedDetails() {
        String corp = corp();
        String user = user(corp);
        String[] ids = {stored(corp, user, "甲", 1, null, null), stored(corp, user, "乙", 1, null, null)};
        for (String id : ids) {
            // Each product's details are read once before the change, so the read after `setShow`
            // checks that the change is visible and not an earlier answer.
            assertEquals("Y", post("/product/getProduct", data("product_id", id)).getJSONObject("data").getJSONObject("info").getString("can_mini_show"));
        }
        assertSuccess(post("/product/setShow", data("product_id", ids[0] + "," + ids[1], "can_mini_show", "N"), user, null));
        for (String id : ids) {
            assertEquals("N", post("/product/getProduct", data("product_id", id)).getJSONObject("data").getJSONObject("info").getString("can_mini_show"));
        }
    }

    // ---- list and search products ----

    @Test
    public void queryListsTheCorpsActiveProductsWithFiltersCategoriesAndPaging() {
        String corp = corp();
        String user = user(corp);
        // A two-level category tree: the child's `parent_id` is the parent's id.
        String parent = category("服装", null);
        String child = category("外套", parent);
        // Two on-sale products in the child category, one off sale, one made inactive, and one in
        // another corp. Only the first two match the filter.
        String onSale = stored(corp, user, "上架一", 1, null, child);
        String onSale2 = stored(corp, user, "上架二", 1, null, child);
        stored(corp, user, "下架", 3, null, null);
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("product_id", stored(corp, user, "失效", 1, null, null)),
                new BasicDBObject("$set", new BasicDBObject("is_active", "N")));
        stored(corp(), user, "别家", 1, null, null);

        // First page (index 0) of 10. `queryCategory` asks for each product's category name.
        JSONObject data = page(0, 10);
        data.put("queryCategory", "Y");
        // A filter is a `screen_key`/`screen_value` pair; here it means `on_sale` = 1.
        data.put("filter", array(filter("on_sale", "1")));
        // The fourth argument passes the corp code along with the user.
        JSONObject answer = post("/product/query", data, user, corp).getJSONObject("data");
        assertEquals("2", answer.getString("count"));
        assertEquals(set(onSale, onSale2), ids(answer.getJSONArray("list")));
        // The category name joins parent and child names with `>`.
        assertEquals("服装>外套", answer.getJSONArray("list").getJSONObject(0).getString("category_name"));

        // Without a filter the corp has 3 active products: the two on sale and the one off sale.
        // Pages of 2 give 2 pages, and page index 1 holds the single remaining product, so
        // `page_num` counts from 0.
        answer = post("/product/v2/query", page(1, 2), user, corp).getJSONObject("data");
        assertEquals("3", answer.getString("count"));
        assertEquals("2", answer.getString("pages"));
        assertEquals(1, answer.getJSONArray("list").size());
    }

    @Test
    public void queryV2ListsTheUsersAndCorpsProductsAndDetailsOneWithSkusAndStock() {
        String corp = corp();
        String user = user(corp);
        // A second user of the same corp, whose products appear in the list but cannot be edited.
        String colleague = user(corp);
        Spec size = spec("尺码", "S", "M");
        String mine = create("/product/create", user, product("我的", sku("V1", 30, 2, size, 0), sku("V2", 20, 3, size, 1)));
        String theirs = stored(corp, colleague, "同事的", 1, null, null);
        // The colleague's product in another corp must not appear.
        stored(corp(), colleague, "别家的", 1, null, null);

        JSONObject data = page(0, 20);
        data.put("user_id", user);
        JSONArray list = post("/product/queryV2", data, user, null).getJSONObject("data").getJSONArray("message");
        assertEquals(set(mine, theirs), ids(list));
        for (Object item : list) {
            JSONObject product = (JSONObject) item;
            // `can_edit` is the string `"true"` only for the requesting user's own product.
            assertEquals(mine.equals(product.getString("id")) ? "true" : "false", product.getString("can_edit"));
        }

        // Adding `id` narrows the answer to that one product, with its SKUs and stock.
        data.put("id", mine);
        JSONObject one = post("/product/queryV2", data, user, null).getJSONObject("data").getJSONArray("message").getJSONObject(0);
        // `last_stock` 2 + 3 = 5. The lowest price is min(30, 20) = 20.0.
        assertEquals("5", one.getString("last_stock"));
        assertEquals("20.0", one.getString("lowest_product_price"));
        assertEquals(2, one.getJSONArray("skuList").size());
        assertEquals("尺码", one.getJSONArray("spec_list").getJSONObject(0).getString("spec_name"));
    }

    @Test
    public void searchFindsOnSaleMiniProgramProductsByNameUnlessAskedForAllTypes() {
        String corp = corp();
        String user = user(corp);
        // Created through the API and then put on sale, so it has SKUs priced at 88.
        String shown = create("/product/create", user, product("蓝色外套", sku("S1", 88, 1, spec("颜色", "蓝"), 0)));
        post("/product/onSale", idData(shown), user, null);
        // Hidden from the mini program, though still on sale.
        String hidden = stored(corp, user, "灰色外套", 1, null, null);
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("product_id", hidden),
                new BasicDBObject("$set", new BasicDBObject("can_mini_show", "N")));
        // Off sale. The name in the next line lacks `外套`, so that product never matches the name
        // search.
        String offSale = stored(corp, user, "红色外套", 3, null, null);
        stored(corp, user, "蓝色裤子", 1, null, null);

        JSONObject data = page(0, 10);
        data.put("corp_code", corp);
        data.put("product_name", "外套");
        // The raw text is read so the test can check it holds no fastjson `$ref` back-references,
        // which fastjson writes when the same object appears more than once.
        String body = postText("/product/search", data, null, null);
        assertFalse(body, body.contains("$ref"));
        JSONObject answer = json(body).getJSONObject("data");
        // By default only the on-sale product shown in the mini program matches.
        assertEquals("1", answer.getString("count"));
        JSONObject found = answer.getJSONArray("list").getJSONObject(0);
        assertEquals(shown, found.getString("id"));
        // The reported price is the SKU price 88.0, not the product price of 100 sent on create.
        assertEquals("88.0", found.getString("product_price"));

        // `type` = `corp` widens the search to every matching product of the corp, hidden or off
        // sale. The name filter still applies.
        data.put("type", "corp");
        answer = post("/product/v2/search", data).getJSONObject("data");
        assertEquals(set(shown, hidden, offSale), ids(answer.getJSONArray("list")));
    }

    @Test
    public void searchByAPriceRangeFindsTheProductsPricedWithinIt() {
        String corp = corp();
        String user = user(corp);
        String within = stored(corp, user, "百元", 1, null, null);
        // This product is repriced to 300, outside the 50–150 range searched below.
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("product_id", stored(corp, user, "三百元", 1, null, null)),
                new BasicDBObject("$set", new BasicDBObject("product_price", 300.0)));
        // `price_vale` holds the range as `"min,max"`; the key is spelled as the endpoint reads
        // it.
        JSONObject answer = post("/product/search", data("corp_code", corp, "type", "corp", "price_vale", "50,150", "page_num", 0, "page_size", 10));
        assertEquals(set(within), ids(answer.getJSONObject("data").getJSONArray("list")));
    }

    @Test
    public void queryMyProductSimpleInfoAnswersTheUsersProducts() {
        String corp = corp();
        String user = user(corp);
        String mine = stored(corp, user, "我的简版", 1, null, null);
        // A product of another user in the same corp, which must not be answered.
        stored(corp, user(corp), "别人的", 1, null, null);

        JSONObject data = new JSONObject();
        data.put("user_id", user);
        JSONArray list = post("/product/v2/queryMyProductSimpleInfo", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        assertEquals(mine, list.getJSONObject(0).getString("id"));
        assertEquals("我的简版", list.getJSONObject(0).getString("product_name"));
        // The simple info carries no `on_sale` field.
        assertNull(list.getJSONObject(0).get("on_sale"));

        // A user id with no products gets `商品信息有误`.
        data.put("user_id", new ObjectId().toHexString());
        assertEquals("商品信息有误", post("/product/v2/queryMyProductSimpleInfo", data).getString("msg"));
        // Without a `user_id` the answer asks the caller to log in.
        assertEquals("请先登陆", post("/product/v2/queryMyProductSimpleInfo", page(0, 1)).getString("msg"));
    }

    @Test
    public void productFiltersAnswerTheBrandsAndCategoriesOfProductsOnSale() {
        String corp = corp();
        String user = user(corp);
        String coats = category("外套", null);
        String shoes = category("鞋子", null);
        // Two on-sale products give two brands and two categories.
        stored(corp, user, "一", 1, "甲牌", coats);
        stored(corp, user, "二", 1, "乙牌", shoes);
        // The off-sale product's brand must not appear, and it has no category.
        stored(corp, user, "三", 3, "丙牌", null);

        JSONObject data = new JSONObject();
        data.put("corp_code", corp);
        // Both filter endpoints must give the same answer for the same data.
        for (String path : new String[]{"/product/v2/queryProductFilter", "/product/v2/queryNewProductFilter"}) {
            JSONObject answer = post(path, data);
            assertEquals(path, "SUCCESS", answer.getString("status"));
            // Compared as sets, so the order of the answer does not matter.
            assertEquals(path, set("甲牌", "乙牌"), new HashSet<>(answer.getJSONObject("data").getJSONArray("brand").toJavaList(String.class)));
            assertEquals(path, set("外套", "鞋子"), new HashSet<>(answer.getJSONObject("data").getJSONArray("class").toJavaList(String.class)));
        }
    }

    // ---- product logs and checks ----

    @Test
    public void saveLogRecordsTheProductMessage() {
        // Each path gets its own fresh product id, so the lookup finds only the message that path
        // wrote.
        for (String path : new String[]{"/product/saveLog", "/product/v2/saveLog"}) {
            String productId = new ObjectId().toHexString();
            JSONObject data = new JSONObject();
            data.put("product_id", productId);
            data.put("user_id", "u-" + productId);
            data.put("vip_id", "v-" + productId);
            assertEquals("发送成功", post(path, data).getJSONObject("data").getString("message"));
            DBObject message = find("def_product_message", "product_id", productId);
            assertEquals("u-" + productId, message.get("user_id"));
            assertEquals("v-" + productId, message.get("vip_id"));
        }
    }

    @Test
    public void productShareLogAnswersRecentOrOlderSharesOfTheChosenKind() {
        String corp = corp();
        String user = user(corp);
        String recent = stored(corp, user, "刚分享", 1, null, null);
        String old = stored(corp, user, "早分享", 1, null, null);
        // A recent share shown in the mini program, carrying its own price of `"66"`.
        share(user, recent, "Y", TimeUtils.getCurrentTimeInString(), "66");
        // An older share not shown in the mini program, with no price.
        share(user, old, "N", "2020-01-01 00:00:00", null);

        JSONObject data = new JSONObject();
        data.put("user_id", user);
        // Type `1` with `product_type` `mp` asks for the recent mini-program shares.
        data.put("type", "1");
        data.put("product_type", "mp");
        JSONArray list = post("/product/getProductShareLog", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        assertEquals(recent, list.getJSONObject(0).getString("product_id"));
        // The price comes from the share entry, 66, not the stored product price of 100.
        assertEquals("66", list.getJSONObject(0).getString("product_price"));
        // A share that has not been read is reported with `is_read` `N`.
        assertEquals("N", list.getJSONObject(0).getString("is_read"));

        // Type `2` with `product_type` `corp` asks for the older store shares.
        data.put("type", "2");
        data.put("product_type", "corp");
        list = post("/product/getProductShareLog", data).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        assertEquals(old, list.getJSONObject(0).getString("product_id"));
        // The share entry holds no name, so `早分享` is taken from the stored product.
        assertEquals("早分享", list.getJSONObject(0).getString("product_name"));
    }

    @Test
    public void checkProductPriceRefusesPricesFarBelowTheProductPrice() {
        String corp = corp();
        // The stored product price is 100.0.
        String id = stored(corp, user(corp), "定价", 1, null, null);
        JSONObject data = new JSONObject();
        data.put("product_id", id);
        data.put("product_price", 100);
        assertEquals("判断通过", post("/product/checkProductPrice", data).getJSONObject("data").getString("message"));
        // A price of 10 against 100 is refused; a price equal to it passes.
        data.put("product_price", 10);
        JSONObject answer = post("/product/checkProductPrice", data);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("商品价格设置错误", answer.getString("msg"));
    }

    @Test
    public void classifyingListAnswersMiniProgramAndStoreProducts() {
        // The list needs no input and answers exactly two kinds, `mp` then `corp`, in that order.
        JSONArray list = post("/product/classifyingList", new JSONObject()).getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("mp", list.getJSONObject(0).getString("type"));
        assertEquals("corp", list.getJSONObject(1).getString("type"));
    }

    // ---- helpers ----

    private static String corp() {
        // A fresh hex id behind a `C` gives each test a corp no other test uses.
        return "C" + new ObjectId().toHexString();
    }

    /** A user of the corp whose products belong to the corp (role R4000). */
    private String user(String corp) {
        // The user document holds only its corp and role; the create test shows that ids missing
        // from `def_user` are refused.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_user").insert(new BasicDBObject("_id", id).append("corp_code", corp).append("role_type", "R4000"));
        return id.toHexString();
    }

    private Spec spec(String name, String... items) {
        // The spec is inserted before its items because each item copies `spec.getSpec_id()`.
        Spec spec = new Spec();
        spec.setName(name);
        mongoTemplate.insert(spec);
        List<SpecItem> list = new ArrayList<>();
        for (String itemName : items) {
            SpecItem item = new SpecItem();
            item.setSpec_id(spec.getSpec_id());
            item.setName(itemName);
            mongoTemplate.insert(item);
            list.add(item);
        }
        // The items stay on the returned spec in argument order, so `sku` can pick one by index.
        spec.setSpecItemList(list);
        return spec;
    }

    /**
     * `item` is an index into the spec's item list; the SKU gets one value, that item. An index
     * past the list's end throws.
     */
    private static JSONObject sku(String code, double price, int stock, Spec spec, int item) {
        JSONObject value = new JSONObject();
        value.put("spec_id", spec.getSpec_id());
        value.put("spec_item_id", spec.getSpecItemList().get(item).getSpec_item_id());
        JSONObject sku = new JSONObject();
        sku.put("code", code);
        sku.put("price", price);
        sku.put("stock", stock);
        sku.put("valueList", array(value));
        return sku;
    }

    private static JSONObject product(String name, JSONObject... skus) {
        JSONObject data = new JSONObject();
        data.put("product_name", name);
        // The product price is always 100, whatever the SKU prices.
        data.put("product_price", 100);
        // The cast passes the SKUs as separate varargs elements, not as one nested array.
        data.put("spec_list", array((Object[]) skus));
        return data;
    }

    /**
     * Fails the test unless the answer is a success, then returns the new product's `data.id`.
     */
    private String create(String path, String user, JSONObject data) {
        JSONObject answer = post(path, data, user, null);
        assertSuccess(answer);
        return answer.getJSONObject("data").getString("id");
    }

    /** A product stored directly: price 100, shown in the mini program. */
    private String stored(String corp, String user, String name, int onSale, String brand, String category) {
        // Writes a product without any SKUs. `product_id` is the hex form of `_id`, the same form
        // the API returns.
        ObjectId id = new ObjectId();
        BasicDBObject product = new BasicDBObject("_id", id).append("product_id", id.toHexString()).append("product_name", name)
                .append("product_price", 100.0).append("corp_code", corp).append("user_id", user).append("on_sale", onSale)
                .append("can_mini_show", "Y").append("is_active", "Y").append("created_date", TimeUtils.getCurrentTimeInString());
        if (brand != null) {
            product.append("brand_name", brand);
        }
        if (category != null) {
            // `category_id` is stored as a one-element array.
            product.append("category_id", array(category));
        }
        mongoTemplate.getCollection("def_product").insert(product);
        return id.toHexString();
    }

    private String category(String name, String parent) {
        ObjectId id = new ObjectId();
        // `category_id` repeats the hex form of `_id`, and `parent_id` is given in the same form.
        BasicDBObject category = new BasicDBObject("_id", id).append("category_id", id.toHexString()).append("name", name).append("is_active", "Y");
        if (parent != null) {
            category.append("parent_id", parent);
        }
        mongoTemplate.getCollection("def_product_category").insert(category);
        return id.toHexString();
    }

    private void share(String user, String productId, String canMiniShow, String time, String price) {
        // The share details sit in `param`. `s_uid` is the sharing user the share log is queried
        // by.
        BasicDBObject param = new BasicDBObject("s_uid", user).append("product_id", productId).append("can_mini_show", canMiniShow);
        if (price != null) {
            param.append("product_price", price);
        }
        // `created_time` is the string the share log compares against to tell recent shares from
        // older ones.
        mongoTemplate.getCollection("log_mp_code").insert(new BasicDBObject("type", "product").append("param", param).append("created_time", time));
    }

    private String skuId(String productId, String code) {
        // Finds the SKU by the `code` it was created with, stored as `outter_id`. It throws if no
        // SKU matches.
        return find("def_sku", new BasicDBObject("product_id", productId).append("outter_id", code)).get("_id").toString();
    }

    private DBObject find(String collection, String key, Object value) {
        return find(collection, new BasicDBObject(key, value));
    }

    private DBObject find(String collection, BasicDBObject query) {
        // `findOne` returns null when nothing matches, which the `assertNull` checks rely on.
        return mongoTemplate.getCollection(collection).findOne(query);
    }

    private List<DBObject> all(String collection, BasicDBObject query) {
        // Loads every matching document into a list.
        return mongoTemplate.getCollection(collection).find(query).toArray();
    }

    private static JSONObject json(DBObject object) {
        // Renders the Mongo document as JSON text and parses it with the string overload of
        // `json`.
        return json(((BasicDBObject) object).toJson());
    }

    /**
     * Most product endpoints take the product id, or a comma-separated list of ids, under `id`.
     */
    private static JSONObject idData(String id) {
        JSONObject data = new JSONObject();
        data.put("id", id);
        return data;
    }

    /**
     * `num` counts from 0, as the paging test shows.
     */
    private static JSONObject page(int num, int size) {
        JSONObject data = new JSONObject();
        data.put("page_num", num);
        data.put("page_size", size);
        return data;
    }

    private static JSONObject filter(String key, String value) {
        JSONObject filter = new JSONObject();
        filter.put("screen_key", key);
        filter.put("screen_value", value);
        return filter;
    }

    private static JSONArray array(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }

    /**
     * Collects each entry's `id`, so lists can be compared regardless of order.
     */
    private static Set<String> ids(JSONArray list) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        Set<T> set = new HashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }
}
