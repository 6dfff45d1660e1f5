/*
 * Finds the payment account that applies to a team: the team's own default account if it has one,
 * otherwise the first default found among its parent teams. getHierarchyPaymentAccount checks the
 * request, fetches the parent id list from the team agent, puts the requested team in front, and
 * probes each id through getTeamDefaultPaymentAccount. That helper reads a per-team Redis key
 * first and falls back to MongoDB. It writes the found account back as JSON, or an empty string
 * when there is none, so repeat lookups skip the database.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.data.service.PaymentAccountService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class PaymentAccountServiceImpl implements PaymentAccountService {

    private static final Logger log = LogManager.getLogger(PaymentAccountServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    TeamAgent teamAgent;

    /**
     * 获取设定的收款帐户信息
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse getHierarchyPaymentAccount(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        if(param == null || param.isEmpty()){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数有误");
        }
        String teamId = param.getString("team_id");
        if(StringUtils.isNull(teamId)){
            log.error("team id can not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队参数不能为空");
        }
        List<String> team_id_array = null;
        JSONObject teamParam = new JSONObject();
        teamParam.put("team_id",teamId);
        JSONObject result_data = null;
        try {
            // A failed agent call ends the whole request, but an empty reply just means the team
            // is searched alone.
            result_data = teamAgent.getData(teamParam,"/team/getTeamParentIdArray");
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(),e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取父团队信息失败");
        }
        if(result_data != null && !result_data.isEmpty()){
            try {
                // A "list" that cannot be parsed is only logged; the search then goes on with the
                // requested team alone instead of failing.
                team_id_array = JSONObject.parseArray(result_data.getString("list"),String.class);
            }catch (Exception e){
                log.error(" error:" + e.getLocalizedMessage(),e);
            }
        }
        if(team_id_array == null){
            team_id_array = new ArrayList<String>();
        }
        team_id_array.add(0,teamId);//先把自己放到最前面
        String paymentTeamId = null;
        String paymentAccountId = null;
        // The first team with an account wins and the rest are never queried. Example: with [A,
        // P1, P2], if A has none and P1 has one, P1's id is returned and P2 is not looked up.
        for(String tempTeamId : team_id_array){
            paymentAccountId = getTeamDefaultPaymentAccount(tempTeamId);
            if(StringUtils.isNotNull(paymentAccountId)){
                paymentTeamId = tempTeamId;
                break;
            }
        }
        // Reached when no team in the chain has a default account, including when every lookup hit
        // an error and returned null.
        if(StringUtils.isNull(paymentAccountId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("所有团队未设置收款帐户");
        }
        //找到了设定收款帐户的团队
        JSONObject resultJo = new JSONObject();
        resultJo.put("payment_team_id",paymentTeamId);
        resultJo.put("payment_account_id",paymentAccountId);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    /**
     * Returns the id of the team's active default account, or null when there is none or the
     * database read fails.
     */
    private String getTeamDefaultPaymentAccount(String teamId){
        if(StringUtils.isNull(teamId)){
            return null;
        }
        JSONObject paymentAccount = null;
        String redisKey = "team_payment_"+teamId;
        try{
            // Three cache states: a missing key falls through to MongoDB; an empty value is a
            // cached "no account" and returns null without a query; a JSON value returns its "id".
            // Unparsable JSON and Redis errors are logged and also fall through to MongoDB.
            if(redisClient.exists(redisKey)){
                String paymentAccountValue = redisClient.getValueOps().getValueString(redisKey);
                if(StringUtils.isNotNull(paymentAccountValue)){
                    try {
                        paymentAccount = JSONObject.parseObject(paymentAccountValue);
                        return paymentAccount.getString("id");
                    }catch (Exception e){
                        log.error(" error:" + e.getLocalizedMessage(),e);
                    }
                }else{
                    return null;
                }
            }
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(),e);
        }
        if(paymentAccount == null || paymentAccount.isEmpty()) {
            //缓存里没有收款帐户
            BasicDBObject teamPaymentAccountQuery = new BasicDBObject();
            teamPaymentAccountQuery.put("team_id", teamId);
            // The flags are matched as the string "Y", and type must be "team", so only active
            // default accounts of type team match.
            teamPaymentAccountQuery.put("is_default", "Y");
            teamPaymentAccountQuery.put("is_active", "Y");
            teamPaymentAccountQuery.put("type", "team");
            DBObject dbObject = null;
            try {
                // If several documents match, findOne returns one of them; the query sets no
                // order.
                dbObject = mongoTemplate.getCollection("def_payment_account").findOne(teamPaymentAccountQuery);
            } catch (Exception e) {
                log.error("get team default payment account by:" + teamPaymentAccountQuery + " error:"
                        + e.getLocalizedMessage(), e);
                // Nothing is cached on a database error, so the next call queries again.
                return null;
            }
            if (dbObject == null) {
                //没有找到
                log.error("not find team default payment account by:" + teamPaymentAccountQuery);
                //在缓存中放为空的设置
                try {
                    // Caching an empty string lets the check above return null at once on later
                    // calls for this team.
                    redisClient.getValueOps().setValueString(redisKey, "");
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
                return null;
            }
            //将找到的对象处理返回
            String paymentId = null;
            Map map = null;
            try {
                // The ObjectId is stored as a string under "id", the field the cache-read path
                // reads back.
                Object _id = dbObject.get("_id");
                paymentId = _id.toString();
                map = dbObject.toMap();
                map.remove("_id");
                map.put("id", paymentId);
            } catch (Exception e) {
                log.error("dbobject to paymentaccount class error:" + e.getLocalizedMessage(), e);
            }
            try {
                paymentAccount = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            // Only a non-empty converted account is cached; if conversion failed, paymentId is
            // still returned and may be null.
            if (paymentAccount != null && !paymentAccount.isEmpty()) {
                try {
                    redisClient.getValueOps().setValueString(redisKey, paymentAccount.toJSONString());
                } catch (Exception e) {
                    log.error(" error:" + e.getLocalizedMessage(), e);
                }
            }
            return paymentId;
        }else{
            return paymentAccount.getString("id");
        }
    }


}
