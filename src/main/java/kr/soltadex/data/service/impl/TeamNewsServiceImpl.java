/*
 * Serves a team activity feed kept in the MongoDB collection def_team_news: paged reads for one
 * team or for every team of a user, a paged list of the items attached to one entry, and insertion
 * of new entries followed by a push to team members. Both feed readers follow the same path:
 * validate the request, read page_size and page_num, find records sorted by created_date
 * descending with a fixed projection, and then enrich each record. Enrichment adds the poster's
 * name, avatar and role, and adds product, material or activity details chosen by news_type
 * through ProductRedisUtils, MaterialService and the injected config values. add stores the entry
 * before starting a new thread for the push, so the response can return before any push is sent.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.business.entity.team.TeamMember;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.MaterialService;
import kr.soltadex.data.service.TeamNewsService;
import kr.soltadex.data.util.ProductRedisUtils;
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
import org.springframework.stereotype.Service;

/**
 * 团队动态实现类
 */
@Service
public class TeamNewsServiceImpl implements TeamNewsService {

    private static final Logger log = LogManager.getLogger(TeamNewsServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;


    @Autowired
    UserUtils userUtils;

    @Autowired
    TeamUtils teamUtils;

    @Autowired
    UserAgent userAgent;
    @Autowired
    TeamAgent teamAgent;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    MaterialService materialService;

    /**
     * component_appid and public_appid are spliced into the OAuth authorize link built for
     * addActivity entries, and web_server_domain prefixes that entry's redirect URL.
     */
    @Value("${component.appid}")
    String component_appid;
    @Value("${public.appid}")
    String public_appid;
    @Value("${web.server.domain}")
    String web_server_domain;

    /**
     * Returns one page of a single team's feed, newest first; user_id only gates the call, while
     * team_id selects the records and the team whose leader and admins decide each poster's role.
     */
    @Override
    public DataResponse query(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("登陆后才能操作");
            return response;
        }

        // If getIntValue throws, the failure is logged and page_size keeps 10; a missing, zero or
        // negative value is also replaced by 10 on the next line.
        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size > 0 ? page_size : 10;//默认每页展示10条数据

        // page_num is zero-based because skip is page_size * page_num: page_num 2 with page_size
        // 10 skips the first 20 records.
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        DBCollection news_collection = mongoTemplate.getCollection("def_team_news");

        // The projection keeps only these fields plus _id, which MongoDB returns unless excluded
        // and which the loop turns into a string id.
        BasicDBObject query = new BasicDBObject("team_id", team_id);
        BasicDBObject sort = new BasicDBObject("created_date", -1);
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("created_date", 1);
        show_key.put("team_id", 1);
        show_key.put("user_id", 1);
        show_key.put("news_type", 1);
        show_key.put("news_value", 1);
        show_key.put("value_count", 1);

        DBCursor cursor = null;
        log.info("query:" + query);
        try {
            cursor = news_collection.find(query, show_key).
                    sort(sort).
                    skip(page_size * page_num).limit(page_size);
        } catch (Exception e) {
            log.error("query error:" + e.getLocalizedMessage(), e);
        }
        // A find that threw leaves cursor null; the call then reports success with no data object
        // at all.
        if (cursor == null) {
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("SUCCESS");
            return response;
        }


        // DBCursor.count() counts every match of the query, ignoring skip and limit, so pages is a
        // ceiling division of the total: 25 matches at size 10 leaves remainder 5, giving 2 + 1 =
        // 3 pages.
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }


        //获取团队信息
        JSONObject team = teamUtils.getTeam(team_id);
        if (team == null) {
            log.error("not find team by id:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("团队不存在");
            return response;
        }
        // The team is loaded once per call, because every record here shares the same team_id.
        String leader = team.getString("leader");
        JSONArray admins = team.getJSONArray("admins");

        Object _id = null;
        DBObject object = null;
        Map<String, Object> map = null;
        JSONArray news_array = new JSONArray();
        while (cursor.hasNext()) {
            // The ObjectId _id is swapped for a string id before the map is serialized into
            // TeamNews, so the parse sees a plain string field.
            object = cursor.next();
            _id = object.get("_id");
            map = object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());

            TeamNews news = JSONObject.parseObject(JSON.toJSONString(map), TeamNews.class);
            String now_user_id = news.getUser_id();
            String type = news.getNews_type();

            //获取用户信息
            JSONObject user_info = new JSONObject();
            // The user id "sys" skips the user lookup; a lookup that returns null is also replaced
            // by an empty object, so user_name and head_img come out null instead of failing.
            if (!now_user_id.equals("sys")) {
                user_info = userUtils.getUser(now_user_id, false);
            }
            if (null == user_info) {
                user_info = new JSONObject();
            }

            map.put("user_name", user_info.getString("user_name"));
            map.put("head_img", user_info.getString("head_img"));
            // Role checks run in this order, so admin overrides leader and leader overrides
            // member; a user who is both leader and in admins is reported as admin.
            map.put("role", "member");
            if (now_user_id.equals(leader)) {
                map.put("role", "leader");
            }
            if (admins != null && !admins.isEmpty()) {
                if (admins.contains(now_user_id)) {
                    map.put("role", "admin");
                }
            }
            // For addProduct, news_value holds JSON with a product_id; the cached product's
            // fields, minus _id, are merged over it and replace keys of the same name, and a
            // missing product leaves the stored value as it is.
            if (type.equals("addProduct")) {
                JSONObject teamProduct = JSONObject.parseObject(news.getNews_value().toString());
                Map<String, Object> product = productRedisUtils.getProduct(teamProduct.getString("product_id"), true);
                if (product != null) {
                    product.get("_id").toString();
                    product.remove("_id");
                    teamProduct.putAll(product);
                }
                map.put("news_value", teamProduct);
            }
            if (type.equals("addMaterial")) {
                JSONObject teamMaterial = JSONObject.parseObject(news.getNews_value().toString());
                Map<String, Object> material = materialService.getMaterial(teamMaterial.getString("def_material_id"));
                // A material that can no longer be found drops the whole record, so a page can
                // hold fewer than page_size entries while count still includes it.
                if (material == null) {
                    continue;
                }
                teamMaterial.putAll(material);

                map.put("news_value", teamMaterial);
            }
            // For addActivity, a redirect URL and an OAuth authorize link are built from config;
            // <user_id>, <activity_id>, <team_id> and <redirect_uri> stay as literal placeholders
            // in the returned strings.
            if (type.equals("addActivity")) {
                JSONObject activity = JSONObject.parseObject(news.getNews_value().toString());
                StringBuffer material_dynamic_code_url = new StringBuffer();
                StringBuffer redirect_url = new StringBuffer(web_server_domain);
                redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>");
                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=").append(public_appid).
                        append("&redirect_uri=").append("<redirect_uri>").
                        append("&response_type=code&scope=").append("snsapi_userinfo").
                        append("&state=").append("activity").
                        append("&component_appid=").append(component_appid).append("#wechat_redirect");
                object.put("redirect_uri", redirect_url.toString());
                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());

                JSONArray products = activity.getJSONArray("products");
                activity.put("products", products);

                map.put("news_value", activity);
                map.put("redirect_url", redirect_url.toString());
                map.put("material_dynamic_code_url",material_dynamic_code_url.toString());
            }
            // Serializing and parsing the map turns nested driver objects into plain fastjson
            // structures before they are added to the response array.
            news_array.add(JSON.parse(JSON.toJSONString(map)));
        }

        // page_num, page_size, pages and count are returned as strings, not numbers.
        JSONObject result_obj = new JSONObject();
        result_obj.put("message", news_array);
        result_obj.put("page_num", page_num + "");
        result_obj.put("page_size", page_size + "");
        result_obj.put("pages", pages + "");
        result_obj.put("count", count + "");
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_obj);
        return response;
    }


    /**
     * Returns one page of news drawn from all teams of the user; the team ids come from the list
     * field of the remote /team/queryAllTeamWithNothing call made through TeamAgent.
     */
    @Override
    public DataResponse queryList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("登陆后才能操作");
            return response;
        }

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size > 0 ? page_size : 10;//默认每页展示10条数据

        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        JSONObject param_user = new JSONObject();
        param_user.put("user_id", user_id);
        JSONArray team_id_array = teamAgent.getData(param_user, "/team/queryAllTeamWithNothing").getJSONArray("list");

        DBCollection news_collection = mongoTemplate.getCollection("def_team_news");

        BasicDBObject query = new BasicDBObject();
        // $in matches any record whose team_id is one of the user's teams, so one sorted page
        // mixes entries from several teams.
        query.put("team_id", new BasicDBObject("$in", team_id_array));
        BasicDBObject sort = new BasicDBObject("created_date", -1);
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("created_date", 1);
        show_key.put("team_id", 1);
        show_key.put("user_id", 1);
        show_key.put("news_type", 1);
        show_key.put("news_value", 1);
        show_key.put("value_count", 1);

        DBCursor cursor = null;
        log.info("query:" + query);
        try {
            cursor = news_collection.find(query, show_key).
                    sort(sort).
                    skip(page_size * page_num).limit(page_size);
        } catch (Exception e) {
            log.error("query error:" + e.getLocalizedMessage(), e);
        }
        if (cursor == null) {
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("SUCCESS");
            return response;
        }


        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        Object _id = null;
        DBObject object = null;
        Map<String, Object> map = null;
        JSONArray news_array = new JSONArray();

        while (cursor.hasNext()) {
            object = cursor.next();
            _id = object.get("_id");
            map = object.toMap();

            //获取团队信息
            JSONObject team = teamUtils.getTeam(map.get("team_id").toString());
            if (team == null) {
                log.error("not find team by id:" + map.get("team_id").toString());
                cursor.close();
                response.setStatus(Status.FAILED).setCode("-1").setMsg("团队不存在");
                return response;
            }
            String leader = team.getString("leader");
            JSONArray admins = team.getJSONArray("admins");


            map.remove("_id");
            // news_values, the full item list that queryItems pages through, is removed so that
            // feed entries carry only news_value.
            if (map.containsKey("news_values"))
            {
                map.remove("news_values");
            }

            map.put("id", _id.toString());
            // team_name is added because entries on this page can come from different teams.
            map.put("team_name", team.getString("name"));
            TeamNews news = JSONObject.parseObject(JSON.toJSONString(map), TeamNews.class);
            String now_user_id = news.getUser_id();
            String type = news.getNews_type();

            //获取用户信息
            JSONObject user_info = new JSONObject();
            if (!now_user_id.equals("sys")) {
                user_info = userUtils.getUser(now_user_id, false);
            }
            if (null == user_info) {
                user_info = new JSONObject();
            }

            map.put("user_name", user_info.getString("user_name"));
            map.put("head_img", user_info.getString("head_img"));
            map.put("role", "member");
            if (now_user_id.equals(leader)) {
                map.put("role", "leader");
            }
            if (admins != null && !admins.isEmpty()) {
                if (admins.contains(now_user_id)) {
                    map.put("role", "admin");
                }
            }
            if (type.equals("addProduct")) {
                JSONObject teamProduct = JSONObject.parseObject(news.getNews_value().toString());
                Map<String, Object> product = productRedisUtils.getProduct(teamProduct.getString("product_id"), true);
                if (product != null) {
                    product.get("_id").toString();
                    product.remove("_id");
                    teamProduct.putAll(product);
                }
                map.put("news_value", teamProduct);
            }
            if (type.equals("addMaterial")) {
                JSONObject teamMaterial = JSONObject.parseObject(news.getNews_value().toString());
                Map<String, Object> material = materialService.getMaterial(teamMaterial.getString("def_material_id"));
                if (material == null) {
                    continue;
                }
                teamMaterial.putAll(material);

                map.put("news_value", teamMaterial);
            }
            if (type.equals("addActivity")) {
                JSONObject activity = JSONObject.parseObject(news.getNews_value().toString());

                StringBuffer material_dynamic_code_url = new StringBuffer();
                StringBuffer redirect_url = new StringBuffer(web_server_domain);
                redirect_url.append("/api/management/activity/mob/getOpenid?uid=<user_id>&aid=<activity_id>&tid=<team_id>");

                material_dynamic_code_url.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=").append(public_appid).
                        append("&redirect_uri=").append("<redirect_uri>").
                        append("&response_type=code&scope=").append("snsapi_userinfo").
                        append("&state=").append("activity").
                        append("&component_appid=").append(component_appid).append("#wechat_redirect");
                object.put("redirect_uri", redirect_url.toString());
                object.put("material_dynamic_code_url", material_dynamic_code_url.toString());

                JSONArray products = activity.getJSONArray("products");
                activity.put("products", products);

                map.put("news_value", activity);
                map.put("redirect_url", redirect_url.toString());
                map.put("material_dynamic_code_url",material_dynamic_code_url.toString());
            }
            news_array.add(JSON.parse(JSON.toJSONString(map)));
        }

        JSONObject result_obj = new JSONObject();
        result_obj.put("message", news_array);
        result_obj.put("page_num", page_num + "");
        result_obj.put("page_size", page_size + "");
        result_obj.put("pages", pages + "");
        result_obj.put("count", count + "");

        // After the page is built, the two listed store ids select users whose result is replaced
        // by an empty message with pages and count "0", while page_num and page_size still echo
        // the request.
        JSONArray storeArray = new JSONArray();
        storeArray.add("5ee33aa484dbbd00018edc04");
        storeArray.add("5f6dba3c7c983c0001253f0e");

        // users of these stores get an empty news list
        DBCursor users = mongoTemplate.getCollection("def_user").find(
                new BasicDBObject("store_id",new BasicDBObject("$in",storeArray))
        );
        // Every user id in those stores is collected and then searched for the caller, so this
        // lookup runs on each call regardless of its outcome.
        List<String> userIds = new ArrayList<>();
        while (users.hasNext()){
            userIds.add(users.next().get("_id").toString());
        }

        if (userIds.contains(user_id)){
            result_obj.put("message", new JSONArray());
            result_obj.put("page_num", page_num + "");
            result_obj.put("page_size", page_size + "");
            result_obj.put("pages", "0");
            result_obj.put("count", "0");
        }

        response.setStatus(Status.SUCCESS).setCode("0").setData(result_obj);
        return response;
    }

    /**
     * Creates a news entry from the request data, giving it a new ObjectId and matching created
     * and modified timestamps, then notifies the team's active members.
     */
    @Override
    public DataResponse add(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        TeamNews news = JSON.parseObject(data.toJSONString(), TeamNews.class);
        news.set_id(new ObjectId());
        news.setCreated_date(TimeUtils.getCurrentTimeInString());
        news.setModified_date(TimeUtils.getCurrentTimeInString());

        // For addOrder, an existing entry with the same news_value.order_no makes the call return
        // success with empty data and insert nothing, so a repeated order event yields a single
        // entry.
        if ("addOrder".equals(news.getNews_type())) {
            JSONObject news_value = data.getJSONObject("news_value");
            String order_no = news_value.getString("order_no");
            BasicDBObject query = new BasicDBObject();
            query.put("news_value.order_no",order_no);
            DBObject news1 = mongoTemplate.getCollection("def_team_news").findOne(query);
            if (news1 != null) {
                response.setStatus(Status.SUCCESS).setCode("0").setData(new JSONObject());
                return response;
            }
        }

        String team_id = news.getTeam_id();
        JSONArray team_ids = new JSONArray();
        team_ids.add(team_id);
        // Only members of the entry's team whose is_active is "Y" are selected as receivers.
        List<TeamMember> teamMembers =
                mongoTemplate.find(new Query(Criteria.where("team_id").in(team_ids).andOperator(Criteria.where("is_active").is("Y"))), TeamMember.class);

        String phone = "";
        JSONArray phones = new JSONArray();
        // Each member with a user record and a phone adds the phone to a comma-joined string and
        // the whole user object to phones; phones is stored on the entry as its receivers.
        for (TeamMember teamMember : teamMembers) {
            String user_id = teamMember.getUser_id();
            JSONObject user_ = userUtils.getUser(user_id, false);
            if (StringUtils.isNotNull(user_) && StringUtils.isNotNull(user_.getString("phone"))) {
                phone = phone + user_.getString("phone") + ",";
                phones.add(user_);
            }
        }

        news.setReceivers(phones);
        // The entry is inserted before the push thread starts, so it is kept even if no push is
        // ever delivered.
        mongoTemplate.insert(news);
        if (phone.endsWith(",")) {
            phone = phone.substring(0, phone.length() - 1);
        }
        log.info("----发送自定义消息--");
        JSONObject extra = new JSONObject();
        extra.put("team_id", news.getTeam_id());
        extra.put("time", news.getCreated_date());
        // The push payload names the Ali channel, sends extra (team id and creation time) both
        // serialized as content and as an object, and carries the poster's user_id.
        JSONObject pusToUser = new JSONObject();
        pusToUser.put("channel", "Ali");
        pusToUser.put("title", "团队有新的动态");

        pusToUser.put("content", extra.toString());
        pusToUser.put("user_id", news.getUser_id());
        pusToUser.put("extra", extra);
        // finalPhone is an effectively final copy of phone, which the anonymous Runnable needs in
        // order to read it.
        String finalPhone = phone;
        Runnable  sendMessage = new Runnable() {
            @Override
            public void run() {
                // push in batches of at most 90 aliases
                if(phones.size() > 90){
                    int count = phones.size() / 90 + 1;
                    for(int i = 0;i<count;i++){
                        String phone = "";
                        for(int j = i*90 ; j < (i+1) * 90 && phones.size() > j ; j ++){
                            phone += phones.getJSONObject(j).getString("phone") + ",";
                        }

                        if(phone.endsWith(",")){
                            phone = phone.substring(0, phone.length() - 1);
                        }
                        if (StringUtils.isNotNull(phone)) {

                            pusToUser.put("alias", phone);
                            log.info("pusToUser---" + pusToUser);
                            userAgent.getData(pusToUser, "/push/message");
                        }
                    }
                }else{

                    // With 90 or fewer receivers, a single push sends the comma-joined string
                    // built before the thread started.
                    pusToUser.put("alias", finalPhone);
                    log.info("pusToUser---" + pusToUser);
                    userAgent.getData(pusToUser, "/push/message");
                }

            }
        };
        // Only a failure to start the thread is caught here; exceptions thrown inside run stay on
        // that thread and never reach this response.
        try{
            Thread thread = new Thread(sendMessage);
            thread.start();
        }catch (Exception e){
            log.error("set message error:" + e.getLocalizedMessage(),e);
        }

        response.setStatus(Status.SUCCESS).setCode("0").setData(new JSONObject());
        return response;
    }

    /**
     * Returns one page of the items attached to a single news entry, resolving each stored id into
     * its full material or product record and paging the resolved list in memory.
     */
    @Override
    public DataResponse queryItems(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String id = data.getString("id");

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size > 0 ? page_size : 10;//默认每页展示10条数据

        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        DBCollection news_collection = mongoTemplate.getCollection("def_team_news");
        JSONArray item_array = new JSONArray();
        // id must be a valid ObjectId hex string; otherwise the constructor throws and nothing in
        // this method catches it.
        DBObject news =
                news_collection.findOne
                        (new BasicDBObject("_id",new ObjectId(id)));
        JSONObject result_obj = new JSONObject();
        if (null != news) {
            String team_id = "";
            if (StringUtils.isNotNull(news.get("team_id"))) {
                team_id = news.get("team_id").toString();
            }
            // news_type is read only when news_values exists. A material or product that cannot be
            // found is skipped, and an entry of any other type adds an empty object for each item.
            if (StringUtils.isNotNull(news.get("news_values"))) {
                String new_type = news.get("news_type").toString();
                JSONArray objects = JSONArray.parseArray(JSON.toJSONString(news.get("news_values")));
                for (int i = 0; i < objects.size(); i++) {

                    JSONObject jsonObject = objects.getJSONObject(i);
                    JSONObject jsonObject1 = new JSONObject();
                    if ("addMaterial".equals(new_type)) {
                        String material_id = jsonObject.getString("def_material_id");
                        Map<String, Object> material = materialService.getMaterial(material_id);
                        if(material == null){continue;}
                        // When the entry has a team, group_id is taken from that team's
                        // def_team_material_group document whose materials list contains this
                        // material.
                        if(StringUtils.isNotNull(team_id)){
                            BasicDBObject query = new BasicDBObject();
                            query.put("team_id",team_id);
                            query.put("materials.def_material_id",material_id);
                            DBObject object = mongoTemplate.getCollection("def_team_material_group").findOne(query);
                            if(object != null){
                                jsonObject1.put("group_id",object.get("_id").toString());
                            }
                        }
                        jsonObject1.putAll(material);
                    } else if ("addProduct".equals(new_type)) {
                        String product_id = jsonObject.getString("product_id");
                        Map<String, Object> product = productRedisUtils.getProduct(product_id, true);
                        if(StringUtils.isNull(product)){continue;}
                        jsonObject1.putAll(product);
                    }
                    item_array.add(jsonObject1);
                }
            }
        }


        // Paging is by index over the resolved items: with 25 items at size 10, page 1 covers
        // indices 10 to 19, page 2 covers 20 to 24, and page 3 starts at 30, past the end, so it
        // is empty.
        int endIndex = (page_num + 1) * page_size;
        if(endIndex > item_array.size()){endIndex = item_array.size();}
        JSONArray array = new JSONArray();
        for(int i = page_num * page_size;i < endIndex;i ++){
            array.add(item_array.getJSONObject(i));
        }
        result_obj.put("message", array);
        // Unlike the two feed readers, this result carries only the message array, with no count
        // or pages.
        response.setStatus(Status.SUCCESS).setData(result_obj).setCode("0");
        return response;
    }


}
