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
import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.business.entity.LogOperation;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.TeamNewsService;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.TeamUtils;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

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
    TeamUtils teamUtils;
    @Autowired
    UserUtils userUtils;
    @Autowired
    TeamService teamService;
    @Autowired
    TeamNewsService teamNewsService;
    @Override
    public DataResponse updateSatus(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String status = data.getString("status");
        String is_update_childteam=data.getString("is_update_childteam");
        String[] product_ids = data.getString("product_ids").split(",");
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        BasicDBObject update = new BasicDBObject();
        update.put("status", status);
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);
        BasicDBObject query = new BasicDBObject();
        BasicDBList product_list = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            if(!product_list.contains(product_ids[i])){
                product_list.add(product_ids[i]);
            }
        }
        if ("2".equals(status)) {//下架商品
            query.put("team_id", team_id);
            query.put("product_id", new BasicDBObject("$in", product_list));
            WriteResult writeResult = collection_tp.update(query, new BasicDBObject("$set", update), false, true);
            if (writeResult.getN() > 0) {
                if(is_update_childteam==null){
                    is_update_childteam="Y";
                }
                if("Y".equals(is_update_childteam)){
                    List<String> teams =teamUtils.getChildTeams(team_id,"Y","Y");
                    BasicDBList team_list = new BasicDBList();
                    for (int i = 0; i < teams.size(); i++) {
                        team_list.add(teams.get(i));
                    }
                    team_list.remove(team_id);
                    if(team_list.size()>0){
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
                if (is_update_childteam != null && "Y".equals(is_update_childteam)) {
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
                    news.setNews_value(teamProducts.get(0));
                    news.setValue_count(teamProducts.size());
                    news.setNews_values(teamProducts);
                    teamNewsService.add(new DataRequest().setData(JSON.parseObject(news.toString())));
                }catch (Exception e){
                    e.printStackTrace();
                }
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
        update.put("is_self_payment_account", "Y");
        update.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        update.put("modifier_id", user_id);
        BasicDBObject query = new BasicDBObject();
        BasicDBList basicDBList = new BasicDBList();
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

            Runnable order_commission=new Runnable() {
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
                            dataRequest.setData(object);
                            teamService.getData("/teamProduct/batchPublishTeamProduct",dataRequest);
                      }catch (Exception e) {
                        log.info("-------",e);
                    }
                }
            };
            try {
                Thread t = new Thread(order_commission);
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

    @Override
    public DataResponse remove(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        String[] product_ids = data.getString("product_ids").split(",");
        String is_update_childteam = data.getString("is_update_childteam");
        if(is_update_childteam==null){
            is_update_childteam="Y";
        }
        log.info("remove>>>>>user_id" + user_id + ">>>>>>>>>team_id>>>>>>>" + team_id + ">>>>>>product_ids>>>>>" + product_ids);
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        BasicDBList product_list = new BasicDBList();
        for (int i = 0; i < product_ids.length; i++) {
            if(!product_list.contains(product_ids[i])){
                product_list.add(product_ids[i]);
            }
        }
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
                WriteResult writeResult = collection_tp.remove(basicDB);
                if (writeResult.getN() > 0) {
                    JSONObject da = new JSONObject();
                    da.put("message", "删除成功");
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
                    if(teams==null){
                        teams=teamUtils.getChildTeams(team_id,"N","N");
                    }
                    if(teams.size()>0){
                        BasicDBList team_list = new BasicDBList();
                        for (int i = 0; i < teams.size(); i++) {
                            team_list.add(teams.get(i));
                        }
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
}
