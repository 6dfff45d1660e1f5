/*
 * Stores, edits, deletes and lists material groups in the MongoDB collection def_material_group,
 * and answers each DataRequest with a DataResponse that carries a status, a code and a JSON
 * payload. The four write methods evict every entry of the material_group cache, so cached reads
 * are rebuilt after any change; the read methods are not annotated. Listings keep only active
 * groups and filter by owner, corporation or type according to query_type. They sort by level
 * ascending and attach to each group a size, counted from def_material documents whose
 * material_group_id array refers to the group's id string. Creating a group and listing groups
 * first need UserUtils to resolve the caller's user_id.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.List;
import java.util.Map;

import kr.soltadex.business.entity.data.Material;
import kr.soltadex.business.entity.data.MaterialGroup;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.MaterialGroupService;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.mongodb.MongodbUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose two collaborators are field-injected, so it holds no per-request
 * state.
 */
@Service
public class MaterialGroupServiceImpl implements MaterialGroupService {

	private static final Logger log = LogManager.getLogger(MaterialGroupServiceImpl.class);

	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	UserUtils userUtils;
	/**
	 * Holds the text thing_all with a literal double-quote character on each side, the form the
	 * key takes inside JSON text.
	 */
	public static final String THING_ALL_KEY = "\"" + "thing_all" + "\"";

	/**
	 * Builds a MaterialGroup from the request and saves it. The caller's user_id becomes creator,
	 * modifier and owner, the group starts active at level 100, and the response returns the
	 * generated id.
	 */
	@Override
	@CacheEvict(value = {
			"material_group"
	}, allEntries = true)
	public DataResponse add(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		String createid = data.getString("user_id");

		String modifyid = data.getString("user_id");

		String image_url = data.getString("image_url");

		String is_corp = data.getString("is_corp");

		String cover_color = data.getString("cover_color");

		// The creation and modification stamps come from two separate calls, so a new group starts
		// with both set to the current time.
		String createdate = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

		String modifydate = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);

		String material_group_name = data.getString("material_group_name");

		MaterialGroup material = new MaterialGroup();
		material.setCreated_date(createdate);
		material.setImage_url(image_url);
		material.setCreator_id(createid);
		material.setMaterial_group_name(material_group_name);
		material.setIs_active("Y");
		// cover_color is optional, but when present it must parse as an integer. Otherwise
		// Integer.valueOf throws out of the method before anything is saved.
		if (StringUtils.isNotNull(cover_color)) {
			material.setCover_color(Integer.valueOf(cover_color));
		}

		material.setModified_date(modifydate);
		material.setModifier_id(modifyid);
		material.setUser_id(createid);
		// Level 100 places a new group after any group given a lower level, because every listing
		// sorts by level ascending.
		material.setLevel(100);

		// The user check comes before save, so an unknown user_id stores nothing and returns
		// FAILED.
		JSONObject user = userUtils.getUser(createid, false);
		if (null == user) {
			return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
		}
		String corp_code = user.getString("corp_code");
		String role_type = user.getString("role_type");

		// 角色为 R4000 且请求企业分组时归属到企业
		if ("R4000".equals(role_type) && "Y".equals(is_corp)) {
			// Without this, corp_code stays unset and the group is reachable only through the
			// user_id filters of the listings, not the corporation branches.
			material.setCorp_code(corp_code);
		}

