package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * 商品规格：/product/spec/create, /modify, /queryList, /queryOne, /remove, /removeItem, /sync.
 */
public class SpecTest extends ServiceTest {

    @Test
    public void createdSpecIsAnsweredByQueryOneAndQueryList() {
        // A fresh corp code per test keeps counts and lists free of other tests' specs in the
        // shared database.
        String corp = corp();
        JSONObject created = post("/product/spec/create",
                json("{name:'颜色', code:'C', type:1, items:[{name:'红'}, {name:'蓝'}]}"), "u1", corp);
        assertEquals("SUCCESS", created.getString("status"));
        String specId = created.getJSONObject("data").getString("id");

        JSONObject spec = post("/product/spec/queryOne", json("{spec_id:'" + specId + "'}"), "u1", corp).getJSONObject("data");
        assertEquals("颜色", spec.getString("name"));
        assertEquals(corp, spec.getString("corp_code"));
        assertEquals(list("红", "蓝"), names(spec.getJSONArray("specItemList")));

        // Empty data lists only the login corp's specs, so exactly one is expected.
        JSONArray specs = post("/product/spec/queryList", new JSONObject(), "u1", corp).getJSONObject("data").getJSONArray("list");
        assertEquals(1, specs.size());
        assertEquals(specId, specs.getJSONObject(0).getString("spec_id"));
        assertEquals(2, specs.getJSONObject(0).getJSONArray("specItemList").size());
        // Items are stored in their own collection and keyed by the spec's hex id.
        assertEquals(2, mongoTemplate.getCollection("def_spec_item").count(new BasicDBObject("spec_id", specId)));
    }

    @Test
    public void queryListAnswersAStoredSpecWithoutSpecIdByItsIdWithItsItems() {
        String corp = corp();
        ObjectId specId = new ObjectId();
        // Stored with no spec_id field, so queryList must take spec_id from _id and still find
        // items keyed by that hex id.
        mongoTemplate.getCollection("def_spec").insert(new BasicDBObject("_id", specId).append("name", "颜色").append("corp_code", corp));
        mongoTemplate.getCollection("def_spec_item").insert(new BasicDBObject("spec_id", specId.toHexString()).append("name", "红"));

        JSONObject spec = post("/product/spec/queryList", new JSONObject(), "u1", corp).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(specId.toHexString(), spec.getString("spec_id"));
        assertEquals(list("红"), names(spec.getJSONArray("specItemList")));
    }

    @Test
    public void createRefusesAnEmptyNameAndANameTheCorpAlreadyHas() {
        String corp = corp();
        // The first create succeeds. The same name in the same corp is then refused, a missing
        // name is refused, and the same name in another corp is accepted.
        post("/product/spec/create", json("{name:'尺码'}"), "u1", corp);

        assertFailed("规格名称已存在", post("/product/spec/create", json("{name:'尺码'}"), "u1", corp));
        assertFailed("规格名称不能为空", post("/product/spec/create", json("{code:'S'}"), "u1", corp));
        assertEquals("SUCCESS", post("/product/spec/create", json("{name:'尺码'}"), "u1", corp()).getString("status"));
        // The refused creates wrote nothing: this corp still has one spec.
        assertEquals(1, mongoTemplate.getCollection("def_spec").count(new BasicDBObject("corp_code", corp)));
    }

    @Test
    public void modifyRenamesUpdatesAndAddsItemsAndRefusesATakenName() {
        String corp = corp();
        post("/product/spec/create", json("{name:'材质'}"), "u1", corp);
        String specId = post("/product/spec/create", json("{name:'颜色', items:[{name:'红'}]}"), "u1", corp)
                .getJSONObject("data").getString("id");
        String redId = queryOne(specId, corp).getJSONArray("specItemList").getJSONObject(0).getString("spec_item_id");
        // The SKU points at the spec and its first item, so querySku can show "spec:item".
        String productId = productWithSku(specId, redId);
        assertEquals("颜色:红", skuSpecName(productId));

        // An item sent with its spec_item_id is renamed. One without an id is added as a new
        // value. The modifier becomes u2.
        JSONObject modified = post("/product/spec/modify", json("{spec_id:'" + specId + "', name:'色彩', items:["
                + "{spec_item_id:'" + redId + "', name:'大红'}, {name:'黑'}]}"), "u2", corp);
        assertEquals("SUCCESS", modified.getString("status"));
        JSONObject spec = queryOne(specId, corp);
        assertEquals("色彩", spec.getString("name"));
        assertEquals("u2", spec.getString("modifier_id"));
        assertEquals(list("大红", "黑"), names(spec.getJSONArray("specItemList")));
        // After the rename querySku must show the new names, so modify has to clear the spec names
        // held for product details.
        assertEquals("商品详情缓存的规格名称已清除", "色彩:大红", skuSpecName(productId));

        // Renaming to a name another spec of the corp already has is refused. An unknown spec_id
        // is refused too.
        assertFailed("规格名称已存在", post("/product/spec/modify", json("{spec_id:'" + specId + "', name:'材质'}"), "u2", corp));
        assertFailed("规格不存在", post("/product/spec/modify", json("{spec_id:'" + new ObjectId() + "', name:'x'}"), "u2", corp));
    }

