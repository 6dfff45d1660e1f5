/*
 * Assembles product and team-product records for callers, reading from a Redis cache or from
 * MongoDB and rewriting image addresses into signed links through aliCDNUrlAuth. getProduct1 and
 * getProductByRedis share the cache key "product_id_" plus the product id, and both fill it from
 * the def_product collection with a one-hour expiry. getProduct builds on getProduct1 and signs
 * images on every call, so signed links are never cached. getProductTeam and getProductAuth skip
 * the cache and merge the Product entity's fields into the raw document. setCategoryName is a
 * shared step that turns category ids into a name string through CategoryService.
 */
package kr.soltadex.data.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.data.service.CategoryService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class ProductRedisUtils {

	private static final Logger log = LogManager.getLogger(ProductRedisUtils.class);
	@Autowired
	RedisClient redis_client;
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	CategoryService categoryService;
	@Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
	/**
	 * Domain that getProductV2 puts in front of relative image addresses found in graphic_desc.
	 */
	@Value("${oss.oss_domain}")
	String OSS_DOMAIN;
	
	/**
	 * 获取商品的分类名称
	 * @param map
	 */
	private void setCategoryName(Map map){
		// Expects category_id to hold JSON array text. Each non-blank id is looked up with one
		// CategoryService call, and the names are joined with ";". For ["c1","c2"] resolving to
		// Shoes and Bags, the map gains category_name "Shoes;Bags". The map is changed in place,
		// and nothing is written when the key is missing or blank.
		if(map.containsKey("category_id")){
			String category_id = map.get("category_id").toString();
			if(StringUtils.isNotNull(category_id) && !"".equals(category_id)){
				//遍历分类id
				JSONArray array = JSONArray.parseArray(category_id);
				String categoryNames="";
				for(int i=0;i<array.size();i++){
					String cid = array.getString(i);
					//获取分类信息
					if(!StringUtils.isNull(cid)){
					JSONObject news_obj = new JSONObject();
					news_obj.put("id", cid);
					DataResponse response = categoryService.queryCategoryName(new DataRequest().setData(news_obj));
					String categoryName = response.getData().getString("name");
					// No separator follows the element at the last array index.
					if(i==array.size()-1){
						categoryNames+=categoryName;
					}else{
						categoryNames+=categoryName+";";
					}
					}
					
				}
				map.put("category_name", categoryNames);
			}
		}
	}

	
	/**
	 * Returns the product from getProduct1 with its image links signed. When flag is true it uses
	 * getAuthURLA and also puts the signed first image at the front of product_image_url. When
	 * flag is false it uses getAuthURLAV2. Returns null when the id is blank or no product is
	 * found.
	 */
	public Map<String, Object> getProduct(String product_id, Boolean flag){

		Map<String, Object> map = null;
		//查询Redis缓存（缓存的是未加防盗链的商品，防盗链每次按flag重新生成）
		Map<String, Object> cached = getProduct1(product_id);
		DBObject object1 = null;
		// The cached map carries the id as a string. It is turned back into an ObjectId under _id
		// and then read out again as a string, so the result always has id set.
		if(cached != null){
			object1 = new BasicDBObject(cached);
			object1.put("_id", new ObjectId(object1.get("id").toString()));
		}
		if(object1 != null){
			map = object1.toMap();
			map.put("id", object1.get("_id").toString());
			String first_image_url = "";
			if(StringUtils.isNotNull(map.get("first_image_url"))){
				first_image_url = map.get("first_image_url").toString();
				if(flag){
					first_image_url = aliCDNUrlAuth.getAuthURLA(first_image_url);
				}else{
					first_image_url = aliCDNUrlAuth.getAuthURLAV2(first_image_url);
				}
				map.put("first_image_url", first_image_url);
			}
			// Snapshot taken before setCategoryName runs and before the image list is rebuilt. The
			// loop below reads product_image_url from this parsed copy, so the objects it edits
			// are not the entries of the original map.
			JSONObject teamProductJo = JSONObject.parseObject(JSON.toJSONString(map));
			/**
			 * 添加查询商品分类名称
			 */
			setCategoryName(map);
			JSONArray array = teamProductJo.getJSONArray("product_image_url");
			//新的数组,结果处理
			JSONArray jsonArray = new JSONArray();
			//将first_image_url加入产品图片集合的首位
			if (flag){
				JSONObject object=new JSONObject();
				if (StringUtils.isNotNull(first_image_url)) {
					object.put("image_url", first_image_url);
					jsonArray.add(object);
				}
			}
			// The rebuilt list is written back only when the stored list has entries. With an
			// empty or missing list, the prepended first image is not stored and product_image_url
			// keeps its old value.
			if(null!= array && array.size() > 0){
				for (int i = 0; i < array.size(); i++) {
					JSONObject object = array.getJSONObject(i);
					String image = object.getString("image_url");
					// Blank image entries are dropped from the rebuilt list.
					if(!StringUtils.isNull(image)){
						// Whether or not the address already starts with http, it is signed by the
						// variant that flag selects.
						if(!image.startsWith("http")){
							if(flag){
								image = aliCDNUrlAuth.getAuthURLA(image);
							}else{
								image = aliCDNUrlAuth.getAuthURLAV2(image);
							}
						}else {
							if(flag){
								image = aliCDNUrlAuth.getAuthURLA(image);
							}else{
								image = aliCDNUrlAuth.getAuthURLAV2(image);
							}
						}
						object.put("image_url", image);
						jsonArray.add(object);
					}
				}
				map.put("product_image_url", jsonArray);
			}
			
		}

		return map;
	}
	
	/**
	 * 根据id查询团队商品
	 * @param teamProductId
	 * @return
	 */
	public JSONObject getTeamProduct(String teamProductId){
		BasicDBObject teamProductQuery = new BasicDBObject();
		// Returns null when teamProductId is not a valid ObjectId hex string, after logging the
		// parse error.
		try {
			teamProductQuery.put("_id", new ObjectId(teamProductId));
		} catch (Exception e) {
			log.error("string to objectid error:"+e.getLocalizedMessage(), e);
			return null;
		}
		
		// Projection that limits the returned document to these seven fields plus _id, which
		// MongoDB includes by default.
		BasicDBObject showKey = new BasicDBObject();
		showKey.put("from_team_id", "1");
		showKey.put("from_team_product_id", "1");
		showKey.put("product_id", "1");
		showKey.put("team_commission_rule_id", "1");
		showKey.put("team_id", "1");
		showKey.put("from_team_list", "1");
		showKey.put("payment_account_id", "1");
		
		DBObject dbObject = null;
		try {
			// A query failure is logged and leaves dbObject null, so the method returns null
			// instead of throwing.
			dbObject = mongoTemplate.getCollection("def_team_product").findOne(teamProductQuery, showKey);
		} catch (Exception e) {
			log.error("get team product by:"+teamProductQuery+" error:"+e.getLocalizedMessage(), e);
		}
		JSONObject teamProductJo = null;
		if(dbObject != null){
			Map map = dbObject.toMap();
			Object _id = dbObject.get("_id");
			// The ObjectId is exposed as a string id and _id is removed, so JSON serialisation
			// yields a plain field.
			map.put("id", _id.toString());
			map.remove("_id");
			try {
				teamProductJo = JSONObject.parseObject(JSON.toJSONString(map));
			} catch (Exception e) {
				log.error("dbobject to jsonobject error:"+e.getLocalizedMessage(), e);
			}
		}
		return teamProductJo;
	}
	
	
	/**
	 * 获取团队商品相关信息
	 * @param product_id
	 * @param team_id
	 * @return
	 */
	public Map<String, Object> getProductTeam(String product_id, String team_id){

		DBCollection collection_team_product = mongoTemplate.getCollection("def_team_product");
		DBCollection collection_product = mongoTemplate.getCollection("def_product");
		Map<String, Object> map = null;


		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("product_id", product_id);
		DBObject object1 = null;

		// A non-blank team_id switches the lookup to def_team_product, matched on both product_id
		// and team_id. Otherwise the plain product in def_product is read.
		if(StringUtils.isNotNull(team_id)){
			basicDBObject.put("team_id", team_id);
			object1=collection_team_product.findOne(basicDBObject);
		}else{
			object1=collection_product.findOne(basicDBObject);
		}
		if(object1 != null){
			map = object1.toMap();
			map.put("id", object1.get("_id").toString());
			// The Product entity is loaded separately by product_id, and all its declared fields
			// except status are copied over the document. On a key clash the entity value wins.
			Product product =  mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)),Product.class);
			JSONArray array = product.getProduct_image_url();
			Map<String,Object> map_ = new HashMap<>();
			Class<?> clazz =  product.getClass();
			for(Field field : clazz.getDeclaredFields()){
				//获取所有属性
				field.setAccessible(true);
				String fieldName = field.getName();
				Object value =null;
				try {
					value = field.get(product);
				} catch (IllegalAccessException e) {
					continue;
				}
				//status属性不放入Map
				if(!"status".equals(fieldName)){
					map_.put(fieldName,value);
				}
			}

			//将所有属性统一放到Map
			map.putAll(map_);

			// Runs after putAll, so a non-null team price replaces whatever product_price the
			// entity copy wrote.
			if(map.containsKey("team_product_price") && StringUtils.isNotNull(map.get("team_product_price"))){
				map.put("product_price", map.get("team_product_price"));
			}
			
			JSONArray jsonArray = new JSONArray();
			// Each non-blank image is signed with getAuthURLA and stored under both image_url and
			// image_auth_url. Blank entries are dropped.
			if(null!= array && array.size() > 0){
				for (int i = 0; i < array.size(); i++) {
					JSONObject object = array.getJSONObject(i);
					String image = object.getString("image_url");
					if(!StringUtils.isNull(image)){
						image = aliCDNUrlAuth.getAuthURLA(image);
						object.put("image_auth_url",image);
						object.put("image_url",image);
						jsonArray.add(object);
					}
				}
				//替换Map集合中Product_image_url属性
				map.put("product_image_url",jsonArray);
			}
			
		}


		return map;
	}

	/**
	 * 获取商品的授权地址
	 * @param product_id
	 * @return
	 */
	public Map<String, Object> getProductAuth(String product_id){

		// Same merge as getProductTeam, but always against def_product and with no price override.
		DBCollection collection_product = mongoTemplate.getCollection("def_product");
		Map<String, Object> map = null;

		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("product_id", product_id);
		DBObject object1 = null;
		object1=collection_product.findOne(basicDBObject);
		if(object1 != null){
			map = object1.toMap();
			map.put("id", object1.get("_id").toString());
			Product product =  mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)),Product.class);
			JSONArray array = product.getProduct_image_url();
			Map<String,Object> map_ = new HashMap<>();
			Class<?> clazz =  product.getClass();
			for(Field field : clazz.getDeclaredFields()){
				//获取所有属性
				field.setAccessible(true);
				String fieldName = field.getName();
				Object value =null;
				try {
					value = field.get(product);
				} catch (IllegalAccessException e) {
					continue;
				}
				//status属性不放入Map
				if(!"status".equals(fieldName)){
					map_.put(fieldName,value);
				}
			}

			//将所有属性统一放到Map
			map.putAll(map_);

			JSONArray jsonArray = new JSONArray();
			if(null!= array && array.size() > 0){
				for (int i = 0; i < array.size(); i++) {
					JSONObject object = array.getJSONObject(i);
					String image = object.getString("image_url");
					// Unlike getProductTeam, image_url keeps the stored address and the signed
					// link goes only to image_auth_url.
					if(!StringUtils.isNull(image)){
						image = aliCDNUrlAuth.getAuthURLA(image);
						object.put("image_auth_url",image);
						jsonArray.add(object);
					}
				}
				map.put("product_image_url", jsonArray);
			}

		}

		return map;
	}

	/**
	 * 从Redis获取商品，缓存不存在时查询数据库并写入缓存
	 * @param product_id
	 * @return
	 */
	public Map<String, Object> getProductByRedis(String product_id) {
		Map<String,Object> map=null;
		// A blank id returns null without touching Redis.
		if(StringUtils.isNull(product_id))return map;
		// Key shared with getProduct1, so either method may fill the entry the other reads.
		String redis_product_id="product_id_"+product_id;
		if(redis_client.exists(redis_product_id)){
			// On a hit, category names are resolved again on every read, overwriting any
			// category_name already stored in the cached JSON.
			JSONObject product_o = JSONObject.parseObject(redis_client.getValueOps().getValueString(redis_product_id));
			map=(Map<String, Object>) JSONObject.toJavaObject(product_o, Map.class);
			/**
			 * 添加查询商品分类名称
			 */
			setCategoryName(map);
		}else{
			try{
				BasicDBObject query=new BasicDBObject("product_id",product_id);
				DBObject db_bject=mongoTemplate.getCollection("def_product").findOne(query);
				if(db_bject!=null){
					
					map=db_bject.toMap();
					//用id替换_id
					map.put("id",map.get("_id").toString());
					map.remove("_id");
					/**
					 * 添加查询商品分类名称
					 */
					setCategoryName(map);
					String product_s=JSON.toJSONString(map);
					// The cached copy includes category_name and expires after 60 * 60 = 3600
					// seconds.
					redis_client.getValueOps().setValueStringWithExpire(redis_product_id,product_s,60 * 60);
				}
			}catch (Exception e){
				log.error("get product by query:"+product_id+" error:"+e.getLocalizedMessage(), e);
			}
			
		}
		return map;
	}
	/**
	 * 从Redis获取商品，缓存不存在时查询数据库并写入缓存
	 * @param product_id
	 * @return
	 */
	public Map<String, Object> getProduct1(String product_id) {
		// Same cache flow as getProductByRedis but without resolving category names. An entry
		// written by getProductByRedis still carries its category_name.
		Map<String,Object> map=null;
		if(StringUtils.isNull(product_id))return map;
		String redis_product_id="product_id_"+product_id;
		if(redis_client.exists(redis_product_id)){
			JSONObject product_o = JSONObject.parseObject(redis_client.getValueOps().getValueString(redis_product_id));
			map=(Map<String, Object>) JSONObject.toJavaObject(product_o, Map.class);
		}else{
			try{
				BasicDBObject query=new BasicDBObject("product_id",product_id);
				DBObject db_bject=mongoTemplate.getCollection("def_product").findOne(query);
				if(db_bject!=null){
					
					map=db_bject.toMap();
					//用id替换_id
					map.put("id",map.get("_id").toString());
					map.remove("_id");
					String product_s=JSON.toJSONString(map);
					// Cached for 3600 seconds. The stored value holds unsigned image addresses,
					// which getProduct signs on each call.
					redis_client.getValueOps().setValueStringWithExpire(redis_product_id,product_s,60 * 60);
				}
			}catch (Exception e){
				log.error("get product by query:"+product_id+" error:"+e.getLocalizedMessage(), e);
			}
			
		}
		return map;
	}

	/**
	 * 处理商品图片地址及图文详情的防盗链
	 * @param map
	 * @param flagCategoryName
	 * @return
	 */
    public JSONObject getProductV2(JSONObject map, Boolean flagCategoryName) {
        //首图加入防盗链
        String first_image_url = "";
        // flagCategoryName selects getAuthURLA for the first image and the image list, or
        // getAuthURLAV2 when false. It also decides whether category names are looked up. The
        // given object is modified in place and returned.
        if (StringUtils.isNotNull(map.get("first_image_url"))) {
            first_image_url = map.get("first_image_url").toString();
            if (flagCategoryName) {
                first_image_url = aliCDNUrlAuth.getAuthURLA(first_image_url);
            } else {
                first_image_url = aliCDNUrlAuth.getAuthURLAV2(first_image_url);
            }
            map.put("first_image_url", first_image_url);
        }
        /**
         * 转换详述连接，加入防盗链
         */
        if (map.containsKey("graphic_desc")) {
            String graphic_desc = map.get("graphic_desc").toString();
            // Group 1 captures the src value without its surrounding quotes.
            String regex = "\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?";//正则表达式，用于提取src中的地址
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(graphic_desc);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                // Collecting distinct values first means each address is signed once, and the
                // later String.replace then rewrites every occurrence of it.
                if (!imgSrc.contains(m.group(1))) {//相同地址只替换一次
                    imgSrc.add(m.group(1));
                }
            }

            String image_url;
            for (int i = 0; i < imgSrc.size(); i++) {//对符合正则表达式的图片逐个加入防盗链之后进行替换
                image_url = imgSrc.get(i);
                //空地址无需替换
                if (image_url.isEmpty()) {
                    continue;
                }
                // Relative addresses lose one leading "/", are URL-encoded and get OSS_DOMAIN in
                // front before signing. For example, /img/a b.png becomes
                // OSS_DOMAIN/img%2Fa+b.png, because URLEncoder also encodes the slash and turns
                // the space into +.
                if (StringUtils.isNotNull(image_url) && !image_url.startsWith("http")) {//非http开头的，需要加上域名
                    if (image_url.startsWith("/")) {
                        image_url = image_url.substring(1, image_url.length());//去掉开头的“/”
                    }
                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + image_url);
                } else {
                    // Addresses in graphic_desc are always signed with getAuthURLA, whatever
                    // flagCategoryName is.
                    image_url = aliCDNUrlAuth.getAuthURLA(image_url);
                }
                graphic_desc = graphic_desc.replace(imgSrc.get(i), image_url);//替换
            }

            map.put("graphic_desc", graphic_desc);
        }
		/**
		 * 添加查询商品分类名称 flagCategoryName
		 */
        if (flagCategoryName) {
            setCategoryName(map);
        }

        // As in getProduct, blank images are dropped, and the list is replaced only when it has
        // entries.
        JSONArray array = map.getJSONArray("product_image_url");
        JSONArray jsonArray = new JSONArray();
        if (null != array && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String image = object.getString("image_url");
                if (!StringUtils.isNull(image)) {
                    if (flagCategoryName) {
                        image = aliCDNUrlAuth.getAuthURLA(image);
                    } else {
                        image = aliCDNUrlAuth.getAuthURLAV2(image);
                    }
                    object.put("image_url", image);
                    jsonArray.add(object);
                }
            }
            //替换Map集合中Product_image_url属性
            map.put("product_image_url", jsonArray);
        }
        return map;
    }

}
