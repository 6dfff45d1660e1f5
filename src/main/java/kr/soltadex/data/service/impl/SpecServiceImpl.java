/*
 * Maintains product specs and their spec items in MongoDB and answers each DataRequest with a
 * DataResponse from success or failed, both of which echo the request id. Writes build documents
 * through fillSpec and fillItem, which copy only the keys present in the request and stamp the
 * modifier and date, so a partial request leaves the other fields as stored. After each save or
 * remove, evict drops the matching Redis keys, "spec_" or "spec_item" plus the hex id. Spec names
 * are unique within a corp_code, and findByName checks this before create, rename and sync.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.SpecService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 商品规格及规格值的维护、查询与同步
 */
@Service
public class SpecServiceImpl implements SpecService {
    private static final Logger log = LogManager.getLogger(SpecServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    RedisClient redisClient;

    /**
     * 新增规格及规格值
     */
    @Override
    public DataResponse create(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = dataRequest.getLogin_user_id();
        String corpCode = dataRequest.getLogin_corp_code();
        String name = data.getString("name");
        if (StringUtils.isNull(name)) {
            return failed(dataRequest, "规格名称不能为空");
        }
        // Names are unique per login corp; the lookup matches the exact name and corp_code.
        if (findByName(name, corpCode) != null) {
            return failed(dataRequest, "规格名称已存在");
        }
        String currentDate = TimeUtils.getCurrentTimeInString();
        // fillSpec with null builds a new Spec whose constructor has already chosen the ObjectId,
        // so spec_id is known here and the items saved below can point to it.
        Spec spec = fillSpec(null, corpCode, data, userId, currentDate);
        mongoTemplate.insert(spec);
        // A missing items array reaches saveItems as null, and no items are written.
        saveItems(spec, data.getJSONArray("items"), userId, currentDate);
        JSONObject da = new JSONObject();
        da.put("id", spec.getSpec_id());
        return success(dataRequest, da);
    }

    /**
     * 编辑规格，items 中带 spec_item_id 的修改，不带的新增
     */
    @Override
    public DataResponse modify(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String userId = dataRequest.getLogin_user_id();
        // Accepts either spec_id or id; an absent or non-hex value makes the ObjectId constructor
        // throw instead of returning the failed answer.
        String specId = key(data, "spec_id");
        Spec spec = mongoTemplate.findById(new ObjectId(specId), Spec.class);
        if (spec == null) {
            return failed(dataRequest, "规格不存在");
        }
        String name = data.getString("name");
        // The duplicate check runs only for a new name that differs from the current one, so
        // resending the current name does not collide with the spec itself.
        if (StringUtils.isNotNull(name) && !name.equals(spec.getName())
                && findByName(name, spec.getCorp_code()) != null) {
            return failed(dataRequest, "规格名称已存在");
        }
        String currentDate = TimeUtils.getCurrentTimeInString();
        // For an existing spec fillSpec ignores the corpCode argument, so an edit never moves a
        // spec to another corp.
        fillSpec(spec, spec.getCorp_code(), data, userId, currentDate);
        mongoTemplate.save(spec);
        // Evicted after the save, so the cached entry is rebuilt from the saved document.
        evict("spec_" + specId);
        saveItems(spec, data.getJSONArray("items"), userId, currentDate);
        JSONObject da = new JSONObject();
        da.put("id", specId);
        return success(dataRequest, da);
    }

    /**
     * 企业的规格列表（含规格值）
     */
    @Override
    public DataResponse list(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String corpCode = dataRequest.getLogin_corp_code();
        // A corp_code in the data overrides the login corp, so a caller can read another corp's
        // list by naming it.
        if (data != null && StringUtils.isNotNull(data.getString("corp_code"))) {
            corpCode = data.getString("corp_code");
        }
        // created_date is a string, so the specs come back in the order of its text form.
        Query query = Query.query(Criteria.where("corp_code").is(corpCode))
                .with(new Sort(Sort.Direction.ASC, "created_date"));
        List<Spec> specs = mongoTemplate.find(query, Spec.class);
        for (Spec spec : specs) {
            // spec_id is reset from _id before fillItems, because items are looked up by spec_id.
            spec.setSpec_id(spec.get_id().toHexString());
            fillItems(spec);
        }
        JSONObject da = new JSONObject();
        da.put("list", specs);
        return success(dataRequest, da);
    }

    /**
     * 获取规格及其规格值
     */
    @Override
    public DataResponse getSpecItem(DataRequest dataRequest) {
        Spec spec = getById(key(dataRequest.getData(), "spec_id"));
        if (spec == null) {
            return failed(dataRequest, "规格不存在");
        }
        // fastjson turns the Spec, specItemList included, into a JSONObject through its getters.
        return success(dataRequest, (JSONObject) JSON.toJSON(spec));
    }

    /**
     * 按 _id 查询规格，并填充规格值
     */
    @Override
    public Spec getById(String id) {
        Spec spec = mongoTemplate.findById(new ObjectId(id), Spec.class);
        if (spec != null) {
            spec.setSpec_id(id);
            fillItems(spec);
        }
        return spec;
    }

    /**
     * 删除规格及其规格值
     */
    @Override
    public DataResponse remove(DataRequest dataRequest) {
        String specId = key(dataRequest.getData(), "spec_id");
        // Item cache keys are evicted before the remove, while the item ids can still be read.
        Query itemQuery = Query.query(Criteria.where("spec_id").is(specId));
        for (SpecItem item : mongoTemplate.find(itemQuery, SpecItem.class)) {
            evict("spec_item" + item.get_id().toHexString());
        }
        mongoTemplate.remove(itemQuery, SpecItem.class);
        // The spec is removed after its items; a spec_id that matches nothing still gives success.
        mongoTemplate.remove(Query.query(Criteria.where("_id").is(new ObjectId(specId))), Spec.class);
        evict("spec_" + specId);
        JSONObject da = new JSONObject();
        da.put("message", "删除成功");
        return success(dataRequest, da);
    }

    /**
     * 删除规格值
     */
    @Override
    public DataResponse removeItem(DataRequest dataRequest) {
        String itemId = key(dataRequest.getData(), "spec_item_id");
        // There is no existence check, so removing an unknown item id still answers success.
        mongoTemplate.remove(Query.query(Criteria.where("_id").is(new ObjectId(itemId))), SpecItem.class);
        evict("spec_item" + itemId);
        JSONObject da = new JSONObject();
        da.put("message", "删除成功");
        return success(dataRequest, da);
    }

    /**
     * 其它平台同步规格：按名称+企业查找，存在则更新，否则新增；规格值按名称+企业+规格查找
     */
    @Override
    public DataResponse sync(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String corpCode = dataRequest.getLogin_corp_code();
        // Without a login corp, the caller is found through access_key, which must belong to a
        // Corp whose is_active is "Y" in any letter case.
        if (StringUtils.isNull(corpCode)) {
            if (StringUtils.isNull(dataRequest.getAccess_key())) {
                return failed(dataRequest, "访问KEY不能为空");
            }
            Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("access_key").is(dataRequest.getAccess_key())), Corp.class);
            if (corp == null) {
                return failed(dataRequest, "访问码有误");
            }
            if (!"Y".equalsIgnoreCase(corp.getIs_active())) {
                return failed(dataRequest, "访问码已过期");
            }
            corpCode = corp.getCorp_code();
        }
        // A null data object, or a missing or empty list, is refused before anything is written.
        JSONArray list = data == null ? null : data.getJSONArray("list");
        if (list == null || list.isEmpty()) {
            return failed(dataRequest, "数据不能为空");
        }
        String userId = dataRequest.getLogin_user_id();
        String currentDate = TimeUtils.getCurrentTimeInString();
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject specObj = list.getJSONObject(i);
            // Upserts by name within the corp. For
            // [{id:'a',name:'Color',items:[{id:'b',name:'Red'}]}], the first call creates the spec
            // and its item; a second call finds both by name and updates them, returning the same
            // spec_id and spec_item_id.
            Spec spec = fillSpec(findByName(specObj.getString("name"), corpCode), corpCode, specObj, userId, currentDate);
            // source_id is rewritten from the external id on every sync, and becomes null when id
            // is missing.
            spec.setSource_id(specObj.getString("id"));
            mongoTemplate.save(spec);
            evict("spec_" + spec.getSpec_id());

