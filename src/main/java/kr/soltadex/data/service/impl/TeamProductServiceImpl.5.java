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

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.data.service.PaymentAccountService;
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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
    @Autowired
    ActivityAgent activityAgent;

    @Autowired
    PaymentAccountService paymentAccountService;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * 按类型查询团队商品或普通商品列表，支持筛选、排序与分页，并补充价格、图片、创建者与活动信息
     */
    @Override
    public DataResponse choosev2(DataRequest dataRequest) {
        log.info("进入choosev2方法==========================");
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.info("请求参数的数据=======>:{}", dataRequest.getData());
        String type = data.getString("type");
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        String search_value = data.getString("search_value");
        String pay_type = data.getString("pay_type");
        String trade_type = data.getString("trade_type");
        String join_team_id = data.getString("join_team_id");
        String price_vale = data.getString("price_value");
        JSONArray brand_name = data.getJSONArray("brand_name");
        JSONArray class_name = data.getJSONArray("class_name");
        JSONArray category_id = data.getJSONArray("category_id");
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        DecimalFormat df = new DecimalFormat("#.##");

        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");

        JSONArray productList = new JSONArray();
        int count = 0;
        int pages = 0;

        Set<String> join_team_product_ids = new HashSet();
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
        if ("team_product".equals(type)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            String grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");

            BasicDBObject object_rule = new BasicDBObject();
            object_rule.put("team_id", team_id);
            object_rule.put("grades.grade_id", grade_id);
            AggregationOutput output = collection_rule.aggregate(
                    new BasicDBObject("$unwind", "$grades"),
                    new BasicDBObject("$match", object_rule)
            );

            Iterable<DBObject> it = output.results();
            Iterator<DBObject> iterator = it.iterator();
            ArrayList arrayList = MongodbUtil.iteratorToArray(iterator);

            String payment_account_id = "";

            try {
                DataRequest dataRequest1 = new DataRequest();
                JSONObject param = new JSONObject();
                param.put("team_id", team_id);
                //需要传入一个TEAM_ID
                dataRequest1.setData(param);
                DataResponse response = paymentAccountService.getHierarchyPaymentAccount(dataRequest1);
                if (response.getStatus().equals(Status.SUCCESS)) {
                    payment_account_id = response.getData().getString("payment_account_id");
                }
            } catch (Exception e) {
                log.error(e.getLocalizedMessage());
            }

            basicDB.put("team_id", team_id);

            DBObject sort_obj = new BasicDBObject();
            String sort_type = data.getString("sort_type");
            if (StringUtils.isNotNull(sort_type)) {
                int is_desc = 1;
                is_desc = Integer.parseInt(data.getString("is_desc"));
                if ("bySales".equals(sort_type)) {
                    sort_obj.put("qty", is_desc);
                }
            } else {
                sort_obj.put("created_date", -1);
            }
            log.info("排序==========================" + sort_obj);
            if (StringUtils.isNotNull(search_value)) {
                BasicDBList basicDBList = new BasicDBList();
                basicDBList.add(new BasicDBObject("sku_no", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i")));
                basicDBList.add(new BasicDBObject("product_name", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i")));
                basicDB.put("$or", basicDBList);
            }

            //分类
            if (StringUtils.isNotNull(class_name) && class_name.size() > 0) {
                JSONArray category_ids = new JSONArray();
                for (int i = 0; i < class_name.size(); i++) {
                    String name = class_name.getString(i);
                    ProductCategory productCategory = mongoTemplate.findOne(Query.query(Criteria.where("name").is(name)), ProductCategory.class);
                    if (null != productCategory) {
                        category_ids.add(productCategory.getCategory_id());
                    }
                }
                basicDB.put("category_id", new BasicDBObject("$in", category_ids));
            }
            if (StringUtils.isNotNull(category_id) && category_id.size() > 0) {
                basicDB.put("category_id", new BasicDBObject("$in", category_id));
            }
            // 品牌
            if (StringUtils.isNotNull(brand_name) && brand_name.size() > 0) {
                basicDB.put("brand_name", new BasicDBObject("$in", brand_name));
            }
            // 价格
            if (StringUtils.isNotNull(price_vale)) {
                String[] strings = price_vale.split(",");
                String min = strings[0];
                String max = strings[1];
                basicDB.put("product_price", new BasicDBObject("$gte", min).append("$lte", max));
            }

            if (StringUtils.isNotNull(pay_type)) {
                String[] strings = pay_type.split(",");
                basicDB.put("pay_type", new BasicDBObject("$in", strings));
            }

            // 新增可垫资的商品
            if (StringUtils.isNotNull(trade_type)) {
                if ("bankroll".equals(trade_type)) {
                    BasicDBList products = new BasicDBList();
                    BasicDBObject query = new BasicDBObject();
                    query.put("can_bankroll", "Y");
                    query.put("is_active", "Y");
                    DBCursor dbCur = collection_product.find(query);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        products.add(object.get("product_id").toString());
                    }
                    BasicDBObject trade = new BasicDBObject("product_id", new BasicDBObject("$in", products));
                    BasicDBList list = new BasicDBList();
                    list.add(trade);
                    basicDB.put("$and", list);
                }
            }

            if (product_ids.size() > 0) {
                basicDB.put("product_id", new BasicDBObject("$nin", product_ids));
            }
            basicDB.put("status", "1");
            Collation collation = Collation.builder().numericOrdering(true).locale("zh").build();
            log.info(basicDB);
            DBCursor dbCur = collection.find(basicDB).sort(sort_obj).skip(page_num * page_size).limit(page_size).setCollation(collation);
            count = Integer.parseInt(String.valueOf(dbCur.count()));
            if (count % page_size == 0)
                pages = count / page_size;
            else
                pages = count / page_size + 1;
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object team_product_id = map.get("_id");
                String product_id = map.get("product_id");
                String product_status = map.get("status");
                String team_commission_rule_id = map.get("team_commission_rule_id");
                if (StringUtils.isNotNull(map.get("payment_account_id"))) {
                    payment_account_id = map.get("payment_account_id").toString();
                }

                // 获取团队商品中的价格
                String team_product_price = getTeamSkuPrice(team_id, product_id, "", JSONObject.parseObject(JSON.toJSONString(object)));
                // 获取商品信息
                Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
                // 获取最低价
                DBCursor temp_cursor = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("product_id", product_id).append("is_active", "Y")).sort(new BasicDBObject("price", 1));
                if (map1 != null) {
                    map1.put("lowest_product_price", "");
                    while (temp_cursor.hasNext()) {
                        Map temp_map = temp_cursor.next().toMap();
                        String temp_product_price = temp_map.get("price") != null ? temp_map.get("price").toString() : "";
                        if (StringUtils.isNotNull(temp_product_price)) {
                            map1.put("lowest_product_price", temp_product_price);
                        }
                    }
                    String corp_code = map1.get("corp_code") != null ? map1.get("corp_code").toString() : "";
                    if (StringUtils.isNotNull(map1.get("first_image_url"))) {
                        JSONObject object1_image = new JSONObject();
                        object1_image.put("image_url", map1.get("first_image_url"));
                        JSONArray image = new JSONArray();
                        image.add(object1_image);
                        map1.put("product_image_url", image);
                    }
                    //获取商品价格
                    String product_price = map1.get("product_price").toString();
                    if (StringUtils.isNull(team_product_price)) {
                        team_product_price = product_price;
                    }
                    double commission_scale = 0.0;
                    for (int i = 0; i < arrayList.size(); i++) {
                        DBObject dbObject = (DBObject) arrayList.get(i);
                        BasicDBObject pro = (BasicDBObject) dbObject.get("grades");
                        if (team_commission_rule_id != null && team_commission_rule_id.equals(dbObject.get("_id").toString())) {
                            commission_scale = Double.parseDouble(pro.get("grade_scale").toString());
                            break;
                        }
                    }
                    // 最终获取出商品的佣金比例
                    map1.put("commission_scale", commission_scale + "");
                    map1.put("commission", df.format(commission_scale * Double.parseDouble(team_product_price)) + "");
                    if (StringUtils.isNull(payment_account_id)) {
                        if (StringUtils.isNotNull(corp_code)) {
                            Query query = new Query().addCriteria(Criteria.where("corp_id").is(corp_code));
                            PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
                            if (paymentAccount != null)
                                payment_account_id = paymentAccount.get_id().toString();
                        } else {
                            if (StringUtils.isNull(payment_account_id)) {
                                Query query = new Query().addCriteria(Criteria.where("creator_id").is(corp_code));
                                PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
                                if (paymentAccount != null)
                                    payment_account_id = paymentAccount.get_id().toString();
                            }
                        }
                    }
                    String creator_id = map1.get("creator_id").toString();
                    JSONObject user = userUtils.getUser(creator_id, false);
                    String user_name = "微淘客用户";
                    if (user.containsKey("user_name")) {
                        user_name = user.getString("user_name");
                    }
                    map1.remove("_id");
                    map1.put("id", map1.get("product_id").toString());
                    map1.put("team_product_id", team_product_id.toString());
                    map1.put("corp_code", corp_code);
                    map1.put("product_price", team_product_price);
                    map1.put("payment_account_id", payment_account_id);
                    map1.put("creator_name", user_name);
                    map1.put("status", product_status);
                    map1.put("team_commission_rule_id", team_commission_rule_id);
                    map1.put("team_id", team_id);
                    //判断商品是否有促销活动
                    if (StringUtils.isNotNull(map1.get("promotion_activity_id"))) {
                        String activity_id = map1.get("promotion_activity_id").toString();
                        DataRequest dataRequest1 = new DataRequest();
                        JSONObject objectOne = new JSONObject();
                        objectOne.put("id", activity_id);
                        dataRequest1.setData(objectOne);
                        DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                        if ("SUCCESS".equals(response.getStatus().toString())) {
                            JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                            if (!"1".equals(activity_info.getString("status"))) {
                                map1.remove("promotion_activity_id");
                            } else {
                                map1.put("join_activity_type", "PA");
                            }
                        }
                    }
                    SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y").and("status").in("1")), SeckillActivity.class);
                    if (null != seckillActivity) {
                        map1.put("activity_info", seckillActivity);
                        map1.put("join_activity_type", "SA");
                    }
                    productList.add(map1);
                }

            }
        } else {
            if ("user_product".equals(type)) {
                //查询该用户下的所有商品中corp_code为null或空
                basicDB.put("user_id", user_id);
                BasicDBList corp_list = new BasicDBList();
                corp_list.add(null);
                corp_list.add("");
                basicDB.put("corp_code", new BasicDBObject("$in", corp_list));
            } else if ("corp_product".equals(type)) {
                //查询该集团下的所有商品
                // 获取集团code
                String corp_code = data.getString("corp_code");
                basicDB.put("corp_code", corp_code);
            }
            basicDB.put("is_active", "Y");
            basicDB.put("on_sale", 1);
            if (StringUtils.isNotNull(search_value)) {
                BasicDBList list = new BasicDBList();
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("product_name", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i"));
                list.add(basicDBObject);
                basicDBObject = new BasicDBObject();
                basicDBObject.put("product_no", new BasicDBObject("$regex", Pattern.quote(search_value)).append("$options", "i"));
                list.add(basicDBObject);
                basicDB.put("$or", list);
            }

            //分类
            if (StringUtils.isNotNull(class_name) && class_name.size() > 0) {
                JSONArray category_ids = new JSONArray();
                for (int i = 0; i < class_name.size(); i++) {
                    String name = class_name.getString(i);
                    ProductCategory productCategory = mongoTemplate.findOne(Query.query(Criteria.where("name").is(name)), ProductCategory.class);
                    if (null != productCategory) {
                        category_ids.add(productCategory.getCategory_id());
                    }
                }
                basicDB.put("category_id", new BasicDBObject("$in", category_ids));
            }
            if (StringUtils.isNotNull(category_id) && category_id.size() > 0) {
                basicDB.put("category_id", new BasicDBObject("$in", category_id));
            }
            // 品牌
            if (StringUtils.isNotNull(brand_name) && brand_name.size() > 0) {
                basicDB.put("brand_name", new BasicDBObject("$in", brand_name));
            }
            // 价格
            if (StringUtils.isNotNull(price_vale)) {
                String[] strings = price_vale.split(",");
                String min = strings[0];
                String max = strings[1];
                basicDB.put("product_price", new BasicDBObject("$gte", Double.parseDouble(min)).append("$lte", Double.parseDouble(max)));
            }

            if (StringUtils.isNotNull(pay_type)) {
                String[] strings = pay_type.split(",");
                basicDB.put("pay_type", new BasicDBObject("$in", strings));
            }

            // 新增可垫资的商品
            if (StringUtils.isNotNull(trade_type)) {
                if ("bankroll".equals(trade_type)) {
                    basicDB.put("can_bankroll", "Y");
                }
            }

            if (product_ids.size() > 0) {
                basicDB.put("product_id", new BasicDBObject("$nin", product_ids));
            }

            DBObject sort_obj = new BasicDBObject();
            String sort_type = data.getString("sort_type");// bySales
            if (StringUtils.isNotNull(sort_type)) {
                int is_desc = 1;
                is_desc = Integer.parseInt(data.getString("is_desc"));
                if ("bySales".equals(sort_type)) {
                    sort_obj.put("qty", is_desc);
                }
            } else {
                sort_obj.put("created_date", -1);
            }
            log.info("排序=======================" + sort_obj);
            log.info(basicDB);
            Collation collation = Collation.builder().numericOrdering(true).locale("zh").build();
            DBCursor dbCur = collection_product.find(basicDB).sort(sort_obj).skip(page_num * page_size).limit(page_size).setCollation(collation);
            count = dbCur.count();
            if (count % page_size == 0)
                pages = count / page_size;
            else
                pages = count / page_size + 1;
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, Object> map = object.toMap();
                Object id = map.get("_id");
                String corp_code = map.get("corp_code") != null ? String.valueOf(map.get("corp_code")) : "";
                map.put("id", id.toString());
                map.put("corp_code", corp_code);
                map.remove("_id");

                // 获取最低价
                DBCursor temp_cursor = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("product_id", id.toString()).append("is_active", "Y")).sort(new BasicDBObject("price", 1));
                map.put("lowest_product_price", "");
                if (StringUtils.isNotNull(temp_cursor) && temp_cursor.hasNext()) {
                    Map temp_map = temp_cursor.next().toMap();
                    String temp_product_price = temp_map.get("price") != null ? temp_map.get("price").toString() : "";
                    if (StringUtils.isNotNull(temp_product_price)) {
                        map.put("lowest_product_price", temp_product_price);
                    }
                }

                String creator_id = String.valueOf(map.get("creator_id"));
                JSONObject user = userUtils.getUser(creator_id, false);
                String user_name = "微淘客用户";
                if (user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("creator_name", user_name);
                map.put("team_product_id", "");

                // 处理商品图片地址
                String first_image_url = String.valueOf(map.get("first_image_url"));
                if (StringUtils.isNotNull(first_image_url)) {
                    map.put("first_image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
                } else {
                    map.remove("first_image_url");
                }
                JSONArray product_image_url = new JSONArray();
                // 增加first_image_url图片
                if (StringUtils.isNotNull(first_image_url)) {
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
                    product_image_url.add(object1);
                }
                if (map.containsKey("product_image_url")) {
                    if (StringUtils.isNotNull(map.get("product_image_url"))) {
                        JSONArray array = JSONArray.parseArray(map.get("product_image_url").toString());
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            jsonObject.put("image_url", aliCDNUrlAuth.getAuthURLA(jsonObject.getString("image_url")));
                        }
                        product_image_url.addAll(array);
                    }
                } else {
                    map.put("product_image_url", product_image_url);
                }
                //判断商品是否有促销活动
                if (StringUtils.isNotNull(map.get("promotion_activity_id"))) {
                    String activity_id = map.get("promotion_activity_id").toString();
                    DataRequest dataRequest1 = new DataRequest();
                    JSONObject objectOne = new JSONObject();
                    objectOne.put("id", activity_id);
                    dataRequest1.setData(objectOne);
                    DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                    if ("SUCCESS".equals(response.getStatus().toString())) {
                        JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                        if (!"1".equals(activity_info.getString("status"))) {
                            map.remove("promotion_activity_id");
                        } else {
                            map.put("join_activity_type", "PA");
                        }
                    }
                }
                SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id.toString()).and("is_active").is("Y").and("status").in("1")), SeckillActivity.class);
                if (null != seckillActivity) {
                    map.put("activity_info", seckillActivity);
                    map.put("join_activity_type", "SA");
                }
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
