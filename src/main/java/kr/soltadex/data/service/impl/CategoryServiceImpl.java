/*
 * Manages product categories for a corporation in the def_product_category collection: creating,
 * editing, deleting, paging through and looking up categories, plus batch changes to their sort
 * level. Each public method reads the JSON data, login user and corp code from a DataRequest. It
 * works on MongoDB through MongoTemplate or the raw DBCollection and wraps the outcome in a
 * DataResponse with a status, code "0" or "-1", and a payload. Categories form a tree through the
 * parent_id field: del, queryList and recursionGetCategoryByFirst match it against category_id,
 * while queryOne and queryCategoryName match it against _id. Image urls pass through
 * AliCDNUrlAuth: cleanAuthUrl before an edit is stored, getAuthUrl when a list is returned.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.CategoryService;
import kr.soltadex.data.util.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class CategoryServiceImpl implements CategoryService {
    private static final Logger log = LogManager.getLogger(CategoryServiceImpl.class);
    //编辑时可修改的分类字段
    private static final List<String> EDITABLE_FIELDS = Arrays.asList("name", "parent_id", "level", "url", "display", "is_active");

    /**
     * Used for typed ProductCategory and Product queries and, through getCollection, for raw
     * DBObject access to def_product_category.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Supplies queryByPage, which queryList uses for paging; it returns a JSON object whose "list"
     * array holds the page's documents.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * Converts category image urls: cleanAuthUrl on edit input, getAuthUrl on listed output.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * 商品分类保存
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse save(DataRequest dataRequest) {
        // Builds the entity straight from the request JSON, then overwrites corp, creator and
        // modifier fields with the login values, so any such fields in data are replaced; creator
        // and modifier share one timestamp.
        JSONObject data = dataRequest.getData();
        String userId = dataRequest.getLogin_user_id();
        String corpCode = dataRequest.getLogin_corp_code();
        ProductCategory category = JSONObject.parseObject(data.toString(), ProductCategory.class);
        // display is read from the raw JSON rather than the parsed entity; when StringUtils.isNull
        // reports it missing, the category defaults to "Y".
        String display = data.getString("display");
        if (StringUtils.isNull(display)) {
            category.setDisplay("Y");
        }
        String currentDate = TimeUtils.getCurrentTimeInString();
        category.setCorp_code(corpCode);
        category.setCreator_id(userId);
        category.setCreated_date(currentDate);
        category.setModifier_id(userId);
        category.setModified_date(currentDate);
        String name = category.getName();

        DataResponse dataResponse = new DataResponse();
        // Names are unique only within one corp_code; the same name under another corp passes this
        // check.
        Query query = Query.query(Criteria.where("corp_code").is(corpCode).and("name").is(name));
        ProductCategory productCategory = mongoTemplate.findOne(query, ProductCategory.class);
        if (null != productCategory) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("分类名称已存在");
            return dataResponse;
        }
        // insert fills in the generated _id on the entity, which is then returned to the caller as
        // "id".
        mongoTemplate.insert(category);
        JSONObject da = new JSONObject();
        da.put("id", category.get_id().toString());
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    /**
     * 编辑商品分类
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modify(DataRequest dataRequest) {
        // Applies a partial update: only keys listed in EDITABLE_FIELDS go into the $set, any
        // other key in data is ignored, and modifier_id and modified_date are always set.
        JSONObject data = dataRequest.getData();
        String userId = dataRequest.getLogin_user_id();
        String corpCode = dataRequest.getLogin_corp_code();
        // category_id selects the document and is removed from data so it is not treated as a
        // field to change.
        String category_id = data.getString("category_id");
        data.remove("category_id");
        // Matching on corp_code as well keeps an edit from reaching another corp's category with
        // the same category_id.
        Query query = new Query(Criteria.where("category_id").is(category_id).and("corp_code").is(corpCode));
        Update update = new Update();
        // The url is passed through cleanAuthUrl before it is stored; queryList applies getAuthUrl
        // when returning stored urls.
        if (data.containsKey("url")) {
            data.put("url", aliCDNUrlAuth.cleanAuthUrl(data.get("url").toString()));
        }
        if (data.containsKey("name")) {
        }
        Iterator keys = data.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            if (EDITABLE_FIELDS.contains(key)) {
                update.set(key, data.get(key));
            }
        }
        String currentDate = TimeUtils.getCurrentTimeInString();
        update.set("modifier_id", userId);
        update.set("modified_date", currentDate);
        DataResponse dataResponse = new DataResponse();
        // updateFirst changes at most one document; a count of zero means no category matched both
        // id and corp, which is reported as not found.
        if (mongoTemplate.updateFirst(query, update, ProductCategory.class).getN() == 0) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("分类不存在");
        }
        JSONObject da = new JSONObject();
        da.put("id", category_id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    /**
     * 删除商品分类
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse del(DataRequest dataRequest) {
        // Refuses deletion while products reference the category or any direct child, then removes
        // the category and its direct children. Example: deleting A with children A1 and A2 counts
        // Product documents whose category_id is A, A1 or A2, and deletes only if that count is
        // zero.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String category_id = data.getString("id");

        DBCollection collection = mongoTemplate.getCollection("def_product_category");
        //判断该分类及其子分类下是否含有产品
        List<Object> ids = new ArrayList<Object>(collection.distinct("category_id", new BasicDBObject("parent_id", category_id)));
        ids.add(category_id);
        Query query = new Query(Criteria.where("category_id").in(ids));
        long count = mongoTemplate.count(query, Product.class);
        if (count > 0) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("该分类已经关联部分商品，无法删除");
        }

        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("category_id", category_id);
        // The same BasicDBObject is reused for both removals, so category_id must be removed
        // before parent_id is added, or the second remove would require both conditions at once.
        collection.remove(basicDB);
        //如果是一级，看下是否有子分类，一并删除
        basicDB.remove("category_id");
        basicDB.put("parent_id", category_id);
        collection.remove(basicDB);
        JSONObject da = new JSONObject();
        da.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    /**
     * 根据分类查询分类信息
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryOne(DataRequest dataRequest) {
        // Looks up by MongoDB _id, so id must be a 24-hex-character ObjectId string, or new
        // ObjectId throws IllegalArgumentException. When found, every document whose parent_id
        // equals the id string is attached as child_category; when not found the response is still
        // SUCCESS with a null message.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_product_category");
        BasicDBObject basicDB = new BasicDBObject("_id", new ObjectId(id));
        DBObject object = collection.findOne(basicDB);
        JSONObject jsonObject = new JSONObject();
        //如果是一级，则需要显示下面的二级三级
        if (object != null){
            basicDB = new BasicDBObject("parent_id", id);
            DBCursor cursor = collection.find(basicDB);
            List<DBObject> dbObjects = cursor.toArray();
            object.put("child_category",dbObjects);
        }
        jsonObject.put("message",object);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 商品分类查询
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        // Returns one page of top-level active categories, each expanded with its whole subtree
        // and signed urls through recursionGetCategoryByFirst.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        //根据corpCode查询
        String corpCode = dataRequest.getLogin_corp_code();
        // A corp_code in the request data overrides the login corp, so the caller can list another
        // corp's categories.
        if (StringUtils.isNotNull(data.getString("corp_code"))){
            corpCode = data.getString("corp_code");
        }
        int page_num = 0;
        int page_size = 20;
        // Paging values are used only when both keys are present; otherwise page_num 0 with 20 per
        // page is passed to queryByPage.
        if (data.containsKey("page_num") && data.containsKey("page_size")) {
            page_num = data.getIntValue("page_num");
            page_size = data.getIntValue("page_size");
        }
        DBCollection collection = mongoTemplate.getCollection("def_product_category");
        String display = data.getString("display");
        BasicDBObject basicDB = new BasicDBObject();
        if (StringUtils.isNotNull(corpCode)) {
            basicDB.put("corp_code", corpCode);
        }
        if (StringUtils.isNotNull(display)) {
            basicDB.put("display", display);
        }
        // Only is_active "Y" categories are listed, while the display filter applies only when it
        // is given.
        basicDB.put("is_active", "Y");
        //只要一级
        basicDB.put("parent_id",null);
        if (StringUtils.isNotNull(data.getString("search_value"))) {
            // search_value is used as a case-insensitive regular expression on name, so characters
            // such as "." or "*" act as regex syntax rather than literals.
            basicDB.put("name", new BasicDBObject("$regex", data.getString("search_value")).append("$options", "i"));
        }
        BasicDBObject sort = new BasicDBObject();
        //level值越小，排在越靠前
        sort.append("level", 1);
        log.info("---------" + basicDB);
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, basicDB, sort, "def_product_category");
        DBCollection deCollection = mongoTemplate.getCollection("def_seckill_activity");
        JSONArray list = jsonObject.getJSONArray("list");
        JSONArray newList = new JSONArray();
        // Each page entry is expanded in place with child_category and a signed url before it is
        // collected into the new list.
        for (int i = 0; i < list.size(); i++) {
            JSONObject categoryObject = list.getJSONObject(i);
            categoryObject = recursionGetCategoryByFirst(categoryObject);

            newList.add(categoryObject);
        }
        jsonObject.put("list",newList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 根据ID查询分类名称
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryCategoryName(DataRequest dataRequest) {
        // Builds a display name "parent>child" for a category found by _id. For example, a child
        // "Boots" whose parent is "Shoes" yields "Shoes>Boots", and a top-level "Shoes" yields
        // "Shoes". An empty id returns an empty name without a lookup.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_product_category");
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.isNull(id)){
            jsonObject.put("name","");
            return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
        }
        BasicDBObject basicDB = new BasicDBObject("_id", new ObjectId(id));
        DBObject object = collection.findOne(basicDB);
        String categoryName = "";
        if (object != null) {
            Map<String, Object> map = object.toMap();
            //判断分类是否为2级
            String parentName = "";
            // parent_id here is read as the parent's ObjectId string, and only one ancestor is
            // looked up, so a third-level category shows just its immediate parent.
            if (map.containsKey("parent_id")) {
                String category_id = map.get("parent_id").toString();
                if (StringUtils.isNotNull(category_id)) {
                    //有父分类，查询父分类
                    basicDB = new BasicDBObject("_id", new ObjectId(category_id));
                    DBObject parentObject = collection.findOne(basicDB);
                    if (parentObject != null) {
                        Map<String, Object> parentMap = parentObject.toMap();
                        parentName = parentMap.get("name").toString() + ">";
                    }
                }
            }
            // When the category has no name, the returned name stays empty.
            if (StringUtils.isNotNull(map.get("name"))) {
                categoryName = parentName + map.get("name").toString();
                object.put("name", categoryName);
            } else {
                object.put("name", "未知分类");
            }
        }
        jsonObject.put("name",categoryName);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 批量修改分类排序等级
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modLevel(DataRequest dataRequest) {
        // Sets the sort level of each listed category by _id and stamps modifier and date on each
        // entry, failing if any id matched no document. Example: content
        // [{id:a,level:1},{id:b,level:2}] where b does not exist gives N=0 for b, so allMatched
        // turns false and the response is FAILED, though a is already updated.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        boolean allMatched = true;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("id");
            // getIntValue gives 0 when level is absent, but level is written only when the key
            // exists, so an entry without it updates just the audit fields.
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            String userId = dataRequest.getLogin_user_id();
            // modified_date here uses TimeUtils.DATETIME_FORMAT_DATE, whereas save and modify use
            // the no-argument getCurrentTimeInString.
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            basicDBObject.put("modifier_id", userId);

            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            writeResult = mongoTemplate.getCollection("def_product_category").updateMulti(query, update);
            allMatched = allMatched && writeResult.getN() > 0;
        }
        // writeResult stays null only when content is empty; that case answers SUCCESS with code
        // "-1" and message "修改成功".
        if (null != writeResult) {
            if (allMatched) {
                JSONObject da = new JSONObject();
                da.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            }
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改成功");
        }
        return dataResponse;
    }

    //查询一级下面的子目录，并遍历加密图片返回
    private JSONObject recursionGetCategoryByFirst(JSONObject jsonObject) {
        // Loads every category whose parent_id equals this object's category_id and turns the list
        // into JSON. It recurses into each child so every level gets its own child_category array,
        // and it passes non-empty urls through getAuthUrl. Children are changed in place inside
        // jsonArray, so the recursive call's return value is not needed. Recursion ends at
        // categories with no children.
        List<ProductCategory> productCategoryList = mongoTemplate.find(new Query().addCriteria(new Criteria("parent_id").is(jsonObject.getString("category_id"))), ProductCategory.class);
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(productCategoryList));
        if (jsonArray.size() > 0){
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject childObject = jsonArray.getJSONObject(i);
                String url = childObject.getString("url");
                if (StringUtils.isNotNull(url)){
                    childObject.put("url",aliCDNUrlAuth.getAuthUrl(url));
                }
                recursionGetCategoryByFirst(childObject);
            }
        }
        if (StringUtils.isNotNull(jsonObject.getString("url"))){
            jsonObject.put("url",aliCDNUrlAuth.getAuthUrl(jsonObject.getString("url")));
        }
        jsonObject.put("child_category",jsonArray);
        return jsonObject;
    }
}