            JSONArray itemResult = new JSONArray();
            JSONArray items = specObj.getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject itemObj = items.getJSONObject(j);
                // Items match on name, corp and the local spec_id, so items with equal names under
                // different specs stay apart.
                Query query = Query.query(Criteria.where("name").is(itemObj.getString("name"))
                        .and("corp_code").is(corpCode).and("spec_id").is(spec.getSpec_id()));
                SpecItem item = mongoTemplate.findOne(query, SpecItem.class);
                item = fillItem(item, spec, itemObj, userId, currentDate);
                item.setSource_id(itemObj.getString("id"));
                mongoTemplate.save(item);
                evict("spec_item" + item.getSpec_item_id());
                // Each entry pairs the caller's id with the local id, so the caller can map one to
                // the other.
                JSONObject r = new JSONObject();
                r.put("id", itemObj.getString("id"));
                r.put("spec_item_id", item.getSpec_item_id());
                itemResult.add(r);
            }
            JSONObject r = new JSONObject();
            r.put("id", specObj.getString("id"));
            r.put("spec_id", spec.getSpec_id());
            r.put("items", itemResult);
            result.add(r);
        }
        log.info("规格同步完成, corp_code:" + corpCode + ", 数量:" + result.size());
        JSONObject da = new JSONObject();
        da.put("list", result);
        return success(dataRequest, da);
    }

    private Spec findByName(String name, String corpCode) {
        // Returns one match or null; for a null name, Mongo equality also matches documents whose
        // name is null or missing.
        return mongoTemplate.findOne(Query.query(Criteria.where("name").is(name).and("corp_code").is(corpCode)), Spec.class);
    }

    /** 规格值列表，spec_item_id 以 _id 为准 */
    private void fillItems(Spec spec) {
        // spec_item_id is set from _id on each loaded item, so the answer carries the hex of the
        // key whatever the stored field holds.
        List<SpecItem> specItems = mongoTemplate.find(Query.query(Criteria.where("spec_id").is(spec.getSpec_id())), SpecItem.class);
        for (SpecItem specItem : specItems) {
            specItem.setSpec_item_id(specItem.get_id().toHexString());
        }
        spec.setSpecItemList(specItems);
    }

    /** 用请求中出现的字段更新规格，spec 为空时新建 */
    private Spec fillSpec(Spec spec, String corpCode, JSONObject data, String userId, String currentDate) {
        // A new spec takes the corp, creator and creation date; an existing one keeps them and has
        // its spec_id re-derived from _id.
        if (spec == null) {
            spec = new Spec();
            spec.setCorp_code(corpCode);
            spec.setCreator_id(userId);
            spec.setCreated_date(currentDate);
        } else {
            spec.setSpec_id(spec.get_id().toHexString());
        }
        // The test is containsKey, not a null check: a key sent as null clears the field, while an
        // omitted key keeps it, so {"code":null} empties code but leaves name alone.
        if (data.containsKey("name")) {
            spec.setName(data.getString("name"));
        }
        if (data.containsKey("code")) {
            spec.setCode(data.getString("code"));
        }
        if (data.containsKey("description")) {
            spec.setDescription(data.getString("description"));
        }
        if (data.containsKey("type")) {
            spec.setType(data.getInteger("type"));
        }
        // The modifier and date are stamped on every call, new specs included.
        spec.setModifier_id(userId);
        spec.setModified_date(currentDate);
        return spec;
    }

    /** 用请求中出现的字段更新规格值，item 为空时新建 */
    private SpecItem fillItem(SpecItem item, Spec spec, JSONObject data, String userId, String currentDate) {
        // A new item is tied to the spec's spec_id and corp_code; an existing item keeps its own
        // values.
        if (item == null) {
            item = new SpecItem();
            item.setSpec_id(spec.getSpec_id());
            item.setCorp_code(spec.getCorp_code());
            item.setCreator_id(userId);
            item.setCreated_date(currentDate);
        } else {
            item.setSpec_item_id(item.get_id().toHexString());
        }
        if (data.containsKey("name")) {
            item.setName(data.getString("name"));
        }
        if (data.containsKey("code")) {
            item.setCode(data.getString("code"));
        }
        if (data.containsKey("description")) {
            item.setDescription(data.getString("description"));
        }
        item.setModifier_id(userId);
        item.setModified_date(currentDate);
        return item;
    }

    /** 保存规格值：带 spec_item_id（或 id）的修改，否则新增 */
    private void saveItems(Spec spec, JSONArray items, String userId, String currentDate) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject itemObj = items.getJSONObject(i);
            String itemId = key(itemObj, "spec_item_id");
            // An id that finds no item gives null, so fillItem builds a new item, and the given id
            // is not applied to it.
            SpecItem item = StringUtils.isNull(itemId) ? null : mongoTemplate.findById(new ObjectId(itemId), SpecItem.class);
            item = fillItem(item, spec, itemObj, userId, currentDate);
            mongoTemplate.save(item);
            evict("spec_item" + item.getSpec_item_id());
        }
    }

    /** 取主键：优先 name 指定的键，否则取 id */
    private String key(JSONObject data, String name) {
        // Falls back to id when StringUtils.isNotNull rejects the value under the named key; both
        // may still be absent.
        String value = data.getString(name);
        return StringUtils.isNotNull(value) ? value : data.getString("id");
    }

    /** 清除 ProductServiceImpl 缓存的规格/规格值名称 */
    private void evict(String key) {
        // Errors are logged and swallowed, so a Redis fault does not fail a Mongo write that has
        // already happened.
        try {
            redisClient.remove(key);
        } catch (Exception e) {
            log.error("redis remove error:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Success answers carry status SUCCESS, code "0", the request id and the payload.
     */
    private DataResponse success(DataRequest dataRequest, JSONObject da) {
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
    }

    /**
     * Failure answers carry status FAILED, code "-1" and the message, with no data.
     */
    private DataResponse failed(DataRequest dataRequest, String msg) {
        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg(msg);
    }
}
