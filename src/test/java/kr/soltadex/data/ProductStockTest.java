package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

import kr.soltadex.data.service.ProductV2Service;
import kr.soltadex.starter.model.DataRequest;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Product stock: ERP stock sync by access key, remaining stock, setting and increasing SKU stock.
 */
public class ProductStockTest extends ServiceTest {
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private ProductV2Service productV2Service;

    @Test
    public void syncStockSetsTheStockOfTheCorpsSkusByOuterCode() {
        String corp = corp();
        String key = corp(corp, "Y");
        ObjectId sku = sku(corp, new ObjectId().toHexString(), "OUT-1", 3);
        // Both corps carry the outer code OUT-1. Only the SKU of the corp owning the key may
        // change, so this one keeps 3.
        ObjectId otherCorpsSku = sku(corp(), new ObjectId().toHexString(), "OUT-1", 3);

        JSONObject answer = sync(key, line("OUT-1", 42));
        assertSuccess(answer);
        assertEquals(1, answer.getJSONObject("data").getIntValue("update_count"));
        DBObject synced = find("def_sku", "_id", sku);
        assertEquals(42, synced.get("stock"));
        // The modifier is the creator_id of the corp the key belongs to.
        assertEquals("creator-" + corp, synced.get("modifier_id"));
        assertEquals(3, find("def_sku", "_id", otherCorpsSku).get("stock"));
    }

    @Test
    public void syncStockRefusesMissingWrongAndExpiredAccessKeys() {
        String corp = corp();
        // This corp gets an active key that is never sent, so the refusals below come from the key
        // alone.
        corp(corp, "Y");
        // A key of a corp whose is_active is "N" counts as expired.
        String expired = corp(corp(), "N");
        ObjectId sku = sku(corp, new ObjectId().toHexString(), "OUT-2", 3);

        assertEquals("访问KEY不能为空", sync(null, line("OUT-2", 9)).getString("msg"));
        JSONObject answer = sync("wrong-" + new ObjectId(), line("OUT-2", 9));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("访问码有误", answer.getString("msg"));
        assertEquals("访问码已过期", sync(expired, line("OUT-2", 9)).getString("msg"));
        // None of the refused calls touched the stock.
        assertEquals(3, find("def_sku", "_id", sku).get("stock"));
    }

    @Test
    public void getSkuLastStockSumsTheLeftStockOfTheProductOrOneSku() {
        String productId = new ObjectId().toHexString();
        skuStock(productId, "sku-a", 4, "corp");
        skuStock(productId, "sku-b", 6, "corp");
        JSONObject data = new JSONObject();
        data.put("productId", productId);
        // lastStock comes back as text: 4 + 6 for the whole product, 6 once skuId narrows it to
        // sku-b.
        assertEquals("10", post("/product/getSkuLastStock", data).getJSONObject("data").getString("lastStock"));
        data.put("skuId", "sku-b");
        assertEquals("6", post("/product/getSkuLastStock", data).getJSONObject("data").getString("lastStock"));
    }

    @Test
    public void getSkuLastStockLeavesOutTheStockOfDroppedSkus() {
        String productId = new ObjectId().toHexString();
        skuStock(productId, "sku-a", 3, "corp");
        skuStock(productId, "sku-b", 5, "corp");
        skuStock(productId, "sku-c", 7, "corp");
        // Dropping sku-a leaves 5 + 7 = 12 for the product. Asking for sku-a itself answers "0"
        // rather than its stored 3.
        mongoTemplate.getCollection("def_sku_stock").update(new BasicDBObject("product_id", productId).append("sku_id", "sku-a"),
                new BasicDBObject("$set", new BasicDBObject("is_active", "N")));
        JSONObject data = new JSONObject();
        data.put("productId", productId);
        assertEquals("12", post("/product/getSkuLastStock", data).getJSONObject("data").getString("lastStock"));
        data.put("skuId", "sku-a");
        assertEquals("0", post("/product/getSkuLastStock", data).getJSONObject("data").getString("lastStock"));
    }

    @Test
    public void setSkuStockReplacesOrIncreasesTheStockOfSkusByCode() {
        String corp = corp();
        String productId = product(corp);
        ObjectId sku = sku(corp, productId, "SET-1", 5);
        skuStock(productId, sku.toHexString(), 5, corp);

        // Replacing (increase false) sets both left_stock and original_stock to 8.
        JSONObject answer = post("/product/setSkuStock", skus(corp, stockLine("SET-1", 8, false)));
        assertEquals("更新成功", answer.getString("msg"));
        DBObject stock = find("def_sku_stock", "sku_id", sku.toHexString());
        assertEquals(8, stock.get("left_stock"));
        assertEquals(8, stock.get("original_stock"));

        post("/product/setSkuStock", skus(corp, stockLine("SET-1", 3, true)));
        assertEquals(8, find("def_sku", "_id", sku).get("stock"));
        // Compared as text, so the check holds whatever numeric type the increment leaves in the
        // document.
        assertEquals("11", String.valueOf(find("def_sku_stock", "sku_id", sku.toHexString()).get("left_stock")));
        JSONObject last = new JSONObject();
        last.put("productId", productId);
        // The product's last stock follows the increased stock row, not def_sku.
        assertEquals("11", post("/product/getSkuLastStock", last).getJSONObject("data").getString("lastStock"));
    }

