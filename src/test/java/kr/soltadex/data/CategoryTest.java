/*
 * Drives the product category endpoints end to end through ServiceTest's post helper. It checks
 * both the answers and the raw documents in def_product_category, read through mongoTemplate. Each
 * test works under a random corp code and user id, so rows from other tests or earlier runs never
 * fall into its queries, and the private helpers create categories, fetch list pages and resolve
 * names under that corp. The cases cover the create-modify-reorder-remove path, corp scoping of
 * edits and duplicate names, removal blocked by a product reference, unknown ids, single lookups
 * with their children, and paging.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.junit.Test;

public class CategoryTest extends ServiceTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own corp and
     * nothing it writes shows up in the others.
     */
    private final String corp = "corp-" + new ObjectId();
    private final String user = new ObjectId().toHexString();

    @Test
    public void categoriesAreCreatedModifiedReorderedAndRemoved() {
        JSONObject created = post("/product/category/create", json("{name:'服装',level:1}"), user, corp);
        assertEquals("SUCCESS", created.getString("status"));
        String id = created.getJSONObject("data").getString("id");
        DBObject stored = categories().findOne(new BasicDBObject("_id", new ObjectId(id)));
        assertEquals("服装", stored.get("name"));
        // category_id is expected to equal the hex of _id.
        assertEquals(id, stored.get("category_id"));
        assertEquals(corp, stored.get("corp_code"));
        assertEquals(user, stored.get("creator_id"));
        // display is expected to default to "Y" on create.
        assertEquals("Y", stored.get("display"));

        JSONObject modified = post("/product/category/mod",
                json("{category_id:'" + id + "',name:'男装',url:'cat/a.jpg?auth_key=1-0-0-abc'}"), user, corp);
        assertEquals("SUCCESS", modified.getString("status"));
        stored = categories().findOne(new BasicDBObject("_id", new ObjectId(id)));
        assertEquals("男装", stored.get("name"));
        assertEquals("cat/a.jpg", stored.get("url"));
        // Exactly one document shows that modify updated in place instead of inserting a copy.
        assertEquals(1, categories().count(new BasicDBObject("category_id", id)));

        String second = create("女装", null, 2);
        // Levels 5 and 1 put the second category first, since the list is expected in ascending
        // level.
        JSONObject reordered = post("/product/category/modLevel",
                json("{content:[{id:'" + id + "',level:5},{id:'" + second + "',level:1}]}"), user, corp);
        assertEquals("SUCCESS", reordered.getString("status"));
        JSONArray list = queryList("{}").getJSONArray("list");
        assertEquals(second, list.getJSONObject(0).getString("category_id"));
        assertEquals(id, list.getJSONObject(1).getString("category_id"));

        JSONObject removed = post("/product/category/remove", json("{id:'" + id + "'}"), user, corp);
        assertEquals("SUCCESS", removed.getString("status"));
        assertEquals(0, categories().count(new BasicDBObject("category_id", id)));
    }

    @Test
    public void modifyChangesOnlyTheCategoryFieldsOfTheCallersOwnCategory() {
        String id = create("箱包", null, 1);
        String other = create("配饰", null, 3);
        // The same id under another corp must fail, so edits are scoped to the caller's corp.
        JSONObject foreign = post("/product/category/mod",
                json("{category_id:'" + id + "',name:'他人'}"), user, "corp-" + new ObjectId());
        assertEquals("FAILED", foreign.getString("status"));
        // corp_code and creator_id in the payload must be ignored and the omitted name kept, so
        // only level changes.
        assertSuccess(post("/product/category/mod",
                json("{category_id:'" + id + "',level:2,corp_code:'x',creator_id:'x'}"), user, corp));
        DBObject stored = categories().findOne(new BasicDBObject("_id", new ObjectId(id)));
        assertEquals("箱包", stored.get("name"));
        assertEquals(corp, stored.get("corp_code"));
        assertEquals(user, stored.get("creator_id"));
        assertEquals(1, categories().count(new BasicDBObject("category_id", id)));
        JSONArray list = queryList("{}").getJSONArray("list");
        // Level 2 now sorts this category before the one at level 3.
        assertEquals(id, list.getJSONObject(0).getString("category_id"));
        assertEquals(other, list.getJSONObject(1).getString("category_id"));
    }

    @Test
    public void aDuplicateNameIsRefusedWithinTheCorpOnly() {
        create("鞋靴", null, 1);
        JSONObject duplicate = post("/product/category/create", json("{name:'鞋靴'}"), user, corp);
        assertEquals("FAILED", duplicate.getString("status"));
        assertEquals("分类名称已存在", duplicate.getString("msg"));
        // The refused attempt must not have written anything, so there is still one row.
        assertEquals(1, categories().count(new BasicDBObject("corp_code", corp).append("name", "鞋靴")));

        String otherCorp = "corp-" + new ObjectId();
        // The same name under another corp is accepted.
        assertEquals("SUCCESS", post("/product/category/create", json("{name:'鞋靴'}"), user, otherCorp).getString("status"));
    }

    @Test
    public void removeIsRefusedWhileAProductUsesTheCategoryAndTakesItsChildrenAlong() {
        String parent = create("数码", null, 1);
        String child = create("手机", parent, 1);
        ObjectId productId = new ObjectId();
        // A product whose category_id array holds both the child and the parent blocks removal of
        // the parent until the product is gone.
        mongoTemplate.getCollection("def_product").insert(new BasicDBObject("_id", productId)
                .append("product_id", productId.toHexString()).append("category_id", new String[]{child, parent}));

        JSONObject refused = post("/product/category/remove", json("{id:'" + parent + "'}"), user, corp);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("该分类已经关联部分商品，无法删除", refused.getString("msg"));
        assertEquals(2, categories().count(new BasicDBObject("corp_code", corp)));

        mongoTemplate.getCollection("def_product").remove(new BasicDBObject("_id", productId));
        JSONObject removed = post("/product/category/remove", json("{id:'" + parent + "'}"), user, corp);
        assertEquals("SUCCESS", removed.getString("status"));
        // Removing the parent also removed the child, leaving no rows for the corp.
        assertEquals(0, categories().count(new BasicDBObject("corp_code", corp)));
    }

    @Test
    public void modLevelOfAnUnknownCategoryFails() {
        JSONObject answer = post("/product/category/modLevel",
                json("{content:[{id:'" + new ObjectId() + "',level:3}]}"), user, corp);
        assertEquals("FAILED", answer.getString("status"));
        // An id that matches nothing fails with the generic "修改失败" message.
        assertEquals("修改失败", answer.getString("msg"));
    }

    @Test
    public void queriesAnswerCategoriesWithTheirChildren() {
        String parent = create("家居", null, 1);
        String child = create("灯具", parent, 1);

        JSONObject one = post("/product/category/queryOne", json("{id:'" + parent + "'}"), user, corp);
        assertEquals("SUCCESS", one.getString("status"));
        JSONObject message = one.getJSONObject("data").getJSONObject("message");
        assertEquals("家居", message.getString("name"));
        assertEquals("灯具", message.getJSONArray("child_category").getJSONObject(0).getString("name"));
        // An unknown id still succeeds, but the answer has no message.
        assertNull(post("/product/category/queryOne", json("{id:'" + new ObjectId() + "'}"), user, corp)
                .getJSONObject("data").get("message"));

        // Names join the chain from the top with ">". A top-level category gives only its own
        // name, and an unknown id gives an empty string.
        assertEquals("家居>灯具", categoryName(child));
        assertEquals("家居", categoryName(parent));
        assertEquals("", categoryName(new ObjectId().toHexString()));
    }

    @Test
    public void queryListPagesTheTopLevelCategoriesOfTheCorpWithTheirChildren() {
        String first = create("食品", null, 1);
        create("饮料", null, 2);
        create("酒水", null, 3);
        create("零食", first, 1);
        // An inactive top-level row is inserted directly and must not be counted.
        mongoTemplate.getCollection("def_product_category").insert(new BasicDBObject("name", "停用")
                .append("corp_code", corp).append("is_active", "N").append("level", 0));

        JSONObject page = queryList("{page_num:0,page_size:2}");
        // There are three active top-level categories, because the child and the inactive row are
        // left out; 3 rows at 2 per page give 2 pages, and page_num starts at 0.
        assertEquals("3", page.getString("count"));
        assertEquals("2", page.getString("pages"));
        JSONArray list = page.getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("食品", list.getJSONObject(0).getString("name"));
        assertEquals("零食", list.getJSONObject(0).getJSONArray("child_category").getJSONObject(0).getString("name"));
        assertEquals("饮料", list.getJSONObject(1).getString("name"));
        // The third category alone fills page 1.
        assertEquals("酒水", queryList("{page_num:1,page_size:2}").getJSONArray("list").getJSONObject(0).getString("name"));
        // search_value matches part of the name, so '酒' finds only 酒水.
        assertEquals(1, queryList("{search_value:'酒'}").getJSONArray("list").size());
    }

    private String create(String name, String parentId, int level) {
        JSONObject data = new JSONObject();
        data.put("name", name);
        // A null parentId is still put, so the key is present with a null value.
        data.put("parent_id", parentId);
        data.put("level", level);
        JSONObject answer = post("/product/category/create", data, user, corp);
        assertSuccess(answer);
        return answer.getJSONObject("data").getString("id");
    }

    private JSONObject queryList(String data) {
        JSONObject answer = post("/product/category/queryList", json(data), user, corp);
        assertSuccess(answer);
        return answer.getJSONObject("data");
    }

    private String categoryName(String id) {
        return post("/product/category/queryCategoryName", json("{id:'" + id + "'}"), user, corp)
                .getJSONObject("data").getString("name");
    }

    private DBCollection categories() {
        return mongoTemplate.getCollection("def_product_category");
    }
}
