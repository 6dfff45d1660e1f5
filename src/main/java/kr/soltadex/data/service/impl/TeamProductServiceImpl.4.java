package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.client.model.Collation;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class TeamProductServiceImpl implements TeamProductService {
    private static final Logger log = LogManager.getLogger(TeamProductServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UserUtils userUtils;
    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    TeamAgent teamAgent;

    @Override
    public DataResponse querySingle(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        if (param == null || param.isEmpty()) {
            log.error("param mast not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        String id = param.getString("id");
        if (StringUtils.isNull(id)) {
            log.error("id mast not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请维护好参数");
        }
        JSONObject teamProductJo = null;
        try {
            teamProductJo = productRedisUtils.getTeamProduct(id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (teamProductJo == null || teamProductJo.isEmpty()) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队失败");
        } else {
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("SUCCESS").setData(teamProductJo);
        }
        return dataResponse;
    }

    @Override
    public DataResponse choose(DataRequest dataRequest) {
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        String search_value = data.getString("search_value");
        String is_online_pay = data.getString("is_online_pay");
        String join_team_id = data.getString("join_team_id");
        String price_vale = data.getString("price_value");
        JSONArray brand_name = data.getJSONArray("brand_name");
        JSONArray class_name = data.getJSONArray("class_name");
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");

        DecimalFormat df = new DecimalFormat("#.##");
        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");
        JSONArray productList = new JSONArray();
        int count = 0;
        int pages = 0;

        Set<String> join_team_product_ids = new HashSet<>();
        BasicDBList product_ids = new BasicDBList();
        if (StringUtils.isNotNull(join_team_id)) {
            BasicDBObject basicDB = new BasicDBObject();
            basicDB.put("team_id", join_team_id);
            DBCursor dbCur = collection.find(basicDB);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                join_team_product_ids.add(object.get("product_id").toString());
                product_ids.add(object.get("product_id").toString());
            }
        }

        BasicDBObject basicDB = new BasicDBObject();
        if ("team_product".equals(type)) {//团队商品
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            String grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
            //轮询分佣规则
            BasicDBObject object_rule = new BasicDBObject();
            object_rule.put("team_id", team_id);
            object_rule.put("grades.grade_id", grade_id);
            AggregationOutput output = collection_rule.aggregate(new BasicDBObject("$unwind", "$grades")
                    , new BasicDBObject("$match", object_rule)
            );
            Iterable<DBObject> it = output.results();
            Iterator<DBObject> iterator = it.iterator();
            ArrayList arrayList = MongodbUtil.iteratorToArray(iterator);
            basicDB.put("team_id", team_id);

            DBObject sort_obj = new BasicDBObject("created_date", -1);
            if (StringUtils.isNotNull(search_value)) {
                basicDB.put("product_name", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i"));
            }
            if (StringUtils.isNotNull(class_name) && class_name.size() > 0) {
                basicDB.put("class_name", new BasicDBObject("$in", class_name));
            }
            if (StringUtils.isNotNull(brand_name) && brand_name.size() > 0) {
                basicDB.put("brand_name", new BasicDBObject("$in", brand_name));
            }
            if (StringUtils.isNotNull(price_vale)) {
                String[] strings = price_vale.split(",");
                String min = strings[0];
                String max = strings[1];
                basicDB.put("product_price", new BasicDBObject("$gte", min).append("$lte", max));
            }
            if (StringUtils.isNotNull(is_online_pay)) {
                if ("Y".equals(is_online_pay)) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("is_online_pay", "Y");
                    BasicDBObject basicDBObject1 = new BasicDBObject();
                    basicDBObject1.put("pay_type", new BasicDBObject("$in", new String[]{"1", "0"}));
                    basicDBObject1.put("is_online_pay", null);
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(basicDBObject);
                    basicDBList.add(basicDBObject1);
                    basicDB.put("$or", basicDBList);
                } else if ("N".equals(is_online_pay)) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("is_online_pay", new BasicDBObject("$ne", "Y"));
                    BasicDBObject basicDBObject1 = new BasicDBObject();
                    basicDBObject1.put("pay_type", new BasicDBObject("$ne", "1"));
                    basicDBObject1.put("is_online_pay", null);
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(basicDBObject);
                    basicDBList.add(basicDBObject1);
                    basicDB.put("$or", basicDBList);
                }
            }
            if (product_ids.size() > 0) {
                basicDB.put("product_id", new BasicDBObject("$nin", product_ids));
            }
            basicDB.put("status", "1");
            Collation collation = Collation.builder().numericOrdering(true).locale("zh").build();
            log.info(basicDB);
            DBCursor dbCur = collection.find(basicDB).sort(sort_obj).skip(page_num * page_size)
                    .limit(page_size).setCollation(collation);
            count = Integer.parseInt(String.valueOf(dbCur.count()));
            if ((count % page_size) == 0) {
                pages = count / page_size;
            } else {
                pages = (count / page_size) + 1;
            }
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object team_product_id = map.get("_id");
                String product_id = map.get("product_id");
                String team_product_price = map.get("team_product_price");
                String product_status = map.get("status");
                String team_commission_rule_id = map.get("team_commission_rule_id");
                String payment_account_id = StringUtils.isNotNull(map.get("payment_account_id")) ? map.get("payment_account_id").toString() : "";
                //获取sku价格
                team_product_price = getTeamSkuPrice(team_id, product_id, "",JSONObject.parseObject(JSON.toJSONString(object)));
                Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
                if (map1 != null) {
                    String corp_code = map1.get("corp_code") != null ? map1.get("corp_code").toString() : "";
                    map1.put("id", map1.get("product_id").toString());
                    map1.put("team_product_id", team_product_id.toString());
                    map1.put("corp_code", corp_code);
                    map1.put("payment_account_id", payment_account_id);
                    map1.remove("_id");
                    String product_price = map1.get("product_price").toString();
                    if (StringUtils.isNull(team_product_price)) {//团队商品价格为空，使用产品价格
                        team_product_price = product_price;
                    }
                    map1.put("product_price", team_product_price);
                    double commission_scale = 0.0;
                    for (int i = 0; i < arrayList.size(); i++) {
                        DBObject dbObject = (DBObject) arrayList.get(i);
                        BasicDBObject pro = (BasicDBObject) dbObject.get("grades");
                        if (team_commission_rule_id != null && team_commission_rule_id.equals(dbObject.get("_id").toString())) {
                            commission_scale = Double.parseDouble(pro.get("grade_scale").toString());
                            break;
                        }
                    }
                    map1.put("commission_scale", commission_scale + "");
                    map1.put("commission", df.format(commission_scale * Double.parseDouble(team_product_price)) + "");
                    String creator_id = map1.get("creator_id").toString();
                    JSONObject user = userUtils.getUser(creator_id, false);
                    String user_name = "微淘客用户";
                    if (user.containsKey("user_name")) {
                        user_name = user.getString("user_name");
                    }
                    map1.put("creator_name", user_name);
                    map1.put("status", product_status);
                    map1.put("team_commission_rule_id", team_commission_rule_id);
                    map1.put("team_id", team_id);
                    productList.add(map1);
                }
            }
        } else {
            //用户商品
            if ("user_product".equals(type)) {
                basicDB.put("user_id", user_id);
                BasicDBList corp_list = new BasicDBList();
                corp_list.add(null);
                corp_list.add("");
                basicDB.put("corp_code", new BasicDBObject("$in", corp_list));
            } else if ("corp_product".equals(type))//企业商品
            {
                String corp_code = data.getString("corp_code");
                basicDB.put("corp_code", corp_code);
            }
            basicDB.put("is_active", "Y");
            if (StringUtils.isNotNull(search_value)) {
                basicDB.put("product_name", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i"));
            }
            if (StringUtils.isNotNull(class_name) && class_name.size() > 0) {
                basicDB.put("class_name", new BasicDBObject("$in", class_name));
            }
            if (StringUtils.isNotNull(brand_name) && brand_name.size() > 0) {
                basicDB.put("brand_name", new BasicDBObject("$in", brand_name));
            }
            if (StringUtils.isNotNull(price_vale)) {
                String[] strings = price_vale.split(",");
                String min = strings[0];
                String max = strings[1];
                basicDB.put("product_price", new BasicDBObject("$gte", min).append("$lte", max));
            }
            if (StringUtils.isNotNull(is_online_pay)) {
                if ("Y".equals(is_online_pay)) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("is_online_pay", "Y");
                    BasicDBObject basicDBObject1 = new BasicDBObject();
                    basicDBObject1.put("pay_type", new BasicDBObject("$in", new String[]{"1", "0"}));
                    basicDBObject1.put("is_online_pay", null);
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(basicDBObject);
                    basicDBList.add(basicDBObject1);
                    basicDB.put("$or", basicDBList);
                } else if ("N".equals(is_online_pay)) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("is_online_pay", new BasicDBObject("$ne", "Y"));
                    BasicDBObject basicDBObject1 = new BasicDBObject();
                    basicDBObject1.put("pay_type", new BasicDBObject("$ne", "1"));
                    basicDBObject1.put("is_online_pay", null);
                    BasicDBList basicDBList = new BasicDBList();
                    basicDBList.add(basicDBObject);
                    basicDBList.add(basicDBObject1);
                    basicDB.put("$or", basicDBList);
                }
            }
            if (product_ids.size() > 0) {
                basicDB.put("product_id", new BasicDBObject("$nin", product_ids));
            }
            DBObject sort_obj = new BasicDBObject("created_date", -1);
            log.info(basicDB);
            Collation collation = Collation.builder().numericOrdering(true).locale("zh").build();
            DBCursor dbCur = collection_product.find(basicDB).sort(sort_obj).skip(page_num * page_size).
                    limit(page_size).setCollation(collation);
            count = dbCur.count();
            if ((count % page_size) == 0) {
                pages = count / page_size;
            } else {
                pages = (count / page_size) + 1;
            }
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                String product_id = map.get("product_id");
                String corp_code = map.get("corp_code") != null ? map.get("corp_code") : "";
                map.put("id", id.toString());
                map.put("corp_code", corp_code);
                map.remove("_id");
                String creator_id = map.get("creator_id");
                JSONObject user = userUtils.getUser(creator_id, false);
                String user_name = "微淘客用户";
                if (user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("creator_name", user_name);
                map.put("team_product_id", "");
                productList.add(map);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", productList);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        log.info("查询团队商品耗时choose:" + (System.currentTimeMillis() - start));
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

}