    @Test
    public void v2SetSkuStockRetiresTheSkusEarlierManualStockRecord() {
        String corp = corp();
        String productId = product(corp);
        String skuId = sku(corp, productId, "V2-1", 5).toHexString();
        // An earlier active manualSet record for the SKU. After the call exactly one active record
        // must remain, holding the new 8.
        mongoTemplate.getCollection("def_product_stock").insert(new BasicDBObject("product_id", productId).append("sku_id", skuId)
                .append("type", "manualSet").append("stock_num", 5).append("is_active", "Y"));
        JSONArray skus = new JSONArray();
        // The service call names the SKU by its id and product, not by code.
        skus.add(data("product_id", productId, "sku_id", skuId, "stock", 8, "increase", false));

        assertEquals("更新成功", productV2Service.setSkuStock(new DataRequest().setData(data("skus", skus))).getMsg());
        assertEquals(8, find("def_sku", "_id", new ObjectId(skuId)).get("stock"));
        List<DBObject> active = mongoTemplate.getCollection("def_product_stock").find(new BasicDBObject("sku_id", skuId).append("is_active", "Y")).toArray();
        assertEquals(1, active.size());
        assertEquals(8, active.get(0).get("stock_num"));
    }

    @Test
    public void setSkuStockRefusesTakingMoreThanIsLeftAndLogsUnknownCodes() {
        String corp = corp();
        String productId = product(corp);
        ObjectId sku = sku(corp, productId, "SET-2", 5);
        skuStock(productId, sku.toHexString(), 5, corp);

        // Taking 6 when 5 are left is refused, and left_stock stays 5.
        JSONObject answer = post("/product/setSkuStock", skus(corp, stockLine("SET-2", -6, true)));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("当前扣减库存大于剩余库存", answer.getString("msg"));
        assertEquals(5, find("def_sku_stock", "sku_id", sku.toHexString()).get("left_stock"));

        // An unknown code does not fail the call; it is written to log_sku_null_error under that
        // code.
        String unknown = "NONE-" + new ObjectId();
        assertEquals("SUCCESS", post("/product/setSkuStock", skus(corp, stockLine(unknown, 1, false))).getString("status"));
        assertNotNull(find("log_sku_null_error", "sku_id", unknown));
    }

    @Test
    public void setSkuStockSkipsTakingFromASkuWithoutStockRow() {
        String corp = corp();
        // This SKU has no def_sku_stock row. Taking 2 is answered as success, but def_sku stock
        // stays 5.
        ObjectId sku = sku(corp, product(corp), "SET-3", 5);

        assertEquals("更新成功", post("/product/setSkuStock", skus(corp, stockLine("SET-3", -2, true))).getString("msg"));
        assertEquals(5, find("def_sku", "_id", sku).get("stock"));
    }

    @Test
    public void setSkuStockAddsToASkuWithoutStockRowAndGoesOnWithTheNext() {
        String corp = corp();
        String productId = product(corp);
        ObjectId bare = sku(corp, productId, "ADD-1", 5);
        ObjectId stocked = sku(corp, productId, "ADD-2", 5);
        skuStock(productId, stocked.toHexString(), 5, corp);

        // ADD-1 has no def_sku_stock row, so one is created holding just the 3. ADD-2 grows from 5
        // to 8, showing that a missing row does not stop the lines after it.
        JSONObject answer = post("/product/setSkuStock", skus(corp, stockLine("ADD-1", 3, true), stockLine("ADD-2", 3, true)));
        assertEquals("更新成功", answer.getString("msg"));
        assertEquals(3, find("def_sku_stock", "sku_id", bare.toHexString()).get("left_stock"));
        assertEquals(8, find("def_sku_stock", "sku_id", stocked.toHexString()).get("left_stock"));
    }

    @Test
    public void setSkuStockRefusesTakingStockThatIsHeld() {
        String corp = corp();
        String productId = product(corp);
        ObjectId sku = sku(corp, productId, "SET-4", 10);
        skuStock(productId, sku.toHexString(), 10, corp);
        // The value under "STOCK" + product id + SKU id is the occupied amount. Taking 5 from 10
        // would leave 5, below the 8 held, so the change is refused and left_stock stays 10.
        redis.opsForValue().set("STOCK" + productId + sku.toHexString(), "8");

        JSONObject answer = post("/product/setSkuStock", skus(corp, stockLine("SET-4", -5, true)));
        assertEquals("修改后的库存小于占用库存", answer.getString("msg"));
        assertEquals(10, find("def_sku_stock", "sku_id", sku.toHexString()).get("left_stock"));
    }

