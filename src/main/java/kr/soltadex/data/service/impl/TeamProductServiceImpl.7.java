package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.Map;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.TeamUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class TeamProductServiceImpl implements TeamProductService {

    private static final Logger log = LogManager.getLogger(TeamProductServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    TeamUtils teamUtils;

    private void repairSingleChildTeamProduct(JSONObject team_child_info, JSONObject product, boolean is_add) {
        if (team_child_info == null || team_child_info.isEmpty()) {
            log.error("team child can not be null");
            throw new CommonException("子团队信息不能为空");
        }
        String to_team_id = team_child_info.getString("to_team_id");
        if (StringUtils.isNull(to_team_id)) {
            log.error("to team id can not be null");
            throw new CommonException("团队信息不能为空");
        }//if
        String from_team_id = team_child_info.getString("from_team_id");
        if (StringUtils.isNull(from_team_id)) {
            log.error("from team id can not be null");
            throw new CommonException("来源团队不能为空");
        }//if
        JSONObject child_team_info = teamUtils.getTeam(from_team_id);
        if (child_team_info == null || child_team_info.isEmpty()) {
            log.error("not find team by id:" + from_team_id);
            throw new CommonException("团队数据有误");
        }//if
        String user_id = child_team_info.getString("leader");
        if (product == null || product.isEmpty()) {
            log.error("parent team product can not be null");
            throw new CommonException("商品信息不能为空");
        }//if
        JSONArray product_id_array = product.getJSONArray("product_id_array");
        if (product_id_array == null || product_id_array.isEmpty()) {
            log.error(product + " product_id_array can not be null");
            throw new CommonException("商品主键不能为空");
        }//if
        JSONArray team_product_array = product.getJSONArray("team_product");
        if (team_product_array == null || team_product_array.isEmpty()) {
            log.error(product + " team_product can not be null");
            throw new CommonException("商品数组不能为空");
        }//if
        //获取当前的商品
        BasicDBObject team_product_query = new BasicDBObject();
        team_product_query.put("team_id", from_team_id);
        team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
        team_product_query.put("from_team_id", to_team_id);
        BasicDBObject show_key = new BasicDBObject("_id", "1");
        show_key.put("product_id", "1");
        show_key.put("from_team_id", "1");
        show_key.put("from_team_product_id", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_product").find(team_product_query, show_key);
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取团队商品失败");
        }
        if (db_cursor == null) {
            log.error("not find team product by:" + team_product_query);
            throw new CommonException("团队未发布商品");
        }//if
        //已发布的商品信息映射表
        JSONArray current_team_product_array = new JSONArray();
        JSONObject current_team_product_map = new JSONObject();
        Map map = null;
        Object _id = null;
        DBObject db_object = null;
        String team_id = null;
        String product_id = null;
        JSONObject temp_team_product = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            try {
                temp_team_product = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobjct error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_team_product == null || temp_team_product.isEmpty()) {
                log.error("map to jsonobject is null");
                continue;
            }//if
            product_id = temp_team_product.getString("product_id");
            if (StringUtils.isNull(product_id)) {
                log.error(temp_team_product + " product is null");
                continue;
            }//if
            team_id = temp_team_product.getString("from_team_id");
            if (StringUtils.isNull(team_id)) {
                log.error(temp_team_product + " from team id is null");
                continue;
            }//if
            current_team_product_array.add(temp_team_product);
            //由团队编号和商品编号组成唯一键值，方便查询数据
            current_team_product_map.put(team_id + "_" + product_id, temp_team_product);
        }//while
        String team_product_key = null;
        JSONObject current_team_product_info = null;
        JSONObject temp_parent_team_product_info = null;
        int parent_team_product_count = team_product_array.size();
        String id = null;
        String team_product_id = null;
        JSONObject child_team_product_info = null;
        BasicDBObject update_query = new BasicDBObject();
        BasicDBObject update_item = new BasicDBObject();
        BasicDBObject update_data = new BasicDBObject();
        for (int i = 0; i < parent_team_product_count; i++) {
            temp_parent_team_product_info = team_product_array.getJSONObject(i);
            if (temp_parent_team_product_info == null || temp_parent_team_product_info.isEmpty()) {
                log.error(team_product_array + " index:" + i + " data is null");
                continue;
            }//if
            team_id = temp_parent_team_product_info.getString("team_id");
            if (StringUtils.isNull(team_id)) {
                log.error(temp_parent_team_product_info + " team id can not be null");
                continue;
            }//if
            product_id = temp_parent_team_product_info.getString("product_id");
            if (StringUtils.isNull(product_id)) {
                log.error(temp_parent_team_product_info + " product id can not be null");
                continue;
            }//if
            team_product_key = team_id + "_" + product_id;
            child_team_product_info = current_team_product_map.getJSONObject(team_product_key);
            if (!is_add && StringUtils.isNull(child_team_product_info)) {
                log.debug("team:" + from_team_id + " not pulish product by team id:" + team_id + " and product id:" + product_id);
            } else if (child_team_product_info == null || child_team_product_info.isEmpty()) {//没有数据则创建新的数据
                String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
                TeamProduct team_product = new TeamProduct();
                team_product.set_id(new ObjectId());
                team_product.setCreator_id(user_id);
                team_product.setCreated_date(current_datetime);
                team_product.setModifier_id(user_id);
                team_product.setModified_date(current_datetime);
                team_product.setTeam_id(from_team_id);
                team_product.setProduct_id(product_id);
                team_product.setIs_force_off("N");
                team_product.setProduct_name(temp_parent_team_product_info.getString("product_name"));
                team_product.setIs_online_pay(temp_parent_team_product_info.getString("is_online_pay"));
                team_product.setPay_type(temp_parent_team_product_info.getString("pay_type"));
                team_product.setFrom_team_id(to_team_id);
                team_product.setFrom_team_product_id(temp_parent_team_product_info.getString("id"));
                team_product.setStatus(temp_parent_team_product_info.getString("status"));
                team_product.setCategory_id(temp_parent_team_product_info.getJSONArray("category_id"));
                team_product.setSku_no(temp_parent_team_product_info.getString("sku_no"));
                try {
                    mongoTemplate.save(team_product);
                } catch (Exception e) {
                    log.error("save team product by:" + team_product + " error:" + e.getLocalizedMessage(), e);
                }//try
            } else {//已经存在
                id = temp_parent_team_product_info.getString("id");
                team_product_id = child_team_product_info.getString("from_team_product_id");
                if (id.equals(team_product_id)) {
                    log.debug("id equals :" + id);
                    continue;
                }//if
                update_query.clear();
                update_query.put("_id", new ObjectId(child_team_product_info.getString("id")));
                update_item.clear();
                update_item.put("from_team_product_id", id);
                update_item.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
                update_data.clear();
                update_data.put("$set", update_item);
                try {
                    mongoTemplate.getCollection("def_team_product").update(update_query, update_data);
                } catch (Exception e) {
                    log.error("update team product by:" + update_query + " update" + update_data + " error:" + e.getLocalizedMessage(), e);
                }//try
            }//if
        }//for
    }

    private void batchSetSingleParentTeamProductCommissionRule(JSONObject param, JSONArray product_id_array) {
        if (param == null || param.isEmpty()) {
            log.error("param can not be null");
            return;
        }//if
        String team_id = param.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            log.error("team_id mast not be null");
            throw new CommonException("请选择团队");
        }//if
        JSONArray child_team_id_array = param.getJSONArray("child_team_ids");
        boolean is_add_id = false;
        if (product_id_array == null) {
            product_id_array = new JSONArray();
        }//if
        if (product_id_array.isEmpty()) {
            is_add_id = true;
        }//if
        //查询当前团队已设置商品的提成规则
        BasicDBObject team_cimmission_rule_query = new BasicDBObject();
        team_cimmission_rule_query.put("team_id", team_id);
        BasicDBObject show_key = new BasicDBObject("name", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_commission_rule").find(team_cimmission_rule_query, show_key);
        } catch (Exception e) {
            log.error("get team commission rule by:" + team_cimmission_rule_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队提成规则失败");
        }
        if (db_cursor == null) {
            log.error("not find team commission rule by:" + team_cimmission_rule_query);
            throw new CommonException("团队未设置提成规则");
        }//if
        Object _id = null;
        DBObject db_object = null;
        JSONObject team_commission_rule_map = new JSONObject();
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            team_commission_rule_map.put(_id.toString(), StringUtils.valueOf(db_object.get("name")));
        }
        //查询子团队
        BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
        if (child_team_id_array != null && !child_team_id_array.isEmpty()) {
            team_child_query.put("from_team_id", new BasicDBObject("$in", child_team_id_array));
        }//if
        show_key.clear();
        show_key.put("from_team_id", "1");
        show_key.put("to_team_id", "1");
        try {
            db_cursor = mongoTemplate.getCollection("def_team_child").find(team_child_query, show_key);
        } catch (Exception e) {
            log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询子团队失败");
        }
        if (db_cursor == null) {
            log.error("not find team child by:" + team_child_query);
            throw new CommonException("未获取到子团队");
        }//if
        Map map = null;
        JSONArray team_child_array = new JSONArray();
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            try {
                team_child_array.add(JSONObject.parseObject(JSON.toJSONString(map)));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
            }//try
        }//while
        if (team_child_array.isEmpty()) {
            log.error("not find team child by:" + team_child_query);
            return;
        }//if
        //查询当前团队已设置提成规则的商品
        BasicDBObject team_product_query = new BasicDBObject();
        if (product_id_array != null && !product_id_array.isEmpty()) {
            team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
        }//if
        team_product_query.put("team_id", team_id);
        JSONArray null_array = new JSONArray();
        null_array.add("");
        null_array.add(null);
        team_product_query.put("team_commission_rule_id", new BasicDBObject("$nin", null_array));
        show_key.clear();
        show_key.put("product_id", "1");
        show_key.put("team_commission_rule_id", "1");
        try {
            db_cursor = mongoTemplate.getCollection("def_team_product").find(team_product_query, show_key);
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取团队商品失败");
        }
        if (db_cursor == null) {
            log.error("not find team product by:" + team_product_query);
            throw new CommonException("团队未发布商品");
        }//if
        JSONObject current_team_product_map = new JSONObject();
        String product_id = null;
        JSONObject temp_team_product = null;
        String team_commission_rule_id = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            try {
                temp_team_product = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobjct error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_team_product == null || temp_team_product.isEmpty()) {
                log.error("map to jsonobject is null");
                continue;
            }//if
            team_commission_rule_id = temp_team_product.getString("team_commission_rule_id");
            if (StringUtils.isNull(team_commission_rule_id)) {
                log.error(temp_team_product + " team_commission_rule_id is null");
                continue;
            }//if
            product_id = temp_team_product.getString("product_id");
            if (StringUtils.isNull(product_id)) {
                log.error(temp_team_product + " product is null");
                continue;
            }//if
            temp_team_product.put("name", team_commission_rule_map.getString(team_commission_rule_id));
            if (is_add_id) {
                product_id_array.add(product_id);
            }//if
            current_team_product_map.put(_id.toString(), temp_team_product);
        }//while
        JSONObject product = new JSONObject();
        product.put("product_id_array", product_id_array);
        product.put("team_product_map", current_team_product_map);
        String from_team_id = null;
        JSONObject team_child_info = null;
        JSONObject recursion_param = new JSONObject();
        int team_child_count = team_child_array.size();
        for (int i = 0; i < team_child_count; i++) {
            team_child_info = team_child_array.getJSONObject(i);
            if (team_child_info == null || team_child_info.isEmpty()) {
                log.error(team_child_array + " index:" + i + " data is null");
                continue;
            }//if
            from_team_id = team_child_info.getString("from_team_id");
            if (StringUtils.isNull(from_team_id)) {
                log.error(team_child_info + " from team id is null");
                continue;
            }//if
            try {
                setSingleChildTeamProductCommissionRule(team_child_info, product);
            } catch (Exception e) {
                log.error("dispose team child:" + team_child_info + " error:" + e.getLocalizedMessage(), e);
                continue;
            }//try
            recursion_param.clear();
            recursion_param.put("team_id", from_team_id);
            //递归获取，进行规则设置
            batchSetSingleParentTeamProductCommissionRule(recursion_param, product_id_array);
        }//for
    }

}