    @Test
    public void removeItemDropsOneValueAndRemoveDropsTheSpecWithItsValues() {
        String corp = corp();
        String specId = post("/product/spec/create", json("{name:'颜色', items:[{name:'红'}, {name:'蓝'}]}"), "u1", corp)
                .getJSONObject("data").getString("id");
        String redId = queryOne(specId, corp).getJSONArray("specItemList").getJSONObject(0).getString("spec_item_id");

        // removeItem drops only the one value. remove then deletes the spec and every
        // def_spec_item row of it.
        assertEquals("SUCCESS", post("/product/spec/removeItem", json("{spec_item_id:'" + redId + "'}"), "u1", corp).getString("status"));
        assertEquals(list("蓝"), names(queryOne(specId, corp).getJSONArray("specItemList")));

        assertEquals("SUCCESS", post("/product/spec/remove", json("{spec_id:'" + specId + "'}"), "u1", corp).getString("status"));
        assertFailed("规格不存在", post("/product/spec/queryOne", json("{spec_id:'" + specId + "'}"), "u1", corp));
        assertEquals(0, mongoTemplate.getCollection("def_spec_item").count(new BasicDBObject("spec_id", specId)));
    }

    @Test
    public void syncCreatesThenUpdatesTheSameSpecByName() {
        String corp = corp();
        // Both calls send the same source id 's1' and name. The second must update the first spec
        // and its matched item rather than add new ones.
        JSONObject first = post("/product/spec/sync", json("{list:[{id:'s1', code:'C1', name:'颜色', type:1,"
                + " items:[{id:'i1', code:'R', name:'红'}]}]}"), "u1", corp);
        assertEquals("SUCCESS", first.getString("status"));
        JSONObject synced = first.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        String specId = synced.getString("spec_id");
        String redId = synced.getJSONArray("items").getJSONObject(0).getString("spec_item_id");
        // The caller's own id is echoed beside spec_id so it can match the answers to its list.
        assertEquals("s1", synced.getString("id"));

        JSONObject second = post("/product/spec/sync", json("{list:[{id:'s1', code:'C2', name:'颜色', description:'新',"
                + " items:[{id:'i1', code:'R2', name:'红'}, {id:'i2', name:'白'}]}]}"), "u1", corp);
        JSONObject again = second.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(specId, again.getString("spec_id"));
        assertEquals(redId, again.getJSONArray("items").getJSONObject(0).getString("spec_item_id"));

        JSONObject spec = queryOne(specId, corp);
        assertEquals("C2", spec.getString("code"));
        assertEquals("新", spec.getString("description"));
        // The second call sends no type, yet 1 remains, so sync leaves out fields absent from the
        // input.
        assertEquals(Integer.valueOf(1), spec.getInteger("type"));
        // The caller's id is kept as source_id.
        assertEquals("s1", spec.getString("source_id"));
        assertEquals(list("红", "白"), names(spec.getJSONArray("specItemList")));
        // Still one spec for the corp after two syncs.
        assertEquals(1, mongoTemplate.getCollection("def_spec").count(new BasicDBObject("corp_code", corp)));
        assertEquals("R2", mongoTemplate.getCollection("def_spec_item").findOne(new BasicDBObject("spec_item_id", redId)).get("code"));
    }

