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
import com.mongodb.WriteResult;
import com.mongodb.client.model.Collation;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.LogOperation;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.TeamSku;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.exception.CommonException;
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
import kr.soltadex.starter.util.mongodb.MongodbUtil;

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

/**
 * Spring service bean whose fields hold only injected collaborators and one configuration value,
 * so each request's state lives in local variables built from the incoming DataRequest; the
 * threads started by some methods capture those locals rather than shared fields.
 */
@Service
public class TeamProductServiceImpl implements TeamProductService {

    private static final Logger log = LogManager.getLogger(TeamProductServiceImpl.class);

    /**
     * Used in two styles: the typed API (insert, insertAll, save, findOne and find with entity
     * classes) and getCollection, which hands back the legacy DBCollection API that most queries,
     * multi-document updates, removes and aggregations in this class go through.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Supplies descendant team ids through getChildTeams for cascading status changes and deletes,
     * and team details through getTeam when the repair walk needs a child team's leader.
     */
    @Autowired
    TeamUtils teamUtils;
    @Autowired
    UserUtils userUtils;
    /**
     * Cache-side reader of product data: getProduct by product id, getProductTeam by product and
     * team, getTeamProduct by team entry id, and getProduct1 as a last price fallback. The paged
     * listing loops over stored team entries drop a row whenever getProduct returns null, although
     * that row still counts toward the reported total.
     */
    @Autowired
    ProductRedisUtils productRedisUtils;
    /**
     * Remote client; in this class only its getData call to the batchPublishTeamProduct path is
     * used, each time with parent_team_id set to the team being edited and is_batch_set "Y".
     */
    @Autowired
    TeamService teamService;
    /**
     * Remote team lookups: the caller's member grade in choose and choosev2, and the list of team
     * ids returned for a user in teamList.
     */
    @Autowired
    TeamAgent teamAgent;
    /**
     * Fetches a promotion activity by id so listings can drop a promotion_activity_id whose
     * activity status is not "1".
     */
    @Autowired
    ActivityAgent activityAgent;
    @Autowired
    SendMessage sendMessage;
    @Autowired
    TeamNewsService teamNewsService;
    /**
     * Provides the team-level fallback payment account used by the team branch of choosev2.
     */
    @Autowired
    PaymentAccountService paymentAccountService;
    /**
     * Image URLs returned by the plain-product branch of choosev2 and by getTeamProduct are passed
     * through getAuthURLA before they leave this class.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * Publishes a comma-separated list of product ids into team_id. Only a leader may do it
     * (is_leader "Y"; admins are refused). Each id is checked in def_team_product first; ids the
     * team already holds, or that the product cache does not return, are skipped without error.
     * New entries get the team's default commission rule and are inserted together, and only if at
     * least one was inserted does the method create a news item, optionally call the remote batch
     * publish, and save an audit log. The response is success even when every id was skipped.
     */
    @Override
    public DataResponse publish(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String from_team_id = data.getString("from_team_id");
        String product_ids1 = data.getString("product_ids");
        log.info("team_id:" + team_id + "======from_team_id:" + from_team_id + "=====product_ids:" + product_ids1);

        // The team check comes before the authority lookup, so a missing team_id fails fast
        // without a call to userUtils.
        if (StringUtils.isNull(team_id)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队不能为空");
            return dataResponse;
        }
        // getUserAuthority receives the whole request data (including user_id and team_id) and
        // returns flags as strings; only the exact value "Y" for is_leader lets the publish
        // continue, so a missing flag fails the same way as "N".
        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        if (!"Y".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长可以发布商品");
            return dataResponse;
        }

        // The default rule id is looked up once for the whole batch; it is the empty string when
        // the team has no rule marked is_default "Y", and that empty value is then stored on every
        // new entry.
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        String default_team_commission_rule_id = getDefaultTeamCommission(team_id);

        try {
            // The split happens inside the try, so a missing product_ids throws a
            // NullPointerException that the catch below turns into the generic publish-failed
            // response. Example: "p1,p2" gives two ids, while "p1," gives one because String.split
            // drops trailing empty strings.
            String[] product_ids = product_ids1.split(",");
            List<TeamProduct> teamProducts = new ArrayList<TeamProduct>();
            for (int i = 0; i < product_ids.length; i++) {
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("team_id", team_id);
                basicDBObject.put("product_id", product_ids[i]);
                // Existence is keyed on the pair team_id plus product_id; an entry that already
                // exists is left untouched, not refreshed from the cache.
                DBCursor cursor = collection_tp.find(basicDBObject);
                if (!cursor.hasNext()) {
                    // A null map means the cache has no such product, and that id is skipped
                    // silently.
                    Map<String, Object> map = productRedisUtils.getProduct(product_ids[i], true);
                    if (map != null) {
                        // pay_type falls back to "0" when the cached product has no value; a
                        // cached value is copied as its string form.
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
                            // The cached category_id arrives as text and is parsed back into a
                            // JSON array before it is set.
                            JSONArray category_id = JSONArray.parseArray(map.get("category_id").toString());
                            teamProduct.setCategory_id(category_id);
                        }
                        teamProduct.setPay_type(pay_type);
                        // String.valueOf turns an absent product_no into the text "null", which is
                        // stored as sku_no instead of raising an exception.
                        teamProduct.setSku_no(String.valueOf(map.get("product_no")));
                        teamProduct.setTeam_id(team_id);
                        teamProduct.setFrom_team_id(from_team_id);
                        // Every entry created here starts on shelf with status "1", whatever the
                        // cached product's own status is; updateSatus treats "1" as on shelf and
                        // "2" as off, and several listings filter on "1".
                        teamProduct.setStatus("1");
                        teamProduct.setTeam_commission_rule_id(default_team_commission_rule_id);
                        teamProducts.add(teamProduct);
                    }
                }

            }
            // insertAll writes the collected entries in one call; the news, cascade and audit
            // steps in this block run only when something new was inserted.
            if (teamProducts.size() > 0) {
                mongoTemplate.insertAll(teamProducts);
                //添加消息
                String is_all = data.getString("is_all");
                // News creation is wrapped on its own so a failure there is printed and ignored,
                // leaving the already inserted entries and the success response intact.
                try{
                    TeamNews news = new TeamNews();
                    news.setNews_type("addProduct");
                    news.setTeam_id(team_id);
                    news.setUser_id(user_id);
                    news.setValue_count(teamProducts.size());
                    // The news object is built by serialising TeamNews to text and parsing it
                    // back, then adding the first new entry without its _id as news_value and the
                    // full list as news_values; value_count is the number inserted.
                    JSONObject news_obj = JSON.parseObject(news.toString());
                    JSONObject prod =JSONObject.parseObject(teamProducts.get(0).toString());
                    prod.remove("_id");
                    news_obj.put("news_value",prod);
                    news_obj.put("news_values",teamProducts);
                    teamNewsService.add(new DataRequest().setData(news_obj));
                }catch (Exception e){
                    e.printStackTrace();
                }

                // When is_all is exactly "Y", the remote batch publish is called with
                // parent_team_id set to this team. It receives the whole split id array, including
                // ids that were skipped above.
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

                // This local named log hides the class logger for the rest of this block;
                // log.error in the catch below still reaches the class logger because the local is
                // out of scope there.
                LogOperation log = new LogOperation();
                log.setFunction("团队商品");
                log.setAction("发布");
                log.setCreator(user_id);
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                log.setDesc("传入数据：" + data.toString());
                mongoTemplate.save(log);
            }
            // Reached both when entries were inserted and when every id was skipped, so callers
            // cannot tell from the status whether anything changed.
            JSONObject da = new JSONObject();
            da.put("message", "发布成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da).setMsg("发布成功");
        } catch (Exception e) {
            log.error("create team product error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("商品发布失败");
        }
        return dataResponse;
    }

    /**
     * Publishes or refreshes entries described by a JSON array of objects, each carrying
     * product_id and optionally from_team_product_id, payment_account_id and any of the editable
     * fields. Ids new to the team are built from the cached product and inserted together; ids
     * already present become update statements collected in updateList and sent as one raw update
     * command after the response has been chosen. Only new entries whose cached status is "1" are
     * counted for the news item. Leader-only, as in publish.
     */
    @Override
    public DataResponse publishV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String from_team_id = data.getString("from_team_id");
        // getJSONArray returns null when product_ids is missing; the first size() call then throws
        // inside the try and the catch reports the publish failure.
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
            // count and teamProduct1 follow only new entries with status "1"; teamProduct1 ends up
            // as the last such entry and starts as an empty TeamProduct, so it is never null when
            // the news step reads it.
            int count =0;
            TeamProduct teamProduct1 = new TeamProduct();
            for (int i = 0; i < product_array.size(); i++) {
                JSONObject jsonObject = product_array.getJSONObject(i);
                String product_id = jsonObject.getString("product_id");
                // Defaults to the empty string, so new entries without a source id store "" rather
                // than null in from_team_product_id.
                String team_product_id ="";
                if (StringUtils.isNotNull(jsonObject.getString("from_team_product_id"))) {
                    team_product_id = jsonObject.getString("from_team_product_id");
                }

                String payment_account_id =jsonObject.getString("payment_account_id");
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("team_id", team_id);
                basicDBObject.put("product_id", product_id);
                // findOne decides the branch: null means the team lacks this product and it will
                // be created, otherwise the existing document's _id is used for an update.
                DBObject object = collection_tp.findOne(basicDBObject);
                if (object==null) {
                    Map<String, Object> map = productRedisUtils.getProduct(product_id, true);
                    if (map != null) {
                        log.info(map);
                        String pay_type = "0";
                        // Unlike publish, the new entry takes its status from the cache,
                        // defaulting to "1"; a cached "2" creates the entry off shelf and keeps it
                        // out of the news count.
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
                        // The request item's payment_account_id is the only source of this field
                        // on creation; when absent the field stays unset, leaving room for the
                        // account fallbacks used by choosev2.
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
                        // team_sku_list is parsed as an object mapping a SKU id to a team SKU
                        // document id, the shape mod writes, and team_stock_list as an array of
                        // sku_id/team_id pairs; both arrive from the cache as text.
                        if(StringUtils.isNotNull(map.get("team_sku_list"))){
                            teamProduct.setTeam_sku_list(JSONObject.parseObject(map.get("team_sku_list").toString()));
                        }
                        if(StringUtils.isNotNull(map.get("team_stock_list"))){
                            teamProduct.setTeam_stock_list(JSONArray.parseArray(map.get("team_stock_list").toString()));
                        }
                        log.info(teamProduct);
                        teamProducts.add(teamProduct);
                        // Entries created off shelf are inserted but not announced.
                        if(status.equals("1")){
                            count++;
                            teamProduct1 = teamProduct ;
                            teamProducts_news.add(teamProduct);
                        }

                    }
                }else{


                    // Update path: only a fixed set of keys from the request item is copied, and
                    // each is written with getString, so values such as team_sku_list or
                    // team_stock_list are stored as JSON text rather than as nested documents.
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
                            // category_id is written as an array but does not raise flag, so an
                            // item whose only editable key is category_id queues no update; it is
                            // applied only together with one of the listed string keys.
                            update.set(key, jsonObject.getJSONArray(key));
                        }
                    }
                    // Audit fields are added only when something will change. Each statement
                    // follows the update command's format: q is the _id filter, u the $set
                    // document, upsert false so a vanished entry is not recreated, and multi true,
                    // though an _id filter matches at most one document.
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
            // Outcome: any insert gives success with news and an audit log; no insert and no
            // queued update gives failure; updates alone give success without news or log.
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
            }else if (updateList.isEmpty()) {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("商品发布失败");
            }else {
                JSONObject da = new JSONObject();
                da.put("message", "发布成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da).setMsg("发布成功");
            }
            // The batched update runs after the response is set. ordered true makes the server
            // stop at the first failing statement; the command's result is not read, so only an
            // exception, caught below and turning the response into a failure, changes the
            // outcome.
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

    //团长或团队管理员才可以操作团队商品
    private boolean isLeaderOrAdmin(JSONObject data) {
        // Any value other than "Y" in both flags, including a missing key, denies the operation.
        JSONObject userAuthority = userUtils.getUserAuthority(data);
        return "Y".equals(userAuthority.getString("is_leader")) || "Y".equals(userAuthority.getString("is_admin"));
    }

    /**
     * Sets one commission rule id on the listed products of a team, for leaders or admins.
     * product_ids is a comma-separated string split before the permission check and outside any
     * try, so a missing value throws to the caller. The update is a multi-document $set limited to
     * team_id; entries of other teams, including lower ones, are not touched.
     */
    @Override
    public DataResponse setCommissionRule(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String team_commission_rule_id = data.getString("team_commission_rule_id");
        String product_ids1 = data.getString("product_ids");
        String[] product_ids = product_ids1.split(",");

        if (!isLeaderOrAdmin(data)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长或团队管理员可以操作商品");
            return dataResponse;
        }

        // A missing team_commission_rule_id is written as null, clearing the rule on the matched
        // entries rather than being skipped.
        BasicDBObject update = new BasicDBObject();
        update.put("team_commission_rule_id", team_commission_rule_id);
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);

        BasicDBObject query = new BasicDBObject();
        BasicDBList product_list = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            product_list.add(product_ids[i]);
        }
        query.put("team_id", team_id);
        query.put("product_id", new BasicDBObject("$in", product_list));
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        // upsert false and multi true. getN counts matched documents, so setting the same rule
        // again still succeeds; zero means none of the ids is published in this team, which is
        // reported as failure without an audit log.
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

