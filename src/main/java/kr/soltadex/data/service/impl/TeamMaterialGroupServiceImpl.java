/*
 * Manages team material groups stored in def_team_material_group. Each group belongs to a team_id
 * and holds a materials array of entries keyed by def_material_id, which point to records in
 * def_material, and each write keeps material_count in step with that array. Several write paths
 * first ask UserUtils.getUserAuthority for the caller's is_admin, is_leader and is_material_admin
 * flags in the team. Listing paths unwind the array, join each entry with its def_material record
 * and creator name, and strip activity data from images the team may not see. batchSetTeamMateral
 * copies a parent team's groups into its child teams on a background thread:
 * repairSingleParentTeamMaterial walks the def_team_child links, and repairSingleChildTeamMaterial
 * matches groups by name and calls create or modMaterials for each one.
 */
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.entity.LogOperation;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.business.entity.data.TeamMaterialGroup;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.data.service.MaterialService;
import kr.soltadex.data.service.TeamMaterialGroupService;
import kr.soltadex.data.service.TeamNewsService;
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
 * @Description: 操作团队素材
 */
@Service
public class TeamMaterialGroupServiceImpl implements TeamMaterialGroupService {

    private static final Logger log = LogManager.getLogger(TeamMaterialGroupServiceImpl.class);

    /**
     * Used in two ways: through typed queries on TeamMaterialGroup, MaterialGroup and User, and
     * through raw DBCollection handles for def_team_material_group, def_material, def_team and
     * def_team_child. If injection left this field null, create fetches it from SpringUtils.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    TeamUtils teamUtils;
    @Autowired
    UserUtils userUtils;
    @Autowired
    SendMessage sendMessage;
    /**
     * Remote agent used only for the management/activity/mob/getActivityById call. The info object
     * that call returns decides whether the requesting team may use an activity-linked material,
     * in modMaterials, or see an activity-linked image, in the listing methods.
     */
    @Autowired
    UiAgent uiAgent;
    /**
     * Receives an addMaterial news entry whenever materials are added to a group. create,
     * modMaterials and pushMaterialToAll all write to it, each with value_count, news_value (the
     * first material) and news_values (the whole list).
     */
    @Autowired
    TeamNewsService teamNewsService;
    /**
     * Remote team agent. Its /team/getChildTeams and /team/queryAllTeamWithNothing endpoints
     * return a "list" of team ids, which drives pushMaterialToAll, search and queryTeamMaterials.
     */
    @Autowired
    TeamAgent team_agent;
    /**
     * getMaterial(id) returns the def_material record as a map, or null when there is none. The
     * add, move, type-backfill and listing paths all rely on that null to skip or reject an entry.
     */
    @Autowired
    MaterialService materialService;
    @Value("${material_jnby_url}")
    String material_jnby_url;

    /**
     * Creates a group for team_id with the given name, cover color and image, and stores the
     * supplied materials after dropping repeated def_material_id values. Only a team admin or
     * leader may create a group, and the name must not already exist in that team.
     * repairSingleChildTeamMaterial calls this with type "batch" when a child team has no group of
     * that name. The response reports only the result of the save; a failure while writing news is
     * printed and ignored.
     */
    @Override
    public DataResponse create(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        log.debug("create teammaterialgroup requst data:" + data.toJSONString());

        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("素材组所属团队不能为空");
            return response;
        }
        String name = data.getString("name");
        String image_url = data.getString("image_url");
        int cover_color = data.getIntValue("cover_color");
        if (StringUtils.isNull(name)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请输入团队素材组名称");
            return response;
        }
        // Fallback for a field that injection left null: the bean is looked up by name so that the
        // query below can still run.
        if (null == mongoTemplate) {
            log.info("MongoTemplate is null");
            mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
        }
        Query query = new Query();
        // Names are unique only within one team, so the same name may exist in other teams. The
        // sync code depends on this, because it matches a parent's group to a child's group by
        // name.
        query.addCriteria(Criteria.where("name").is(name).and("team_id").is(team_id));
        TeamMaterialGroup teamMaterialGroup = mongoTemplate.findOne(query, TeamMaterialGroup.class);
        if (StringUtils.isNotNull(teamMaterialGroup)) {
            return new DataResponse().setMsg("团队内已存在此分组名称").setStatus(Status.FAILED).setCode("-1");
        }
        String user_id = data.getString("user_id");