    @Test
    public void syncTakesTheCorpFromTheAccessKeyAndRefusesAnUnknownKeyOrAnEmptyList() {
        String corp = corp();
        String accessKey = "key-" + new ObjectId();
        // The key resolves to this corp only while is_active is "Y".
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp).append("access_key", accessKey).append("is_active", "Y"));
        JSONObject list = json("{list:[{id:'s1', name:'尺码', items:[{id:'i1', name:'M'}]}]}");

        // This request has no login corp, so the spec can only land in this corp through the
        // access key.
        assertEquals("SUCCESS", syncWithAccessKey(list, accessKey).getString("status"));
        JSONArray specs = post("/product/spec/queryList", new JSONObject(), "u1", corp).getJSONObject("data").getJSONArray("list");
        assertEquals(1, specs.size());
        assertEquals("尺码", specs.getJSONObject(0).getString("name"));

        // A key that no corp holds is refused.
        assertFailed("访问码有误", syncWithAccessKey(list, "key-" + new ObjectId()));
        // An empty list is refused even with a login corp.
        assertFailed("数据不能为空", post("/product/spec/sync", json("{list:[]}"), "u1", corp));
    }

    @Test
    public void syncWithoutLoginCorpRefusesAMissingKeyAndAnInactiveCorpsKey() {
        String keyless = corp();
        String inactive = corp();
        String accessKey = "key-" + new ObjectId();
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", keyless).append("is_active", "Y"));
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", inactive).append("access_key", accessKey).append("is_active", "N"));
        JSONObject list = json("{list:[{id:'s1', name:'尺码'}]}");

        // A null key is dropped from the JSON, so the request carries no access_key.
        assertFailed("访问KEY不能为空", syncWithAccessKey(list, null));
        // An inactive corp's key gets a different message than an unknown key.
        assertFailed("访问码已过期", syncWithAccessKey(list, accessKey));
        // Neither refused call created a spec for either corp.
        assertEquals(0, mongoTemplate.getCollection("def_spec").count(new BasicDBObject("corp_code", new BasicDBObject("$in", list(keyless, inactive)))));
    }

    private JSONObject queryOne(String specId, String corp) {
        return post("/product/spec/queryOne", json("{spec_id:'" + specId + "'}"), "u1", corp).getJSONObject("data");
    }

    /** 一个只有一个 SKU（规格值 specItemId）的商品 */
    private String productWithSku(String specId, String specItemId) {
        // product_id is the hex of _id. The one SKU is active and holds one spec/value pair.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", id).append("product_id", id.toHexString()));
        mongoTemplate.getCollection("def_sku").insert(new BasicDBObject("product_id", id.toHexString()).append("is_active", "Y")
                .append("spec_array", Collections.singletonList(new BasicDBObject("spec_id", specId).append("spec_item_id", specItemId))));
        return id.toHexString();
    }

    /** /product/querySku 答的 SKU 规格名称「规格:规格值」 */
    private String skuSpecName(String productId) {
        // Posted with no login; reads the first SKU's first spec pair.
        JSONObject spec = post("/product/querySku", json("{id:'" + productId + "'}")).getJSONObject("data").getJSONObject("message")
                .getJSONArray("skuList").getJSONObject(0).getJSONArray("spec_array").getJSONObject(0);
        return spec.getString("name") + ":" + spec.getString("spec_item_name");
    }

    /** 其它平台以 access_key 调用同步（无登录企业） */
    private JSONObject syncWithAccessKey(JSONObject data, String accessKey) {
        JSONObject request = new JSONObject();
        request.put("id", "test");
        request.put("access_key", accessKey);
        request.put("data", data);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        // Unlike postText, this request has no login_user_id or login_corp_code key.
        return JSON.parseObject(rest.postForObject("/product/spec/sync", new HttpEntity<>(request.toJSONString(), headers), String.class));
    }

    private static void assertFailed(String msg, JSONObject answer) {
        assertEquals(answer.toJSONString(), "FAILED", answer.getString("status"));
        assertEquals(msg, answer.getString("msg"));
    }

    /**
     * Fails on a missing array. Order counts, since the result is compared as a List.
     */
    private static List<String> names(JSONArray items) {
        assertNotNull(items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }

    private static String corp() {
        // "C" followed by 24 hex digits, unique per call.
        return "C" + new ObjectId();
    }
}