    /**
     * Changes shelf status for a team's products: "2" takes them off, "1" puts them back, and any
     * other status matches neither branch so an empty response with no status set is returned.
     * Leaders or admins only. Taking off can force descendants off too, marking them is_force_off
     * "Y"; putting on skips entries so marked and can clear the mark below.
     */
    @Override
    public DataResponse updateSatus(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String status = data.getString("status");
        String is_update_childteam=data.getString("is_update_childteam");
        // The comma list is split before the permission check and outside any try, so a missing
        // product_ids throws to the caller.
        String[] product_ids = data.getString("product_ids").split(",");

        if (!isLeaderOrAdmin(data)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长或团队管理员可以操作商品");
            return dataResponse;
        }
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        BasicDBObject update = new BasicDBObject();
        update.put("status", status);
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);
        BasicDBObject query = new BasicDBObject();
        BasicDBList product_list = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            // Duplicate ids are dropped before building the $in list, so "a,a,b" becomes [a, b].
            if(!product_list.contains(product_ids[i])){
                product_list.add(product_ids[i]);
            }
        }
        // The own team is updated first and descendants are touched only if it matched something,
        // so a product this team does not hold never cascades.
        if ("2".equals(status)) {//下架商品
            query.put("team_id", team_id);
            query.put("product_id", new BasicDBObject("$in", product_list));
            WriteResult writeResult = collection_tp.update(query, new BasicDBObject("$set", update), false, true);
            if (writeResult.getN() > 0) {
                // For taking off, a missing is_update_childteam counts as "Y": descendants follow
                // unless the caller sends another value.
                if(is_update_childteam==null){
                    is_update_childteam="Y";
                }
                if("Y".equals(is_update_childteam)){
                    // The returned list is stripped of team_id below, so the own entries, already
                    // updated, are not marked as forced off; BasicDBList.remove(Object) drops only
                    // the first equal element.
                    List<String> teams =teamUtils.getChildTeams(team_id,"Y","Y");
                    BasicDBList team_list = new BasicDBList();
                    for (int i = 0; i < teams.size(); i++) {
                        team_list.add(teams.get(i));
                    }
                    team_list.remove(team_id);
                    if(team_list.size()>0){
                        // The same update document is reused with is_force_off "Y" added, and the
                        // same query has its team_id replaced by the $in list, so descendants
                        // receive status "2", the audit fields and the force-off mark in one
                        // multi-update.
                        update.put("is_force_off", "Y");
                        query.put("team_id", new BasicDBObject("$in", team_list));
                        query.put("product_id", new BasicDBObject("$in", product_list));
                        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
                        collection_tp.update(query, new BasicDBObject("$set", update), false, true);
                    }
                }
                JSONObject da = new JSONObject();
                da.put("message", "设置成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "设置失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("设置失败");
            }
        } else if ("1".equals(status)) {//上架商品
            query.put("team_id", team_id);
            query.put("product_id", new BasicDBObject("$in", product_list));
            query.put("is_force_off", new BasicDBObject("$ne", "Y"));
            log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
            WriteResult writeResult = collection_tp.update(query, new BasicDBObject("$set", update), false, true);
            if (writeResult.getN() > 0) {
                // Here the cascade runs only when is_update_childteam is explicitly "Y"; absence
                // means no cascade, the opposite default of the take-off branch.
                if (is_update_childteam != null && "Y".equals(is_update_childteam)) {
                    // The list is not stripped of team_id here; each listed team's entries get
                    // status "1" and is_force_off "N", whatever their own earlier state was.
                    List<String> teams =teamUtils.getChildTeams(team_id,"Y","Y");
                    if(teams.size()>0){
                        BasicDBList team_list = new BasicDBList();
                        for (int i = 0; i < teams.size(); i++) {
                            team_list.add(teams.get(i));
                        }
                        BasicDBObject update1 = new BasicDBObject();
                        update1.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
                        update1.put("status", status);
                        update1.put("modifier_id", user_id);
                        update1.put("is_force_off", "N");
                        BasicDBObject query1 = new BasicDBObject();
                        query1.put("team_id", new BasicDBObject("$in", team_list));
                        query1.put("product_id", new BasicDBObject("$in", product_list));
                        log.info("update1>>" + update1 + ">>>>>>>>>query1>>>>>>>" + query1);
                        collection_tp.update(query1, new BasicDBObject("$set", update1), false, true);
                    }
                }

                JSONObject da = new JSONObject();
                da.put("message", "设置成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
                try {

                    // The own-team query is run again after the update to collect the entries now
                    // on shelf for a news item; _id is removed before fastjson maps each document
                    // to TeamProduct.
                    List<TeamProduct> teamProducts=new ArrayList<>();
                    DBCursor cursor=collection_tp.find(query);
                    while (cursor.hasNext()){
                        DBObject object= cursor.next();
                        object.removeField("_id");
                        TeamProduct teamProduct = JSON.parseObject(object.toString(),TeamProduct.class);
                        teamProducts.add(teamProduct);
                    }
                    TeamNews news=new TeamNews();
                    news.setNews_type("addProduct");
                    news.setTeam_id(team_id);
                    news.setUser_id(user_id);
                    // get(0) throws when the re-query finds nothing; the surrounding catch prints
                    // the exception, so news failures never change the success response.
                    news.setNews_value(teamProducts.get(0));
                    news.setValue_count(teamProducts.size());
                    news.setNews_values(teamProducts);
                    teamNewsService.add(new DataRequest().setData(JSON.parseObject(news.toString())));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only the put-on path writes an audit log; taking products off writes none.
                LogOperation log = new LogOperation();
                log.setFunction("团队商品");
                log.setAction("上下架");
                //记录使用期间创建用户的名称id等信息
                log.setCreator(user_id);
                //记录使用期间创建的时间
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                //记录请求参数
                log.setDesc("传入数据：" + data.toString());
                //记录日志入库
                mongoTemplate.save(log);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "商品已从上级团队下架");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("商品已从上级团队下架");
            }
        }
        return dataResponse;
    }

    /**
     * Assigns payment_account_id to the listed products of a team and flags it as set on the team
     * itself. Only an explicit is_leader "N" is refused, so a missing flag passes, unlike publish.
     * After a matched update, the audit log and a remote batch publish run on a new thread, so the
     * success response returns before either finishes and their errors are only logged.
     */
    @Override
    public DataResponse setPaymentAccount(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String payment_account_id = data.getString("payment_account_id");
        String[] product_ids = data.getString("product_ids").split(",");
        JSONObject userAuthority = userUtils.getUserAuthority(data);
        String is_leader = userAuthority.getString("is_leader");
        if ("N".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长可以更改收款账户");
            return dataResponse;
        }
        BasicDBObject update = new BasicDBObject();
        update.put("payment_account_id", payment_account_id);
        // is_self_payment_account "Y" marks that the account was chosen on this team's entry
        // directly.
        update.put("is_self_payment_account", "Y");
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);
        BasicDBObject query = new BasicDBObject();
        BasicDBList basicDBList = new BasicDBList();
        // The same ids are kept in a JSONArray because the remote call below takes product_ids as
        // an array, not the comma text.
        JSONArray product_id_array = new JSONArray();
        for (int i = 0; i < product_ids.length; i++) {
            basicDBList.add(product_ids[i]);
            product_id_array.add(product_ids[i]);
        }
        query.put("team_id", team_id);
        query.put("product_id", new BasicDBObject("$in", basicDBList));
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        WriteResult writeResult = mongoTemplate.getCollection("def_team_product").update(query, new BasicDBObject("$set", update), false, true);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "设置成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);

            // The thread reads user_id, team_id, data and the arrays captured from this call;
            // inside run, log first names the LogOperation, while in the catch it is the class
            // logger again.
            Runnable batch_publish=new Runnable() {
                @Override
                public void run() {
                    try{
                        LogOperation log = new LogOperation();
                        log.setFunction("团队商品");
                        log.setAction("设置收款账户");
                        //记录使用期间创建用户的名称id等信息
                        log.setCreator(user_id);
                        //记录使用期间创建的时间
                        log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                        //记录请求参数
                        log.setDesc("传入数据：" + data.toString());
                        //记录日志入库
                        mongoTemplate.save(log);
                            JSONObject object = new JSONObject();
                            object.put("user_id", user_id);
                            object.put("parent_team_id", team_id);
                            object.put("product_ids", product_id_array);
                            object.put("is_batch_set", "Y");
                            object.put("is_notice", "N");
                            object.put("is_create", "N");
                            // The caller's dataRequest is reused: its data is replaced by the
                            // batch payload and the same object is sent, so any other fields it
                            // carries go out with it.
                            dataRequest.setData(object);
                            teamService.getData("/teamProduct/batchPublishTeamProduct",dataRequest);
                      }catch (Exception e) {
                        log.info("-------",e);
                    }
                }
            };
            // Starting the thread is guarded so a failure to start is logged while the already
            // built success response still goes back.
            try {
                Thread t = new Thread(batch_publish);
                t.start();
            }catch (Exception e){
                log.error(" error:" + e.getLocalizedMessage(), e);
            }

        } else {
            JSONObject da = new JSONObject();
            da.put("message", "设置失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("设置失败");
        }
        return dataResponse;
    }

    /**
     * Deletes the listed products from def_team_product. With team_id, leaders or admins delete
     * either across the list from getChildTeams (is_update_childteam "Y", the default) or only
     * from team_id; afterwards the entries of a team list, the same one or a fresh getChildTeams
     * result when none was fetched, get is_force_off reset to "N". Without team_id no authority
     * lookup is made, the products are removed from every team, and only this branch saves an
     * audit log.
     */
    @Override
    public DataResponse remove(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String[] product_ids = data.getString("product_ids").split(",");
        String is_update_childteam = data.getString("is_update_childteam");
        // A missing is_update_childteam means the delete cascades.
        if(is_update_childteam==null){
            is_update_childteam="Y";
        }
        log.info("remove>>>>>user_id" + user_id + ">>>>>>>>>team_id>>>>>>>" + team_id + ">>>>>>product_ids>>>>>" + product_ids);
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        BasicDBList product_list = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            // Duplicate ids are dropped so the $in list holds each id once.
            if(!product_list.contains(product_ids[i])){
                product_list.add(product_ids[i]);
            }
        }
        // This branch on team_id decides whether any permission check happens at all.
        if (StringUtils.isNotNull(team_id)) {
            JSONObject userAuthority = userUtils.getUserAuthority(data);
            String is_leader = userAuthority.getString("is_leader");
            String is_admin = userAuthority.getString("is_admin");
            List<String> teams=null;
            if (!"Y".equals(is_admin) && !"Y".equals(is_leader)) {
                JSONObject da = new JSONObject();
                da.put("message", "没有删除商品权限");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("没有删除商品权限");
            } else {
                BasicDBObject basicDB = new BasicDBObject();
                // When cascading, only the ids in the getChildTeams result are matched; team_id
                // itself is affected only if that list contains it.
                if("Y".equals(is_update_childteam)){
                    teams = teamUtils.getChildTeams(team_id, "Y", "Y");
                    BasicDBList team_list = new BasicDBList();
                    for (int i = 0; i < teams.size(); i++) {
                        team_list.add(teams.get(i));
                    }
                    basicDB.put("team_id", new BasicDBObject("$in", team_list));
                }else{
                    basicDB.put("team_id", team_id);
                }
                basicDB.put("product_id", new BasicDBObject("$in", product_list));
                log.info("删除团队商品查询条件 query:" + basicDB);
                // remove returns a WriteResult whose getN is the number of deleted documents; zero
                // gives a failure response.
                WriteResult writeResult = collection_tp.remove(basicDB);
                if (writeResult.getN() > 0) {
                    JSONObject da = new JSONObject();
                    da.put("message", "删除成功");
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
                    // teams is still null when the delete did not cascade, so a second
                    // getChildTeams call with "N","N" supplies the list whose force-off marks are
                    // cleared.
                    if(teams==null){
                        teams=teamUtils.getChildTeams(team_id,"N","N");
                    }
                    if(teams.size()>0){
                        BasicDBList team_list = new BasicDBList();
                        for (int i = 0; i < teams.size(); i++) {
                            team_list.add(teams.get(i));
                        }
                        // The reset clears is_force_off but leaves status as it is, so entries
                        // previously forced off stay off until updateSatus puts them back on,
                        // which the cleared mark now allows.
                        BasicDBObject update1 = new BasicDBObject();
                        update1.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
                        update1.put("modifier_id", user_id);
                        update1.put("is_force_off", "N");
                        BasicDBObject query1 = new BasicDBObject();
                        query1.put("team_id", new BasicDBObject("$in", team_list));
                        query1.put("product_id", new BasicDBObject("$in", product_list));
                        log.info("update1>>" + update1 + ">>>>>>>>>query1>>>>>>>" + query1);
                        collection_tp.update(query1, new BasicDBObject("$set", update1), false, true);
                    }
                } else {
                    JSONObject da = new JSONObject();
                    da.put("message", "删除失败");
                   dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("删除失败");
                }
            }
        } else {
            // No authority lookup here: every team's entry for these products is removed.
            BasicDBObject basicDB = new BasicDBObject();
            basicDB.put("product_id", new BasicDBObject("$in", product_list));
            WriteResult writeResult = collection_tp.remove(basicDB);
            if (writeResult.getN() > 0) {
                JSONObject da = new JSONObject();
                da.put("message", "删除成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
                LogOperation log = new LogOperation();
                log.setFunction("团队商品");
                log.setAction("删除");
                //记录使用期间创建用户的名称id等信息
                log.setCreator(user_id);
                //记录使用期间创建的时间
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                //记录请求参数
                log.setDesc("传入数据：" + data.toString());
                //记录日志入库
                mongoTemplate.save(log);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "删除失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("删除失败");
            }
        }
        return dataResponse;
    }

    //修改团队商品
    @Override
    public DataResponse mod(DataRequest dataRequest) {
        // Edits price and stock of one team entry, for callers whose is_leader is not the explicit
        // "N". The entry is read first; a price that differs from the currently resolved one is
        // stored on the entry and, when a SKU is known, in def_team_sku with a pointer in
        // team_sku_list. A stock value appends a manualSet ProductStock record and registers this
        // team in team_stock_list. If anything changed, the entry is updated and the same product
        // is sent to the remote batch publish on a new thread.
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
        // Only an explicit "N" is refused; a missing or other flag lets the edit proceed.
        if ("N".equals(is_leader)) {
            dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("只有团长可以更改");
            return dataResponse;
        }
        BasicDBObject query = new BasicDBObject();
        query.put("team_id",team_id);
        query.put("product_id",product_id);
        // The query built here is reused for the final update, so the write targets exactly the
        // entry checked for existence.
        DBObject team_product = mongoTemplate.getCollection("def_team_product").findOne(query);
        if (team_product==null){
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setId(dataRequest.getId()).setMsg("团队商品不存在");
        }

        // Without sku_id, getProductSkuId supplies one only when the product has exactly one SKU;
        // otherwise sku_id stays empty and a price change is stored on the entry alone.
        if (StringUtils.isNull(sku_id)) {
            sku_id = getProductSkuId(product_id);
        }
        BasicDBObject update = new BasicDBObject();
        BasicDBObject basicDBObject = new BasicDBObject();
        if (StringUtils.isNotNull(team_product_price)){
            // Comparison is by text against the currently resolved price. Example: current "12.5"
            // and requested "12.50" differ as strings, so the price is rewritten and is_self_price
            // set even though the amount is the same.
            String old_team_product_price = getTeamSkuPrice(team_id, product_id, sku_id, null);
            System.out.println("==========old_team_product_price" + old_team_product_price + "=====team_product_price" + team_product_price);
            if (!old_team_product_price.equals(team_product_price)){
                basicDBObject.put("team_product_price",team_product_price);
                basicDBObject.put("is_self_price", "Y");
                //更新团队sku价格
                if (StringUtils.isNotNull(sku_id)){
                    // A def_team_sku record is created for this team and SKU if none exists,
                    // otherwise its price is updated; either way its _id is what team_sku_list
                    // maps the SKU to, and getTeamSkuPrice follows that pointer.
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
                    // The stored team_sku_list is loaded and extended, so pointers for other SKUs
                    // survive. Example: {"s1": A} plus SKU "s2" pointing to B gives {"s1": A,
                    // "s2": B}.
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
            // parseInt runs outside any try; a non-numeric stock value throws to the caller after
            // the price work above may already be written to def_team_sku.
            int team_product_stock_num = Integer.parseInt(team_product_stock);
            ProductStock productStock = new ProductStock();
            productStock.setSku_id(sku_id);
            productStock.setProduct_id(product_id);
            productStock.setTeam_id(team_id);
            productStock.setStock_num(team_product_stock_num);
            productStock.setCreated_date(TimeUtils.getTime(System.currentTimeMillis()));
            productStock.setCreator_id(user_id);
            productStock.setType("manualSet");
            // Each call appends a new stock record rather than replacing one, and getTeamSkuStock
            // sums these records, so the number sent is added to the total. Example: two calls
            // with 10 and 5 give a manual total of 15.
            mongoTemplate.insert(productStock);
            JSONArray team_stock_list = new JSONArray();
            JSONArray team_stock_list_new = new JSONArray();
            if (StringUtils.isNotNull(team_product.get("team_stock_list"))) {
                team_stock_list = JSONArray.parseArray(team_product.get("team_stock_list").toString());
            }
            // The stock record above keeps the empty sku_id, while team_stock_list uses "default";
            // getTeamSkuStock maps an empty SKU to "default" the same way and then drops the SKU
            // filter.
            if (StringUtils.isNull(sku_id)){
                sku_id = "default";
            }
            boolean flag = true;
            // An existing item for this SKU is re-pointed to this team; the others are copied
            // unchanged. Example: [{sku_id:"a",team_id:"T1"}] with SKU "b" and team "T2" gives
            // [{a,T1},{b,T2}]; with SKU "a" it gives [{a,T2}].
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

        // basicDBObject stays empty when the price equals the current one and no stock was sent;
        // then nothing is written and success is returned.
        if (basicDBObject.size()>0){
            basicDBObject.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
            basicDBObject.put("modifier_id",user_id);
            update.put("$set",basicDBObject);
            log.info("update>>"+update+">>>>>>>>>query>>>>>>>"+query);
            // A matched count of zero is reported as failure and skips the cascade.
            WriteResult writeResult = mongoTemplate.getCollection("def_team_product").update(query, update, false, true);
            if (writeResult.getN() > 0){
               //启动批量设置团队商品信息异步操作
                Runnable batch_publish = new Runnable() {
                    @Override
                    public void run() {
                        // The remote batch call receives only this product; the caller's
                        // dataRequest is reused with its data replaced, and failures are only
                        // logged because the response is already decided.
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
                    Thread t = new Thread(batch_publish);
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

    /**
     * Paged list of one team's entries, each merged with cached product data. page_num is
     * zero-based and page_size must be positive: both are unboxed from getInteger, so a missing
     * value throws, and a zero page_size reaches the modulo below and throws ArithmeticException.
     * Optional filters are combined with AND; the result holds list, page_num, page_size, pages
     * and count as strings.
     */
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
        // With sort_type present, is_desc must also be present and numeric (1 or -1 as a MongoDB
        // sort direction); only "bySales" adds a sort key, so any other sort_type leaves the order
        // to the server. Without sort_type, _id descending lists the newest entries first, since
        // ObjectIds begin with their creation time.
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
            // sku_no matches case-insensitively and product_name case-sensitively; in both the
            // search text is used as a regular expression.
            basicDBList.add(new BasicDBObject("sku_no", new BasicDBObject("$regex", search_value).append("$options", "i")));
            basicDBList.add(new BasicDBObject("product_name", new BasicDBObject("$regex", search_value)));
            basicDB.put("$or", basicDBList);
        }
        // Category names are turned into category ids through ProductCategory; unknown names are
        // dropped, and if none is known the $in list is empty and nothing matches.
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
        // An explicit category_id array writes the same key and so replaces any filter built from
        // class_name.
        if (StringUtils.isNotNull(category_id)) {
            if (category_id.size() > 0) {
                basicDB.put("category_id", new BasicDBObject("$in", category_id));
            }
        }
        // price_value has the form "min,max"; both bounds stay strings, and a value without a
        // comma throws ArrayIndexOutOfBoundsException.
        if (StringUtils.isNotNull(price_vale)) {
            String[] strings = price_vale.split(",");
            String min = strings[0];
            String max = strings[1];
            basicDB.put("product_price", new BasicDBObject("$gte", min).append("$lte", max));
        }

        if(StringUtils.isNotNull(status)) {
            basicDB.put("status", status);
        }

        // numericOrdering makes digit runs compare as numbers in string comparisons and sorting.
        // Example: with it, "80" falls between "9" and "100", so the string price range above
        // compares numerically against prices stored as strings.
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
        // count() ignores skip and limit, so it is the total of matching entries. Example: 45
        // matches with page_size 20 give pages 3; 40 matches give 2.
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
            // The stored entry is passed in so getTeamSkuPrice does not re-read the cache; an
            // empty sku_id lets it use the product's single SKU when there is one.
            team_product_price = getTeamSkuPrice(team_id, product_id, "", JSONObject.parseObject(JSON.toJSONString(object)));
            Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
            if (map1 != null) {
                String corp_code = map1.get("corp_code") != null ?map1.get("corp_code").toString():"";
                // Available stock is the cached stock_num minus the cached qty, computed in double
                // arithmetic. Example: stock_num "100" and qty 5 give "95.0". Without a cached
                // stock_num the field is "".
                String stock_num = map1.get("stock_num") != null ?map1.get("stock_num").toString():"";
                Double num_sales = map1.get("qty") != null ?Double.parseDouble(map1.get("qty").toString()):0d;
                map1.put("num_sale", String.valueOf(num_sales));
                if (StringUtils.isNotNull(stock_num)) {
                    stock_num = Integer.parseInt(stock_num)-num_sales+"";
                    map1.put("stock_num",stock_num);
                }
                // A cached first_image_url becomes a one-element product_image_url array,
                // replacing any list the cache held; otherwise the empty key is dropped, and an
                // empty image array is removed next.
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
                // The team price falls back to the cached product_price, and that resolved value
                // is what the row reports as product_price.
                String product_price = map1.get("product_price").toString();
                if (StringUtils.isNull(team_product_price)){
                    team_product_price = product_price;
                }

                // The commission scale is fixed at zero here, so commission is always "0"
                // (DecimalFormat "#.##" prints zero as "0").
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
                // The promotion is checked remotely: a non-"1" activity status removes the id,
                // status "1" sets join_activity_type "PA", and a reply that is not SUCCESS leaves
                // the id in place without a type.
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

                // An active seckill activity with status "1" for the product overrides
                // join_activity_type with "SA" even when a promotion was found.
                SeckillActivity seckillActivity = mongoTemplate.findOne(
                        Query.query(Criteria.where("product_id").is(product_id)
                                .and("is_active").is("Y")
                                .and("status").in(new String[]{"1"}))
                        , SeckillActivity.class);
                if(null!=seckillActivity) {
                    map1.put("activity_info", seckillActivity);
                    map1.put("join_activity_type", "SA");
                }
                // Rows whose product is missing from the cache never reach the list but remain in
                // count, so a page can be shorter than page_size.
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
        String now = new SimpleDateFormat(TimeUtils.DATETIME_FORMAT_DATE).format(new Date());
        log.info("测试环境调试:"+now);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Returns the manual stock adjustments of a product, newest first. getIntValue yields 0 for
     * missing paging values, and limit(0) means no limit in MongoDB, so missing paging returns
     * every matching record. team_id, corp_code and sku_id narrow the search only when present.
     */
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
            // Without sku_id, the product's single SKU is used if it has exactly one; otherwise
            // the query spans all SKUs.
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
            // The server applies the sort before skip and limit, whatever order these calls are
            // chained in.
            DBCursor dbCur = collection.find(basicDBObject).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("created_date", -1));
            JSONArray array = new JSONArray();
            while (dbCur.hasNext()){
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                // The stored type "manualSet" is replaced by a display label on each returned row;
                // the list is returned under the key message.
                map.put("type", "人工调整");
                array.add(map);
            }

            JSONObject object = new JSONObject();
            object.put("message",array);
        return new DataResponse().setStatus(Status.SUCCESS).setData(object).setCode("0");
    }

    /**
     * Returns one team entry from the cache, enriched with its resolved price and three stock
     * figures. A cache error is logged and reported as a failure naming the team and product ids.
     * Price and stock are computed from the cached entry already loaded, so no second cache read
     * is made.
     */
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
                // getProductTeam returning null makes remove throw; the catch logs it and the null
                // check below reports the failure.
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
            // sku_id may be empty; both helpers then try the product's single SKU.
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

    @Override
    public DataResponse querySingle(DataRequest dataRequest) {
        // Looks up a team entry in the cache by its id; missing data, a missing id, a cache error
        // or an empty result each give a FAILED response.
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
        // Paged product picker. type "team_product" lists this team's on-shelf entries with a
        // commission derived from the caller's grade; "user_product" and "corp_product" list
        // active rows of def_product; any other type, including none, applies no owner filter and
        // lists every active product. When join_team_id is given, products already held by that
        // team are excluded in both modes. Paging works as in query: zero-based page_num, positive
        // page_size required.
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
        // Every product id held by join_team_id goes into a $nin list, so the picker only shows
        // products that team lacks.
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
            // The caller's grade in this team comes from a remote call and selects which grade
            // entry of each rule applies.
            String grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
            //轮询分佣规则
            BasicDBObject object_rule = new BasicDBObject();
            object_rule.put("team_id", team_id);
            object_rule.put("grades.grade_id", grade_id);
            // $unwind emits one document per grade entry of each rule, and $match keeps this
            // team's rules at the caller's grade, so each result has grades as a single object
            // holding that grade's grade_scale.
            AggregationOutput output = collection_rule.aggregate(new BasicDBObject("$unwind", "$grades")
                    , new BasicDBObject("$match", object_rule)
            );
            Iterable<DBObject> it = output.results();
            Iterator<DBObject> iterator = it.iterator();
            ArrayList arrayList = MongodbUtil.iteratorToArray(iterator);
            basicDB.put("team_id", team_id);

            DBObject sort_obj = new BasicDBObject("created_date", -1);
            if (StringUtils.isNotNull(search_value)) {
                // Pattern.quote makes the search text literal, and $options "i" makes the match
                // case-insensitive.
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
            // "Y" keeps entries flagged is_online_pay "Y", or unflagged ones whose pay_type is "1"
            // or "0"; "N" keeps entries whose flag is not "Y", or unflagged ones whose pay_type is
            // not "1". Other values add no filter.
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
            // Only on-shelf entries are offered in this mode.
            basicDB.put("status", "1");
            Collation collation = Collation.builder().numericOrdering(true).locale("zh").build();
            log.info(basicDB);
            DBCursor dbCur = collection.find(basicDB).sort(sort_obj).skip(page_num * page_size)
                    .limit(page_size).setCollation(collation);
            count = dbCur.count();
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
                    // The rule whose _id equals the entry's team_commission_rule_id supplies the
                    // scale; without a match it stays 0. Example: grade_scale 0.1 and price "25"
                    // give commission "2.5".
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
                    // The cached product must carry creator_id; the creator's user_name replaces
                    // the default name when the user is found.
                    String creator_id = map1.get("creator_id").toString();
                    JSONObject user = userUtils.getUser(creator_id, false);
                    String user_name = "微淘客用户";
                    if (user != null && user.containsKey("user_name")) {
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
                // "user_product" lists the user's own products that have no corporate code;
                // corp_code $in [null, ""] matches an absent, null or empty value.
                basicDB.put("user_id", user_id);
                BasicDBList corp_list = new BasicDBList();
                corp_list.add(null);
                corp_list.add("");
                basicDB.put("corp_code", new BasicDBObject("$in", corp_list));
            } else if ("corp_product".equals(type))//企业商品
            {
                // corp_code comes straight from the request; a missing one becomes a null filter,
                // which MongoDB also matches against documents without the field.
                String corp_code = data.getString("corp_code");
                basicDB.put("corp_code", corp_code);
            }
            // Only active products are offered in both plain-product modes.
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
            // Same paging as the team mode but over def_product; rows are returned as stored, with
            // _id moved to id.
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
                if (user != null && user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("creator_name", user_name);
                // team_product_id is "" to mark a plain product that is not a team entry.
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

    /**
     * 按类型查询团队商品或普通商品列表，支持筛选、排序与分页，并补充价格、图片、创建者与活动信息
     */
    @Override
    public DataResponse choosev2(DataRequest dataRequest) {
        // Compared with choose, the team mode adds sorting by sales, sku_no search, category and
        // pay_type filters, a can_bankroll filter, the lowest active SKU price and a payment
        // account resolved per row; the plain-product mode also requires on_sale 1, searches
        // product_no, parses price bounds as numbers and returns image URLs passed through
        // getAuthURLA. Paging preconditions are the same as in query.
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
            // The grade from teamAgent picks the grade entry used for commission, as in choose.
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

            // The team's fallback account comes from getHierarchyPaymentAccount; any failure is
            // logged and leaves it empty, so rows then fall back further.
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
            // Kept separately because payment_account_id is reassigned per row and must restart
            // from the team value each time.
            String team_payment_account_id = payment_account_id;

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
                // Both sku_no and product_name are matched literally and case-insensitively;
                // either one matching is enough.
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
                // class_name and category_id both write category_id, so an explicit category_id
                // array wins when both are sent.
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

            // pay_type accepts a comma list; for example "0,1" keeps entries whose pay_type is "0"
            // or "1".
            if (StringUtils.isNotNull(pay_type)) {
                String[] strings = pay_type.split(",");
                basicDB.put("pay_type", new BasicDBObject("$in", strings));
            }

            // 新增可垫资的商品
            if (StringUtils.isNotNull(trade_type)) {
                // "bankroll" restricts the list to products marked can_bankroll "Y" and active in
                // def_product. The id list goes under $and so it can coexist with the product_id
                // $nin key added next.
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
            count = dbCur.count();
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
                // Account order for a row: the entry's own payment_account_id, else the team
                // fallback, else the account of the product's corporation, else the creator's
                // account.
                payment_account_id = team_payment_account_id;
                if (StringUtils.isNotNull(map.get("payment_account_id"))) {
                    payment_account_id = map.get("payment_account_id").toString();
                }

                // 获取团队商品中的价格
                String team_product_price = getTeamSkuPrice(team_id, product_id, "", JSONObject.parseObject(JSON.toJSONString(object)));
                // 获取商品信息
                Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
                // 获取最低价
                DBCursor temp_cursor = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("product_id", product_id).append("is_active", "Y")).sort(new BasicDBObject("price", 1));
                // The cheapest active SKU by ascending price fills lowest_product_price; with no
                // SKU it stays "".
                if (map1 != null) {
                    map1.put("lowest_product_price", "");
                    if (temp_cursor.hasNext()) {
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
                    // The corporate lookup matches PaymentAccount.corp_id against the product's
                    // corp_code; only products without a corp_code fall to the creator lookup.
                    if (StringUtils.isNull(payment_account_id)) {
                        if (StringUtils.isNotNull(corp_code)) {
                            Query query = new Query().addCriteria(Criteria.where("corp_id").is(corp_code));
                            PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
                            if (paymentAccount != null)
                                payment_account_id = paymentAccount.get_id().toString();
                        } else {
                            if (StringUtils.isNull(payment_account_id)) {
                                Query query = new Query().addCriteria(Criteria.where("creator_id").is(map1.get("creator_id")));
                                PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
                                if (paymentAccount != null)
                                    payment_account_id = paymentAccount.get_id().toString();
                            }
                        }
                    }
                    String creator_id = map1.get("creator_id").toString();
                    JSONObject user = userUtils.getUser(creator_id, false);
                    String user_name = "微淘客用户";
                    if (user != null && user.containsKey("user_name")) {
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
                    // As in query, an active seckill activity overrides join_activity_type with
                    // "SA".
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
                // "user_product" keeps the user's products with no corporate code, matched as
                // absent, null or "".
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
            // on_sale is compared with the number 1, so a stored string "1" does not match.
            basicDB.put("on_sale", 1);
            if (StringUtils.isNotNull(search_value)) {
                // Literal, case-insensitive match on product_name or product_no.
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
                // Here the bounds are parsed as doubles, so the comparison is numeric; a
                // non-numeric bound throws NumberFormatException.
                basicDB.put("product_price", new BasicDBObject("$gte", Double.parseDouble(min)).append("$lte", Double.parseDouble(max)));
            }

            if (StringUtils.isNotNull(pay_type)) {
                String[] strings = pay_type.split(",");
                basicDB.put("pay_type", new BasicDBObject("$in", strings));
            }

            // 新增可垫资的商品
            if (StringUtils.isNotNull(trade_type)) {
                if ("bankroll".equals(trade_type)) {
                    // In this mode the bankroll flag is read directly from the product row.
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
            // Same sorting rule as the team mode: bySales sorts by qty with is_desc as direction,
            // otherwise newest created_date first.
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
                // The SKU lookup here keys on the product row's _id, whereas the team mode keys on
                // the entry's product_id field.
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
                if (user != null && user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("creator_name", user_name);
                map.put("team_product_id", "");

                // 处理商品图片地址
                String first_image_url = String.valueOf(map.get("first_image_url"));
                // A present first_image_url is replaced by its getAuthURLA result; otherwise the
                // key is removed.
                if (StringUtils.isNotNull(first_image_url)) {
                    map.put("first_image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
                } else {
                    map.remove("first_image_url");
                }
                // The returned product_image_url is rebuilt: the first image, if any, comes first,
                // then every stored image with each image_url passed through getAuthURLA. Example:
                // first image "a.png" and stored [b.png] give [signed a.png, signed b.png].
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
                }
                map.put("product_image_url", product_image_url);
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
                // The seckill lookup also uses the row's _id as the product id.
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

	@Override
	public DataResponse teamList(DataRequest dataRequest) {
		// Lists, page by page, the teams returned for the user, each with the user's role in it,
		// the number of its on-shelf entries, the newest entry's created_date and that entry's
		// first picture. Two summary cards may follow: corporate products for users with a
		// corp_code and role_type "R4000", and the user's own non-corporate products unless
		// corp_code is "C10055" or role_type is "R4000".
		long start = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();

		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		String user_id = data.getString("user_id");
		String name = data.getString("team_name");
		int page_num = data.getInteger("page_num");
		int page_size = data.getInteger("page_size");
		String trade_type = data.getString("trade_type");
		DBCollection collection_team = mongoTemplate.getCollection("def_team");

		DBCollection collection_tproduct = mongoTemplate.getCollection("def_team_product");
		DBCollection collection_product = mongoTemplate.getCollection("def_product");
		DBCollection collection_user = mongoTemplate.getCollection("def_user");
		BasicDBList dbList = new BasicDBList();

		JSONObject param_user = new JSONObject();
		param_user.put("user_id", user_id);

		// The remote reply's list holds team ids as strings; each becomes an ObjectId, so a value
		// that is not a valid hex id throws IllegalArgumentException.
		JSONArray teams = teamAgent.getData(param_user,"/team/queryAllTeamWithNothing").getJSONArray("list");

		if (teams.size() > 0) {
			for (int i = 0; i < teams.size(); i++) {
				dbList.add(new ObjectId(teams.getString(i)));
			}
		}

		int pages = 0;
		int count = 0;
		JSONArray team_pro = new JSONArray();
		// When the user has no teams the list is empty and pages and count stay 0, but the summary
		// cards are still built.
		if (dbList.size() > 0) {
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("_id", new BasicDBObject("$in", dbList));
			if (StringUtils.isNotNull(name)) {
				basicDBObject.put("name", new BasicDBObject("$regex", name));
			}
			// "bankroll" requires trade_type.bankroll "Y". Any other value X keeps teams whose
			// trade_type.X is "Y" or that have no trade_type at all.
			if (StringUtils.isNotNull(trade_type)) {
				if ("bankroll".equals(trade_type)) {
					basicDBObject.put("trade_type.bankroll", "Y");
				} else {
					BasicDBList or = new BasicDBList();
					BasicDBObject trade_n = new BasicDBObject("trade_type." + trade_type, "Y");
					BasicDBObject trade_null = new BasicDBObject("trade_type", null);
					or.add(trade_n);
					or.add(trade_null);
					basicDBObject.put("$or", or);

				}
			}
			// Teams are sorted by name descending; count ignores skip and limit, giving the total
			// used for pages.
			DBCursor dbCursor = collection_team.find(basicDBObject).sort(new BasicDBObject("name", -1))
					.skip(page_num * page_size).limit(page_size);
			count = dbCursor.count();
			if (count % page_size == 0) {
				pages = count / page_size;
			} else {
				pages = count / page_size + 1;
			}
			while (dbCursor.hasNext()) {
				JSONObject object = new JSONObject();
				DBObject object1 = dbCursor.next();
				String team_id = object1.get("_id").toString();
				object.put("team_id", team_id);
				object.put("team_name", object1.get("name"));
				// Role order: leader if the user is the team's leader, else admin if the user is
				// listed in admins, else member.
				String authority = "member";
				if (user_id.equals(object1.get("leader").toString())) {
					authority = "leader";
				}else{
					if (object1.get("admins") != null
							&& !JSONArray.parseArray(object1.get("admins").toString()).isEmpty()
							&& JSONArray.parseArray(object1.get("admins").toString()).contains(user_id)) {
							authority = "admin";
					}
				}
				object.put("team_authority", authority);
				int tp_count = 0;
				String max_ct = "";
				List<String> pictures = new ArrayList<>();
				BasicDBObject match = new BasicDBObject();
				match.put("team_id", team_id);
				match.put("status", "1");
				// limit(1) fetches only the newest on-shelf entry, while count still reports all
				// of them. Example: 7 on-shelf entries give product_count 7, a last_time from the
				// newest one and at most one picture.
				DBCursor dbCursor1 = collection_tproduct.find(match).sort(new BasicDBObject("created_date", -1))
						.limit(1);

				tp_count = dbCursor1.count();
				int i = 0;
				while (dbCursor1.hasNext()) {
					DBObject dbObject = dbCursor1.next();
					if (i == 0) {
						max_ct = dbObject.get("created_date").toString();
					}
					Map<String, Object> map = productRedisUtils.getProduct(dbObject.get("product_id").toString(), true);
					if(map != null){
						if(StringUtils.isNotNull(map.get("product_image_url"))){
							JSONArray jsonArray = JSONArray.parseArray(map.get("product_image_url").toString());
							if(jsonArray.size()>0){
								pictures.add(jsonArray.getJSONObject(0).get("image_url").toString());
							}
						}
					}

					i++;
				}
				object.put("product_count", tp_count);
				object.put("last_time", max_ct);
				object.put("pictures", pictures);
				team_pro.add(object);

			}
		}

		// 企业商品
		String corp_max_ct = "";
		int corp_tp_count = 0;
		List<String> corp_pictures = new ArrayList<>();
		String corp_code="";
		DBObject user_obj = collection_user.findOne(new BasicDBObject("user_id", user_id));
		String role_type = "";
		// The corporate card needs a user record with a non-empty corp_code and a role_type equal
		// to "R4000".
		if (user_obj != null && user_obj.containsField("corp_code") && StringUtils.isNotNull(user_obj.get("corp_code"))) {
			BasicDBObject match = new BasicDBObject();
			corp_code = user_obj.get("corp_code").toString();
			if (user_obj.containsField("role_type") && StringUtils.isNotNull(user_obj.get("role_type"))){
				role_type = user_obj.get("role_type").toString();
				if ("R4000".equals(role_type)) {
					match.put("corp_code", corp_code);
					match.put("on_sale", 1);
					// Same newest-first pattern over def_product for the corporation's on_sale 1
					// products; last_time here is modified_date and stays empty when the newest
					// row lacks it.
					DBCursor dbCursor = collection_product.find(match).sort(new BasicDBObject("created_date", -1))
							.limit(1);
					corp_tp_count = dbCursor.count();
					int i = 0;
					while (dbCursor.hasNext()) {
						DBObject dbObject = dbCursor.next();
						if (i == 0 && dbObject.containsField("modified_date")) {
							corp_max_ct = dbObject.get("modified_date").toString();
						}
						if (null != dbObject.get("product_image_url")) {
							JSONArray jsonArray = JSONArray.parseArray(dbObject.get("product_image_url").toString());
							if (null != jsonArray && jsonArray.size() > 0) {
								corp_pictures.add(jsonArray.getJSONObject(0).get("image_url").toString());
							}
						}
						i++;
					}
					JSONObject corp_product = new JSONObject();
					corp_product.put("product_count", corp_tp_count);
					corp_product.put("last_time", corp_max_ct);
					corp_product.put("pictures", corp_pictures);
					corp_product.put("corp_code", corp_code);
					corp_product.put("name", "企业商品");
					jsonObject.put("corp_product",corp_product);
				}
			}
		}

		// 我的商品
		String max_ct = "";
		int tp_count = 0;
		List<String> pictures = new ArrayList<>();
		BasicDBObject match = new BasicDBObject();
		match.put("user_id", user_id);
		BasicDBList corp_list = new BasicDBList();
		corp_list.add(null);
		corp_list.add("");
		// The personal card counts the user's products with no corporate code; its last_time also
		// comes from modified_date.
		match.put("corp_code",new BasicDBObject("$in",corp_list));
		DBCursor dbCursor = collection_product.find(match).sort(new BasicDBObject("created_date", -1))
				.limit(1);
		tp_count = dbCursor.count();
		int i = 0;
		while (dbCursor.hasNext()) {
			DBObject dbObject = dbCursor.next();
			if (i == 0 && dbObject.containsField("modified_date")) {
				max_ct = dbObject.get("modified_date").toString();
			}
			if (null != dbObject.get("product_image_url")) {
				JSONArray jsonArray = JSONArray.parseArray(dbObject.get("product_image_url").toString());
				if (null != jsonArray && jsonArray.size() > 0) {
					pictures.add(jsonArray.getJSONObject(0).getString("image_url"));
				}
			}
			i++;
		}
		JSONObject my_product = new JSONObject();
		my_product.put("product_count", tp_count);
		my_product.put("last_time", max_ct );
		my_product.put("pictures", pictures);
		my_product.put("name", "我的商品");
		jsonObject.put("list", team_pro);
		jsonObject.put("page_num", page_num+"");
		jsonObject.put("page_size", page_size+"");
		jsonObject.put("pages", pages+"");
		jsonObject.put("count", count+"");
		// my_product is left out for either listed code; corp_product appears only when the
		// corporate branch ran.
		if(!"C10055".equals(corp_code) && !"R4000".equals(role_type)) {
			jsonObject.put("my_product", my_product);
		}
		log.info("查询商品库耗时:"+(System.currentTimeMillis() - start));
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}

	/**
	 * 修改团队商品信息
	 * 
	 * @param dataRequest
	 * @return
	 */
	@Override
	public DataResponse updateProduct(DataRequest dataRequest) {
		// Applies the given descriptive fields to every team entry of a product id across all
		// teams, since the query has no team filter and no authority is checked. Blank fields are
		// skipped; modified_date and modifier_id are always set, so the $set is never empty. A
		// zero matched count, for example an id no team has published, is reported as failure.
		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		String user_id = data.getString("user_id");

		String product_name = data.getString("product_name");
		String brand_name = data.getString("brand_name");
		String product_price = data.getString("product_price");
		String is_online_pay = data.getString("is_online_pay");
		String pay_type = data.getString("pay_type");
		String product_id = data.getString("id");
		String sku_no = data.getString("sku_no");
		String class_name = data.getString("class_name");

		BasicDBObject update = new BasicDBObject();
		update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
		update.put("modifier_id", user_id);

		if (StringUtils.isNotNull(product_name)) {
			update.put("product_name", product_name);
		}
		if (StringUtils.isNotNull(class_name)) {
			update.put("class_name", class_name);
		}
		if (StringUtils.isNotNull(sku_no)) {
			update.put("sku_no", sku_no);
		}
		if (StringUtils.isNotNull(brand_name)) {
			update.put("brand_name", brand_name);
		}
		if (StringUtils.isNotNull(product_price)) {
			update.put("product_price", product_price);
		}
		if (StringUtils.isNotNull(is_online_pay)) {
			update.put("is_online_pay", is_online_pay);
		}
		if (StringUtils.isNotNull(pay_type)) {
			update.put("pay_type", pay_type);
		}


		BasicDBObject query = new BasicDBObject();
		query.put("product_id", product_id);

		log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
		WriteResult writeResult = mongoTemplate.getCollection("def_team_product").update(query, new BasicDBObject("$set", update),
				false, true);
		if (writeResult.getN() > 0) {
			JSONObject da = new JSONObject();
			da.put("message", "设置成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		} else {
			JSONObject da = new JSONObject();
			da.put("message", "设置失败");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("设置失败");
		}

		return dataResponse;
	}

	/**
	 * 根据父子团队修复团队商品
	 *
	 * @param dataRequest
	 * 				-data:parent_team_ids 父团队id队列
	 * 				-data:child_team_ids 子团队id队列
	 * @return
	 */
	@Override
	public DataResponse repairTeamProduct(DataRequest dataRequest) {

		List<String> childTeams =  new ArrayList<>();
		teamUtils.getChildTeams("5afe678fa403bb0fbd959145","Y","Y");

		// Validates the request, then repairs each listed parent team independently through
		// repairSingleParentTeamProduct; an error for one parent is logged and the loop continues,
		// so the response is success once validation passes. is_add is "Y" in any letter case;
		// product_ids may be absent, meaning all of each parent's entries.
		DataResponse response = new DataResponse();
		JSONObject data = dataRequest.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}

		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			log.error("user_id mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return response;
		}

		JSONArray parent_team_id_array = data.getJSONArray("parent_team_ids");
		if (parent_team_id_array == null || parent_team_id_array.isEmpty()) {
			log.error("child_team_id mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择父团队");
			return response;
		}

		// child_team_ids may be null here; the per-parent step then walks every child of the
		// parent.
		JSONArray child_team_id_array = data.getJSONArray("child_team_ids");

		//是否是新增
		boolean is_add = "Y".equalsIgnoreCase(data.getString("is_add"));

		JSONArray product_ids = data.getJSONArray("product_ids");


		String parent_team_id = null;


		JSONObject repair_param = new JSONObject();
		int parent_team_id_count = parent_team_id_array.size();
		for (int i = 0; i < parent_team_id_count; i++) {
			parent_team_id = parent_team_id_array.getString(i);
			if (StringUtils.isNull(parent_team_id)) {
				log.error(parent_team_id_array + " index:" + i + " data is null");
				continue;
			}

			// One param object is reused for every parent and cleared first, so nothing from the
			// previous parent carries over.
			repair_param.clear();
			//组织父id到指定子id
			repair_param.put("team_id", parent_team_id);
			repair_param.put("child_team_ids", child_team_id_array);

			try {
				repairSingleParentTeamProduct(repair_param, product_ids, is_add);
			} catch (Exception e) {
				log.error(" error:" + e.getLocalizedMessage(), e);
			}

		}

		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	/**
	 * 批量设置团队商品返佣规则
	 * @param dataRequest
	 * 				-data:parent_team_ids 父团队id队列
	 * 				-data:child_team_ids 子团队id队列
	 * @return
	 */
	@Override
	public DataResponse batchSetTeamProductCommissionRule(DataRequest dataRequest) {

		// Same driver shape as repairTeamProduct, but each parent's commission rules are copied by
		// name down its child teams; failures per parent are logged and the response is still
		// success.
		DataResponse response = new DataResponse();

		JSONObject data = dataRequest.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return response;
		}

		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			log.error("user_id mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return response;
		}

		JSONArray parent_team_id_array = data.getJSONArray("parent_team_ids");
		if (parent_team_id_array == null || parent_team_id_array.isEmpty()) {
			log.error("child_team_id mast not be null");
			response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择父团队");
			return response;
		}

		// A null child list becomes empty, which the per-parent step treats as no child filter.
		JSONArray child_team_id_array = data.getJSONArray("child_team_ids");
		if (child_team_id_array == null ) {
			child_team_id_array = new JSONArray();
		}

		JSONArray product_ids = data.getJSONArray("product_ids");
		String parent_team_id = null;
		JSONObject repair_param = new JSONObject();
		int parent_team_id_count = parent_team_id_array.size();
		for (int i = 0; i < parent_team_id_count; i++) {
			parent_team_id = parent_team_id_array.getString(i);
			if (StringUtils.isNull(parent_team_id)) {
				log.error(parent_team_id_array + " index:" + i + " data is null");
				continue;
			}

			repair_param.clear();
			//组织父id到指定子id
			repair_param.put("team_id", parent_team_id);
			repair_param.put("child_team_ids", child_team_id_array);

			try {
				batchSetSingleParentTeamProductCommissionRule(repair_param, product_ids);
			} catch (Exception e) {
				log.error(" error:" + e.getLocalizedMessage(), e);
			}

		}

		response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
		return response;
	}

	/**
	 * 修复单个父团队及其下级团队的商品
	 *
	 * @param param            -data:team_id 父团队id
	 *                         -data:child_team_ids 子团队id队列
	 * @param product_id_array 商品id队列
	 * @param is_add           是否是新增
	 */
	private void repairSingleParentTeamProduct(JSONObject param, JSONArray product_id_array, boolean is_add) {
		// Repairs the links between team_id's entries and those of its child teams, then recurses
		// into each child. Children are the def_team_child rows whose to_team_id is this team;
		// their from_team_id is the child team. The request's child filter applies only at the
		// first level, because the recursive call passes only team_id. A child whose repair throws
		// is logged and its subtree is skipped.
		if (param == null || param.isEmpty()) {
			log.error("param can not be null");
			return;
		}

		String team_id = param.getString("team_id");
		if (StringUtils.isNull(team_id)) {
			log.error("team_id mast not be null");
			throw new CommonException("请选择团队");
		}

		JSONArray child_team_id_array = param.getJSONArray("child_team_ids");
		boolean is_add_id = false;
		// When no product ids are given, the array is created empty and filled below with the
		// parent's product ids. The same array object is then handed to every child and deeper
		// level, so lower teams are limited to those ids.
		if (product_id_array == null) {
			product_id_array = new JSONArray();
		}

		if (product_id_array.isEmpty()) {
			//添加所有商品
			is_add_id = true;
		}

		BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
		if (child_team_id_array != null && !child_team_id_array.isEmpty()) {
			team_child_query.put("from_team_id", new BasicDBObject("$in", child_team_id_array));
		}

		//添加字段展示条件
		BasicDBObject show_key = new BasicDBObject("from_team_id", "1");
		show_key.put("to_team_id", "1");
		//获取团队与子团队关系
		DBCursor db_cursor = null;
		try {
			db_cursor = mongoTemplate.getCollection("def_team_child").find(team_child_query, show_key);
		} catch (Exception e) {
			log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
			throw new CommonException("查询子团队失败");
		}

		if (db_cursor == null) {
			log.error("not find team child by:" + team_child_query);
			throw new CommonException("未获取到子团队");
		}

		Object _id = null;
		Map map = null;
		JSONArray team_child_array = new JSONArray();
		DBObject db_object = null;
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
			}
		}

		// No children ends this branch of the recursion without error.
		if (team_child_array.isEmpty()) {
			log.error("not find team child by:" + team_child_query);
			return;
		}


		//需要修复的商品
		BasicDBObject team_product_query = new BasicDBObject();
		// An empty id list leaves product_id unfiltered, so all of the parent's entries are read.
		if (product_id_array != null && !product_id_array.isEmpty()) {
			team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
		team_product_query.put("team_id", team_id);

		// The projection is rebuilt for the entry query; each listed field is included, and _id
		// comes by default.
		show_key.clear();
		show_key.put("status","1");
		show_key.put("team_id", "1");
		show_key.put("product_id", "1");
		show_key.put("product_name", "1");
		show_key.put("is_online_pay", "1");
		show_key.put("pay_type", "1");
		show_key.put("from_team_id", "1");
		show_key.put("from_team_product_id", "1");
		show_key.put("sku_no", "1");
		show_key.put("category_id", "1");
		try {
			db_cursor = mongoTemplate.getCollection("def_team_product").find(team_product_query, show_key);
		} catch (Exception e) {
			log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
			throw new CommonException("获取团队商品失败");
		}

		if (db_cursor == null) {
			log.error("not find team product by:" + team_product_query);
			throw new CommonException("团队未发布商品");
		}

		JSONArray current_team_product_array = new JSONArray();
		String product_id = null;
		JSONObject temp_team_product = null;
		// Each entry is converted to a fastjson object with _id moved to id, which becomes the
		// child's from_team_product_id link.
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
			}

			product_id = temp_team_product.getString("product_id");
			if (StringUtils.isNull(product_id)) {
				log.error(temp_team_product + " product is null");
				continue;
			}
			if (is_add_id) {
				product_id_array.add(product_id);
			}
			current_team_product_array.add(temp_team_product);
		}

		//上级团队当前商品
		JSONObject product = new JSONObject();
		// product carries both the id list and the parent's entries to each child repair.
		product.put("product_id_array", product_id_array);
		product.put("team_product", current_team_product_array);


		JSONObject recursion_param = new JSONObject();
		String from_team_id = null;//子团队
		JSONObject team_child_info = null;
		int team_child_count = team_child_array.size();
		for (int i = 0; i < team_child_count; i++) {
			team_child_info = team_child_array.getJSONObject(i);
			if (team_child_info == null || team_child_info.isEmpty()) {
				log.error(team_child_array + " index:" + i + " data is null");
				continue;
			}

			from_team_id = team_child_info.getString("from_team_id");
			if (StringUtils.isNull(from_team_id)) {
				//异常 无法修复
				log.error(team_child_info + " from team id is null");
				continue;
			}

			try {
				repairSingleChildTeamProduct(team_child_info, product, is_add);
			} catch (Exception e) {
				log.error("repairSingleChildTeamProduct error:" + e.getLocalizedMessage(), e);
				continue;
			}

			//继续递归
			recursion_param.clear();
			recursion_param.put("team_id", from_team_id);
			// Recursion with the child as the next parent; the same product_id_array, already
			// filled, is passed down.
			repairSingleParentTeamProduct(recursion_param, product_id_array, is_add);
		}
	}

    /**
     * For one parent-child pair, reads the child's entries whose from_team_id is the parent and
     * indexes them by parent team and product id. For each parent entry it then skips (no child
     * entry, is_add false), creates a child entry copied from the parent (no child entry, is_add
     * true), or re-points an existing child entry's from_team_product_id to the parent entry's id
     * when they differ. Save and update failures are logged per entry and the loop continues.
     */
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
        // The child team must exist; its leader becomes creator and modifier of any entry created
        // here.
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
        // The child is from_team_id of the relation; its entries are selected by the parent's id
        // in their own from_team_id.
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
            // The key joins the parent team id and product id, matching how child entries were
            // indexed by their from_team_id. Example: parent "P" and product "42" give "P_42".
            team_product_key = team_id + "_" + product_id;
            child_team_product_info = current_team_product_map.getJSONObject(team_product_key);
            // When is_add is true a missing child entry falls through to the creation branch.
            if (!is_add && StringUtils.isNull(child_team_product_info)) {
                log.debug("team:" + from_team_id + " not pulish product by team id:" + team_id + " and product id:" + product_id);
            } else if (child_team_product_info == null || child_team_product_info.isEmpty()) {//没有数据则创建新的数据
                // The new entry copies name, payment flags, status, categories and sku_no from the
                // parent's projected fields, belongs to the child team, starts with is_force_off
                // "N" and links back through from_team_id and from_team_product_id.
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
                // Already linked to this parent entry: nothing to write.
                if (id.equals(team_product_id)) {
                    log.debug("id equals :" + id);
                    continue;
                }//if
                update_query.clear();
                // The three update documents are reused across iterations and cleared before each
                // write; this update sets only the link and modified_date.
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

    /**
     * Collects this team's rules as id to name and its entries that carry a rule, keyed by entry
     * _id with the rule's name attached, then asks each child to take its own rule of the same
     * name. Recurses down def_team_child like repairSingleParentTeamProduct: child filter only at
     * the first level, product ids filled from this team when none are given and shared downward,
     * and a failing child skips its subtree.
     */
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
        // The projection keeps only name and _id; the map lets each entry's rule id be translated
        // to a rule name.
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
        // $nin with "" and null keeps only entries with a non-empty rule id; $nin null also
        // excludes entries without the field.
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
            // A rule id missing from this team's rules gives a null name; the child step then
            // skips that entry.
            temp_team_product.put("name", team_commission_rule_map.getString(team_commission_rule_id));
            if (is_add_id) {
                product_id_array.add(product_id);
            }//if
            // Keyed by entry _id, which is what child entries store in from_team_product_id.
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
                // An exception for one child is logged and skips the recursion into that child.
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

	/**
	 * 按来源团队商品的提成规则名称，为子团队的团队商品匹配本团队同名的提成规则。
	 */
	private void setSingleChildTeamProductCommissionRule(JSONObject team_child_info, JSONObject product) {
		// The parent map must be non-empty, so a parent with no ruled entries makes every child
		// call throw, which the caller logs before moving on.
		if (team_child_info == null || team_child_info.isEmpty()) {
			log.error("team child can not be null");
			throw new CommonException("子团队信息不能为空");
		}
		String to_team_id = team_child_info.getString("to_team_id");
		if (StringUtils.isNull(to_team_id)) {
			log.error("to team id can not be null");
			throw new CommonException("团队信息不能为空");
		}
		String from_team_id = team_child_info.getString("from_team_id");
		if (StringUtils.isNull(from_team_id)) {
			log.error("from team id can not be null");
			throw new CommonException("来源团队不能为空");
		}
		JSONArray product_id_array = product.getJSONArray("product_id_array");
		if (product_id_array == null || product_id_array.isEmpty()) {
			log.error(product + " product_id_array can not be null");
			throw new CommonException("商品主键不能为空");
		}
		JSONObject team_product_map = product.getJSONObject("team_product_map");
		if (team_product_map == null || team_product_map.isEmpty()) {
			log.error(product + " product_info can not be null");
			throw new CommonException("商品信息不能为空");
		}
		// 查询来源团队的提成规则，按名称建立索引
		BasicDBObject team_commission_rule_query = new BasicDBObject();
		// Rules here belong to the child team and are indexed name to id.
		team_commission_rule_query.put("team_id", from_team_id);
		BasicDBObject show_key = new BasicDBObject("name", "1");
		DBCursor db_cursor = null;
		try {
			db_cursor = mongoTemplate.getCollection("def_team_commission_rule").find(team_commission_rule_query,
					show_key);
		} catch (Exception e) {
			log.error("get team commission rule by:" + team_commission_rule_query + " error:"
					+ e.getLocalizedMessage(), e);
			throw new CommonException("查询团队提成规则失败");
		}
		if (db_cursor == null) {
			log.error("not find team commission rule by:" + team_commission_rule_query);
			throw new CommonException("团队未设置提成规则");
		}
		Object _id = null;
		DBObject db_object = null;
		JSONObject team_commission_rule_map = new JSONObject();
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			_id = db_object.get("_id");
			// Rules sharing a name overwrite each other in this map, so the last one read wins for
			// that name.
			team_commission_rule_map.put(StringUtils.valueOf(db_object.get("name")), _id.toString());
		}
		// 查询子团队从来源团队引入的团队商品
		BasicDBObject team_product_query = new BasicDBObject();
		if (product_id_array != null && !product_id_array.isEmpty()) {
			team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
		// Only the child's entries that came from this parent are updated.
		team_product_query.put("team_id", from_team_id);
		team_product_query.put("from_team_id", to_team_id);
		show_key.clear();
		show_key.put("from_team_product_id", "1");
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
		}
		JSONArray current_team_product_array = new JSONArray();
		Map map = null;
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
			if (temp_team_product != null && !temp_team_product.isEmpty()) {
				current_team_product_array.add(temp_team_product);
				continue;
			}
			log.error("map to jsonobject is null");
		}
		// 逐个更新团队商品的提成规则
		JSONObject team_product_info = null;
		String commission_rule_name = null;
		String commission_rule_id = null;
		String from_team_product_id = null;
		String current_commission_rule_id = null;
		JSONObject parent_team_product_info = null;
		BasicDBObject update_query = new BasicDBObject();
		BasicDBObject update_item = new BasicDBObject();
		BasicDBObject update_data = new BasicDBObject();
		for (int i = 0; i < current_team_product_array.size(); i++) {
			team_product_info = current_team_product_array.getJSONObject(i);
			if (team_product_info == null || team_product_info.isEmpty()) {
				log.error(current_team_product_array + " index:" + i + " data is null");
				continue;
			}
			current_commission_rule_id = team_product_info.getString("team_commission_rule_id");
			from_team_product_id = team_product_info.getString("from_team_product_id");
			if (StringUtils.isNull(from_team_product_id)) {
				log.error(team_product_info + " from team product id is null");
				continue;
			}
			// The link is resolved through the parent's entry id; entries linked to a parent entry
			// without a rule are skipped.
			parent_team_product_info = team_product_map.getJSONObject(from_team_product_id);
			if (parent_team_product_info == null || parent_team_product_info.isEmpty()) {
				log.error("not find parent team product by:" + team_product_info);
				continue;
			}
			commission_rule_name = parent_team_product_info.getString("name");
			if (StringUtils.isNull(commission_rule_name)) {
				log.error(parent_team_product_info + " name is null");
				continue;
			}
			// Example: parent entry X uses a rule named "Gold" and the child's own rule named
			// "Gold" has id R9, so the child entry with from_team_product_id X gets
			// team_commission_rule_id R9. A child with no rule of that name is left unchanged.
			commission_rule_id = team_commission_rule_map.getString(commission_rule_name);
			if (StringUtils.isNull(commission_rule_id)) {
				log.error(team_commission_rule_map + "not find by name:" + commission_rule_name);
				continue;
			}
			update_query.clear();
			// Each entry is written separately by _id; failures are logged and the loop continues.
			update_query.put("_id", new ObjectId(team_product_info.getString("id")));
			update_item.clear();
			update_item.put("team_commission_rule_id", commission_rule_id);
			update_item.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
			update_data.clear();
			update_data.put("$set", update_item);
			try {
				mongoTemplate.getCollection("def_team_product").update(update_query, update_data);
			} catch (Exception e) {
				log.error("update by:" + update_query + " update" + update_data + " error:"
						+ e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public DataResponse getTeamProduct(DataRequest dataRequest) {
		// Paged list of a team's on-shelf entries with optional name search, payment filters and a
		// single product id, merged with cached product data. Image URLs are rewritten through
		// getAuthURLA, and team price, stock, brand, sku_no and class_name are copied raw from the
		// stored entry rather than resolved through getTeamSkuPrice. Paging preconditions are the
		// same as in query.
		long start = System.currentTimeMillis();
		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		String team_id = data.getString("team_id");
		String query_product_id = data.getString("product_id");
		String search_value = data.getString("search_value");
		String is_online_pay = data.getString("is_online_pay");
		String pay_type = data.getString("pay_type");
		int page_num = data.getInteger("page_num");// 起始页
		int page_size = data.getInteger("page_size");// 每页显示多少条
		DBCollection collection = mongoTemplate.getCollection("def_team_product");
		JSONArray productList = new JSONArray();
		int count = 0;
		int pages = 0;
		BasicDBObject basicDB = new BasicDBObject();
		basicDB.put("team_id", team_id);
		DBObject sort_obj = new BasicDBObject("created_date", -1);// -1降序，1正序
		if (StringUtils.isNotNull(search_value)) {
			// Literal but case-sensitive match on product_name.
			basicDB.put("product_name", new BasicDBObject("$regex", Pattern.quote(search_value)));
		}
		// 按是否线上支付筛选
		if (StringUtils.isNotNull(is_online_pay)) {
			if ("Y".equals(is_online_pay)) {
				BasicDBObject basicDBObject = new BasicDBObject();
				basicDBObject.put("is_online_pay", "Y");
				BasicDBObject basicDBObject1 = new BasicDBObject();
				basicDBObject1.put("pay_type", new BasicDBObject("$in", new String[] { "1", "0" }));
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
		// 按支付方式筛选
		if (StringUtils.isNotNull(pay_type)) {
			// pay_type "Y" excludes pay_type "2" and "N" excludes "1"; these combine with the
			// is_online_pay filter above.
			if ("Y".equals(pay_type)) {
				basicDB.put("pay_type", new BasicDBObject("$ne", "2"));
			} else if ("N".equals(pay_type)) {
				basicDB.put("pay_type", new BasicDBObject("$ne", "1"));
			}
		}
		if (StringUtils.isNotNull(query_product_id)) {
			basicDB.put("product_id", query_product_id);
		}
		basicDB.put("status", "1");
		DBCursor dbCur = collection.find(basicDB).sort(sort_obj).skip(page_num * page_size).limit(page_size);
		count = dbCur.count();// 记录总数
		if (count % page_size == 0) {
			pages = count / page_size;// 总页数
		} else {
			pages = count / page_size + 1;
		}
		// 查询商品信息
		while (dbCur.hasNext()) {
			DBObject object = dbCur.next();
			Map<String, String> map = object.toMap();
			Object team_product_id = map.get("_id");
			String product_id = map.get("product_id"); // 商品ID
			String product_status = map.get("status");
			String team_commission_rule_id = map.get("team_commission_rule_id");
			Map<String, Object> map1 = productRedisUtils.getProduct(product_id, true);
			if (map1 != null) {
				String corp_code = map1.get("corp_code") == null ? "" : map1.get("corp_code").toString();
				map1.put("id", map1.get("product_id").toString());
				map1.put("team_product_id", team_product_id.toString());
				map1.put("corp_code", corp_code);
				map1.remove("_id");
				JSONArray product_image_url = JSONArray.parseArray(map1.get("product_image_url").toString());
				JSONArray img = new JSONArray();
				for (int j = 0; j < product_image_url.size(); j++) {
					String url = product_image_url.getJSONObject(j).getString("image_url");
					// URLs not starting with "http" are treated as relative: a leading slash is
					// dropped and the rest URL-encoded before signing. Example: "/img/a b.png"
					// becomes "img%2Fa+b.png", since URLEncoder encodes the slash as %2F and the
					// space as +, and is then passed to getAuthURLA; absolute URLs go to it
					// unchanged.
					if (!url.startsWith("http")) {
						if (url.startsWith("/")) {
							url = URLEncoder.encode(url.substring(1, url.length()));
							url = aliCDNUrlAuth.getAuthURLA(url);
						} else {
							url = URLEncoder.encode(url);
							url = aliCDNUrlAuth.getAuthURLA(url);
						}
					} else {
						url = aliCDNUrlAuth.getAuthURLA(url);
					}
					JSONObject object1 = new JSONObject();
					object1.put("image_url", url);
					img.add(object1);
				}
				map1.put("product_image_url", img);
				String creator_id = map1.get("creator_id").toString();
				JSONObject user = userUtils.getUser(creator_id, false);
				String user_name = "微淘客用户";// 默认为微淘客用户
				if (user != null && user.containsKey("user_name")) {
					user_name = user.getString("user_name");
				}
				map1.put("creator_name", user_name);
				map1.put("status", product_status);
				map1.put("team_commission_rule_id", team_commission_rule_id);
				map1.put("team_id", team_id);
				// team_product_stock_num is taken from the stored entry field, not summed from
				// stock records as getTeamSkuStock does.
				map1.put("team_product_price", map.get("team_product_price"));
				map1.put("team_product_stock_num", map.get("team_product_stock_num"));
				map1.put("brand_name", map.get("brand_name"));
				map1.put("sku_no", map.get("sku_no"));
				map1.put("class_name", map.get("class_name"));
				productList.add(map1);
			}
		}
		// 返回分页信息
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("list", productList);
		jsonObject.put("page_num", page_num + "");
		jsonObject.put("page_size", page_size + "");
		jsonObject.put("pages", pages + "");// 总页数
		jsonObject.put("count", count + "");// 商品总数量
		log.info("查询团队商品耗时choose:" + (System.currentTimeMillis() - start));
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}

	/**
	 * Returns the _id of the first rule of team_id marked is_default "Y", or "" when there is
	 * none; with several defaults the first in natural order is used.
	 */
	public String getDefaultTeamCommission(String team_id) {
		DBCollection collection_commission_rule = mongoTemplate.getCollection("def_team_commission_rule");
		BasicDBObject basicDBOb = new BasicDBObject();
		basicDBOb.put("team_id", team_id);
		basicDBOb.put("is_default", "Y");
		DBCursor dbCursor = collection_commission_rule.find(basicDBOb);
		String default_team_commission_rule_id = "";
		if (dbCursor.hasNext()) {
			default_team_commission_rule_id = dbCursor.next().get("_id").toString();
		}
		return default_team_commission_rule_id;
	}

	/**
	 * Resolves a team's selling price for a product and optional SKU. Without an entry passed in,
	 * it reads one from the cache. Order: the entry's team_product_price, else its product_price,
	 * else the cached product's product_price ("" when getProduct1 finds nothing); then a known
	 * SKU present in team_sku_list takes the linked def_team_sku price. Example:
	 * team_product_price "30" and a pointer for "s1" to a record priced "28" give "28" for s1 and
	 * "30" for unlisted SKUs.
	 */
	@Override
	public String getTeamSkuPrice(String team_id, String product_id, String sku_id, JSONObject team_product) {
		String team_product_price = "";
		// When the cache has nothing the parsed entry stays null and "" is returned.
		if (team_product == null) {
			Map<String, Object> map = productRedisUtils.getProductTeam(product_id, team_id);
			team_product = JSONObject.parseObject(JSON.toJSONString(map));
		}
		if (team_product != null) {
			if (StringUtils.isNotNull(team_product.get("team_product_price"))) {
				team_product_price = team_product.get("team_product_price").toString();
			} else if (StringUtils.isNotNull(team_product.get("product_price"))) {
				team_product_price = team_product.get("product_price").toString();
			} else {
				Map<String, Object> product = productRedisUtils.getProduct1(product_id);
				if (product == null) {
					return "";
				}
				team_product_price = product.get("product_price").toString();
			}

			// An empty SKU becomes the product's single SKU when there is exactly one; with
			// several SKUs no override applies.
			if (StringUtils.isNull(sku_id)) {
				sku_id = getProductSkuId(product_id);
			}

			// The loop compares keys one by one, which amounts to a key lookup; the pointer must
			// be valid ObjectId text or new ObjectId throws.
			if (StringUtils.isNotNull(sku_id) && StringUtils.isNotNull(team_product.get("team_sku_list"))) {
				JSONObject team_sku_list = JSONObject.parseObject(team_product.get("team_sku_list").toString());
				Iterator iterator = team_sku_list.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (key.equals(sku_id)) {
						String team_sku_id = team_sku_list.getString(key);
						DBObject object = mongoTemplate.getCollection("def_team_sku")
								.findOne(new BasicDBObject("_id", new ObjectId(team_sku_id)));
						// A pointer to a missing def_team_sku record keeps the price found
						// earlier.
						if (object != null) {
							team_product_price = object.get("price").toString();
						}
						break;
					}
				}
			}
		}
		return team_product_price;
	}

	/**
	 * Returns three strings: team_product_stock_num (sum of manualSet records),
	 * team_product_stock_num_last (manual records plus paid online orders) and
	 * team_product_stock_num_unpay (absolute sum of unpaid online order records since a cut-off).
	 * Records are scoped to the product, the SKU unless it is "default", and an owner: the team
	 * registered for the SKU in team_stock_list, else the product's corp_code, else its creator.
	 * Example: manual records 100 and 20 give "120"; paid order records summing to -30 give last
	 * "90"; unpaid ones summing to -5 give "5".
	 */
	@Override
	public JSONObject getTeamSkuStock(String team_id, String product_id, String sku_id, JSONObject team_product) {
		if (team_product == null) {
			Map<String, Object> map = productRedisUtils.getProductTeam(product_id, team_id);
			team_product = JSONObject.parseObject(JSON.toJSONString(map));
		}
		if (StringUtils.isNull(sku_id)) {
			sku_id = getProductSkuId(product_id);
		}
		// No known SKU ends as "default", which also means no SKU filter below.
		if (StringUtils.isNull(sku_id)) {
			sku_id = "default";
		}
		// Grouping on the constant 1 collapses all matches into one total; with no match there is
		// no result and the value stays "".
		BasicDBObject group = new BasicDBObject();
		group.put("_id", 1);
		group.put("sum", new BasicDBObject("$sum", "$stock_num"));
		String team_product_stock_num_all = "";
		BasicDBObject match1 = new BasicDBObject();
		match1.put("product_id", product_id);
		if (StringUtils.isNotNull(sku_id) && !"default".equals(sku_id)) {
			match1.put("sku_id", sku_id);
		}

		match1.put("type", "manualSet");
		// If team_stock_list exists but has no item for this SKU, no owner filter is added, so
		// every manual record of the product counts. The corp and creator scopes apply only when
		// the entry has no team_stock_list.
		if (StringUtils.isNotNull(team_product.get("team_stock_list"))) {
			JSONArray team_stock_list = JSONArray.parseArray(team_product.get("team_stock_list").toString());
			String team_id_o = "";
			for (int i = 0; i < team_stock_list.size(); i++) {
				if (sku_id.equals(team_stock_list.getJSONObject(i).getString("sku_id"))) {
					team_id_o = team_stock_list.getJSONObject(i).getString("team_id");
					break;
				}
			}
			if (StringUtils.isNotNull(team_id_o)) {
				match1.put("team_id", team_id_o);
			}
		} else if (StringUtils.isNotNull(team_product.get("corp_code"))) {
			match1.put("corp_code", team_product.get("corp_code"));
		} else {
			match1.put("user_id", team_product.get("creator_id"));
		}
		AggregationOutput aggregationOutput1 = mongoTemplate.getCollection("def_product_stock")
				.aggregate(new BasicDBObject("$match", match1), new BasicDBObject("$group", group));
		for (DBObject object : aggregationOutput1.results()) {
			team_product_stock_num_all = Integer.parseInt(object.get("sum").toString()) + "";
		}
		String team_product_stock_num_last = "";
		String team_product_stock_num_unpay = "";
		// The order-based figures are computed only when a manual total exists; otherwise both
		// stay "".
		if (StringUtils.isNotNull(team_product_stock_num_all)) {
			match1.remove("type");
			DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
			DBObject dbObject = collection_order_param.findOne();
			// The time window comes from order_overdue_time in the first def_order_param document,
			// defaulting to 12 when that document or field is missing.
			int over_time = 12;
			if (null != dbObject && dbObject.containsField("order_overdue_time")) {
				over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
			}
			BasicDBObject pay_status1 = new BasicDBObject();
			pay_status1.put("pay_status", "1");
			pay_status1.put("type", "order");
			pay_status1.put("is_active", "Y");
			pay_status1.put("trade_type", "online");
			BasicDBObject type = new BasicDBObject();
			type.put("type", "manualSet");
			BasicDBList basicDBList = new BasicDBList();
			basicDBList.add(pay_status1);
			basicDBList.add(type);
			// The $or adds paid, active, online order records to the manual ones under the same
			// product, SKU and owner filter.
			match1.put("$or", basicDBList);
			AggregationOutput aggregationOutput2 = mongoTemplate.getCollection("def_product_stock").aggregate(
					new BasicDBObject("$match", match1), new BasicDBObject("$group", group));
			for (DBObject object : aggregationOutput2.results()) {
				team_product_stock_num_last = Integer.parseInt(object.get("sum").toString()) + "";
			}
			match1.remove("$or");
			// From here the filter has no type condition, so any record with the unpaid online
			// fields and a created_date at or after the cut-off from TimeUtils.getBeforeTime
			// counts.
			match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
			match1.put("pay_status", "0");
			match1.put("is_active", "Y");
			match1.put("trade_type", "online");
			System.out.println(match1);
			AggregationOutput aggregationOutput3 = mongoTemplate.getCollection("def_product_stock").aggregate(
					new BasicDBObject("$match", match1), new BasicDBObject("$group", group));
			for (DBObject object : aggregationOutput3.results()) {
				// Math.abs reports the unpaid amount as a positive number whatever the sign of the
				// stored sum.
				team_product_stock_num_unpay = Math.abs(Integer.parseInt(object.get("sum").toString())) + "";
			}
		}
		JSONObject object = new JSONObject();
		object.put("team_product_stock_num_unpay", team_product_stock_num_unpay);
		object.put("team_product_stock_num_last", team_product_stock_num_last);
		object.put("team_product_stock_num", team_product_stock_num_all);
		return object;
	}

	/**
	 * Returns the _id of the product's SKU only when exactly one Sku document has this product_id;
	 * zero or several give "", which callers read as no specific SKU. The lookup does not check
	 * is_active.
	 */
	public String getProductSkuId(String product_id) {
		String sku_id = "";
		Query q = new Query();
		q.addCriteria(Criteria.where("product_id").is(product_id));
		List<Sku> sku = mongoTemplate.find(q, Sku.class);
		if (sku.size() > 0 && sku.size() == 1) {
			Sku skuItem = sku.get(0);
			sku_id = skuItem.get_id().toString();
		}
		return sku_id;
	}

}