		// MongoTemplate.save fills in the entity's _id, which the next block reads to build the
		// response.
		mongoTemplate.save(material);
		// A failure while reading the id is reported as FAILED with the exception text, even
		// though the document is already stored.
		try {
			JSONObject dataResult = new JSONObject();
			dataResult.put("id", material.get_id().toString());
			dataResponse.setCode("0").setData(dataResult).setStatus(Status.SUCCESS);
		} catch (Exception e) {
			dataResponse.setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
		}
		return dataResponse;
	}

	/**
	 * Applies the update document that MongodbUtil.checkMongoUpdate builds from the whole request
	 * data to the single group whose _id equals data.id.
	 */
	@Override
	@CacheEvict(value = {
			"material_group"
	}, allEntries = true)
	public DataResponse mod(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		String _id = data.getString("id");

		BasicDBObject update = MongodbUtil.checkMongoUpdate(data);

		BasicDBObject query = new BasicDBObject();

		// An id that is not a valid ObjectId hex string makes this constructor throw before any
		// write happens.
		query.put("_id", new ObjectId(_id));

		log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);

		// The filter is on _id, so updateMulti touches at most one document. getN reports how many
		// documents matched, so an update that matches but changes no value still counts as
		// success.
		WriteResult writeResult = mongoTemplate.getCollection("def_material_group").updateMulti(query, update);

		if (writeResult.getN() > 0) {
			JSONObject da = new JSONObject();
			da.put("message", "修改成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		} else {
			// Reached when no group has that id; the response carries code -1 and the same failure
			// text in both data and msg.
			JSONObject da = new JSONObject();
			da.put("message", "修改失败");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
					.setMsg("修改失败");
		}

		return dataResponse;
	}

	/**
	 * Reorders groups. For each element of data.content it runs one update that sets level, when
	 * given, and modified_date on the group with that id.
	 */
	@Override
	@CacheEvict(value = {
			"material_group"
	}, allEntries = true)
	public DataResponse modLevel(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		JSONArray array = data.getJSONArray("content");

		// A missing content key leaves array null and size() throws. An empty array skips the loop
		// and leaves writeResult null.
		WriteResult writeResult = null;
		// Stays true only while every element matches a group. For content
		// [{id:A,level:1},{id:X,level:2}] with no group X, A is still updated but the response is
		// FAILED.
		boolean allMatched = true;

		for (int i = 0; i < array.size(); i++) {

			JSONObject object = array.getJSONObject(i);

			String _id = object.getString("id");

			// getIntValue yields 0 when level is absent, which is why the presence check below
			// guards the write.
			int level = object.getIntValue("level");

			BasicDBObject basicDBObject = new BasicDBObject();

			BasicDBObject update = new BasicDBObject();

			if (object.containsKey("level")) {
				basicDBObject.put("level", level);
			}

			// modified_date is written even for elements without a level, so such an element only
			// refreshes the timestamp.
			basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

			update.put("$set", basicDBObject);

			BasicDBObject query = new BasicDBObject();

			query.put("_id", new ObjectId(_id));

			writeResult = mongoTemplate.getCollection("def_material_group").updateMulti(query, update);
			allMatched = allMatched && writeResult.getN() > 0;

		}

		// writeResult is null only when content was empty; that case falls to the else branch and
		// reports success with nothing written.
		if (null != writeResult) {
			if (allMatched) {
				JSONObject da = new JSONObject();
				da.put("message", "修改成功");
				dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
			} else {
				JSONObject da = new JSONObject();
				da.put("message", "修改失败");
				dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
						.setMsg("修改失败");
			}
		} else {
			JSONObject da = new JSONObject();
			da.put("message", "修改成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da)
					.setMsg("修改成功");
		}

		return dataResponse;
	}

	/**
	 * Deletes one group by id, refusing one fixed id and any group whose type is sys, then removes
	 * references to the group from materials.
	 */
	@Override
	@CacheEvict(value = {
			"material_group"
	}, allEntries = true)
	public DataResponse del(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();
		String id = data.getString("id");

		// This specific hard-coded id is refused before any database lookup.
		if ("5afcef997582b80b0ae54764".equals(id)) {
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
					.setMsg("默认素材组暂不支持删除");
		}

		DBCollection collection = mongoTemplate.getCollection("def_material_group");
		BasicDBObject basicDB = new BasicDBObject();
		BasicDBList basicDBList = new BasicDBList();
		basicDBList.add(new BasicDBObject("_id", new ObjectId(id)));
		// An $and holding a single clause matches the same documents as the bare _id filter.
		basicDB.put("$and", basicDBList);

		// The document is read first so that its type can be checked before removal; a missing
		// group returns FAILED.
		DBObject dbObject = collection.findOne(basicDB);
		if (dbObject == null) {
			JSONObject da = new JSONObject();
			da.put("message", "没有找到素材组");
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
					.setMsg("修改失败");
		}
		Map<String, String> map = dbObject.toMap();
		// Only the exact value sys blocks deletion; groups of type default or with no type can be
		// removed.
		if (map.containsKey("type")) {
			if ("sys".equals(map.get("type"))) {
				return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
						.setMsg("默认素材组暂不支持删除");
			}
		}

		// The removal reuses the lookup filter, so it deletes at most the one document just
		// inspected.
		WriteResult writeResult = collection.remove(basicDB);

		// 从素材中移除对该分组的引用

		if (writeResult.getN() > 0) {
			// Reached only when a document was actually removed, so materials are touched only for
			// a group that existed.
			JSONObject da = new JSONObject();
			// Any exception during the cleanup is swallowed, so the response still reports success
			// when the pull fails.
			try {
				// $pull removes, from each matching material's material_group_id array, the
				// element whose material_group_id equals the deleted id string. Only materials
				// whose array refers to the id are selected.
				JSONObject groupRef = new JSONObject();
				groupRef.put("material_group_id", id);

				BasicDBObject query = new BasicDBObject();
				query.put("material_group_id.material_group_id", id);
				BasicDBObject update = new BasicDBObject();
				BasicDBObject basicDBObject = new BasicDBObject();
				basicDBObject.put("material_group_id", groupRef);
				update.put("$pull", basicDBObject);
				DBCollection collection_que = mongoTemplate.getCollection("def_material");
				collection_que.updateMulti(query, update);
			} catch (Exception e) {
			}

			da.put("message", "删除成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		} else {
			// Reached when the group was found but remove deleted nothing, for example after a
			// concurrent delete.
			JSONObject da = new JSONObject();
			da.put("message", "删除失败");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
					.setMsg("修改失败");
		}

		return dataResponse;
	}

	/**
	 * Returns one active group by id, with the whole stored document under message.
	 */
	@Override
	public DataResponse query(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		String id = data.getString("id");

		DBCollection collection = mongoTemplate.getCollection("def_material_group");
		BasicDBObject basicDB = new BasicDBObject();
		BasicDBList basicDBList = new BasicDBList();
		basicDBList.add(new BasicDBObject("_id", new ObjectId(id)));
		// An inactive group is treated the same as a missing one.
		basicDBList.add(new BasicDBObject("is_active", "Y"));
		basicDB.put("$and", basicDBList);

		log.info("---查询条件--" + basicDB);
		DBObject object = collection.findOne(basicDB);
		if (object == null) {
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("没有找到素材组");
		}

		Map<String, String> map = object.toMap();

		// Unlike the listings, the original _id stays in the map next to the added string id.
		map.put("id", id.toString());

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("message", map);

		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}

	/**
	 * Lists active groups for one user, choosing the filter from query_type. An absent type lists
	 * the user's own groups. user adds groups of type sys, and all lists the user's own groups
	 * without paging. default lists groups of type default, and any other value lists the user's
	 * corporation groups plus sys groups.
	 */
	@Override
	public DataResponse queryList(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		String user_id = data.getString("user_id");

		// 查询自己和默认的
		// 还有是集团管理员的企业

		String query_type = data.getString("query_type");
		// Paging is zero-based, with skip equal to page_num times page_size; page_num 2 and
		// page_size 10 skip 20 groups. A missing page_size reads as 0, and MongoDB treats limit(0)
		// as no limit, so every match is returned.
		int page_num = data.getIntValue("page_num");

		int page_size = data.getIntValue("page_size");

		DBCollection collection = mongoTemplate.getCollection("def_material_group");

		BasicDBObject basicDB = new BasicDBObject();

		BasicDBList basicDBList = new BasicDBList();
		BasicDBList basicDBList_or = new BasicDBList();

		JSONObject user = userUtils.getUser(user_id, false);
		if (null == user) {
			return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
		}
		String corp_code = user.getString("corp_code");
		// Every branch starts from this clause, so inactive groups never appear.
		basicDBList.add(new BasicDBObject("is_active", "Y"));

		// query_type = default 默认的
		// query_type = user 个人的
		// query_type =all 全部的

		if ("default".equalsIgnoreCase(query_type)) {
			// Only the default branch keeps this type clause; the others build their own $or next
			// to is_active.
			basicDBList.add(new BasicDBObject("type", "default"));
		}

		JSONObject jsonObject = new JSONObject();

		JSONArray productList = new JSONArray();
		// Chosen when StringUtils treats query_type as empty; only the caller's own groups match.
		if (StringUtils.isNull(query_type)) {
			basicDBList_or.add(new BasicDBObject("user_id", user_id));

			// The $or here has one clause, so it acts as a plain user_id match.
			basicDBList.add(new BasicDBObject("$or", basicDBList_or));

			basicDB.put("$and", basicDBList);

			log.info("---查询条件--" + basicDB);

			// MongoDB applies the level sort before skip and limit, whatever order the cursor
			// calls are chained in, so pages follow the order set by modLevel.
			DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

			while (dbCur.hasNext()) {

				DBObject object = dbCur.next();

				Map<String, String> map = object.toMap();

				Object id = map.get("_id");

				// The ObjectId is exposed as a string id and _id is dropped, so the map carries
				// plain values.
				map.put("id", id.toString());

				map.remove("_id");

				Query query_ = new Query();

				// Each group costs one extra query that loads all referring materials just to
				// count them; in this branch the count is not limited to the caller's materials.
				query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

				List<Material> materials = mongoTemplate.find(query_, Material.class);

				int size = materials.size();

				map.put("size", size + "");

				productList.add(map);

			}

		} else if (!"default".equals(query_type)) {
			// 除了默认的还有别的情况
			log.info(query_type);
			if ("user".equalsIgnoreCase(query_type)) {
				basicDBList_or.add(new BasicDBObject("user_id", user_id));

				// Groups of type sys are added for every user, next to the user's own groups.
				basicDBList_or.add(new BasicDBObject("type", "sys"));

				basicDBList.add(new BasicDBObject("$or", basicDBList_or));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

					// Here the size counts only the caller's own materials in the group, not
					// materials of other owners.
					query_.addCriteria(Criteria.where("user_id").is(user_id));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}
			} else if ("all".equalsIgnoreCase(query_type)) {
				basicDBList_or.add(new BasicDBObject("user_id", user_id));

				basicDBList.add(new BasicDBObject("$or", basicDBList_or));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				// This branch has no skip or limit, so page_num and page_size are ignored and all
				// matching groups come back.
				DBCursor dbCur = collection.find(basicDB).sort(new BasicDBObject("level",1));

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

					query_.addCriteria(Criteria.where("user_id").is(user_id));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}
			} else if (StringUtils.isNotNull(corp_code)) {
				//企业
				basicDBList_or.add(new BasicDBObject("corp_code", corp_code));
				// Reached for any query_type other than empty, default, user or all when the user
				// has a corp_code. Without a corp_code no branch runs and an empty list is
				// returned with success.
				basicDBList_or.add(new BasicDBObject("type", "sys"));
				basicDBList.add(new BasicDBObject("$or", basicDBList_or));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));
					// The size counts only materials of the user's corporation.
					query_.addCriteria(Criteria.where("corp_code").is(corp_code));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}

			}
		} else {
			// 只要默认的
			basicDB.put("$and", basicDBList);

			// At this point the filter holds is_active Y and type default, and sizes count
			// materials of every owner.
			log.info("---查询条件--" + basicDB);

			DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

			while (dbCur.hasNext()) {

				DBObject object = dbCur.next();

				Map<String, String> map = object.toMap();

				Object id = map.get("_id");

				map.put("id", id.toString());

				map.remove("_id");

				Query query_ = new Query();

				query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

				List<Material> materials = mongoTemplate.find(query_, Material.class);

				int size = materials.size();

				map.put("size", size + "");

				productList.add(map);

			}
		}
		// message is always an array of group maps, empty when nothing matched.
		jsonObject.put("message", productList);

		return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
	}

	/**
	 * Works like queryList but keeps only groups that hold materials of the requested
	 * material_type. It first scans def_material for materials of that type and collects the
	 * distinct group ids they refer to, then matches groups with $in on that set.
	 */
	@Override
	public DataResponse queryByMaterialType(DataRequest dataRequest) {

		DataResponse dataResponse = new DataResponse();

		JSONObject data = dataRequest.getData();

		String user_id = data.getString("user_id");

		String query_type = data.getString("query_type");

		String material_type = data.getString("material_type");
		// material_type is required; an empty value fails before any user lookup or query.
		if (StringUtils.isNull(material_type)) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("素材类型不能为空");
			return dataResponse;
		}

		int page_num = data.getIntValue("page_num");

		int page_size = data.getIntValue("page_size");

		DBCollection collection = mongoTemplate.getCollection("def_material_group");

		BasicDBObject basicDB = new BasicDBObject();

		BasicDBList basicDBList = new BasicDBList();
		BasicDBList basicDBList_or = new BasicDBList();

		JSONObject user = userUtils.getUser(user_id, false);
		if (null == user) {
			return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
		}
		String corp_code = user.getString("corp_code");

		DBCollection collection_material = mongoTemplate.getCollection("def_material");
		BasicDBObject basic_db_material = new BasicDBObject();

		// Counts the caller's materials of this type that belong to no group. A positive count
		// later lets the user branch include groups of type sys.
		int sys_goup_count = 0;
		if ("user".equalsIgnoreCase(query_type)) {
			basic_db_material.put("user_id", user_id);
			BasicDBObject dbObject = new BasicDBObject();
			// $size 0 matches only a material_group_id that exists and is an empty array.
			dbObject.put("material_group_id", new BasicDBObject("$size", 0));
			dbObject.put("material_type", material_type);
			dbObject.put("user_id", user_id);
			sys_goup_count = collection_material.find(dbObject).count();
		}
		// The material scan is narrowed to the corporation only for query_type corp with a known
		// corp_code; absent, all and default types scan materials of every owner.
		if ("corp".equalsIgnoreCase(query_type)) {
			if (StringUtils.isNotNull(corp_code)) {
				basic_db_material.put("corp_code", corp_code);
			}
		}

		basic_db_material.put("material_type", material_type);

		BasicDBObject show_key = new BasicDBObject();
		show_key.clear();
		// The projection returns just _id and the nested group ids, which is all the scan reads.
		show_key.put("_id", "1");
		show_key.put("material_group_id.material_group_id", "1");
		DBCursor dbCursor = collection_material.find(basic_db_material, show_key);

		BasicDBList material_group_ids = new BasicDBList();

		while (dbCursor.hasNext()) {
			DBObject object = dbCursor.next();

			Map map = object.toMap();

			Object id = map.get("_id");

			Object material_group_id = map.get("material_group_id");

			// The array is parsed through its string form. A scanned material without
			// material_group_id yields null here, and toString throws.
			JSONArray ids = JSONObject.parseArray(material_group_id.toString());

			JSONObject material = new JSONObject();

			for (int i = 0; i < ids.size(); i++) {

				material = ids.getJSONObject(i);
				// ObjectId compares by value, so each group id is added once; materials referring
				// to [A,B] and [B] yield [A,B].
				if (!material_group_ids.contains(new ObjectId(material.getString("material_group_id")))) {
					material_group_ids.add(new ObjectId(material.getString("material_group_id")));
				}
			}
		}

		// query_type = default 默认的
		// query_type = user 个人的
		// query_type =all 全部的
		basicDBList.add(new BasicDBObject("is_active", "Y"));
		// The default branch keeps only default-type groups that hold materials of the type.
		if ("default".equalsIgnoreCase(query_type)) {
			basicDBList.add(new BasicDBObject("type", "default"));
			basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$in", material_group_ids)));
		}

		JSONObject jsonObject = new JSONObject();

		JSONArray productList = new JSONArray();
		if (StringUtils.isNull(query_type)) {
			basicDBList_or.add(new BasicDBObject("user_id", user_id));
			// With no query_type, groups match when the user owns them or when any scanned
			// material of the type refers to them.
			basicDBList_or.add(new BasicDBObject("_id", new BasicDBObject("$in", material_group_ids)));
			basicDBList.add(new BasicDBObject("$or", basicDBList_or));

			basicDB.put("$and", basicDBList);

			log.info("---查询条件--" + basicDB);

			DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

			while (dbCur.hasNext()) {

				DBObject object = dbCur.next();

				Map<String, String> map = object.toMap();

				Object id = map.get("_id");

				map.put("id", id.toString());

				map.remove("_id");

				Query query_ = new Query();

				query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

				query_.addCriteria(Criteria.where("material_type").is(material_type));

				List<Material> materials = mongoTemplate.find(query_, Material.class);

				int size = materials.size();

				map.put("size", size + "");

				productList.add(map);

			}

		} else if (!"default".equals(query_type)) {
			// 除了默认的还有别的情况
			log.info(query_type);
			if ("user".equalsIgnoreCase(query_type)) {
				// Shared sys groups appear only when the caller has ungrouped materials of this
				// type.
				if (sys_goup_count > 0) {
					basicDBList_or.add(new BasicDBObject("type", "sys"));
				}

				// The $in and user_id sit in one clause, so a group must both hold materials of
				// the type and belong to the user.
				basicDBList_or.add(new BasicDBObject("_id", new BasicDBObject("$in", material_group_ids)).append("user_id", user_id));

				basicDBList.add(new BasicDBObject("$or", basicDBList_or));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

				int count = dbCur.count();

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

					query_.addCriteria(Criteria.where("user_id").is(user_id));

					query_.addCriteria(Criteria.where("material_type").is(material_type));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}
			} else if ("all".equalsIgnoreCase(query_type)) {
				basicDBList_or.add(new BasicDBObject("user_id", user_id));
				// Either condition suffices here, and like queryList's all branch there is no
				// paging.
				basicDBList_or.add(new BasicDBObject("_id", new BasicDBObject("$in", material_group_ids)));

				basicDBList.add(new BasicDBObject("$or", basicDBList_or));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				DBCursor dbCur = collection.find(basicDB).sort(new BasicDBObject("level",1));

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

					query_.addCriteria(Criteria.where("user_id").is(user_id));

					query_.addCriteria(Criteria.where("material_type").is(material_type));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}
			} else if (StringUtils.isNotNull(corp_code)) {
				// 企业
				basicDB.put("corp_code", corp_code);
				// corp_code was set as a top-level field beside $and, so a group must belong to
				// the user's corporation and also hold materials of the type.
				basicDBList.add(new BasicDBObject("_id", new BasicDBObject("$in", material_group_ids)));

				basicDB.put("$and", basicDBList);

				log.info("---查询条件--" + basicDB);

				DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

				while (dbCur.hasNext()) {

					DBObject object = dbCur.next();

					Map<String, String> map = object.toMap();

					Object id = map.get("_id");

					map.put("id", id.toString());

					map.remove("_id");

					Query query_ = new Query();

					query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

					query_.addCriteria(Criteria.where("corp_code").is(corp_code));

					query_.addCriteria(Criteria.where("material_type").is(material_type));

					List<Material> materials = mongoTemplate.find(query_, Material.class);

					int size = materials.size();

					map.put("size", size + "");

					productList.add(map);

				}

			}
		} else {
			// 只要默认的
			basicDB.put("$and", basicDBList);

			log.info("---查询条件--" + basicDB);

			// The filter here is is_active Y, type default and the collected ids, and sizes count
			// materials of the type from every owner.
			DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(new BasicDBObject("level",1));

			while (dbCur.hasNext()) {

				DBObject object = dbCur.next();

				Map<String, String> map = object.toMap();

				Object id = map.get("_id");

				map.put("id", id.toString());

				map.remove("_id");

				Query query_ = new Query();

				query_.addCriteria(Criteria.where("material_group_id.material_group_id").is(id.toString()));

				query_.addCriteria(Criteria.where("material_type").is(material_type));

				List<Material> materials = mongoTemplate.find(query_, Material.class);

				int size = materials.size();

				map.put("size", size + "");

				productList.add(map);

			}
		}
		// The result has the same shape as queryList, with sizes limited to materials of the
		// requested type.
		jsonObject.put("message", productList);

		return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
	}
}
