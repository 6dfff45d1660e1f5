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

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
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
import org.bson.types.ObjectId;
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
	AliCDNUrlAuth aliCDNUrlAuth;

	/**
	 * 按来源团队商品的提成规则名称，为子团队的团队商品匹配本团队同名的提成规则。
	 */
	private void setSingleChildTeamProductCommissionRule(JSONObject team_child_info, JSONObject product) {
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
			team_commission_rule_map.put(StringUtils.valueOf(db_object.get("name")), _id.toString());
		}
		// 查询子团队从来源团队引入的团队商品
		BasicDBObject team_product_query = new BasicDBObject();
		if (product_id_array != null && !product_id_array.isEmpty()) {
			team_product_query.put("product_id", new BasicDBObject("$in", product_id_array));
		}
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
			commission_rule_id = team_commission_rule_map.getString(commission_rule_name);
			if (StringUtils.isNull(commission_rule_id)) {
				log.error(team_commission_rule_map + "not find by name:" + commission_rule_name);
				continue;
			}
			update_query.clear();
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
		count = Integer.parseInt(String.valueOf(dbCur.count()));// 记录总数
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
				if (user.containsKey("user_name")) {
					user_name = user.getString("user_name");
				}
				map1.put("creator_name", user_name);
				map1.put("status", product_status);
				map1.put("team_commission_rule_id", team_commission_rule_id);
				map1.put("team_id", team_id);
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

	@Override
	public String getTeamSkuPrice(String team_id, String product_id, String sku_id, JSONObject team_product) {
		String team_product_price = "";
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

			if (StringUtils.isNull(sku_id)) {
				sku_id = getProductSkuId(product_id);
			}

			if (StringUtils.isNotNull(sku_id) && StringUtils.isNotNull(team_product.get("team_sku_list"))) {
				JSONObject team_sku_list = JSONObject.parseObject(team_product.get("team_sku_list").toString());
				Iterator iterator = team_sku_list.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (key.equals(sku_id)) {
						String team_sku_id = team_sku_list.getString(key);
						DBObject object = mongoTemplate.getCollection("def_team_sku")
								.findOne(new BasicDBObject("_id", new ObjectId(team_sku_id)));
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

	@Override
	public JSONObject getTeamSkuStock(String team_id, String product_id, String sku_id, JSONObject team_product) {
		if (team_product == null) {
			Map<String, Object> map = productRedisUtils.getProductTeam(product_id, team_id);
			team_product = JSONObject.parseObject(JSON.toJSONString(map));
		}
		if (StringUtils.isNull(sku_id)) {
			sku_id = getProductSkuId(product_id);
		}
		if (StringUtils.isNull(sku_id)) {
			sku_id = "default";
		}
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
				.aggregate(new BasicDBObject("$match", match1), new DBObject[] { new BasicDBObject("$group", group) });
		for (DBObject object : aggregationOutput1.results()) {
			team_product_stock_num_all = Integer.parseInt(object.get("sum").toString()) + "";
		}
		String team_product_stock_num_last = "";
		String team_product_stock_num_unpay = "";
		if (StringUtils.isNotNull(team_product_stock_num_all)) {
			match1.remove("type");
			DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
			DBObject dbObject = collection_order_param.findOne();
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
			match1.put("$or", basicDBList);
			AggregationOutput aggregationOutput2 = mongoTemplate.getCollection("def_product_stock").aggregate(
					new BasicDBObject("$match", match1), new DBObject[] { new BasicDBObject("$group", group) });
			for (DBObject object : aggregationOutput2.results()) {
				team_product_stock_num_last = Integer.parseInt(object.get("sum").toString()) + "";
			}
			match1.remove("$or");
			match1.put("created_date", new BasicDBObject("$gte", TimeUtils.getBeforeTime(-over_time)));
			match1.put("pay_status", "0");
			match1.put("is_active", "Y");
			match1.put("trade_type", "online");
			System.out.println(match1);
			AggregationOutput aggregationOutput3 = mongoTemplate.getCollection("def_product_stock").aggregate(
					new BasicDBObject("$match", match1), new DBObject[] { new BasicDBObject("$group", group) });
			for (DBObject object : aggregationOutput3.results()) {
				team_product_stock_num_unpay = Math.abs(Integer.parseInt(object.get("sum").toString())) + "";
			}
		}
		JSONObject object = new JSONObject();
		object.put("team_product_stock_num_unpay", team_product_stock_num_unpay);
		object.put("team_product_stock_num_last", team_product_stock_num_last);
		object.put("team_product_stock_num", team_product_stock_num_all);
		return object;
	}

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