        // Guarantees a materials array, so the dedupe loop and the size below never see null.
        // getJSONArray returns the stored array, so team_materials is the same object that sits
        // inside data.
        data.putIfAbsent("materials", new JSONArray());
        JSONArray team_materials = data.getJSONArray("materials");
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id",user_id);
        auth_object.put("team_id",team_id);
        // getUserAuthority returns Y/N flags for this user in this team. Only is_admin and
        // is_leader count here, so a user who is only a material admin cannot create groups.
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        if(is_leader.equals("N") && is_admin.equals("N")){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有管理员和团长才能创建素材组哦");
            return response;
        }
        // new_materials and team_materials are one array, so removals happen in place. For each i,
        // j walks down from the end and drops any later entry with the same def_material_id, which
        // keeps the first occurrence. Example: ids [A,B,A,C,B]; i=0 removes index 2, giving
        // [A,B,C,B]; i=1 removes index 3, giving [A,B,C]. Because j walks downward, a removal
        // never shifts an index that is still to be checked.
        JSONArray new_materials = team_materials;
        for (int i = 0; i < new_materials.size(); i++) {
            for (int j = new_materials.size() - 1; j > i; j--) {
                if (new_materials.getJSONObject(j).getString("def_material_id")
                        .equals(new_materials.getJSONObject(i).getString("def_material_id"))) {
                    team_materials.remove(j);
                }
            }
        }
        // Counted after the dedupe, so material_count equals the stored array length (3 in the
        // example above).
        int material_count = team_materials.size();
        String current_time = TimeUtils.getTime(System.currentTimeMillis());
        // Reads back the same array from data, now without duplicates; this is what gets stored
        // and what the news entry reports.
        JSONArray materials = data.getJSONArray("materials");
        teamMaterialGroup = new TeamMaterialGroup();
        // The _id is assigned here so the document is saved with a known id. level "0" sorts ahead
        // of the "100" that pushMaterialToAll gives to the groups it creates.
        teamMaterialGroup.set_id(new ObjectId());
        teamMaterialGroup.setName(name);
        teamMaterialGroup.setCreate_time(current_time);
        teamMaterialGroup.setModified_time(current_time);
        teamMaterialGroup.setModifier_id(user_id);
        teamMaterialGroup.setMaterials(materials);
        teamMaterialGroup.setTeam_id(team_id);
        teamMaterialGroup.setCreate_id(user_id);
        teamMaterialGroup.setIs_active("Y");//是否有效
        teamMaterialGroup.setCover_color(cover_color); //封面颜色值
        teamMaterialGroup.setImage_url(image_url);//封面url
        teamMaterialGroup.setLevel("0");//排序 级别
        teamMaterialGroup.setMaterial_count(material_count);
        try {
            mongoTemplate.save(teamMaterialGroup);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("创建成功");
        } catch (Exception e) {
            log.error("create teammaterialgroup error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("创建团队素材组失败");
        }
        // News is written only when the group starts with materials. value_count is the size of
        // the deduplicated list, news_value is its first entry and news_values the whole list. Any
        // exception here is printed and leaves the response unchanged.
        if (StringUtils.isNotNull(materials) && materials.size() > 0) {
            try {
                TeamNews news = new TeamNews();
                news.setNews_type("addMaterial");
                news.setTeam_id(team_id);
                news.setUser_id(user_id);
                news.setValue_count(materials.size());
                // type "batch" marks calls from the sync path, and news from those calls is
                // attributed to "sys" instead of the acting user.
                if (StringUtils.isNotNull(data.getString("type")) && data.getString("type").equals("batch")) {
                    news.setUser_id("sys");
                }
                // The TeamNews object becomes JSON by parsing its toString, and the material
                // fields are added to that JSON afterwards.
                JSONObject news_obj = JSON.parseObject(news.toString());
                news_obj.put("news_value", materials.get(0));
                news_obj.put("news_values", materials);
                teamNewsService.add(new DataRequest().setData(news_obj));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * @Description 添加或移除团队素材组中的素材
     * 目前支持   user-用户素材   corp-企业素材   team-团队素材
     */
    @Override
    public DataResponse modMaterials(DataRequest dataRequest) {
        // The entries come either from the request's materials array or, when that is absent, from
        // the groups listed in group_ids, read according to group_type. type "add" merges new
        // entries and type "del" removes them. Afterwards material_count is recounted from the
        // stored array. repairSingleChildTeamMaterial calls this method with type add and
        // change_type batch to merge a parent's group into a same-named child group.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("modMaterials requst data:" + data.toJSONString());
        String id = data.getString("id");
        if (StringUtils.isNull(id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("团队素材组id不能为空");
            return response;
        }
        String user_id = data.getString("user_id");
        if(StringUtils.isNull(user_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("用户id不能为空");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("素材组所属团队不能为空");
            return response;
        }
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id",user_id);
        auth_object.put("team_id",team_id);
        // The flags are read here, but the role check runs only after the group is found. A
        // missing group is therefore reported before a missing right.
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_material_admin = user_authority.getString("is_material_admin");
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        // collection_tm is the raw handle on team groups and collection the one on materials. Both
        // are used for the group_type queries and for the existence checks in the delete path.
        DBCollection collection_tm = mongoTemplate.getCollection("def_team_material_group");
        DBCollection collection = mongoTemplate.getCollection("def_material");
        JSONArray data_materials = new JSONArray();
        // An explicit materials array takes priority. group_ids and group_type are read only when
        // materials is absent or reads as empty.
        if (data.containsKey("materials") && !StringUtils.isNull(data.getString("materials"))) {
            data_materials = data.getJSONArray("materials");
        } else {
            String group_type = data.getString("group_type");
            JSONArray group_ids = new JSONArray();
            // Fails only when the request has no group_ids key at all.
            if (!data.containsKey("group_ids") && StringUtils.isNull(data.get("group_ids"))) {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("materials为空时，素材组id不能为空");
                return response;
            } else {
                group_ids = data.getJSONArray("group_ids");
            }
            if (StringUtils.isNull(group_type)) {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("素材组类型不能为空");
                return response;
            }
            // The user must exist. For corp, the user's corp_code scopes the material query.
            JSONObject user = userUtils.getUser(user_id, false);
            if (null == user) {
                return response.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            // user: selects every active material of this user that lies in one of group_ids (its
            // material_group_id array has an element whose material_group_id is in the list) and
            // whose material_type is not "6". The $or wrapper holds a single clause, so it works
            // as a plain user_id match.
            if ("user".equals(group_type)) {
                try {
                    BasicDBObject basicDB = new BasicDBObject();
                    BasicDBList basicDBList1 = new BasicDBList();

                    BasicDBList basicDBList1_or = new BasicDBList();
                    basicDBList1_or.add(new BasicDBObject("user_id", user_id));
                    basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));

                    basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", new BasicDBObject("$in", group_ids)));
                    basicDBList1.add(new BasicDBObject("is_active", "Y"));
                    basicDBList1.add(new BasicDBObject("material_type", new BasicDBObject("$ne", "6")));

                    basicDB.put("$and", basicDBList1);
                    //检查用户素材组是否存在 未分组
                    Query query_user = new Query();
                    //查询系统默认素材组
                    query_user.addCriteria(Criteria.where("type").is("sys"));
                    // If the system default group (type "sys") is among group_ids, the query is
                    // replaced, not widened. It then selects the user's active materials whose
                    // material_group_id array is empty, so the other ids in group_ids no longer
                    // take part. The id is read from the JSON that MaterialGroup.toString
                    // produces.
                    MaterialGroup materialGroup = mongoTemplate.findOne(query_user, MaterialGroup.class);
                    if (null != materialGroup) {
                        JSONObject a = JSONObject.parseObject(materialGroup.toString());
                        String material_group_id = a.getString("id");
                        if (group_ids.contains(material_group_id)) {
                            basicDB = new BasicDBObject();
                            basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                            basicDB.put("is_active", "Y");
                            basicDB.put("user_id", user_id);
                        }
                    }
                    log.info("--user--" + basicDB);
                    // Each hit becomes a group entry with an empty from_team_id and the current
                    // time. An exception is printed, and data_materials keeps whatever was added
                    // before it.
                    DBCursor dbCur = collection.find(basicDB);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        Object material_id = map.get("_id");
                        String def_user_id = map.get("user_id");
                        String material_name = map.get("material_name");
                        JSONObject material_obj = new JSONObject();
                        material_obj.put("def_material_id", material_id.toString());
                        material_obj.put("def_user_id", def_user_id);
                        material_obj.put("material_name", material_name);
                        material_obj.put("from_team_id", "");
                        material_obj.put("created_time", TimeUtils.getTime(System.currentTimeMillis()));
                        data_materials.add(material_obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("corp".equals(group_type)) {
                try {
                    BasicDBObject basicDB = new BasicDBObject();
                    BasicDBList basicDBList1 = new BasicDBList();

                    BasicDBList basicDBList1_or = new BasicDBList();

                    String corp_code = user.getString("corp_code");
                    if (StringUtils.isNotNull(corp_code)) {
                        basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
                        basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));

                        basicDBList1.add(new BasicDBObject("material_group_id.material_group_id", new BasicDBObject("$in", group_ids)));
                        basicDBList1.add(new BasicDBObject("is_active", "Y"));
                        basicDBList1.add(new BasicDBObject("material_type", new BasicDBObject("$ne", "6")));

                        basicDB.put("$and", basicDBList1);
                        //检查企业素材组是否存在 未分组
                        Query query_user = new Query();
                        //查询系统默认素材组
                        query_user.addCriteria(Criteria.where("type").is("sys"));
                        MaterialGroup materialGroup = mongoTemplate.findOne(query_user, MaterialGroup.class);
                        if (null != materialGroup) {
                            JSONObject a = JSONObject.parseObject(materialGroup.toString());
                            String material_group_id = a.getString("id");
                            // As in the user branch, naming the default group switches the query
                            // to the corp's active materials that belong to no group.
                            if (group_ids.contains(material_group_id)) {
                                basicDB = new BasicDBObject();
                                basicDB.put("material_group_id", new BasicDBObject("$size", 0));
                                basicDB.put("is_active", "Y");
                                basicDB.put("corp_code", corp_code);
                            }
                        }
                        log.info("--corp--" + basicDB);
                        DBCursor dbCur = collection.find(basicDB);
                        while (dbCur.hasNext()) {
                            DBObject object = dbCur.next();
                            Map<String, String> map = object.toMap();
                            Object material_id = map.get("_id");
                            String def_user_id = map.get("user_id");
                            String material_name = map.get("material_name");
                            JSONObject material_obj = new JSONObject();
                            material_obj.put("def_material_id", material_id.toString());
                            material_obj.put("def_user_id", def_user_id);
                            material_obj.put("material_name", material_name);
                            material_obj.put("from_team_id", "");
                            material_obj.put("created_time", TimeUtils.getTime(System.currentTimeMillis()));
                            data_materials.add(material_obj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("team".equals(group_type)) {
                // team: copies the entries of the listed team groups. Each id must parse as an
                // ObjectId; a bad id throws into the catch below, which prints the exception and
                // goes on with what has been collected so far.
                BasicDBObject basicDB = new BasicDBObject();
                JSONArray group_id_array = new JSONArray();
                try {
                    for (int i = 0; i < group_ids.size(); i++) {
                        group_id_array.add(new ObjectId(group_ids.getString(i)));
                    }
                    basicDB.put("_id", new BasicDBObject("$in", group_id_array));
                    log.info("--team--" + basicDB);
                    DBCursor dbCur = collection_tm.find(basicDB);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        // The driver's list is sent through JSON text to turn it into fastjson
                        // objects that can be edited and added to data_materials.
                        JSONArray materialArray = JSONArray.parseArray(JSON.toJSONString(map.get("materials")));
                        String from_team_id = map.get("team_id");
                        // The request fails if the parent id list returned for the source team
                        // contains that team itself. Otherwise every entry is copied, with
                        // def_user_id set to the caller and def_team_id to the source team.
                        List<String> teams = teamUtils.getTeamParentIdArray(from_team_id);
                        if (teams.contains(from_team_id)) {
                            response.setStatus(Status.FAILED).setCode("-1").setMsg("只能发布上级团队的素材组");
                            return response;
                        }
                        for (int l = 0; l < materialArray.size(); l++) {
                            JSONObject material_obj = materialArray.getJSONObject(l);
                            material_obj.put("def_user_id", user_id);
                            material_obj.put("def_team_id", from_team_id);
                            material_obj.put("created_time", TimeUtils.getTime(System.currentTimeMillis()));
                            data_materials.add(material_obj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("素材组类型有误");
                return response;
            }
            if (StringUtils.isNull(data_materials)) {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("该素材组为空");
                return response;
            }
            // The gathered list is written back into the request data. pushMaterialToAll later
            // reads materials from this same object.
            data.put("materials", data_materials);
        }

        if (StringUtils.isNull(data_materials)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择您需要操作的素材");
            return response;
        }

        //去重
        JSONArray new_materials = data_materials;
        // Dedupe by def_material_id, keeping the first entry seen for each id. The array is then
        // rebuilt from HashMap.values(), so its order does not follow the input. Entries without
        // def_material_id all share the null key, and only the first of them survives.
        Map<String, JSONObject> nowMaterial = new HashMap<>();
        for (int i = 0; i < new_materials.size(); i++) {
            JSONObject material = new_materials.getJSONObject(i);
            if (!nowMaterial.containsKey(material.getString("def_material_id"))) {
                nowMaterial.put(material.getString("def_material_id"), material);
            }
        }
        data_materials = new JSONArray();

        for (JSONObject material : nowMaterial.values()) {
            data_materials.add(material);
        }
        // type chooses between the add branch and the del branch. A missing type makes type.equals
        // throw inside the try, and the outer catch answers with a failure.
        String type = data.getString("type");//add 为增加 del 为删除
        // is_all "Y" also pushes the request's materials into same-named groups of the child
        // teams, through pushMaterialToAll, after a successful add.
        String is_all = "N";//是否全部添加
        if (data.containsKey("is_all")) {
            is_all = data.getString("is_all");
        }
        Query query = new Query();
        // The group must belong to team_id. id must be a 24-hex ObjectId string; otherwise new
        // ObjectId throws here, before any try block, and the exception leaves the method.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)).and("team_id").is(team_id));
        TeamMaterialGroup teamMaterialGroup = null;
        try {
            teamMaterialGroup = mongoTemplate.findOne(query, TeamMaterialGroup.class);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据错误，请重试");
            return response;
        }
        if (teamMaterialGroup == null) {
            log.error("not find teamMaterialGroup data by id:" + id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未查找到操作的素材组");
            return response;
        }
        // Admins, leaders and material admins may change entries; anyone else is refused here,
        // before any write.
        if (is_admin.equals("N") && is_leader.equals("N") && is_material_admin.equals("N")) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("您暂未有操作团队素材的权限，可向有设置权限的管理员或团长申请哦");
            return response;
        }
        // err_ids collects "id:reason" strings for skipped entries. Together with count and
        // err_count it appears only in the debug log, not in the response.
        JSONArray err_ids = new JSONArray();
        try {
            int count = 0;
            int err_count = 0;
            if (type.equals("add")) {
                // The group's current entries are indexed by def_material_id, so a request entry
                // already in the group is skipped rather than added again.
                JSONArray materials = teamMaterialGroup.getMaterials();

                JSONArray add_materials = new JSONArray();
                //去重
                Map<String, JSONObject> nowMaterialMap = new HashMap<>();
                for (int j = 0; j < materials.size(); j++) {
                    JSONObject materialObj = materials.getJSONObject(j);
                    if (!nowMaterialMap.containsKey(materialObj.getString("def_material_id"))) {
                        nowMaterialMap.put(materialObj.getString("def_material_id"), materialObj);
                    }
                }

                for (int i = 0; i < data_materials.size(); i++) {
                    JSONObject material = data_materials.getJSONObject(i);
                    String def_material_id = material.getString("def_material_id");
                    boolean is_contains = false;
                    if (nowMaterialMap.containsKey(def_material_id)) {
                        is_contains = true;
                    }
                    if (!is_contains) {
                        // Each new entry must exist in def_material. A missing one is recorded in
                        // err_ids and skipped, without failing the call.
                        Map<String, Object> cursor_m = materialService.getMaterial(material.getString("def_material_id"));
                        if (null == cursor_m) {
                            err_count++;
                            err_ids.add(material.getString("def_material_id") + ":material didn't exist");
                        } else {
                            // A material admin may add only materials whose owner user_id is the
                            // caller. A single foreign material fails the whole request before
                            // anything is written.
                            if(is_material_admin.equals("Y") && !cursor_m.get("user_id").equals(user_id)){
                                response.setStatus(Status.FAILED).setCode("-1").setMsg("您只能引用本人创建的素材哦");
                                return response;
                            }
                            String material_type = cursor_m.get("material_type").toString();
                            String material_name = cursor_m.get("material_name").toString();
                            // The stored entry takes its type and name from the current
                            // def_material record and is stamped with the caller and the current
                            // time, replacing whatever the request carried for those fields.
                            material.put("material_type", material_type);
                            material.put("def_user_id", user_id);
                            material.put("create_time", TimeUtils.getTime(System.currentTimeMillis()));
                            material.put("material_name", material_name);
                            //检测活动是否有权限
                            String activity_id = "";
                            // Only materials of type "4" with is_activity "Y" carry an
                            // activity_id, inside material_activity_content. For all other
                            // materials activity_id stays empty and the checks below are skipped.
                            if (material_type.equals("4") && "Y".equals(cursor_m.get("is_activity"))) {
                                JSONObject material_activity_content = JSONObject.parseObject(cursor_m.get("material_activity_content").toString());
                                activity_id = material_activity_content.getString("activity_id");
                            }
                            if (StringUtils.isNotNull(activity_id)) {
                                JSONObject object_act = new JSONObject();
                                object_act.put("activity_id", activity_id);
                                // The activity's info decides whether the entry is added. With
                                // create_team and child_teams present, it is skipped unless
                                // team_id is the creator or one of child_teams. With team_array
                                // present, it is skipped unless some element's t_id equals team_id
                                // or, for an element with is_send_child "Y", team_id is among
                                // getChildTeams of that t_id. A null info keeps the material.
                                // Skipped entries are dropped silently, without err_ids.
                                JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
                                if(activity != null){
                                    if(activity.containsKey("create_team") && activity.containsKey("child_teams")){
                                        String create_team = activity.get("create_team").toString();
                                        JSONArray child_teams = JSONArray.parseArray(activity.get("child_teams").toString());
                                        if (!create_team.equals(team_id) && !child_teams.contains(team_id)) {
                                            continue;
                                        }
                                    }
                                    if(activity.containsKey("team_array")){
                                        JSONArray team_array = JSONArray.parseArray(activity.get("team_array").toString());
                                        boolean is_team = false;
                                        for(int k =0; k<team_array.size(); k++){
                                            if(team_id.equals(team_array.getJSONObject(k).getString("t_id"))){
                                                is_team = true;
                                                break;
                                            }else{
                                                if("Y".equals(team_array.getJSONObject(k).getString("is_send_child"))){
                                                    List<String> teams = teamUtils.getChildTeams(team_array.getJSONObject(k).getString("t_id"),"Y","Y");
                                                    if(teams.contains(team_id)){
                                                        is_team = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if(!is_team){
                                            continue;
                                        }
                                    }
                                }
                            }
                            add_materials.add(material);
                        }
                    }
                }
                // addToSet with $each appends each entry unless an identical object is already
                // stored. New entries carry a fresh create_time, so the id map above is what
                // actually keeps ids unique. getN counts the matched or upserted documents, so it
                // is positive even when add_materials is empty.
                Query query_material_group = Query.query(Criteria.where("_id").is(id));
                Update update_materials = new Update();
                update_materials.addToSet("materials", new BasicDBObject("$each", add_materials));
                WriteResult writeResult = mongoTemplate.upsert(query_material_group, update_materials, TeamMaterialGroup.class);
                if (writeResult.getN() > 0) {
                    count++;
                    // The push is given the original request, not add_materials, so the child
                    // teams receive the request's list; pushMaterialToAll removes the entries each
                    // child group already holds.
                    if ("Y".equals(is_all)) {
                        pushMaterialToAll(dataRequest);
                    }
                    // News is written only when something new was added. value_count is the number
                    // of entries added and news_value the first of them.
                    if (StringUtils.isNotNull(add_materials) && add_materials.size() > 0) {
                        log.info("---团队动态----");
                        try {
                            TeamNews news = new TeamNews();
                            news.setNews_type("addMaterial");
                            news.setTeam_id(team_id);
                            news.setUser_id(user_id);
                            news.setValue_count(add_materials.size());
                            // change_type "batch" comes from the sync path, and news from those
                            // calls is attributed to "sys".
                            if (StringUtils.isNotNull(data.getString("change_type")) && data.getString("change_type").equals("batch")) {
                                news.setUser_id("sys");
                            }
                            JSONObject news_obj = JSON.parseObject(news.toString());
                            news_obj.put("news_value", add_materials.get(0));
                            news_obj.put("news_values", add_materials);
                            DataResponse dataResponse = teamNewsService.add(new DataRequest().setData(news_obj));
                            log.info("团队动态-----" + dataResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    JSONObject da = new JSONObject();
                    da.put("message", "修改失败");
                    // A write that matched nothing returns failure, and material_count is left as
                    // it was.
                    response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
                    return response;
                }
            } else if (type.equals("del")) {
                // For each requested id, the group is first checked for an entry with that
                // def_material_id, and ids not found go to err_ids. Each id found is pulled with
                // its own updateFirst. A write that matches nothing returns failure at once, while
                // the pulls before it stay stored.
                Update update = new Update();
                for (int i = 0; i < data_materials.size(); i++) {
                    JSONObject material = data_materials.getJSONObject(i);
                    log.debug("data_materials:" + data_materials.toString());
                    BasicDBObject basicDBObject = new BasicDBObject();
                    basicDBObject.put("_id", new ObjectId(id));
                    basicDBObject.put("materials.def_material_id", material.getString("def_material_id"));
                    // Only whether the cursor has a first document matters; the loop leaves on its
                    // first pass.
                    DBCursor cursor = collection_tm.find(basicDBObject);
                    boolean is_empity = true;
                    while (cursor.hasNext()) {
                        is_empity = false;
                        break;
                    }
                    if (!is_empity) {
                        Map<String, Object> dbObject = materialService.getMaterial(material.getString("def_material_id"));

                        if (null != dbObject) {
                            //检查素材级别
                            if (is_leader.equals("N") && is_admin.equals("N") && is_material_admin.equals("N")) {

                                if (null == dbObject.get("user_id") || (dbObject.containsKey("user_id") && !user_id.equals(dbObject.get("user_id")))) {
                                    err_count++;
                                    err_ids.add(material.getString("def_material_id") + ":is leaning create");
                                    continue;
                                }
                            }
                        }
                        JSONObject upd_meterial = data_materials.getJSONObject(i);
                        String def_material_id = upd_meterial.getString("def_material_id");
                        Query querys = Query.query(Criteria.where("_id").is(id));
                        BasicDBObject s = new BasicDBObject();
                        s.put("def_material_id", def_material_id);
                        // pull removes every entry whose def_material_id matches, whatever its
                        // other fields hold.
                        update.pull("materials", s);
                        WriteResult writeResult = mongoTemplate.updateFirst(querys, update, TeamMaterialGroup.class);
                        if (writeResult.getN() > 0) {
                            count++;
                        } else {
                            JSONObject da = new JSONObject();
                            da.put("message", "删除失败");
                            response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
                            return response;
                        }
                    } else {
                        err_count++;
                        err_ids.add(material.getString("def_material_id") + ":team material didn't exist");
                    }
                }
            } else {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("操作类型有误");
                return response;
            }
            log.debug("modMaterials materials count:" + data_materials.size() + " success count:" + count + "  error count:" + err_count + " error id :" + err_ids.toString());
            // The group is read again after the writes so that material_count is the real array
            // length, e.g. 5 entries plus 2 added gives 7.
            Query queryMaterialGroup = new Query();
            queryMaterialGroup.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            TeamMaterialGroup materialGroup;
            try {
                materialGroup = mongoTemplate.findOne(queryMaterialGroup, TeamMaterialGroup.class);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
                response.setStatus(Status.FAILED).setCode("-1").setMsg("数据错误，请重试。");
                return response;
            }
            JSONArray materials = new JSONArray();
            if (StringUtils.isNotNull(materialGroup)) {
                materials = materialGroup.getMaterials();
            }
            // data now points to a new object holding only the bookkeeping fields, so the
            // request's data is left alone. The update document used below is whatever
            // MongodbUtil.checkMongoUpdate builds from these fields.
            data = new JSONObject();
            data.put("material_count", materials.size());
            data.put("modifier_id", user_id);
            data.put("modified_time", TimeUtils.getTime(System.currentTimeMillis()));
            BasicDBObject update = MongodbUtil.checkMongoUpdate(data);

            BasicDBObject query_material = new BasicDBObject();
            query_material.put("_id", new ObjectId(id));
            log.info("modMaterials update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
            // The final status of the whole call depends on this count update matching the group.
            WriteResult writeResult = mongoTemplate.getCollection("def_team_material_group").updateMulti(query_material, update);
            if (writeResult.getN() > 0) {
                JSONObject da = new JSONObject();
                da.put("message", "修改成功");
                response.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "修改失败");
                response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
            }
        } catch (Exception e) {
            log.error("modMaterials  error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("修改失败");
        }
        return response;
    }


    /**
     * 移动素材
     */
    @Override
    public DataResponse changeMaterialsGroup(DataRequest dataRequest) {
        // Moves one material from old_material_group_id to new_material_group_id within team_id.
        // The target group is looked up first, then the caller's role is checked, then the entry
        // is pulled from the old group. Finally the stored entry object is added to the target
        // with a fresh create_time. Both material_count values come from array lengths read before
        // the writes.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("modMaterials requst data:" + data.toJSONString());
        String material_id = data.getString("material_id");
        String old_material_group_id = data.getString("old_material_group_id");
        String new_material_group_id = data.getString("new_material_group_id");
        String user_id = data.getString("user_id");
        String team_id = data.getString("team_id");
        TeamMaterialGroup teamMaterialGroup = null;
        try {
            Query query = new Query();
            // new_material_group_id must be a valid ObjectId string; a parse error falls into the
            // catch and is reported as a data error.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(new_material_group_id)).and("team_id").is(team_id));
            teamMaterialGroup = mongoTemplate.findOne(query, TeamMaterialGroup.class);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据错误，请重试");
            return response;
        }
        if (teamMaterialGroup == null) {
            log.error("not find teamMaterialGroup data by id:" + material_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未查找到操作的素材组");
            return response;
        }
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("素材组所属团队不能为空");
            return response;
        }
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id", user_id);
        auth_object.put("team_id", team_id);
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_material_admin = user_authority.getString("is_material_admin");
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        if (is_admin.equals("N") && is_leader.equals("N") && is_material_admin.equals("N")) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("您暂未有操作团队素材的权限，可向有设置权限的管理员或团长申请哦");
            return response;
        }
        try {
            // The old group is matched by its _id, given as a plain string, together with team_id.
            // If it is not found the move stops with nothing written.
            Query querys = Query.query(Criteria.where("_id").is(old_material_group_id).and("team_id").is(team_id));
            TeamMaterialGroup teamMaterialGroup_old = mongoTemplate.findOne(querys, TeamMaterialGroup.class);
            //旧的素材组的内容
            JSONObject add_material = new JSONObject();
            if (teamMaterialGroup_old != null) {
                JSONArray old_materials = teamMaterialGroup_old.getMaterials();
                for (int i = 0; i < old_materials.size(); i++) {
                    // containsValue tests the material id against every field of an entry, not
                    // just def_material_id, and if several entries match, the last one wins. An
                    // empty result means the material is not in the old group.
                    if (old_materials.getJSONObject(i).containsValue(material_id)) {
                        add_material = old_materials.getJSONObject(i);
                    }
                }
                if (add_material.isEmpty()) {
                    JSONObject da = new JSONObject();
                    da.put("message", "原素材组内不存在该素材");
                    response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("原素材组内不存在该素材");
                    return response;
                }
                //移除旧的素材
                BasicDBObject s = new BasicDBObject();
                s.put("def_material_id", material_id);
                Update update = new Update();
                update.pull("materials", s);
                // The count comes from the array read before the pull: 5 entries give
                // material_count 4.
                update.set("material_count", old_materials.size() - 1);
                update.set("modifier_id", user_id);
                update.set("modified_time", TimeUtils.getTime(System.currentTimeMillis()));
                mongoTemplate.updateFirst(querys, update, TeamMaterialGroup.class);
            } else {
                response.setStatus(Status.FAILED).setCode("-1").setMsg("未查找到操作的素材组");
                return response;
            }
            //将要移动的素材放入新的位置
            JSONArray materials = teamMaterialGroup.getMaterials();
            //检查素材组内是否存在
            boolean is_contains = false;
            for (int j = 0; j < materials.size(); j++) {
                // The same containsValue test is run on the target group's entries as they were
                // loaded at the start. A hit returns "already in group".
                if (materials.getJSONObject(j).containsValue(material_id)) {
                    is_contains = true;
                }
            }
            if (is_contains) {
                JSONObject da = new JSONObject();
                da.put("message", "素材组内已存在");
                response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("素材组内已存在");
                return response;
            }
            //转移素材时，首先要检查素材是否存在

            Map<String, Object> cursor_m = materialService.getMaterial(material_id);
            // The material itself must still exist in def_material.
            if (null == cursor_m) {
                JSONObject da = new JSONObject();
                da.put("message", "素材不存在");
                response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("素材不存在");
                return response;
            }

            JSONArray add_materials = new JSONArray();
            // The moved entry keeps the fields it had in the old group. Only create_time is
            // refreshed, which places it first in listings sorted by create_time descending.
            add_material.put("create_time", TimeUtils.getTime(System.currentTimeMillis()));
            add_materials.add(add_material);
            Query query_material_group = Query.query(Criteria.where("_id").is(new_material_group_id));
            Update update_materials = new Update();
            update_materials.addToSet("materials", new BasicDBObject("$each", add_materials));
            // The target count is its length before the move plus one: 3 entries give 4.
            update_materials.set("material_count", materials.size() + 1);
            update_materials.set("modifier_id", user_id);
            update_materials.set("modified_time", TimeUtils.getTime(System.currentTimeMillis()));
            WriteResult writeResult = mongoTemplate.upsert(query_material_group, update_materials, TeamMaterialGroup.class);
            if (writeResult.getN() > 0) {
                JSONObject da = new JSONObject();
                da.put("message", "修改成功");
                response.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "修改失败");
                response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
            }
        } catch (Exception e) {
            log.error("modMaterials  error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("修改失败");
        }
        return response;
    }

    //    一级团队创建素材下发至其他团队
//    配置素材组id  team_id  用户
    public void pushMaterialToAll(DataRequest dataRequest) {
        // Copies the request's materials into the same-named group of each child team returned for
        // team_id. In every child team it finds the group named like group id, creating an empty
        // one owned by the team leader when none exists. It then adds only the entries that group
        // lacks, recounts material_count from the stored array, and writes one news entry per team
        // that received materials. modMaterials calls this when is_all is "Y".
        log.info(dataRequest);
        JSONObject data = dataRequest.getData();
//        一级团队id
        String team_id = data.getString("team_id");
//        团队素材组id
        String id = data.getString("id");
        String user_id = data.getString("user_id");
        DBCollection material_team_group = mongoTemplate.getCollection("def_team_material_group");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("_id", new ObjectId(id));
        // The source group is read only for its name, which is the key used to find or create the
        // matching group in each child team.
        DBObject dbObject = material_team_group.findOne(basicDBObject);

        //素材组名称
        String material_name = String.valueOf(dbObject.get("name"));
//        查询所有子团队
        JSONObject team_info = new JSONObject();
        // The request asks for all child levels and leaves out the team itself.
        JSONObject team = new JSONObject();
        team.put("team_id", team_id);
        team.put("is_contains_self", "N");
        team.put("is_all_child", "Y");
        try {
            // A failed call is only logged, and team_info stays an empty object.
            team_info = team_agent.getData(team, "/team/getChildTeams");
        } catch (Exception e) {
            log.error("get team_info error:" + e.getLocalizedMessage(), e);
        }
        // A single timestamp is used for every group created in this run.
        String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        List<String> strings = ((List<String>) team_info.get("list"));
        log.info("-----子团队-------" + strings);
        for (int i = 0; i < strings.size(); i++) {
            String teamId = strings.get(i);
            JSONObject teamObject = teamUtils.getTeam(teamId);
            basicDBObject = new BasicDBObject();
            basicDBObject.put("team_id", teamId);
            basicDBObject.put("name", material_name);
            // Looks up the child team's group by team_id and name; findOne returns a single group.
            dbObject = material_team_group.findOne(basicDBObject);
//            不存在素材名称的时候 创建
            if (null == dbObject) {
                TeamMaterialGroup teamMaterialGroup = new TeamMaterialGroup();
                teamMaterialGroup.setCreate_id(teamObject.getString("leader"));
                teamMaterialGroup.setIs_active("Y");//是否有效
                // level "100" sorts after the "0" that create uses, under the string ordering
                // queryList applies.
                teamMaterialGroup.setLevel("100");
                teamMaterialGroup.setModifier_id(teamObject.getString("leader"));
                teamMaterialGroup.setCreate_time(time);
                teamMaterialGroup.setMaterials(new JSONArray());
                teamMaterialGroup.setModified_time(time);
                teamMaterialGroup.setName(material_name);
                teamMaterialGroup.setTeam_id(teamId);
                teamMaterialGroup.set_id(new ObjectId());
                mongoTemplate.save(teamMaterialGroup);
                // Read again so that dbObject holds the stored document, with its materials array,
                // for the comparison below.
                dbObject = material_team_group.findOne(basicDBObject);
            }
            // 添加
            JSONArray array = (JSONArray) data.getJSONArray("materials").clone();
            Map<String, String> map = dbObject.toMap();
            JSONArray nowMaterialArray = JSONArray.parseArray(JSON.toJSONString(map.get("materials")));
            Map<String, JSONObject> nowMaterial = new HashMap<>();
            for (int j = 0; j < nowMaterialArray.size(); j++) {
                JSONObject material = nowMaterialArray.getJSONObject(j);
                if (!nowMaterial.containsKey(material.getString("def_material_id"))) {
                    log.debug("nowMaterial not containsKey :" + material.toString());
                    nowMaterial.put(material.getString("def_material_id"), material);
                }
            }
            // Drops entries the child group already holds. After a removal l steps back, so the
            // entry that shifted into slot l is tested too: with [A,B] and A present, index 0 is
            // removed, l goes to -1 and then 0, and B is tested.
            for (int l = 0; l < array.size(); l++) {
                JSONObject material = array.getJSONObject(l);
                if (nowMaterial.containsKey(material.getString("def_material_id"))) {
                    array.remove(l);
                    l--;
                }
            }
            log.debug("addMaterial :" + array.toString());
            if (array.size() > 0) {
                BasicDBObject basicDBObject1 = new BasicDBObject("materials", new BasicDBObject("$each", array));
                BasicDBObject basicDBObject2 = new BasicDBObject();
                basicDBObject2.put("$addToSet", basicDBObject1);
                // update changes one document matched by team_id and name. The recount that
                // follows reads the stored array, so material_count also reflects any entries that
                // addToSet skipped as identical.
                WriteResult writeResult = material_team_group.update(basicDBObject, basicDBObject2);
                if (writeResult.getN() > 0) {
                    dbObject = material_team_group.findOne(basicDBObject);
                    BasicDBList dbList = (BasicDBList) dbObject.toMap().get("materials");
                    basicDBObject2 = new BasicDBObject("$set", new BasicDBObject("material_count", dbList.size()));
                    material_team_group.update(basicDBObject, basicDBObject2);
                    log.info("添加记录");
                    // The news goes to the child team. It is attributed to the request user, or to
                    // "sys" when change_type is "batch".
                    TeamNews news = new TeamNews();
                    news.setNews_type("addMaterial");
                    news.setTeam_id(teamId);
                    news.setUser_id(user_id);
                    news.setValue_count(array.size());
                    if (StringUtils.isNotNull(data.getString("change_type")) && data.getString("change_type").equals("batch")) {
                        news.setUser_id("sys");
                    }
                    JSONObject news_obj = JSON.parseObject(news.toString());
                    news_obj.put("news_value", array.get(0));
                    news_obj.put("news_values", array);
                    teamNewsService.add(new DataRequest().setData(news_obj));
                }
            }

        }
    }

    /**
     * 删除团队素材组
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse del(DataRequest dataRequest) {
        // Deletes a group by id within team_id; only admins and leaders may do this. On success an
        // operation log entry holding the raw request data is saved. Removing zero documents is
        // reported as failure.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("del teammaterialgroup requst data:" + data.toJSONString());
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        String team_id = data.getString("team_id");
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id",user_id);
        auth_object.put("team_id",team_id);
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        if(is_leader.equals("N") && is_admin.equals("N")){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有管理员和团长才能删除素材组哦");
            return response;
        }
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        // Both _id and team_id must match, so an id from another team deletes nothing.
        basicDBList1.add(new BasicDBObject("_id", new ObjectId(id)));
        basicDBList1.add(new BasicDBObject("team_id", team_id));
        basicDB.put("$and", basicDBList1);
        WriteResult writeResult = collection.remove(basicDB);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "删除成功");
            response.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            // This local LogOperation hides the class logger inside this block.
            LogOperation log = new LogOperation();
            log.setFunction("团队素材");
            log.setAction("删除");
            log.setCreator(user_id);
            log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            log.setDesc("传入数据："+data.toString());
            mongoTemplate.save(log);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "删除失败");
            response.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }
        return response;
    }

    @Override
    public DataResponse query(DataRequest dataRequest) {
        // Returns the active group with this id whose user_id field equals the caller, as a list
        // under message; when nothing matches the list is empty. id must be a valid ObjectId
        // string.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        basicDBList1.add(new BasicDBObject("_id", new ObjectId(id)));
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        basicDB.put("$and", basicDBList1);
        DBCursor dbCur = collection.find(basicDB);
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            map.put("id", id.toString());
            array.add(map);
        }
        jsonObject.put("message", array);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * V2 根据素材组查询素材
     *
     * @param dataRequest
     * @return
     */
    public DataResponse queryV2(DataRequest dataRequest) {
        // Lists one page of a group's entries, newest create_time first, optionally filtered by
        // material_type and by a name regex. Each entry is joined with its def_material record,
        // creator name and group name.
        log.info(dataRequest);
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        //素材分组id
        String group_id = data.getString("group_id");
        String team_id = data.getString("team_id");
        //查询条件
        String material_type = data.getString("material_type");
        String material_name = data.getString("material_name");
        JSONObject jsonObject = new JSONObject();
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        // Missing page fields read as 0. page_size 0 or less becomes 10, and page_num is used as
        // given, so page 2 with size 10 skips 20 unwound entries.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        page_size = page_size <= 0 ? 10 : page_size;
        //查看团队信息
        JSONObject team = null;
        try {
            team = teamUtils.getTeam(team_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // An unknown team returns SUCCESS with code "0" and no data, not an error.
        if (team == null) {
            log.error("not find team");
            response.setStatus(Status.SUCCESS).setCode("0");
            return response;
        }
        // $match runs after $unwind, so the type and name filters test each entry on its own and
        // drop the ones that fail. material_name is applied as a regular expression, so regex
        // characters in it have their regex meaning.
        BasicDBObject match = new BasicDBObject();
        match.put("_id", new ObjectId(group_id));
        if (StringUtils.isNotNull(material_type)) {
            match.put("materials.material_type", material_type);
        }
        if (StringUtils.isNotNull(material_name)) {
            match.put("materials.material_name", new BasicDBObject("$regex", material_name));
        }


        BasicDBObject project = new BasicDBObject();
        project.put("materials", 1);
        project.put("name", 1);
        project.put("_id", 0);

        BasicDBObject sort = new BasicDBObject();
        sort.put("materials.create_time", -1);
        // Stage order matters: unwinding first turns each entry into its own document, so $sort,
        // $skip and $limit page over entries, not over groups.
        AggregationOutput aggregationOutput = collection.aggregate(
                new BasicDBObject("$unwind", "$materials"),
                new BasicDBObject("$match", match),
                new BasicDBObject("$project", project),
                new BasicDBObject("$sort", sort),
                new BasicDBObject("$skip", page_num * page_size),
                new BasicDBObject("$limit", page_size)
        );
        String team_material_name = "";
        JSONArray materialList = new JSONArray();
        BasicDBObject basicDBObject = new BasicDBObject();
        // Each result holds one entry under materials, as a document, plus the group name. The
        // entry's text form is parsed back into a JSONObject.
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            String materials = basicDBObject1.getString("materials");
            team_material_name = basicDBObject1.getString("name");
            JSONObject material = JSONObject.parseObject(materials);
            String def_material_id = material.getString("def_material_id");
            String def_user_id = material.getString("def_user_id");
            // The creator name falls back to a fixed default when the user is missing or has no
            // user_name.
            JSONObject user = userUtils.getUser(def_user_id, false);
            String user_name = "微淘客用户";
            if (user != null && user.containsKey("user_name")) {
                user_name = user.getString("user_name");
            }
            String created_date = material.getString("create_time");
            JSONArray material_group_id = new JSONArray();
            JSONObject tm_group = new JSONObject();
            tm_group.put("material_group_id", group_id);
            tm_group.put("material_group_name", team_material_name);
            material_group_id.add(tm_group);
            // basicDBObject is reused as the lookup query, and only its _id changes per entry.
            // Entries whose def_material record is gone are left out, so a page may hold fewer
            // than page_size items.
            basicDBObject.put("_id", new ObjectId(def_material_id));
            DBObject dbObject1 = mongoTemplate.getCollection("def_material").findOne(basicDBObject);
            if (dbObject1 != null) {
                Map<String, Object> map = dbObject1.toMap();
                map.put("material_group_id", material_group_id);
                map.put("creator_name", user_name);
                map.put("created_date", created_date);
                // An image carrying an activity_id is checked against the activity with the same
                // rules as in modMaterials. If this team may not see the activity, the image is
                // replaced by an object holding only image_url, which drops activity_id and every
                // other field. Images without activity_id, or with a visible activity, are kept as
                // stored.
                if (map.containsKey("image_url")) {
                    JSONArray image_url = new JSONArray();
                    JSONObject object_act = new JSONObject();
                    JSONArray img_url = JSONArray.parseArray(map.get("image_url").toString());

                    for (int i = 0; i < img_url.size(); i++) {
                        JSONObject img_obj = img_url.getJSONObject(i);

                        String activity_id = img_obj.getString("activity_id");
                        if (StringUtils.isNotNull(activity_id)) {
                            object_act.put("activity_id", activity_id);
                            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
                            if(activity != null){
                                if(activity.containsKey("create_team") && activity.containsKey("child_teams")){

                                    String create_team = activity.get("create_team").toString();
                                    JSONArray child_teams = JSONArray.parseArray(activity.get("child_teams").toString());
                                    //                        创建这  子团队活动，跳过
                                    if (!create_team.equals(team_id) && !child_teams.contains(team_id)) {
                                        JSONObject img_obj1 = new JSONObject();
                                        img_obj1.put("image_url", img_obj.getString("image_url"));
                                        image_url.add(img_obj1);
                                        continue;
                                    }
                                }

                                if(activity.containsKey("team_array")){
                                    JSONArray team_array = JSONArray.parseArray(activity.get("team_array").toString());
                                    boolean is_team = false;
                                    for(int k =0; k<team_array.size(); k++){
                                        if(team_id.equals(team_array.getJSONObject(k).getString("t_id"))){
                                            is_team = true;
                                            break;
                                        }else{
                                            if("Y".equals(team_array.getJSONObject(k).getString("is_send_child"))){
                                                List<String> teams = teamUtils.getChildTeams(team_array.getJSONObject(k).getString("t_id"),"Y","Y");
                                                if(teams.contains(team_id)){
                                                    is_team = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if(!is_team){
                                        JSONObject img_obj1 = new JSONObject();
                                        img_obj1.put("image_url", img_obj.getString("image_url"));
                                        image_url.add(img_obj1);
                                        continue;
                                    }
                                }
                            }
                        }
                        image_url.add(img_obj);
                    }
                    map.put("image_url", image_url);
                }
                materialList.add(map);
            }
        }
        jsonObject.put("message", materialList);
        return response.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 查询团队素材组素材 v2
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryMaterialv2(DataRequest dataRequest) {

        // Delegates unchanged to queryV2, so both share the same filters, paging and image
        // handling.
        return queryV2(dataRequest);
    }

    @Override
    public DataResponse queryMaterial(DataRequest dataRequest) {
        // Lists every entry of a group, newest create_time first, without paging. Each entry is
        // joined with its def_material record through materialService, plus its creator name and
        // group name, with the same per-team image handling as queryV2.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        String group_id = data.getString("group_id");
        String team_id = data.getString("team_id");
        String material_type = data.getString("material_type");
        //上面是参数
        JSONObject jsonObject = new JSONObject();
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        data.getIntValue("page_num");
        data.getIntValue("page_size");

        //检查团队是否存在
        JSONObject team = null;
        try {
            team = teamUtils.getTeam(team_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (team == null) {
            log.error("not find team");
            response.setStatus(Status.SUCCESS).setCode("0");
            return response;
        }

        BasicDBObject match = new BasicDBObject();
        match.put("_id", new ObjectId(group_id));


        BasicDBObject project = new BasicDBObject();
        project.put("materials", 1);
        project.put("name", 1);
        project.put("_id", 0);


        BasicDBObject sort = new BasicDBObject();
        sort.put("materials.create_time", -1);
        // Here $match on _id comes before $unwind, so only that group's entries are unwound.
        AggregationOutput aggregationOutput = collection.aggregate(
                new BasicDBObject("$match", match),
                new BasicDBObject("$unwind", "$materials"),
                new BasicDBObject("$project", project),
                new BasicDBObject("$sort", sort)
        );
        String team_material_name = "";
        JSONArray materialList = new JSONArray();
        BasicDBObject basicDBObject = new BasicDBObject();
        if (StringUtils.isNotNull(material_type)) {
            basicDBObject.put("material_type", material_type);
        }
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            String materials = basicDBObject1.getString("materials");
            team_material_name = basicDBObject1.getString("name");
            JSONObject material = JSONObject.parseObject(materials);
            String def_material_id = material.getString("def_material_id");
            String def_user_id = material.getString("def_user_id");
            JSONObject user = userUtils.getUser(def_user_id, false);
            String user_name = "微淘客用户";
            if (user != null && user.containsKey("user_name")) {
                user_name = user.getString("user_name");
            }
            String created_date = material.getString("create_time");


            JSONArray material_group_id = new JSONArray();
            JSONObject tm_group = new JSONObject();
            tm_group.put("material_group_id", group_id);
            tm_group.put("material_group_name", team_material_name);
            material_group_id.add(tm_group);


            basicDBObject.put("_id", new ObjectId(def_material_id));
            // A null result from getMaterial leaves the entry out of the list.
            Map<String, Object> map = materialService.getMaterial(def_material_id);
            if (map != null) {

                map.put("material_group_id", material_group_id);

                map.put("creator_name", user_name);
                map.put("created_date", created_date);
                // Same activity-based image rule as in queryV2: images the team may not see keep
                // only image_url.
                if (map.containsKey("image_url")) {
                    JSONArray image_url = new JSONArray();
                    JSONObject object_act = new JSONObject();
                    JSONArray img_url = JSONArray.parseArray(map.get("image_url").toString());

                    for (int i = 0; i < img_url.size(); i++) {
                        JSONObject img_obj = img_url.getJSONObject(i);
                        String activity_id = img_obj.getString("activity_id");
                        if (StringUtils.isNotNull(activity_id)) {
                            object_act.put("activity_id", activity_id);
                            JSONObject activity = uiAgent.getData(object_act, "management/activity/mob/getActivityById").getJSONObject("info");
                            if (activity != null) {
                                if (activity.containsKey("create_team") && activity.containsKey("child_teams")) {
                                    String create_team = activity.get("create_team").toString();
                                    JSONArray child_teams = JSONArray.parseArray(activity.get("child_teams").toString());
                                    //                        创建这  子团队活动，跳过
                                    if (!create_team.equals(team_id) && !child_teams.contains(team_id)) {
                                        JSONObject img_obj1 = new JSONObject();
                                        img_obj1.put("image_url", img_obj.getString("image_url"));
                                        image_url.add(img_obj1);
                                        continue;
                                    }
                                }
                                if (activity.containsKey("team_array")) {
                                    JSONArray team_array = JSONArray.parseArray(activity.get("team_array").toString());
                                    boolean is_team = false;
                                    for (int k = 0; k < team_array.size(); k++) {
                                        if (team_id.equals(team_array.getJSONObject(k).getString("t_id"))) {
                                            is_team = true;
                                            break;
                                        } else {
                                            if ("Y".equals(team_array.getJSONObject(k).getString("is_send_child"))) {
                                                List<String> teams = teamUtils.getChildTeams(team_array.getJSONObject(k).getString("t_id"), "Y", "Y");
                                                if (teams.contains(team_id)) {
                                                    is_team = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (!is_team) {
                                        JSONObject img_obj1 = new JSONObject();
                                        img_obj1.put("image_url", img_obj.getString("image_url"));
                                        image_url.add(img_obj1);
                                        continue;
                                    }
                                }
                            }
                        }
                        image_url.add(img_obj);
                    }
                    map.put("image_url", image_url);
                }
                materialList.add(map);
            }
        }
        jsonObject.put("message", materialList);
        return response.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 团队素材搜索
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse search(DataRequest dataRequest) {
        // Searches material names in two places. When /team/queryAllTeamWithNothing returns teams
        // for the user, one page of matching group entries goes into team_matrial_list, each with
        // its group, creator and team name. my_matrial_list holds the user's own active
        // def_material records whose names match, without paging.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONObject jsonObject = new JSONObject();
        String user_id = data.getString("user_id");
        BasicDBObject project;
        BasicDBObject sort = new BasicDBObject();
        JSONArray team_matrial_list = new JSONArray();
        JSONArray my_matrial_list = new JSONArray();
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
//        判断用户是否拥有团队
        BasicDBList dbList = new BasicDBList();
        JSONObject param_user = new JSONObject();
        param_user.put("user_id", user_id);
        JSONArray teams = team_agent.getData(param_user, "/team/queryAllTeamWithNothing").getJSONArray("list");
        if (teams.size() > 0) {
            for (int i = 0; i < teams.size(); i++) {
                dbList.add(new ObjectId(teams.getString(i)));
            }
            // page_size falls back to 10 when missing or not positive, and page_num is raised to 0
            // when negative. For example, page_num 1 with page_size 20 skips 20 entries.
            int page_size = 10;
            try {
                page_size = data.getIntValue("page_size");
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            page_size = page_size <= 0 ? 10 : page_size;
            int page_num = 0;
            try {
                page_num = data.getIntValue("page_num");
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            page_num = page_num < 0 ? 0 : page_num;


            BasicDBObject match = new BasicDBObject();
            // material_name is used as a regular expression on each unwound entry.
            match.put("materials.material_name", new BasicDBObject("$regex", data.getString("material_name")));
            project = new BasicDBObject();
            project.put("materials", 1);
            project.put("team_id", 1);
            project.put("name", 1);
            project.put("_id", 1);

            // Sorted by entry create_time descending, with ties broken by name ascending.
            sort.put("materials.create_time", -1);
            sort.put("materials.material_name", 1);
            AggregationOutput aggregationOutput = collection.aggregate(
                    new BasicDBObject("$unwind", "$materials"),
                    new BasicDBObject("$match", match),
                    new BasicDBObject("$project", project),
                    new BasicDBObject("$sort", sort),
                    new BasicDBObject("$skip", page_num * page_size),
                    new BasicDBObject("$limit", page_size));


            String team_material_name = "";
            String group_id = "";
            for (DBObject dbObject : aggregationOutput.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                String materials = basicDBObject1.getString("materials");
                team_material_name = basicDBObject1.getString("name");
                JSONObject material = JSONObject.parseObject(materials);
                // _id is projected so that each result can name the group it came from.
                group_id = basicDBObject1.getString("_id");
                String def_material_id = material.getString("def_material_id");
                String def_user_id = material.getString("def_user_id");
                JSONObject user = userUtils.getUser(def_user_id, false);
                String user_name = "微淘客用户";
                if (user != null && user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                String created_date = material.getString("create_time");
                String team_id = basicDBObject1.getString("team_id");
                // The team name comes from teamUtils.getTeam for the team of the entry's group.
                JSONObject team = teamUtils.getTeam(team_id);
                JSONArray material_group_id = new JSONArray();
                JSONObject tm_group = new JSONObject();
                tm_group.put("material_group_id", group_id);
                tm_group.put("material_group_name", team_material_name);
                material_group_id.add(tm_group);
                Map<String, Object> map = materialService.getMaterial(def_material_id);
                if (map != null) {
                    map.put("material_group_id", material_group_id);
                    map.put("creator_name", user_name);
                    map.put("created_date", created_date);
                    map.put("team_name", team.getString("name"));
                    team_matrial_list.add(map);
                }
            }
            // Own materials are the active def_material records owned by user_id whose names match
            // the same regex, newest created_date first. _id is replaced by a string id.
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBObject basicDB = new BasicDBObject();
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDBList1.add(new BasicDBObject("material_name", new BasicDBObject("$regex", data.getString("material_name"))));
            basicDBList1.add(new BasicDBObject("user_id", user_id));
            basicDB.put("$and", basicDBList1);
            sort = new BasicDBObject();
            sort.put("created_date", -1);
            sort.put("material_name", 1);
            DBCursor dbCur = mongoTemplate.getCollection("def_material").find(basicDB).sort(sort);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                my_matrial_list.add(map);
            }
            jsonObject.put("team_matrial_list", team_matrial_list);
            jsonObject.put("my_matrial_list", my_matrial_list);
            return response.setStatus(Status.SUCCESS).setData(jsonObject);
        } else {
            // When the user has no teams, only the user's own materials are searched and
            // team_matrial_list stays empty.
            BasicDBList basicDBList1 = new BasicDBList();
            BasicDBObject basicDB = new BasicDBObject();
            basicDBList1.add(new BasicDBObject("is_active", "Y"));
            basicDBList1.add(new BasicDBObject("material_name", new BasicDBObject("$regex", data.getString("material_name"))));
            basicDBList1.add(new BasicDBObject("user_id", user_id));
            basicDB.put("$and", basicDBList1);
            sort = new BasicDBObject();
            sort.put("created_date", -1);
            sort.put("material_name", 1);
            DBCursor dbCur = mongoTemplate.getCollection("def_material").find(basicDB).sort(sort);
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                my_matrial_list.add(map);
            }
            jsonObject.put("team_matrial_list", team_matrial_list);
            jsonObject.put("my_matrial_list", my_matrial_list);
            return response.setStatus(Status.SUCCESS).setData(jsonObject);
        }
    }


    /**
     * 规范旧数据 为团队素材组中的素材补充素材类型
     */
    @Override
    public DataResponse addMaterialType(DataRequest dataRequest) {
        // Backfills material_type on stored entries. For the group given by id, or else every
        // group with a non-empty materials array, each entry's type is copied from its
        // def_material record. Entries whose record is missing or has no type are removed.
        // materials, material_count and modified_time are then rewritten; for example, 4 entries
        // with one record deleted leave 3 entries and a count of 3.
        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        long start = System.currentTimeMillis();
        DBCollection material_team_group = mongoTemplate.getCollection("def_team_material_group");
        BasicDBObject basicDBObject = new BasicDBObject();
        if (data.containsKey("id")) {
            basicDBObject.put("_id", new ObjectId(_id));
        }
        // $where runs JavaScript on the server for each candidate document. It is combined with
        // _id only when an id is given.
        basicDBObject.put("$where", "this.materials.length>0");
        DBCursor dbCur = material_team_group.find(basicDBObject);
        // One update object is reused, and its $set is replaced for each group before that group
        // is written.
        BasicDBObject update = new BasicDBObject();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            Object materials = map.get("materials");
            JSONArray materialArray = JSONArray.parseArray(JSON.toJSONString(materials));
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < materialArray.size(); i++) {
                JSONObject material = materialArray.getJSONObject(i);
                String material_id = material.getString("def_material_id");
                // A missing id is only logged; getMaterial is still called with it, and a null
                // result removes the entry.
                if (StringUtils.isNull(material_id)) {
                    log.debug("material_id is null id:" + id + "i:" + i);
                }
                Map<String, Object> material1Map = materialService.getMaterial(material_id);
                if(null != material1Map) {
                    if (!material1Map.containsKey("material_type")) {
                        log.debug("material_type is null id:" + id + "material_id:" + material_id);
                        continue;
                    }
                    String material_type = material1Map.get("material_type").toString();
                    if (StringUtils.isNull(material_type)) {
                        continue;
                    }
                    material.put("material_type", material_type);
                    newArray.add(material);
                }else{
                    log.debug("material is null id:" + id + "material_id:" + material_id);
                    continue;
                }
            }
            basicDBObject = new BasicDBObject();
            basicDBObject.put("materials", newArray);
            basicDBObject.put("material_count", newArray.size());
            basicDBObject.put("modified_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//更新时间
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(id.toString()));
            WriteResult writeResult = mongoTemplate.getCollection("def_team_material_group").update(query, update);
            if(null!=writeResult && writeResult.getN()<=0){
                log.debug("addMaterialType error id:"+id.toString());
            }
        }
        log.info("添加素材类型耗时choose:" + (System.currentTimeMillis() - start));
        JSONObject da = new JSONObject();
        da.put("message", "修改成功");
        DataResponse dataResponse = new DataResponse();
        // The message carries the elapsed milliseconds measured from the start of the run.
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da).setMsg("成功，耗时"+(System.currentTimeMillis() - start));
        return dataResponse;
    }

    /**
     * 团队内素材搜索
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse searchTeamMaterial(DataRequest dataRequest) {
        // Searches entry names within one team's groups, one page at a time, newest create_time
        // first. Each entry is joined with its def_material record, its creator and its group.
        // Unlike queryV2, an unknown team raises a CommonException instead of returning an empty
        // response.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONObject jsonObject = new JSONObject();
        String team_id = data.getString("team_id");
        BasicDBObject project;
        BasicDBObject sort = new BasicDBObject();
        JSONArray team_matrial_list = new JSONArray();
        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        JSONObject team = teamUtils.getTeam(team_id);
        if (StringUtils.isNull(team)) {
            throw new CommonException("数据异常并未查找到该团队");
        }

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;

        // The name regex and team_id are both tested after unwinding. team_id is a group field, so
        // every entry in that team's groups is a candidate.
        BasicDBObject match = new BasicDBObject();
        match.put("materials.material_name", new BasicDBObject("$regex", data.getString("material_name")));
        match.put("team_id", team_id);
        project = new BasicDBObject();
        project.put("materials", 1);
        project.put("name", 1);
        project.put("_id", 1);

        sort.put("materials.create_time", -1);
        sort.put("materials.material_name", 1);
        AggregationOutput aggregationOutput = collection.aggregate(
                new BasicDBObject("$unwind", "$materials"),
                new BasicDBObject("$match", match),
                new BasicDBObject("$project", project),
                new BasicDBObject("$sort", sort),
                new BasicDBObject("$skip", page_num * page_size),
                new BasicDBObject("$limit", page_size));


        String team_material_name = "";
        String group_id = "";
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            String materials = basicDBObject1.getString("materials");
            team_material_name = basicDBObject1.getString("name");
            JSONObject material = JSONObject.parseObject(materials);
            group_id = basicDBObject1.getString("_id");
            String def_material_id = material.getString("def_material_id");
            String def_user_id = material.getString("def_user_id");
            JSONObject user = userUtils.getUser(def_user_id, false);
            String user_name = "微淘客用户";
            if (user != null && user.containsKey("user_name")) {
                user_name = user.getString("user_name");
            }
            String created_date = material.getString("create_time");
            JSONArray material_group_id = new JSONArray();
            JSONObject tm_group = new JSONObject();
            tm_group.put("material_group_id", group_id);
            tm_group.put("material_group_name", team_material_name);
            material_group_id.add(tm_group);
            Map<String, Object> map = materialService.getMaterial(def_material_id);
            if (map != null) {
                map.put("material_group_id", material_group_id);
                map.put("creator_name", user_name);
                map.put("created_date", created_date);
                team_matrial_list.add(map);
            }
        }
        jsonObject.put("team_material_list", team_matrial_list);
        return response.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 修改素材组信息（排序、封面、名称）
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse mod(DataRequest dataRequest) {

        // Applies per-group edits from the content array (level, cover_color, image_url, name),
        // each limited to groups of team_id; only admins and leaders may edit. Only the keys
        // present in an item are set, together with modified_time. No name uniqueness check is
        // made here.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("modLevel requst data:" + data.toJSONString());
        JSONArray array = data.getJSONArray("content");
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id",user_id);
        auth_object.put("team_id",team_id);
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        if(is_leader.equals("N") && is_admin.equals("N")){
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有管理员和团长才能修改素材组哦");
            return dataResponse;
        }
        WriteResult writeResult = null;
        // Items are written one at a time, and each item's id must be a valid ObjectId string.
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("id");
            String level = object.getString("level");
            String name = object.getString("name");
            int cover_color = object.getIntValue("cover_color");
            String image_url = object.getString("image_url");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            if (object.containsKey("cover_color")) {
                basicDBObject.put("cover_color", cover_color);
            }
            if (object.containsKey("image_url")) {
                basicDBObject.put("image_url", image_url);
            }
            if (object.containsKey("name")) {
                basicDBObject.put("name", name);
            }
            basicDBObject.put("modified_time", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));//更新时间
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            query.put("team_id", team_id);
            writeResult = mongoTemplate.getCollection("def_team_material_group").updateMulti(query, update);
        }
        // The response reflects only the last item's write: with items A, B and C, success needs C
        // to match. An empty content array leaves writeResult null and reports failure.
        if (null != writeResult) {
            if (writeResult.getN() > 0) {
                JSONObject da = new JSONObject();
                da.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            }
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }
        return dataResponse;
    }


    /**
     * 根据团队id查询素材组集合
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        // Lists one page of a team's groups ordered by level, with _id replaced by a string id,
        // plus the paging totals.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();

        String team_id = data.getString("team_id");
        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;

        JSONObject team = null;
        try {
            team = teamUtils.getTeam(team_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (team == null) {
            log.error("not find team");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("not find team");
            return response;
        }

        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        int pages = 0;
        //查询条件
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("team_id", team_id);
        // DBCursor.count ignores skip and limit, so count is the team's total number of groups.
        // pages rounds up: 23 groups with page_size 10 give 3. The levels written by this class
        // are strings, so the order follows string comparison.
        DBCursor dbCursor = collection.find(basicDBObject).sort(new BasicDBObject("level", 1)).skip(page_num * page_size).limit(page_size);
        int count = dbCursor.count();
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;
        JSONObject jsonObject = new JSONObject();
        JSONArray list = new JSONArray();
        while (dbCursor.hasNext()) {
            DBObject object = dbCursor.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            list.add(map);
        }
        jsonObject.put("page_num", page_num);
        jsonObject.put("page_size", page_size);
        jsonObject.put("pages", pages);
        jsonObject.put("count", count);
        jsonObject.put("message", list);

        return response.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    @Override
    public DataResponse queryByMaterialType(DataRequest dataRequest) {
        // Pages through a team's groups that hold at least one material of material_type. It
        // collects every def_material_id in the team's non-empty groups, asks def_material which
        // of those have the type, and then finds the team's groups holding any of them.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        String material_type = data.getString("material_type");
        if (StringUtils.isNull(material_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("素材类型不能为空");
            return response;
        }

        String team_id = data.getString("team_id");
        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;

        JSONObject team = null;
        try {
            team = teamUtils.getTeam(team_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (team == null) {
            log.error("not find team");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("not find team");
            return response;
        }


        DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
        int pages = 0;
        //筛选有素材的素材组
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("team_id", team_id);
        // $where skips groups whose materials array is empty, and the projection keeps only _id
        // and the entry ids.
        basicDBObject.put("$where", "this.materials.length>0");
        BasicDBObject show_key = new BasicDBObject("_id", "1");
        show_key.put("materials.def_material_id", "1");

        DBCursor dbCursor = collection.find(basicDBObject, show_key).sort(new BasicDBObject("level", 1));
//        拿到素材id
        JSONObject jsonObject = new JSONObject();
        JSONArray list = new JSONArray();
        JSONArray material_ids = new JSONArray();
        JSONArray team_matrial_list = new JSONArray();
        while (dbCursor.hasNext()) {
            DBObject object = dbCursor.next();
            Map<String, String> map = object.toMap();
            Object material_id = map.get("materials");
            JSONArray ids = JSONObject.parseArray(material_id.toString());
            JSONObject material = new JSONObject();
            for (int i = 0; i < ids.size(); i++) {
                material = ids.getJSONObject(i);
                // Every entry id must be a valid ObjectId string, or the constructor throws.
                material_ids.add(new ObjectId(material.getString("def_material_id")));
            }
        }

        DBCollection collection_material = mongoTemplate.getCollection("def_material");
        basicDBObject.clear();
        // Only _id is returned. The ids are turned into strings because group entries store
        // def_material_id as a string.
        basicDBObject.put("_id", new BasicDBObject("$in", material_ids));
        basicDBObject.put("material_type", material_type);
        show_key.clear();
        show_key.put("_id", "1");
        dbCursor = collection_material.find(basicDBObject, show_key);
        while (dbCursor.hasNext()) {
            DBObject object = dbCursor.next();
            Map map = object.toMap();
            Object id = map.get("_id");
            team_matrial_list.add(id.toString());
        }
        basicDBObject.clear();
        basicDBObject.put("materials.def_material_id", new BasicDBObject("$in", team_matrial_list));
        basicDBObject.put("team_id", team_id);
        DBCollection collection_tmateial = mongoTemplate.getCollection("def_team_material_group");
        dbCursor = collection_tmateial.find(basicDBObject).sort(new BasicDBObject("level", 1)).skip(page_num * page_size).limit(page_size);
        // count is the total number of matching groups, whatever skip and limit are; pages rounds
        // up as in queryList.
        int count = dbCursor.count();
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;
        while (dbCursor.hasNext()) {
            DBObject object = dbCursor.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            list.add(map);
        }
        jsonObject.put("page_num", page_num);
        jsonObject.put("page_size", page_size);
        jsonObject.put("pages", pages);
        jsonObject.put("count", count);
        jsonObject.put("message", list);

        return response.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    @Override
    public DataResponse queryTeamMaterials(DataRequest dataRequest) {
        // Builds a material overview for a user. It holds a "my materials" summary, a corp summary
        // for role_type R4000, and one page of the user's teams, each with its role,
        // material-admin flag, summed material_count across the team's groups, and a last time.
        // Returns failure when no User document has this user_id.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;

        JSONArray team_pro = new JSONArray();
        DBCollection collection_team = mongoTemplate.getCollection("def_team");
        DBCollection collection_tmaterial = mongoTemplate.getCollection("def_team_material_group");
        DBCollection collection_material = mongoTemplate.getCollection("def_material");
        int agent_count = 0;
        String agent_last_time = "";
        String corp_code = "";
        String role_type = "";
        BasicDBObject match = new BasicDBObject();
        BasicDBObject group = new BasicDBObject();

        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        JSONObject my_agent_material = new JSONObject();
        JSONObject my_product_material = new JSONObject();
        if (null != user) {
            corp_code = user.getCorp_code();
            role_type = user.getRole_type();
            if (corp_code != null && !"".equals(corp_code)) {
                // Both branches do the same work: for role_type "R4000" they count the corp's
                // active materials and take the latest modified_date. count ignores limit(1), so
                // agent_count is the total while the cursor yields only the newest record.
                if ("C10055".equals(corp_code)) {
                    if ("R4000".equals(role_type)) {
                        match.put("corp_code", corp_code);
                        match.put("is_active", "Y");
                        DBCursor dbCursor_material = collection_material.find(match).sort(new BasicDBObject("modified_date", -1)).limit(1);
                        agent_count = dbCursor_material.count();
                        if (agent_count > 0) {
                            DBObject dbObject = dbCursor_material.next();
                            agent_last_time = dbObject.get("modified_date").toString();
                        }
                        my_agent_material.put("material_count", agent_count);
                        my_agent_material.put("last_time", agent_last_time);
                        my_agent_material.put("corp_code", corp_code);
                        my_agent_material.put("name", "企业素材");
                    }
                } else {
                    if ("R4000".equals(role_type)) {
                        match.put("corp_code", corp_code);
                        match.put("is_active", "Y");
                        DBCursor dbCursor_material = collection_material.find(match).sort(new BasicDBObject("modified_date", -1)).limit(1);
                        agent_count = dbCursor_material.count();
                        if (agent_count > 0) {
                            DBObject dbObject = dbCursor_material.next();
                            agent_last_time = dbObject.get("modified_date").toString();
                        }
                        my_agent_material.put("material_count", agent_count);
                        my_agent_material.put("last_time", agent_last_time);
                        my_agent_material.put("corp_code", corp_code);
                        my_agent_material.put("name", "企业素材");
                    }
                }
            }
            //查询我的素材
            int m_count = 0;
            String last_time = "";
            match = new BasicDBObject();
            group = new BasicDBObject();
            // Personal materials are the active ones with a null, missing or empty corp_code; $in
            // with null matches both null and absent fields. Grouping by user_id gives a single
            // result with the count and the greatest modified_date. With no materials, the
            // defaults 0 and "" remain.
            match.put("user_id", user_id);
            match.put("is_active", "Y");
            BasicDBList corp_list = new BasicDBList();
            corp_list.add(null);
            corp_list.add("");
            match.put("corp_code", new BasicDBObject("$in", corp_list));
            group.put("_id", "$user_id");
            group.put("sum", new BasicDBObject("$sum", 1));
            group.put("max", new BasicDBObject("$max", "$modified_date"));
            AggregationOutput aggregationOutput = collection_material.aggregate(
                    new BasicDBObject("$match", match),
                    new BasicDBObject("$group", group)
            );
            for (DBObject obj : aggregationOutput.results()) {
                BasicDBObject dbObject1 = (BasicDBObject) obj;
                m_count = Integer.parseInt(dbObject1.get("sum").toString());
                last_time = dbObject1.get("max").toString();
            }
            JSONObject my_material = new JSONObject();
            my_material.put("material_count", m_count);
            my_material.put("last_time", last_time);
            my_material.put("name", "我的素材");


            BasicDBList dbList = new BasicDBList();
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            // The user's team ids come from the team agent, and the per-team summary below is
            // built only when that list is non-empty.
            JSONArray teams = team_agent.getData(param_user, "/team/queryAllTeamWithNothing").getJSONArray("list");
            if (teams.size() > 0) {
                for (int i = 0; i < teams.size(); i++) {
                    dbList.add(new ObjectId(teams.getString(i)));
                }
                int pages = 0;
                //根据团队id查询所有 团队
                BasicDBObject basic_team = new BasicDBObject();
                basic_team.put("_id", new BasicDBObject("$in", dbList));
                // Teams are paged by name. count ignores skip and limit, so it is the user's total
                // number of teams.
                DBCursor cursor_team = collection_team.find(basic_team).sort(new BasicDBObject("name", 1)).skip(page_num * page_size).limit(page_size);
                int count = cursor_team.count();
                if (count % page_size == 0)
                    pages = count / page_size;
                else
                    pages = count / page_size + 1;
//                添加 素材相关信息
                while (cursor_team.hasNext()) {
                    JSONObject object = new JSONObject();
                    DBObject object1 = cursor_team.next();
                    String team_id = object1.get("_id").toString();
                    object.put("team_id", team_id);
                    object.put("team_name", object1.get("name").toString());
                    String role = "member";
                    String is_material_admin = "N";
                    JSONArray material_admins = new JSONArray();
                    JSONArray teamAdmins = new JSONArray();
                    if (object1.get("material_admins") != null) {
                        material_admins = JSONArray.parseArray(object1.get("material_admins").toString());
                    }
                    if (object1.get("admins") != null) {
                        teamAdmins = JSONArray.parseArray(object1.get("admins").toString());
                    }
                    // The role is leader when the team's leader is the user, and becomes admin
                    // when the user is in admins, even for a leader. is_material_admin is Y for
                    // the leader and for anyone listed in material_admins.
                    if (object1.get("leader").toString().equals(user_id)) {
                        role = "leader";
                        is_material_admin = "Y";
                    }
                    if (StringUtils.isNotNull(teamAdmins) && teamAdmins.contains(user_id)) {
                        role = "admin";
                    }
                    if (StringUtils.isNotNull(material_admins) && material_admins.contains(user_id)) {
                        is_material_admin = "Y";
                    }
                    object.put("team_authority", role);
                    object.put("is_material_admin", is_material_admin);
//                    查询素材组信息
                    int tm_count = 0;
                    String tm_last_time = "";
                    match = new BasicDBObject();
                    match.put("team_id", team_id);
                    // Groups are read in ascending modified_time. tm_last_time takes each group's
                    // modified_time in turn and so ends with the greatest one. The material_count
                    // values are summed, e.g. groups of 3 and 5 give 8.
                    DBCursor dbCursor1 = collection_tmaterial.find(match).sort(new BasicDBObject("modified_time", 1));
                    int i = 0;
                    while (dbCursor1.hasNext()) {
                        DBObject dbObject = dbCursor1.next();
                        if (i == 0) {
                            tm_last_time = dbObject.get("modified_time").toString();
                        }
                        tm_count += Integer.parseInt(dbObject.get("material_count").toString());
                    }
                    object.put("material_count", tm_count);
                    object.put("last_time", tm_last_time);
                    team_pro.add(object);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", team_pro);
                jsonObject.put("page_num", page_num);
                jsonObject.put("page_size", page_size);
                jsonObject.put("pages", pages);
                jsonObject.put("count", count);
                jsonObject.put("my_material", my_material);
                jsonObject.put("my_agent_material", my_agent_material);
                jsonObject.put("my_product_material", my_product_material);
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", team_pro);
                jsonObject.put("page_num", page_num);
                jsonObject.put("page_size", page_size);
                jsonObject.put("pages", 0);
                jsonObject.put("count", 0);
                jsonObject.put("my_material", my_material);
                jsonObject.put("my_agent_material", my_agent_material);
                if (my_product_material.size() > 0) {
                    jsonObject.put("my_product_material", my_product_material);
                }

                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
            }

        }
        return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
    }

    /**
     * 修改素材title
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modTeamMaterialName(DataRequest dataRequest) {
        // Renames a material wherever it appears. In every group holding an entry whose
        // def_material_id equals id, the positional $ operator sets material_name on the first
        // matching entry. The timestamp goes to the group's modified_date field. No role check is
        // made.
        DataResponse dataResponse = new DataResponse();
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();

        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        if (data.containsKey("material_name")) {
            basicDBObject.put("materials.$.material_name", data.getString("material_name"));
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            // A missing material_name gives status SUCCESS with code -1 and a failure message, so
            // the code field carries the outcome.
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            return dataResponse;
        }
        //更新时间
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        update.put("$set", basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("materials.def_material_id", _id);
        log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
        WriteResult writeResult = mongoTemplate.getCollection("def_team_material_group").updateMulti(query, update);
        if (writeResult.getN() > 0) {
            JSONObject da = new JSONObject();
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * 删除团队素材组里面的素材
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse delTeamMaterial(DataRequest dataRequest) {
        // Removes a material from every group that holds it, then recounts each affected group.
        // The group ids are collected first, because after the $pull the entry query no longer
        // matches those groups.
        DataResponse dataResponse = new DataResponse();
        BasicDBObject basicDBObject = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();

        JSONObject data = dataRequest.getData();
        String _id = data.getString("id");
        BasicDBObject query = new BasicDBObject();
        JSONArray list = new JSONArray();
        if (data.containsKey("id")) {
            DBCollection collection = mongoTemplate.getCollection("def_team_material_group");
            query.put("materials.def_material_id", _id);
            DBCursor dbCursor = collection.find(query);
            while (dbCursor.hasNext()) {
                DBObject object = dbCursor.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                list.add(id);
            }
            if (list.size() <= 0) {
                JSONObject da = new JSONObject();
                da.put("message", "未找到需要删除的团队素材");
                dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("未找到需要删除的团队素材");
                return dataResponse;
            }
            BasicDBObject pullObject = new BasicDBObject();
            // $pull drops every entry with this def_material_id in each matched group, and $set
            // stamps modified_date in the same write.
            pullObject.put("materials", new BasicDBObject("def_material_id", _id));
            update.put("$pull", pullObject);
            //更新时间
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.put("$set", basicDBObject);
            log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
            WriteResult writeResult = mongoTemplate.getCollection("def_team_material_group").updateMulti(query, update);
            if (writeResult.getN() > 0) {
                // Each group collected before the pull is read again, and its material_count is
                // set to the remaining array length, e.g. 6 becomes 5. A recount that matches
                // nothing is logged and the loop moves on.
                for (int i = 0; i < list.size(); i++) {
                    Query queryMaterialGroup = new Query();
                    Object object = list.get(i);
                    if (StringUtils.isNull(object)) {
                        log.error("modMaterials team_material_group_id index:" + i + "is null");
                    }
                    queryMaterialGroup.addCriteria(Criteria.where("_id").is(object));
                    TeamMaterialGroup materialGroup;
                    try {
                        materialGroup = mongoTemplate.findOne(queryMaterialGroup, TeamMaterialGroup.class);
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据错误，请重试。");
                        return dataResponse;
                    }
                    JSONArray materials = new JSONArray();
                    if (StringUtils.isNotNull(materialGroup)) {
                        materials = materialGroup.getMaterials();
                    } else {
                        log.error("query team_material_group error " + object.toString());
                    }
                    data = new JSONObject();
                    data.put("material_count", materials.size());
                    data.put("modified_time", TimeUtils.getTime(System.currentTimeMillis()));
                    update = MongodbUtil.checkMongoUpdate(data);

                    BasicDBObject query_material = new BasicDBObject();
                    query_material.put("_id", object);
                    log.info("modMaterials update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
                    writeResult = mongoTemplate.getCollection("def_team_material_group").updateMulti(query_material, update);
                    if (writeResult.getN() <= 0) {
                        log.error("delTeamMaterial error team_material_group_id:" + object.toString() + "material_id:" + _id);
                        continue;
                    }
                }
                // Success is reported once the pull matched, whatever the recounts did.
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
            } else {
                JSONObject da = new JSONObject();
                da.put("message", "修改失败，未找到需要删除的数据");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            }
        } else {
            JSONObject da = new JSONObject();
            da.put("message", "参数有误，请传入需要删除的素材主键");
            // A missing id gives status SUCCESS with code -1, as in modTeamMaterialName.
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
            return dataResponse;
        }
        return dataResponse;
    }


    /**
     * 一键同步 批量修改Team_material_group
     */
    @Override
    public DataResponse batchSetTeamMateral(DataRequest dataRequest) {
        // Starts a sync of parent_team_id's material groups into its child teams; the caller must
        // be an admin or leader of the parent. The payload is either all of the parent's groups or
        // chosen materials, given as team_material or derived from group_ids. The receivers come
        // from child_team or, when that is not given, all children. The work runs on a background
        // thread, and the response returns before it finishes.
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
        String parent_team_id = data.getString("parent_team_id");
        if (StringUtils.isNull(parent_team_id)) {
            log.error("child_team_id mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择父团队");
            return response;
        }


        log.info(parent_team_id + "一键发布团队素材：" + data.toString());
        /*权限 */
        JSONObject auth_object = new JSONObject();
        auth_object.put("user_id", user_id);
        auth_object.put("team_id", parent_team_id);
        JSONObject user_authority = userUtils.getUserAuthority(auth_object);
        String is_admin = user_authority.getString("is_admin");
        String is_leader = user_authority.getString("is_leader");
        if (is_leader.equals("N") && is_admin.equals("N")) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有管理员和团长才能同步素材");
            return response;
        }
//        要发布 自定义发布的团队id
        JSONArray child_team_id_array = new JSONArray();
        if (data.containsKey("child_team")) {
            child_team_id_array = data.getJSONArray("child_team");
        }
//        要发布的团队素材
        JSONArray group_ids = new JSONArray();
        JSONArray team_material = new JSONArray();
        // && binds tighter than ||, so the test reads as (group_ids given) or (team_material
        // given). When neither is given, team_material stays empty and the parent's groups are
        // synced in full.
        if (data.containsKey("group_ids") && StringUtils.isNotNull(data.get("group_ids"))
                || data.containsKey("team_material") && StringUtils.isNotNull(data.get("team_material"))) {
//        非组合
            if (!data.containsKey("team_material")) {
                BasicDBObject basicDB = new BasicDBObject();
                JSONArray group_id_array = new JSONArray();
                JSONArray materialArray = new JSONArray();
                if (!data.containsKey("group_ids") && StringUtils.isNull(data.get("group_ids"))) {
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("team_material为空时，group_ids不能为空");
                    return response;
                } else {
                    group_ids = data.getJSONArray("group_ids");
                }
//      团队组等级关系检测
                DBCollection collection_tm = mongoTemplate.getCollection("def_team_material_group");
                // Every listed group must belong to parent_team_id, and the first group from
                // another team stops the request with that team's name. Each entry of a valid
                // group becomes {material_group_name, material_id}, the shape that
                // repairSingleParentTeamMaterial groups by name.
                try {
                    for (int i = 0; i < group_ids.size(); i++) {
                        group_id_array.add(new ObjectId(group_ids.getString(i)));
                    }
                    basicDB.put("_id", new BasicDBObject("$in", group_id_array));
                    log.info("--team--" + basicDB);


                    DBCursor dbCur = collection_tm.find(basicDB);
                    while (dbCur.hasNext()) {
                        DBObject object = dbCur.next();
                        Map<String, String> map = object.toMap();
                        // materialArray is replaced for each group, and team_material gathers the
                        // entries of all groups in turn.
                        materialArray = JSONArray.parseArray(JSON.toJSONString(map.get("materials")));
                        String from_team_id = map.get("team_id");
                        //上级团队与本团队关系不正确
                        if (!parent_team_id.equals(from_team_id)) {
                            JSONObject team = teamUtils.getTeam(from_team_id);
                            response.setStatus(Status.FAILED).setCode("-1").setMsg("只能选择父团队" + team.getString("name") + "的素材组");
                            return response;
                        }

                        for (int l = 0; l < materialArray.size(); l++) {
                            JSONObject material = new JSONObject();
                            material.put("material_group_name", map.get("name"));
                            material.put("material_id", materialArray.getJSONObject(l).getString("def_material_id"));
                            team_material.add(material);
                        }
                    }
                } catch (Exception e) {
                    log.error(" error:" + e.getLocalizedMessage(), e);
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("发布失败");
                    return response;
                }
            } else {
                // A team_material given directly must already use the {material_group_name,
                // material_id} shape.
                team_material = data.getJSONArray("team_material");
            }
        }


//        是否只同步下级团队   批量配置同步
        String is_batch_set = data.getString("is_batch_set");


//       查询改父级团队所有子集团队
        JSONObject repair_param = new JSONObject();
        repair_param.clear();
        repair_param.put("team_id", parent_team_id);
        repair_param.put("child_team_ids", child_team_id_array);
        repair_param.put("user_id", user_id);

        // When StringUtils.isNull holds for both the child list and team_material, is_batch_set is
        // forced to "Y". When only the child list is missing, the request must carry is_batch_set
        // itself. Its value decides whether the sync goes on below the direct children.
        if (StringUtils.isNull(child_team_id_array) && StringUtils.isNull(team_material)) {
            is_batch_set = "Y";
        } else if (StringUtils.isNull(child_team_id_array) && !data.containsKey("is_batch_set")) {
            log.error(" error:自定义发布，全选团队，缺少is_batch_set字段");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("自定义发布，全选团队，缺少is_batch_set字段");
            return response;
        }
        repair_param.put("is_batch_set", is_batch_set);
        // A fixed pool with one thread is made per request. shutdown in finally only refuses new
        // tasks, so the submitted sync still runs to completion.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        try {
            /*启动一个线程，来执行修复操作*/
            final JSONArray finalTeam_material = team_material;
            // The task's DataResponse is never read; the user learns the outcome from a background
            // message sent through sendMessage, which carries the exception text on failure.
            // Exceptions thrown by repairSingleChildTeamMaterial for one child are caught and
            // logged inside the repair, so they do not trigger the failure message.
            pool.submit(new Callable() {
                @Override
                public Object call() {
                    DataResponse result = new DataResponse();
                    try {
                        repairSingleParentTeamMaterial(repair_param, finalTeam_material);
                        /*任务执行完发送消息*/
                        JSONObject param = new JSONObject();
                        param.put("user_id", user_id);
                        param.put("type", "1");
                        JSONObject message_content = new JSONObject();
                        message_content.put("content", "素材同步成功啦");
                        param.put("message_content", message_content);
                        sendMessage.sendBackground(param);
                        result.setStatus(Status.SUCCESS).setCode("0").setMsg("同步成功");
                    } catch (Exception e) {
//                        修复某些团队 容错
                        /*任务执行完发送消息*/
                        JSONObject param = new JSONObject();
                        param.put("user_id", user_id);
                        param.put("type", "1");
                        JSONObject message_content = new JSONObject();
                        message_content.put("content", "团队素材同步失败，失败原因" + e.getLocalizedMessage());
                        param.put("message_content", message_content);
                        sendMessage.sendBackground(param);
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        result.setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
                    }
                    return result;
                }
            });
            //                        添加日志
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
            LogOperation log = new LogOperation();
            log.setFunction("团队素材");
            log.setAction("一键发布");
            log.setCreator(user_id);
            log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            log.setDesc("传入数据：" + data.toString());
            mongoTemplate.save(log);
        } catch (Exception e) {
            log.error("同步异常 error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("同步异常" + e.getLocalizedMessage());
        } finally {
            if (!pool.isShutdown()) {
                pool.shutdown();
            }
        }
        return response;
    }




//--------------------------------------------- private method ---------------------------------------------


    /**
     * 团队素材情况检查 递归
     */
    private void repairSingleParentTeamMaterial(JSONObject param, JSONArray team_material) {
        // Syncs one parent team's groups into its children, then recurses. It reads the
        // def_team_child links whose to_team_id is this team, where from_team_id is the child, and
        // builds a snapshot of this team's groups to send. It hands that snapshot to
        // repairSingleChildTeamMaterial for each child, then repeats with each child as the parent
        // unless told to stop. Deeper levels send the child's own same-named groups, so changes
        // flow down the tree one level at a time.
        if (param == null || param.isEmpty()) {
            log.error("param can not be null");
            return;
        }

        String team_id = param.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            log.error("team_id mast not be null");
            throw new CommonException("请选择团队");
        }
        /*设置为自定义才需要修复这个*/
        JSONArray child_team_id_array = param.getJSONArray("child_team_ids");
        // 是否只同步下级团队
        String is_batch_set = param.getString("is_batch_set");

        // is_add_id is true when no materials were chosen; only then are all of the team's group
        // names collected to filter the child query.
        boolean is_add_id = false;
        if (team_material == null) {
            team_material = new JSONArray();
        }
        if (team_material.isEmpty()) {
            is_add_id = true;
        }

//        查询出子团队
        JSONObject team_child_map = new JSONObject();
        BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
//         如果开始  自定义repair
        if (!(child_team_id_array == null || child_team_id_array.isEmpty())) {
            // With a custom child list, only those children are queried, never the team itself.
            // team_child_map records each child's own is_batch_set for the recursion test below.
            BasicDBList dbList = new BasicDBList();
            for (int i = 0; i < child_team_id_array.size(); i++) {
//                一定不能传入本级团队id
                if (!child_team_id_array.getJSONObject(i).getString("team_id").equals(team_id)) {
                    dbList.add(child_team_id_array.getJSONObject(i).getString("team_id"));
                    team_child_map.put(child_team_id_array.getJSONObject(i).getString("team_id"), child_team_id_array.getJSONObject(i).getString("is_batch_set"));

                }
            }
//                自定义了 自定义团队
            team_child_query.put("from_team_id", new BasicDBObject("$in", dbList));
        }
        //   保留字段
        BasicDBObject show_key = new BasicDBObject("from_team_id", "1");
        // Only the link fields are projected, together with _id, which becomes id in each child
        // record.
        show_key.put("to_team_id", "1");
        //        查询改父级团队所有子集团队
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
        /*所有子级团队*/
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
        // With no children there is nothing to sync at this level, and the recursion stops here.
        if (team_child_array.isEmpty()) {
            log.error("not find team child by:" + team_child_query);
            return;
        }
//        查询子级团队的素材组，由于是名字匹配的，所以需要将父级的移除本团队发布的，所以要一个map中间变量
//        子集团队素材组  根据名字查询 当前需同步的所有团队
        BasicDBObject team_material_query = new BasicDBObject();
//        团队素材组 检查同步要求
        JSONArray new_team_material = new JSONArray();
        JSONObject material_group = new JSONObject();
//        没有多余的 插入组
        JSONArray team_material_group_names = new JSONArray();
        JSONArray current_team_material_array = new JSONArray();
        /*首次自定义发布*/
        if (team_material != null && !team_material.isEmpty()) {
            // Groups the chosen materials by group name. Example: [{g1,m1},{g2,m2},{g1,m3}] gives
            // [{g1,[m1,m3]},{g2,[m2]}]. The map records the names already handled, so each name is
            // grouped only once.
            Map team_material_gourp_name = new HashMap();
//                去重
            for (int i = 0; i < team_material.size(); i++) {
                //                            new_team_material 数据素材id
                JSONArray material_ids = new JSONArray();
                if (!team_material_gourp_name.containsKey(team_material.getJSONObject(i).getString("material_group_name"))) {
//                                查询相同的素材组名称
                    for (int j = 0; j < team_material.size(); j++) {
                        if (team_material.getJSONObject(j).getString("material_group_name").equals(team_material.getJSONObject(i).getString("material_group_name"))) {
                            material_ids.add(team_material.getJSONObject(j).getString("material_id"));
                        }
                    }
                    material_group = new JSONObject();
                    material_group.put("material_group_name", team_material.getJSONObject(i).getString("material_group_name"));
                    material_group.put("material_ids", material_ids);
                    new_team_material.add(material_group);

//                    去重map
                    team_material_gourp_name.put(team_material.getJSONObject(i).getString("material_group_name"), team_material.getJSONObject(i).getString("material_group_name"));
                }
            }

            /*查询 该父级团队  对应该素材名字 的素材组*/
            for (int j = 0; j < new_team_material.size(); j++) {
                // For each name, this team's groups with that name are read, and the snapshot of
                // each keeps only the chosen entries. Chosen ids that this team's group does not
                // hold are left out.
                material_group = new_team_material.getJSONObject(j);

                team_material_query.clear();
                team_material_query.put("name", material_group.getString("material_group_name"));
                team_material_query.put("team_id", team_id);
                /*状态是否为Y 并且团队id是不是当前团队 */
                show_key.clear();
                show_key.put("is_active", "1");
                show_key.put("team_id", "1");
                show_key.put("name", "1");
                show_key.put("level", "1");
                show_key.put("materials", "1");
//             因为不能插入同一个团队相同的组名 所以只需要查找一个素材组
                try {
                    db_cursor = mongoTemplate.getCollection("def_team_material_group").find(team_material_query, show_key);
                } catch (Exception e) {
                    log.error("get team product by:" + team_material_query + " error:" + e.getLocalizedMessage(), e);
                    throw new CommonException("获取团队素材失败");
                }

                if (db_cursor == null) {
                    log.error("not find team product by:" + team_material_query);
                    throw new CommonException("团队未发布素材");
                }
                String group_name = null;
                JSONObject temp_team_material = null;
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());

                    try {
                        temp_team_material = JSONObject.parseObject(JSON.toJSONString(map));
                    } catch (Exception e) {
                        log.error("map to jsonobjct error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                    if (temp_team_material == null || temp_team_material.isEmpty()) {
                        log.error("map to jsonobject is null");
                        continue;
                    }
                    group_name = temp_team_material.getString("name");
                    if (StringUtils.isNull(group_name)) {
                        log.error(temp_team_material + " name is null");
                        continue;
                    }
//                    过滤素材组下的素材，筛选出新的素材，进行添加
                    JSONArray new_materials = new JSONArray();
                    JSONArray materials = material_group.getJSONArray("material_ids");
                    DBCursor material_cursor = null;
                    // For each chosen id, a group of this team with that name and containing the
                    // id is looked up, and every entry in it with that id is collected. An id not
                    // found adds nothing.
                    for (int i = 0; i < materials.size(); i++) {
                        team_material_query.clear();
                        team_material_query.put("name", material_group.getString("material_group_name"));
                        team_material_query.put("team_id", team_id);
                        String material_id = materials.getString(i);
                        team_material_query.put("materials.def_material_id", material_id);
                        team_material_query.put("team_id", team_id);
                        /*状态是否为Y 并且团队id是不是当前团队 */
                        show_key.clear();
                        show_key.put("is_active", "1");
                        show_key.put("team_id", "1");
                        show_key.put("name", "1");
                        show_key.put("level", "1");
                        show_key.put("materials", "1");
//             因为不能插入同一个团队相同的组名 所以只需要查找一个素材组
                        try {
                            material_cursor = mongoTemplate.getCollection("def_team_material_group").find(team_material_query, show_key);
                        } catch (Exception e) {
                            log.error("get team product by:" + team_material_query + " error:" + e.getLocalizedMessage(), e);
                            throw new CommonException("获取团队素材失败");
                        }
                        if (material_cursor.count() > 0) {
                            db_object = material_cursor.next();
                            _id = db_object.get("_id");
                            JSONArray team_materials = JSONArray.parseArray(JSON.toJSONString(db_object.get("materials")));
                            JSONObject material = new JSONObject();
                            for (int n = 0; n < team_materials.size(); n++) {
                                material = team_materials.getJSONObject(n);
                                if (material.getString("def_material_id").equals(material_id)) {
                                    new_materials.add(material);
                                }
                            }
                        }
                    }
                    // The group goes into the snapshot with just the chosen entries, and its name
                    // joins the filter used on the child's groups.
                    temp_team_material.put("materials", new_materials);
                    team_material_group_names.add(group_name);
                    current_team_material_array.add(temp_team_material);

                }
            }
        } else {
//          第一次同步数据
            team_material_query.put("team_id", team_id);
            // Full sync: every group of this team is sent with all its entries. In this branch
            // team_material is empty, so is_add_id is true and every group name joins the filter.
            show_key.clear();
            show_key.put("is_active", "1");
            show_key.put("team_id", "1");
            show_key.put("name", "1");
            show_key.put("level", "1");
            show_key.put("materials", "1");
            try {
                db_cursor = mongoTemplate.getCollection("def_team_material_group").find(team_material_query, show_key);
            } catch (Exception e) {
                log.error("get team product by:" + team_material_query + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("获取团队素材失败");
            }

            if (db_cursor == null) {
                log.error("not find team product by:" + team_material_query);
                throw new CommonException("团队未发布素材");
            }
            String group_name = null;
            JSONObject temp_team_material = null;
            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();
                _id = db_object.get("_id");
                map = db_object.toMap();
                map.remove("_id");
                map.put("id", _id.toString());

                try {
                    temp_team_material = JSONObject.parseObject(JSON.toJSONString(map));
                } catch (Exception e) {
                    log.error("map to jsonobjct error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (temp_team_material == null || temp_team_material.isEmpty()) {
                    log.error("map to jsonobject is null");
                    continue;
                }
                group_name = temp_team_material.getString("name");
                if (StringUtils.isNull(group_name)) {
                    log.error(temp_team_material + " material is null");
                    continue;
                }
//                  第一次 同步不需要去除本团队 可能本团队组id发生变动 也能去除，去除相同的组名，不然就会去除相同组名下的所有素材组
                if (is_add_id) {
                    team_material_group_names.add(group_name);
                }
                current_team_material_array.add(temp_team_material);

            }
        }


        // The snapshot holds the names that restrict which child groups are loaded, and the groups
        // to merge, each with id, name, team_id, level, is_active and materials.
        JSONObject meaterial_group = new JSONObject();
        meaterial_group.put("team_material_group_name_array", team_material_group_names);
        meaterial_group.put("team_material", current_team_material_array);

        JSONObject recursion_param = new JSONObject();

        String from_team_id = null;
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
                log.error(team_child_info + " from team id is null");
                continue;
            }

            // An exception for one child is logged and that child is skipped, including any
            // recursion below it.
            try {
                /*当前团队是当前正在查询子团队的父级*/
                repairSingleChildTeamMaterial(team_child_info, meaterial_group);
            } catch (Exception e) {
                log.error("repairSingleChildTeamMaterial error:" + e.getLocalizedMessage(), e);
                continue;
            }

//                        下级团队需要继续同步时递归处理
            if (!("N".equals(team_child_map.getString(from_team_id)) || "N".equals(is_batch_set))) {
                /*需要重新计算子级团队的子级团队*/
                recursion_param.clear();
                // Recursion goes on unless the child's own is_batch_set in the custom list, or the
                // run's is_batch_set, is "N". The recursive call carries no child_team_ids, so it
                // covers all of that child's children. It passes on the same team_material, so
                // deeper levels pick the same materials out of the child's copies.
                recursion_param.put("team_id", from_team_id);
                recursion_param.put("is_batch_set", is_batch_set);
                team_id = from_team_id;
                JSONObject team = teamUtils.getTeam(team_id);
                // The child's leader becomes user_id in the recursive call's parameters.
                recursion_param.put("user_id", team.get("leader").toString());
                repairSingleParentTeamMaterial(recursion_param, team_material);
            }
        }
    }


    /**
     * Merges the parent snapshot into one child team. Child groups are matched to parent groups by
     * name. A matching child group receives the parent's entries through modMaterials with type
     * add, and a missing one is created through create; both act as the child team's leader. Their
     * responses are not checked, and an exception for one group is logged before moving on to the
     * next.
     */
    private void repairSingleChildTeamMaterial(JSONObject team_child_info, JSONObject meaterial_group) {
        if (team_child_info == null || team_child_info.isEmpty()) {
            log.error("team child can not be null");
            throw new CommonException("子团队信息不能为空");
        }
//        父级团队
        String to_team_id = team_child_info.getString("to_team_id");
        if (StringUtils.isNull(to_team_id)) {
            log.error("to team id can not be null");
            throw new CommonException("团队信息不能为空");
        }
//        子级团队
        String from_team_id = team_child_info.getString("from_team_id");
        if (StringUtils.isNull(from_team_id)) {
            log.error("from team id can not be null");
            throw new CommonException("来源团队不能为空");
        }
        JSONObject child_team_info = teamUtils.getTeam(from_team_id);
        if (child_team_info == null || child_team_info.isEmpty()) {
            log.error("not find team by id:" + from_team_id);
            throw new CommonException("团队数据有误");
        }

        // The child's leader becomes def_user_id on the copied entries and the acting user_id for
        // create or modMaterials.
        String user_id = child_team_info.getString("leader");


        if (meaterial_group == null) {
            log.error("parent team meaterial_group can not be null");
            throw new CommonException("团队素材组信息不能为空");
        }
        /*发布素材合集*/
        JSONArray team_material_group_name_array = meaterial_group.getJSONArray("team_material_group_name_array");
        JSONArray team_meaterial_array = meaterial_group.getJSONArray("team_material");
        if (team_meaterial_array == null) {
            log.error(meaterial_group + " team_material can not be null");
            throw new CommonException("需同步的素材数组不能为空");
        }
        /*根据素材组查询发布*/
        BasicDBObject team_meaterial_query = new BasicDBObject();
        // The name filter is applied only when names were collected; with no names, all of the
        // child's groups are loaded.
        if (!(team_material_group_name_array == null || team_material_group_name_array.isEmpty())) {
            team_meaterial_query.put("name", new BasicDBObject("$in", team_material_group_name_array));
        }
        team_meaterial_query.put("team_id", from_team_id);
        BasicDBObject show_key = new BasicDBObject("_id", "1");
        show_key.put("is_active", "1");
        show_key.put("team_id", "1");
        show_key.put("name", "1");
        show_key.put("level", "1");
        show_key.put("materials", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_material_group").find(team_meaterial_query, show_key);
        } catch (Exception e) {
            log.error("get team product by:" + team_meaterial_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取子团队素材失败");
        }
        JSONArray current_team_material_array = new JSONArray();
        JSONObject current_team_material_map = new JSONObject();
        Map map = null;
        Object _id = null;
        DBObject db_object = null;
        String team_id = null;
        String material_group_name = null;
        JSONObject temp_team_material = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());

            try {
                temp_team_material = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobjct error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_team_material == null || temp_team_material.isEmpty()) {
                log.error("map to jsonobject is null");
                continue;
            }
            // Child groups are indexed by name, so if the child has two groups with one name, the
            // one read later wins in the map.
            material_group_name = temp_team_material.getString("name");
            if (StringUtils.isNull(material_group_name)) {
                log.error(temp_team_material + " product is null");
                continue;
            }
            team_id = temp_team_material.getString("team_id");
            if (StringUtils.isNull(team_id)) {
                log.error(temp_team_material + " from team id is null");
                continue;
            }


            /*当前已发布的团队素材对象*/
            current_team_material_array.add(temp_team_material);
            /*当前已发布的团队素材对象 map*/
            current_team_material_map.put(material_group_name, temp_team_material);
        }

        String team_meaterial_key = null;
        JSONObject temp_parent_team_material_info = null;
        int parent_team_material_count = team_meaterial_array.size();
        JSONObject child_team_material_info = null;
        for (int i = 0; i < parent_team_material_count; i++) {
            log.info(i);
            temp_parent_team_material_info = team_meaterial_array.getJSONObject(i);
            if (temp_parent_team_material_info == null || temp_parent_team_material_info.isEmpty()) {
                log.error(team_meaterial_array + " index:" + i + " data is null");
                continue;
            }
            // clone copies only the top-level map, so the material objects edited below are the
            // ones inside meaterial_group, and they are stamped again for each child.
            temp_parent_team_material_info = (JSONObject) temp_parent_team_material_info.clone();
//            该团队对应要同步的素材组
            team_id = temp_parent_team_material_info.getString("team_id");
            // The parent group's team_id becomes each entry's from_team_id; afterwards the copy's
            // team_id is switched to the child.
            if (StringUtils.isNull(team_id)) {
                log.error(temp_parent_team_material_info + " team id can not be null");
                continue;
            }
            material_group_name = temp_parent_team_material_info.getString("name");
            if (StringUtils.isNull(material_group_name)) {
                log.error(temp_parent_team_material_info + " material id can not be null");
                continue;
            }
            // The group name is the only key used to pair a parent group with a child group.
            team_meaterial_key = material_group_name;
            /*没有查询到 则插入新的*/
            child_team_material_info = current_team_material_map.getJSONObject(team_meaterial_key);

//                添加或修改一条素材组
            DataRequest dataRequest = new DataRequest();
//                        修改素材组里所有添加的素材 def_user_id = 子团队leader
            JSONArray materials = temp_parent_team_material_info.getJSONArray("materials");
            JSONArray new_materials = new JSONArray();
            JSONObject material = new JSONObject();
            for (int j = 0; j < materials.size(); j++) {
                material = materials.getJSONObject(j);
                // Each entry gets the current time, the source team as from_team_id, and the
                // child's leader as def_user_id.
                material.put("create_time", TimeUtils.getTime(System.currentTimeMillis()));
                material.put("from_team_id", team_id);
                material.put("def_user_id", user_id);
                new_materials.add(material);
            }
            temp_parent_team_material_info.put("materials", new_materials);
            temp_parent_team_material_info.put("team_id", from_team_id);
            JSONObject child_team = teamUtils.getTeam(from_team_id);
            if (child_team == null || child_team.isEmpty()) {
                log.error("not find team by id:" + from_team_id);
                throw new CommonException("团队数据有误");
            }
            String child_team_leader = child_team.getString("leader");
            temp_parent_team_material_info.put("user_id", child_team_leader);
            // type "batch" makes create attribute its news to sys. When a same-named group exists,
            // type becomes add for modMaterials, change_type batch gives its news the same
            // attribution, and id points at the child group.
            temp_parent_team_material_info.put("type", "batch");

            try {
                /*已经存在*/
                if (!(child_team_material_info == null || child_team_material_info.isEmpty())) {
                    temp_parent_team_material_info.put("type", "add");
                    temp_parent_team_material_info.put("change_type", "batch");
                    temp_parent_team_material_info.put("id", child_team_material_info.getString("id"));
                    dataRequest.setData(temp_parent_team_material_info);
                    modMaterials(dataRequest);
                } else {
                    dataRequest.setData(temp_parent_team_material_info);
                    create(dataRequest);
                }
            } catch (Exception e) {
                log.error("update team material error by: error:" + e.getLocalizedMessage(), e);
            }
        }
    }

}
