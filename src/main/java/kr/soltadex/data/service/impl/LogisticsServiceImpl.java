/*
 * Returns tracking information for a shipment and keeps one cached document per tracking number in
 * the log_logistics_tracing collection. On a cache miss it queries an external express-tracking
 * HTTP API, turns the reply into Traces and State fields, inserts the document and returns it. On
 * a hit it returns the stored document as is when State is "3" or the document was refreshed less
 * than three hours ago. Otherwise it fetches the data again and overwrites the stored document.
 * The API base url and app key come from Spring properties.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.LogisticsService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class LogisticsServiceImpl implements LogisticsService {
    private static final Logger log = LogManager.getLogger(LogisticsServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Sent as the appkey query parameter; set from the logistics.appkey property.
     */
    @Value("${logistics.appkey}")
    String appkey;
    /**
     * Base url of the tracking API; "/express/query" is appended to it.
     */
    @Value("${logistics.url}")
    String logisticsUrl;


    @Override
    public DataResponse selectById(DataRequest dataRequest) throws Exception {
        // Both type (stored as ShipperCode) and number (stored as LogisticCode) must be present in
        // data, since toString is called on each.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String type = data.get("type").toString();
        String number = data.get("number").toString();
        DBCollection collection = mongoTemplate.getCollection("log_logistics_tracing");
        BasicDBObject basicDB = new BasicDBObject();
        // The cache is keyed on LogisticCode alone; type plays no part in the lookup.
        basicDB.append("LogisticCode", number);
        BasicDBObject objectSelect = (BasicDBObject) collection.findOne(basicDB);
        // The same formatter writes and parses Modified_date, so stored values must stay in this
        // format for the age check to work.
        SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtils.DATETIME_FORMAT_DATE);
        //查询是否有对应物流信息
        if (null == objectSelect) {
            // Both values are URL-encoded; in the JSON reply, status "0" marks success and result
            // holds list and deliverystatus.
            String response = new HttpClient().sendBufferByUrl(logisticsUrl + "/express/query?appkey=" + appkey + "&type=" + URLEncoder.encode(type, "UTF-8") + "&number=" + URLEncoder.encode(number, "UTF-8"));
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (null != jsonObject && "0".equals(jsonObject.getString("status"))) {
                //解析结果，存入数据库
                jsonObject = JSONObject.parseObject(jsonObject.get("result").toString());
                BasicDBObject logistics = new BasicDBObject();
                logistics.append("LogisticCode", number);
                logistics.append("ShipperCode", type);
                // Each list entry's time and status become AcceptTime and AcceptStation in Traces,
                // in the order the API returns them.
                JSONArray jsonArraySelect = JSONArray.parseArray(jsonObject.get("list").toString());
                JSONArray Traces = new JSONArray();
                for (int i = 0; i < jsonArraySelect.size(); i++) {
                    JSONObject job = jsonArraySelect.getJSONObject(i);
                    JSONObject newjob = new JSONObject();
                    newjob.put("AcceptTime", job.get("time"));
                    newjob.put("AcceptStation", job.get("status"));
                    Traces.add(newjob);
                }
                logistics.append("Traces", Traces);
                // deliverystatus maps to the stored State as 1→2, 2→201, 3→3, 4→4 and anything
                // else →0; State "3" is the value later treated as final.
                switch (jsonObject.get("deliverystatus").toString()) {
                    case "1": {
                        logistics.append("State", "2");
                        break;
                    }
                    case "2": {
                        logistics.append("State", "201");
                        break;
                    }
                    case "3": {
                        logistics.append("State", "3");
                        break;
                    }
                    case "4": {
                        logistics.append("State", "4");
                        break;
                    }
                    //todo 如果对应查询物流状态不在这四种得另行添加
                    default: {
                        logistics.append("State", "0");
                        break;
                    }
                }
                // Records which tracking source filled this document.
                logistics.append("channel", "jisukuaidi");

                long millis = System.currentTimeMillis();
                Date date = new Date(millis);
                logistics.append("Modified_date", dateFormat.format(date));
                collection.insert(logistics);
                //返回存入的物流信息
                dataResponse.setData(JSONObject.parseObject(logistics.toJson()));
                dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("查询成功");
                return dataResponse;
            } else {
                //第三方未查到信息
                dataResponse.setData(jsonObject);
            }
            // Reached only when the reply is missing or its status is not "0"; the parsed reply,
            // possibly null, is returned as data.
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("未查到信息");
            return dataResponse;
        } else {
            //已签收直接返回，否则按时间判断是否重新刷新物流信息
            log.debug(objectSelect.toString());
            // State must exist on every cached document since toString is called on it; both the
            // insert path and the refresh path always set it.
            String state = objectSelect.get("State").toString();
            if ("3".equals(state)) {
                dataResponse.setData(JSONObject.parseObject(objectSelect.toString()));
                dataResponse.setStatus(Status.SUCCESS).setMsg("查询成功").setCode("0");
                return dataResponse;
            }
            Date nowDate = new Date(System.currentTimeMillis()); //获取当前时间
            boolean flag = false;
            if (StringUtils.isNotNull(objectSelect.get("Modified_date"))) {
                Date modifiedDate = dateFormat.parse(objectSelect.get("Modified_date").toString());
                // Age is counted in whole hours by integer division: a document stored 2h59m ago
                // gives 10740 s / 3600 = 2, so the cache is used, while 3h00m gives 3 and triggers
                // a refresh. A missing Modified_date leaves flag false and forces a refresh.
                long between = (nowDate.getTime() - modifiedDate.getTime()) / 1000;
                long hours = between / 3600;
                //3小时内仅读库，3小时外从新刷一遍数据
                if (hours < 3) {
                    flag = true;
                }
            }
            if (!flag) {
                log.debug("update logistics logs " + number);
                String response = new HttpClient().sendBufferByUrl(logisticsUrl + "/express/query?appkey=" + appkey + "&type=" + URLEncoder.encode(type, "UTF-8") + "&number=" + URLEncoder.encode(number, "UTF-8"));
                BasicDBObject basicDBObject = new BasicDBObject();
                // The stored _id is kept as the match key for the whole-document replace below.
                basicDBObject.put("_id", objectSelect.get("_id"));
                // The new Modified_date is set only on the in-memory copy and reaches the database
                // only if the refresh succeeds, so after a failed refresh the next call fetches
                // again.
                objectSelect.put("Modified_date", dateFormat.format(nowDate));
                log.debug("query logistic:" + response);
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (null != jsonObject && "0".equals(jsonObject.getString("status"))) {
                    //解析结果，存入数据库
                    jsonObject = JSONObject.parseObject(jsonObject.get("result").toString());
                    JSONArray jsonArraySelect = JSONArray.parseArray(jsonObject.get("list").toString());
                    JSONArray Traces = new JSONArray();
                    for (int i = 0; i < jsonArraySelect.size(); i++) {
                        JSONObject job = jsonArraySelect.getJSONObject(i);
                        JSONObject newjob = new JSONObject();
                        newjob.put("AcceptTime", job.get("time"));
                        newjob.put("AcceptStation", job.get("status"));
                        Traces.add(newjob);
                    }
                    objectSelect.put("Traces", Traces);
                    //根据deliverystatus转换状态保存在数据库中
                    switch (jsonObject.get("deliverystatus").toString()) {
                        case "1": {
                            objectSelect.put("State", "2");
                            break;
                        }
                        case "2": {
                            objectSelect.put("State", "201");
                            break;
                        }
                        case "3": {
                            objectSelect.put("State", "3");
                            break;
                        }
                        case "4": {
                            objectSelect.put("State", "4");
                            break;
                        }
                        //todo 如果对应查询物流状态不在这四种得另行添加
                        default: {
                            objectSelect.put("State", "0");
                            break;
                        }
                    }
                    // Updating with a plain document replaces the whole stored record with
                    // objectSelect, which keeps its _id, LogisticCode and ShipperCode from the
                    // cached copy.
                    collection.update(basicDBObject, objectSelect);
                    //返回存入的物流信息
                    dataResponse.setData(JSONObject.parseObject(objectSelect.toString()));
                    dataResponse.setStatus(Status.SUCCESS).setMsg("查询成功").setCode("0");
                    return dataResponse;
                } else {
                    //第三方未查到信息
                    dataResponse.setData(jsonObject);
                }
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("未查到信息");
                return dataResponse;
            } else {
                // Fresh cache hit: the stored document is returned without contacting the API.
                dataResponse.setData(JSONObject.parseObject(objectSelect.toString()));
                dataResponse.setStatus(Status.SUCCESS).setMsg("查询成功").setCode("0");
                return dataResponse;
            }
        }
    }
}
