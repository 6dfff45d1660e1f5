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
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.data.util.TeamUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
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
	ProductRedisUtils productRedisUtils;
	@Autowired
	TeamAgent teamAgent;

	
	@Override
	public DataResponse teamList(DataRequest dataRequest) {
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

		JSONArray teams = teamAgent.getData(param_user,"/team/queryAllTeamWithNothing").getJSONArray("list");

		if (teams.size() > 0) {
			for (int i = 0; i < teams.size(); i++) {
				dbList.add(new ObjectId(teams.getString(i)));
			}
		}

		int pages = 0;
		int count = 0;
		JSONArray team_pro = new JSONArray();
		if (dbList.size() > 0) {
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("_id", new BasicDBObject("$in", dbList));
			if (StringUtils.isNotNull(name)) {
				basicDBObject.put("name", new BasicDBObject("$regex", name));
			}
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
			DBCursor dbCursor = collection_team.find(basicDBObject).sort(new BasicDBObject("name", -1))
					.skip(page_num * page_size).limit(page_size);
			count = Integer.parseInt(String.valueOf(dbCursor.count()));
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
		if (user_obj != null && user_obj.containsField("corp_code") && StringUtils.isNotNull(user_obj.get("corp_code"))) {
			BasicDBObject match = new BasicDBObject();
			corp_code = user_obj.get("corp_code").toString();
			if (user_obj.containsField("role_type") && StringUtils.isNotNull(user_obj.get("role_type"))){
				role_type = user_obj.get("role_type").toString();
				if ("R4000".equals(role_type)) {
					match.put("corp_code", corp_code);
					match.put("on_sale", 1);
					DBCursor dbCursor = collection_product.find(match).sort(new BasicDBObject("created_date", -1))
							.limit(1);
					corp_tp_count = dbCursor.count();
					int i = 0;
					while (dbCursor.hasNext()) {
						DBObject dbObject = dbCursor.next();
						if (i == 0) {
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

		if (team_child_array.isEmpty()) {
			log.error("not find team child by:" + team_child_query);
			return;
		}


		//需要修复的商品
		BasicDBObject team_product_query = new BasicDBObject();
		if (product_id_array != null && !product_id_array.isEmpty()) {
			team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
		team_product_query.put("team_id", team_id);

		show_key.clear();
		show_key.put("status","1");
		show_key.put("team_id", "1");
		show_key.put("product_id", "1");
		show_key.put("product_name", "1");
		show_key.put("is_online_pay", "1");
		show_key.put("pay_type", "1");
		show_key.put("from_team_id", "1");
		show_key.put("from_team_product_id", "1");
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
			repairSingleParentTeamProduct(recursion_param, product_id_array, is_add);
		}
	}

}