    @Test
    public void queryStockAnswersLeftStockLessOccupiedOrTheSeckillSurplus() {
        String corp = corp();
        String productId = product(corp);
        String skuId = sku(corp, productId, "Q-1", 10).toHexString();
        skuStock(productId, skuId, 10, corp);
        // Left 10 less 3 occupied answers 7.
        redis.opsForValue().set("STOCK" + productId + skuId, "3");
        JSONObject data = new JSONObject();
        data.put("productId", productId);
        data.put("skuId", skuId);
        assertEquals("7", post("/product/queryStock", data).getJSONObject("data").getString("last_stock"));

        ObjectId activity = new ObjectId();
        // An active seckill activity (status "1") for the product makes queryStock answer the
        // SKU's surplus_stock, 2, instead of 7.
        mongoTemplate.getCollection("def_seckill_activity").insert(new BasicDBObject("_id", activity)
                .append("product_id", productId).append("status", "1").append("is_active", "Y"));
        mongoTemplate.getCollection("rel_seckill_activity").insert(new BasicDBObject("activity_id", activity)
                .append("product_id", productId).append("sku_id", skuId).append("surplus_stock", 2));
        assertEquals("2", post("/product/queryStock", data).getJSONObject("data").getString("last_stock"));

        // A fresh product with an unknown SKU has no stock row, occupied count or activity, and
        // answers "0".
        data.put("skuId", new ObjectId().toHexString());
        data.put("productId", product(corp));
        assertEquals("0", post("/product/queryStock", data).getJSONObject("data").getString("last_stock"));
    }

    // ---- helpers ----

    /** POSTs /product/syncStock with the access key (ServiceTest.post sends none). */
    private JSONObject sync(String accessKey, JSONObject... lines) {
        JSONObject data = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject line : lines) {
            list.add(line);
        }
        data.put("list", list);
        JSONObject request = new JSONObject();
        request.put("id", "test");
        // A null accessKey is left out of the body, since fastjson drops null values by default.
        // That is how the missing-key case is sent.
        request.put("access_key", accessKey);
        request.put("data", data);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        // Posting the JSON text with a JSON content type sends exactly the envelope built here.
        return json(rest.postForObject("/product/syncStock", new HttpEntity<>(request.toJSONString(), headers), String.class));
    }

    private static JSONObject line(String outerCode, int qty) {
        JSONObject line = new JSONObject();
        // The outer code goes under "sku_id", the field the sync matches on.
        line.put("sku_id", outerCode);
        line.put("qty", qty);
        return line;
    }

    private static JSONObject stockLine(String code, int stock, boolean increase) {
        JSONObject line = new JSONObject();
        line.put("sku_id", code);
        line.put("stock", stock);
        line.put("increase", increase);
        return line;
    }

    private static JSONObject skus(String corp, JSONObject... lines) {
        JSONObject data = new JSONObject();
        data.put("corp_code", corp);
        JSONArray list = new JSONArray();
        for (JSONObject line : lines) {
            list.add(line);
        }
        data.put("skus", list);
        return data;
    }

    private static String corp() {
        // Each call gives a new corp code, so tests never see each other's rows.
        return "C" + new ObjectId().toHexString();
    }

    /** A def_corp with its access key; answers the key. */
    private String corp(String corp, String isActive) {
        String key = "key-" + new ObjectId();
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp).append("access_key", key)
                .append("is_active", isActive).append("creator_id", "creator-" + corp));
        return key;
    }

    private String product(String corp) {
        ObjectId id = new ObjectId();
        // _id and product_id hold the same hex string.
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", id).append("product_id", id.toHexString())
                .append("product_name", "库存商品").append("corp_code", corp).append("on_sale", 1).append("is_active", "Y"));
        return id.toHexString();
    }

    private ObjectId sku(String corp, String productId, String code, int stock) {
        ObjectId id = new ObjectId();
        // code and outter_id carry the same value, so a lookup by either field finds the SKU.
        mongoTemplate.getCollection("def_sku").insert(new BasicDBObject("_id", id).append("product_id", productId).append("code", code)
                .append("outter_id", code).append("stock", stock).append("corp_code", corp).append("is_active", "Y")
                .append("created_date", "2024-01-01 00:00:00"));
        return id;
    }

    private void skuStock(String productId, String skuId, int stock, String corp) {
        // A new stock row starts with left_stock equal to original_stock.
        mongoTemplate.getCollection("def_sku_stock").insert(new BasicDBObject("product_id", productId).append("sku_id", skuId)
                .append("left_stock", stock).append("original_stock", stock).append("is_active", "Y").append("corp_code", corp));
    }

    private DBObject find(String collection, String key, Object value) {
        // Answers the first match, or null when there is none.
        return mongoTemplate.getCollection(collection).findOne(new BasicDBObject(key, value));
    }
}
