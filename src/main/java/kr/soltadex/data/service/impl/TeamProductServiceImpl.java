package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.LogOperation;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.PaymentAccountService;
import kr.soltadex.data.service.TeamNewsService;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.data.util.SendMessage;
import kr.soltadex.data.util.TeamUtils;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class TeamProductServiceImpl implements TeamProductService {

    private static final Logger log = LogManager.getLogger(TeamProductServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    TeamUtils teamUtils;
    @Autowired
    UserUtils userUtils;
    @Autowired
    ProductRedisUtils productRedisUtils;
    @Autowired
    TeamService teamService;
    @Autowired
    TeamAgent teamAgent;
    @Autowired
    ActivityAgent activityAgent;
    @Autowired
    SendMessage sendMessage;
    @Autowired
    TeamNewsService teamNewsService;
    @Autowired
    PaymentAccountService paymentAccountService;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    @Override
    public DataResponse publish(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String from_team_id = data.getString("from_team_id");
        String product_ids1 = data.getString("product_ids");
        log.info("team_id:" + team_id + "======from_team_id:" + from_team_id + "=====product_ids:" + product_ids1);

        if (StringUtils.isNull(team_id)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队不能为空");
            return dataResponse;
        }
        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        if (!"Y".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长可以发布商品");
            return dataResponse;
        }

        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        String default_team_commission_rule_id = getDefaultTeamCommission(team_id);

        try {
            String[] product_ids = product_ids1.split(",");
            List<TeamProduct> teamProducts = new ArrayList<TeamProduct>();
            for (int i = 0; i < product_ids.length; i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("team_id", team_id);
                basicDBObject.put("product_id", product_ids[i]);
                DBCursor cursor = collection_tp.find(basicDBObject);
                if (!cursor.hasNext()) {
                    Map<String, Object> map = productRedisUtils.getProduct(product_ids[i], true);
                    if (map != null) {
                        String pay_type = "0";
                        if (StringUtils.isNotNull(map.get("pay_type"))) {
                            pay_type = map.get("pay_type").toString();
                        }
                        TeamProduct teamProduct = new TeamProduct();
                        teamProduct.set_id(new ObjectId());
                        teamProduct.setCreated_date(TimeUtils.getTime(System.currentTimeMillis()));
                        teamProduct.setModified_date(TimeUtils.getTime(System.currentTimeMillis()));
                        teamProduct.setCreator_id(user_id);
                        teamProduct.setModifier_id(user_id);
                        teamProduct.setProduct_id(product_ids[i]);
                        teamProduct.setProduct_name(map.get("product_name").toString());
                        if (StringUtils.isNotNull(map.get("category_id"))) {
                            JSONArray category_id = JSONArray.parseArray(map.get("category_id").toString());
                            teamProduct.setCategory_id(category_id);
                        }
                        teamProduct.setPay_type(pay_type);
                        teamProduct.setSku_no(String.valueOf(map.get("product_no")));
                        teamProduct.setTeam_id(team_id);
                        teamProduct.setFrom_team_id(from_team_id);
                        teamProduct.setStatus("1");
                        teamProduct.setTeam_commission_rule_id(default_team_commission_rule_id);
                        teamProducts.add(teamProduct);
                    }
                }

            }
            if (teamProducts.size() > 0) {
                mongoTemplate.insertAll(teamProducts);
                //添加消息
                String is_all = data.getString("is_all");
                try{
                    TeamNews news = new TeamNews();
                    news.setNews_type("addProduct");
                    news.setTeam_id(team_id);
                    news.setUser_id(user_id);
                    news.setValue_count(teamProducts.size());
                    JSONObject news_obj = JSON.parseObject(news.toString());
                    JSONObject prod =JSONObject.parseObject(teamProducts.get(0).toString());
                    prod.remove("_id");
                    news_obj.put("news_value",prod);
                    news_obj.put("news_values",teamProducts);
                    teamNewsService.add(new DataRequest().setData(news_obj));
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(StringUtils.isNotNull(is_all) && "Y".equals(is_all)){
                    DataRequest dataRequest1 = new DataRequest();
                    JSONObject param = new JSONObject();
                    param.put("user_id",user_id);
                    param.put("parent_team_id",team_id);
                    param.put("product_ids",product_ids);
                    param.put("is_batch_set","Y");
                    dataRequest1.setSign("");
                    dataRequest1.setData(param);
                    teamService.getData("/teamProduct/batchPublishTeamProduct",dataRequest1);
                }

                LogOperation log = new LogOperation();
                log.setFunction("团队商品");
                log.setAction("发布");
                log.setCreator(user_id);
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                log.setDesc("传入数据：" + data.toString());
                mongoTemplate.save(log);
            }
            JSONObject da = new JSONObject();
            da.put("message", "发布成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da).setMsg("发布成功");
        } catch (Exception e) {
            log.error("create team product error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("商品发布失败");
        }
        return dataResponse;
    }

    @Override
    public DataResponse publishV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String from_team_id = data.getString("from_team_id");
        JSONArray product_ids1 =  data.getJSONArray("product_ids");
        log.info("发布商品team_id:" + team_id + "======from_team_id:" + from_team_id + "=====product_ids:");

        if (StringUtils.isNull(team_id)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队不能为空");
            return dataResponse;
        }
        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        if (!"Y".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长可以发布商品");
            return dataResponse;
        }

        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        String default_team_commission_rule_id =getDefaultTeamCommission(team_id);
        try {
            List<TeamProduct> teamProducts = new ArrayList<>();
            List<TeamProduct> teamProducts_news = new ArrayList<>();
            JSONArray product_array=product_ids1;
            List<BasicDBObject> updateList = new ArrayList<>();
            int count =0;
            TeamProduct teamProduct1 = new TeamProduct();
            for (int i = 0; i < product_array.size(); i++) {
                JSONObject jsonObject = product_array.getJSONObject(i);
                String product_id = jsonObject.getString("product_id");
                String team_product_id ="";
                if (StringUtils.isNotNull(jsonObject.getString("from_team_product_id"))) {
                    team_product_id = jsonObject.getString("from_team_product_id");
                }

                String payment_account_id =jsonObject.getString("payment_account_id");
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("team_id", team_id);
                basicDBObject.put("product_id", product_id);
                DBObject object = collection_tp.findOne(basicDBObject);
                if (object==null) {
                    Map<String, Object> map = productRedisUtils.getProduct(product_id, true);
                    if (map != null) {
                        log.info(map);
                        String pay_type = "0";
                        String status = "1";
                        if (StringUtils.isNotNull(map.get("pay_type"))) {
                            pay_type = map.get("pay_type").toString();
                        }
                        if (StringUtils.isNotNull(map.get("status"))) {
                            status= map.get("status").toString();
                        }
                        TeamProduct teamProduct = new TeamProduct();
                        teamProduct.set_id(new ObjectId());
                        teamProduct.setCreated_date(TimeUtils.getTime(System.currentTimeMillis()));
                        teamProduct.setModified_date(TimeUtils.getTime(System.currentTimeMillis()));
                        teamProduct.setCreator_id(user_id);
                        teamProduct.setModifier_id(user_id);
                        teamProduct.setProduct_id(product_id);
                        teamProduct.setFrom_team_product_id(team_product_id);
                        teamProduct.setProduct_name(map.get("product_name").toString());
                        teamProduct.setPay_type(pay_type);
                        teamProduct.setTeam_id(team_id);
                        teamProduct.setFrom_team_id(from_team_id);
                        teamProduct.setStatus(status);
                        teamProduct.setTeam_commission_rule_id(default_team_commission_rule_id);
                        if(StringUtils.isNotNull(payment_account_id)){
                            teamProduct.setPayment_account_id(payment_account_id);
                        }
                        if(StringUtils.isNotNull(map.get("brand_name"))){
                            teamProduct.setBrand_name(map.get("brand_name").toString());
                        }

                        if(null!=map.get("category_id")){
                            teamProduct.setCategory_id(JSONArray.parseArray(map.get("category_id").toString()));
                        }
                        if(StringUtils.isNotNull(map.get("product_no"))){
                            teamProduct.setSku_no(map.get("product_no").toString());
                        }
                        if(StringUtils.isNotNull(map.get("class_name"))){
                            teamProduct.setClass_name(map.get("class_name").toString());
                        }
                        if(StringUtils.isNotNull(map.get("product_price"))){
                            teamProduct.setProduct_price(map.get("product_price").toString());
                        }
                        if(StringUtils.isNotNull(map.get("team_product_price"))){
                            teamProduct.setTeam_product_price(map.get("team_product_price").toString());
                        }
                        if(StringUtils.isNotNull(map.get("team_sku_list"))){
                            teamProduct.setTeam_sku_list(JSONObject.parseObject(map.get("team_sku_list").toString()));
                        }
                        if(StringUtils.isNotNull(map.get("team_stock_list"))){
                            teamProduct.setTeam_stock_list(JSONArray.parseArray(map.get("team_stock_list").toString()));
                        }
                        log.info(teamProduct);
                        teamProducts.add(teamProduct);
                        if(status.equals("1")){
                            count++;
                            teamProduct1 = teamProduct ;
                            teamProducts_news.add(teamProduct);
                        }

                    }
                }else{


                    String _id = object.get("_id").toString();
                    Query query = new Query();
                    query.addCriteria(Criteria.where("_id").is(new ObjectId(_id)));
                    Update update = new Update();
                    boolean flag = false;
                    for (String key :jsonObject.keySet()) {
                        if (key.equals("brand_name") || key.equals("sku_no") || key.equals("class_name")|| key.equals("payment_account_id") || key.equals("product_name") || key.equals("product_price")|| key.equals("team_product_price") || key.equals("pay_type") || key.equals("from_team_id")|| key.equals("status") || key.equals("from_team_product_id") || key.equals("team_commission_rule_id")|| key.equals("team_sku_list")|| key.equals("team_stock_list")) {
                            update.set(key, jsonObject.getString(key));
                            flag =true;
                        }else if(key.equals("category_id")){
                            update.set(key, jsonObject.getJSONArray(key));
                        }
                    }
                    if (flag){
                        update.set("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
                        update.set("modifier_id", user_id);
                        BasicDBObject updates = new BasicDBObject();
                        updates.put("q", query.getQueryObject());
                        updates.put("u", update.getUpdateObject());
                        updates.put("upsert", false);
                        updates.put("multi", true);
                        updateList.add(updates);
                    }
                }
            }
            if (teamProducts.size() > 0) {
                mongoTemplate.insertAll(teamProducts);
                if (count > 0 ){
                    try{
                        TeamNews news = new TeamNews();
                        news.setNews_type("addProduct");
                        news.setTeam_id(team_id);
                        news.setUser_id(user_id);
                        news.setValue_count(count);
                        JSONObject news_obj = JSON.parseObject(news.toString());
                        JSONObject prod =JSONObject.parseObject(teamProduct1.toString());
                        prod.remove("_id");
                        news_obj.put("news_value",prod);
                        news_obj.put("news_values",teamProducts_news);
                        teamNewsService.add(new DataRequest().setData(news_obj));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                JSONObject da = new JSONObject();
                da.put("message", "发布成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da).setMsg("发布成功");
                LogOperation log = new LogOperation();
                log.setFunction("团队商品");
                log.setAction("发布");
                log.setCreator(user_id);
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                log.setDesc("传入数据：" + data.toString());
                mongoTemplate.save(log);
            }else {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("商品发布失败");
            }
            if (updateList.size() > 0) {
                DBObject command = new BasicDBObject();
                command.put("update","def_team_product");
                command.put("updates", updateList);
                command.put("ordered", true);
                mongoTemplate.getCollection("def_team_product").getDB().command(command);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("create team product error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("商品发布失败");
        }
        return dataResponse;
    }
    @Override
    public DataResponse setCommissionRule(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String team_commission_rule_id = data.getString("team_commission_rule_id");
        String product_ids1 = data.getString("product_ids");
        String[] product_ids = product_ids1.split(",");

        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        String is_admin = userAuthority.getString("is_admin");
        if (!"Y".equals(is_leader) && !"Y".equals(is_admin)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长或团队管理员可以操作商品");
            return dataResponse;
        }

        BasicDBObject update = new BasicDBObject();
        update.put("team_commission_rule_id", team_commission_rule_id);
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);

        BasicDBObject query = new BasicDBObject();
        BasicDBList b1 = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            b1.add(product_ids[i]);
        }
        query.put("team_id", team_id);
        query.put("product_id", new BasicDBObject("$in", b1));
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        WriteResult writeResult = mongoTemplate.getCollection("def_team_product").update(query, new BasicDBObject("$set", update), false, true);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "设置成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            LogOperation log = new LogOperation();
            log.setFunction("团队商品");
            log.setAction("设置提成规则");
            log.setCreator(user_id);
            log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            log.setDesc("传入数据：" + data.toString());
            mongoTemplate.save(log);
        }else{
            JSONObject da = new JSONObject();
            da.put("message", "设置失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("设置失败");
        }
        return dataResponse;
    }

}
