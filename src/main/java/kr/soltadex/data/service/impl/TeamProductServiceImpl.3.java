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
import com.mongodb.client.model.Collation;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.TeamSku;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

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
    TeamService teamService;

    @Autowired
    ActivityAgent activityAgent;

    //修改团队商品
    @Override
    public DataResponse mod(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        String team_product_price = data.getString("team_product_price");
        String team_product_stock = data.getString("team_product_stock_num");
        String sku_id = data.getString("sku_id");

        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        if ("N".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("只有团长可以更改");
            return dataResponse;
        }
        BasicDBObject query = new BasicDBObject();
        query.put("team_id",team_id);
        query.put("product_id",product_id);
        DBObject team_product = mongoTemplate.getCollection("def_team_product").findOne(query);
        if (team_product==null){
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setId(dataRequest.getId()).setMsg("团队商品不存在");
        }

        if (StringUtils.isNull(sku_id)) {
            sku_id = getProductSkuId(product_id);
        }
        BasicDBObject update = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        if (StringUtils.isNotNull(team_product_price)){
            String old_team_product_price = getTeamSkuPrice(team_id, product_id, sku_id, null);
            System.out.println("==========old_team_product_price" + old_team_product_price + "=====team_product_price" + team_product_price);
            if (!old_team_product_price.equals(team_product_price)){
                basicDBObject.put("team_product_price",team_product_price);
                basicDBObject.put("is_self_price", "Y");
                //更新团队sku价格
                if (StringUtils.isNotNull(sku_id)){
                    BasicDBObject query_ts = new BasicDBObject();
                    query_ts.put("team_id",team_id);
                    query_ts.put("sku_id",sku_id);
                    DBObject team_sku = mongoTemplate.getCollection("def_team_sku").findOne(query_ts);
                    String team_sku_id = "";
                    if (team_sku==null){
                        TeamSku teamSku = new TeamSku();
                        teamSku.setSku_id(sku_id);
                        teamSku.setProduct_id(product_id);
                        teamSku.setTeam_id(team_id);
                        teamSku.setPrice(team_product_price);
                        teamSku.setCreated_date(TimeUtils.getTime(System.currentTimeMillis()));
                        teamSku.setCreator_id(user_id);
                        mongoTemplate.insert(teamSku);
                        team_sku_id = teamSku.get_id().toString();
                    } else {
                        team_sku_id = team_sku.get("_id").toString();
                        BasicDBObject update_ts = new BasicDBObject();
                        update_ts.put("price",team_product_price);
                        update_ts.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
                        update_ts.put("modifier_id",user_id);
                        mongoTemplate.getCollection("def_team_sku").update(query_ts,new BasicDBObject("$set", update_ts), false, true);
                    }
                    JSONObject team_sku_list = new JSONObject();
                    if (StringUtils.isNotNull(team_product.get("team_sku_list"))) {
                        team_sku_list = JSONObject.parseObject(team_product.get("team_sku_list").toString());
                    }
                    team_sku_list.put(sku_id,team_sku_id);
                    basicDBObject.put("team_sku_list",team_sku_list);
                }
            }
        }
        //保存团队商品库存
        if (StringUtils.isNotNull(team_product_stock)){
            int team_product_stock_num = Integer.parseInt(team_product_stock);
            ProductStock productStock = new ProductStock();
            productStock.setSku_id(sku_id);
            productStock.setProduct_id(product_id);
            productStock.setTeam_id(team_id);
            productStock.setStock_num(team_product_stock_num);
            productStock.setCreated_date(TimeUtils.getTime(System.currentTimeMillis()));
            productStock.setCreator_id(user_id);
            productStock.setType("manualSet");
            mongoTemplate.insert(productStock);
            JSONArray team_stock_list = new JSONArray();
            JSONArray team_stock_list_new = new JSONArray();
            if (StringUtils.isNotNull(team_product.get("team_stock_list"))) {
                team_stock_list = JSONArray.parseArray(team_product.get("team_stock_list").toString());
            }
            if (StringUtils.isNull(sku_id)){
                sku_id = "default";
            }
            boolean flag = true;
            for (int i = 0;i< team_stock_list.size(); i++ ){
                JSONObject object = team_stock_list.getJSONObject(i);
                if (sku_id.equals(object.getString("sku_id"))){
                    object.put("team_id",team_id);
                    flag =false;
                }
                team_stock_list_new.add(object);
            }
            if (flag){
                JSONObject stock = new JSONObject();
                stock.put("sku_id",sku_id);
                stock.put("team_id",team_id);
                team_stock_list_new.add(stock);
            }
            basicDBObject.put("team_stock_list",team_stock_list_new);
        }

        if (basicDBObject.size()>0){
            basicDBObject.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
            basicDBObject.put("modifier_id",user_id);
            update.put("$set",basicDBObject);
            log.info("update>>"+update+">>>>>>>>>query>>>>>>>"+query);
            WriteResult writeResult = mongoTemplate.getCollection("def_team_product").update(query, update, false, true);
            if (writeResult.getN() > 0){
               //启动批量设置团队商品信息异步操作
                Runnable order_commission = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray objects = new JSONArray();
                            objects.add(product_id);
                            JSONObject object1 = new JSONObject();
                            object1.put("user_id",user_id);
                            object1.put("parent_team_id",team_id);
                            object1.put("product_ids", objects);
                            object1.put("is_batch_set", "Y");
                            object1.put("is_notice","N");
                            object1.put("is_create","N");
                            dataRequest.setData(object1);
                            teamService.getData("/teamProduct/batchPublishTeamProduct",dataRequest);
                        } catch (Exception e) {
                            log.info("-------",e);
                        }
                    }
                };
                try {
                    Thread t = new Thread(order_commission);
                    t.start();
                } catch (Exception e) {
                    log.error(" error:" + e.getLocalizedMessage(), e);
                }

                JSONObject da = new JSONObject();
                da.put("message","设置成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message","设置失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("设置失败");
            }
        }else{
            JSONObject da = new JSONObject();
            da.put("message","设置成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        }
        return dataResponse;
    }

    @Override
    public DataResponse query(DataRequest dataRequest) {
        log.info("进入该方法===========================");
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        String search_value = data.getString("search_value");
        String status = data.getString("status");
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String price_vale = data.getString("price_value");
        JSONArray brand_name = data.getJSONArray("brand_name");
        JSONArray class_name = data.getJSONArray("class_name");
        JSONArray category_id = data.getJSONArray("category_id");
        DecimalFormat df = new DecimalFormat("#.##");
        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        mongoTemplate.getCollection("def_order");
        mongoTemplate.getCollection("def_team_commission_rule");

        JSONObject param_user = new JSONObject();
        param_user.put("user_id", user_id);
        param_user.put("team_id", team_id);

        JSONArray productList = new JSONArray();
        int pages = 0;
        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("team_id", team_id);
        DBObject sort_obj = new BasicDBObject();
        String sort_type = data.getString("sort_type");
        if (StringUtils.isNotNull(sort_type)) {
            int is_desc = 1;
            is_desc = Integer.parseInt(data.getString("is_desc"));
            if ("bySales".equals(sort_type)) {
                sort_obj.put("qty", is_desc);
            }
        }else{
            sort_obj.put("_id", -1);
        }
        log.info("排序:==================="+sort_obj);
        if (StringUtils.isNotNull(search_value)) {
            BasicDBList basicDBList = new BasicDBList();
            basicDBList.add(new BasicDBObject("sku_no", new BasicDBObject("$regex", search_value).append("$options", "i")));
            basicDBList.add(new BasicDBObject("product_name", new BasicDBObject("$regex", search_value)));
            basicDB.put("$or", basicDBList);
        }
        if (StringUtils.isNotNull(class_name)) {
            if (class_name.size() > 0) {
                JSONArray category_ids = new JSONArray();
                for(int i = 0;i<class_name.size();i++) {
                    String name = class_name.getString(i);
                    ProductCategory productCategory = mongoTemplate.findOne(Query.query(Criteria.where("name").is(name)), ProductCategory.class);
                    if(null!=productCategory) {
                        category_ids.add(productCategory.getCategory_id());
                    }
                }
                basicDB.put("category_id", new BasicDBObject("$in", category_ids));
            }
        }
        if (StringUtils.isNotNull(brand_name)) {
            if (brand_name.size() > 0) {
                basicDB.put("brand_name", new BasicDBObject("$in", brand_name));
            }
        }
        if (StringUtils.isNotNull(category_id)) {
            if (category_id.size() > 0) {
                basicDB.put("category_id", new BasicDBObject("$in", category_id));
            }
        }
        if (StringUtils.isNotNull(price_vale)) {
            String[] strings = price_vale.split(",");
            String min = strings[0];
            String max = strings[1];
            basicDB.put("product_price", new BasicDBObject("$gte", min).append("$lte", max));
        }

        if(StringUtils.isNotNull(status)) {
            basicDB.put("status", status);
        }

        Collation collation = Collation.builder()
                .numericOrdering(true)
                .locale("zh")
                .build();
        log.info(basicDB);
        DBCursor dbCur = collection.find(basicDB)
                .sort(sort_obj)
                .skip(page_num*page_size)
                .limit(page_size)
                .setCollation(collation);
        int count = dbCur.count();
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        BasicDBList dbList = new BasicDBList();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object team_product_id = map.get("_id");
            String product_id = map.get("product_id");
            String team_product_price = map.get("team_product_price");
            String product_status = map.get("status");
            String team_commission_rule_id = map.get("team_commission_rule_id");
            String payment_account_id = StringUtils.isNotNull(map.get("payment_account_id")) ? map.get("payment_account_id").toString() : "";
            dbList.add(product_id);
            team_product_price = getTeamSkuPrice(team_id, product_id, "", JSONObject.parseObject(JSON.toJSONString(object)));
            Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
            if (map1 != null) {
                String corp_code = map1.get("corp_code") != null ?map1.get("corp_code").toString():"";
                String stock_num = map1.get("stock_num") != null ?map1.get("stock_num").toString():"";
                Double num_sales = map1.get("qty") != null ?Double.parseDouble(map1.get("qty").toString()):0d;
                map1.put("num_sale", String.valueOf(num_sales));
                if (StringUtils.isNotNull(stock_num)) {
                    stock_num = Integer.parseInt(stock_num)-num_sales+"";
                    map1.put("stock_num",stock_num);
                }
                if (StringUtils.isNotNull(map1.get("first_image_url"))) {
                    JSONObject object1_image = new JSONObject();
                    object1_image.put("image_url",map1.get("first_image_url"));
                    JSONArray image = new JSONArray();
                    image.add(object1_image);
                    map1.put("product_image_url",image);
                } else {
                    map1.remove("first_image_url");
                }
                if (StringUtils.isNotNull(map1.get("product_image_url"))) {
                    JSONArray array = JSONArray.parseArray(map1.get("product_image_url").toString());
                    if (array.isEmpty()) {
                        map1.remove("product_image_url");
                    }
                }
                map1.put("id",map1.get("product_id").toString());
                map1.put("team_product_id",team_product_id.toString());
                map1.put("corp_code",corp_code);
                map1.put("payment_account_id",payment_account_id);
                map1.put("stock_num",stock_num);
                map1.remove("_id");
                String product_price = map1.get("product_price").toString();
                if (StringUtils.isNull(team_product_price)){
                    team_product_price = product_price;
                }

                double commission_scale = 0;
                map1.put("commission_scale", commission_scale + "");
                map1.put("commission", df.format(commission_scale * Double.parseDouble(team_product_price)) + "");
                JSONObject user = null;
                String user_name = "微淘客用户";
                map1.put("creator_name", user_name);
                map1.put("status", product_status);
                map1.put("team_commission_rule_id", team_commission_rule_id);
                map1.put("team_id", team_id);
                map1.put("product_price", team_product_price);
                if (StringUtils.isNotNull(map1.get("promotion_activity_id"))) {
                    String activity_id = map1.get("promotion_activity_id").toString();
                    DataRequest dataRequest1 = new DataRequest();
                    JSONObject objectOne = new JSONObject();
                    objectOne.put("id",activity_id);
                    dataRequest1.setData(objectOne);
                    DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");

                    if("SUCCESS".equals(response.getStatus().toString())) {
                        JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                        if (!"1".equals(activity_info.getString("status"))) {
                            map1.remove("promotion_activity_id");
                        } else {
                            map1.put("join_activity_type", "PA");
                        }
                    }
                }

                SeckillActivity seckillActivity = mongoTemplate.findOne(
                        Query.query(Criteria.where("product_id").is(product_id)
                                .and("is_active").is("Y")
                                .and("status").in(new String[]{"1"}))
                        , SeckillActivity.class);
                if(null!=seckillActivity) {
                    map1.put("activity_info", seckillActivity);
                    map1.put("join_activity_type", "SA");
                }
                productList.add(map1);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", productList);
        jsonObject.put("page_num", page_num+"");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        log.info("查询团队商品耗时query:"+(System.currentTimeMillis()-start));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        log.info("测试环境调试:"+now);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @Override
    public DataResponse queryStockLog(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        int page_num = data.getIntValue("page_num") ;
        int page_size = data.getIntValue("page_size");
        String sku_id = data.getString("sku_id");
        String corp_code = data.getString("corp_code");
        //从mongo中获取
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("type", "manualSet");
            basicDBObject.put("product_id", product_id);
            basicDBObject.put("is_active", "Y");
            if (StringUtils.isNull(sku_id)){
               sku_id = getProductSkuId(product_id);
            }
            if (StringUtils.isNotNull(corp_code)){
                basicDBObject.put("corp_code", corp_code);
            }
            if (StringUtils.isNotNull(team_id)) {
                basicDBObject.put("team_id", team_id);
            }
            if (StringUtils.isNotNull(sku_id)) {
                basicDBObject.put("sku_id", sku_id);
            }

            DBCollection collection = mongoTemplate.getCollection("def_product_stock");
            DBCursor dbCur = collection.find(basicDBObject).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("created_date", -1));
            JSONArray array = new JSONArray();
            while (dbCur.hasNext()){
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                map.put("type", "人工调整");
                array.add(map);
            }

            JSONObject object = new JSONObject();
            object.put("message",array);
        return new DataResponse().setStatus(Status.SUCCESS).setData(object).setCode("0");
    }

    @Override
    public DataResponse queryPriceStock(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        if (param != null && !param.isEmpty()) {
            String product_id = param.getString("product_id");
            String team_id = param.getString("team_id");
            String sku_id = param.getString("sku_id");
            JSONObject teamProductJo = null;
            try {
                Map<String, Object> teamProduct = productRedisUtils.getProductTeam(product_id, team_id);
                teamProduct.remove("id");
                teamProduct.remove("_id");
                teamProductJo = JSONObject.parseObject(JSON.toJSONString(teamProduct));
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            if (teamProductJo == null || teamProductJo.isEmpty()) {
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队商品失败 team_id:" + team_id + " product_id:" + product_id);
            }
            teamProductJo.put("team_product_price",getTeamSkuPrice(team_id, product_id, sku_id,teamProductJo));
            JSONObject stock_obj = getTeamSkuStock(team_id, product_id, sku_id,teamProductJo);
            teamProductJo.put("team_product_stock_num_last",stock_obj.get("team_product_stock_num_last"));
            teamProductJo.put("team_product_stock_num_unpay",stock_obj.get("team_product_stock_num_unpay"));
            teamProductJo.put("team_product_stock_num",stock_obj.get("team_product_stock_num"));
            if (teamProductJo == null || teamProductJo.isEmpty()) {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队商品失败");
            } else {
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("SUCCESS").setData(teamProductJo);
            }
            return dataResponse;
        } else {
            log.error("param mast not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
    }

}
