/*
 * Implements the product service on MongoDB, using Redis for cached product documents, spec names,
 * occupied stock and sales counts. Write paths (add, mod, del, setSkuStock, syncStock, setShow,
 * onSale, offSale) keep three things in step: the product document in def_product, its SKU
 * documents in def_sku, and the per-SKU stock rows in def_sku_stock. After a product write they
 * clear that product's product_id_<id> Redis key or the Spring "product" cache. Read paths load
 * the product through ProductRedisUtils and attach active SKUs, with spec names resolved by
 * getSpecName and getSpecItemName, and stock figures from def_sku_stock. When an active
 * SeckillActivity exists, its prices and stock replace the SKU values. The helpers getSkuList,
 * getSkuStock, getAttribute and getAttributeBySkU turn an incoming per-SKU spec list into Sku
 * documents, stock rows and the grouped spec_list stored on the product.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.activity.RelSeckillActivity;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.data.LogMpCode;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.ProductMessage;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.business.entity.stock.SkuFlow;
import kr.soltadex.business.entity.stock.SkuStock;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.LeysenApiUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.data.service.CategoryService;
import kr.soltadex.data.service.ProductService;
import kr.soltadex.data.service.ProductV2Service;
import kr.soltadex.data.service.SpecService;
import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.data.util.MongodbUtils;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.data.util.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; every field is an injected collaborator, so an instance carries no
 * per-request state between calls.
 */
@Service
public class ProductServiceImpl implements ProductService{

    private static final Logger log = LogManager.getLogger(ProductServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Shared Redis client. This class reads and writes product_id_<id> product keys, spec_ and
     * spec_item name keys, STOCK<productId><skuId> occupied-stock values and numSales_ sales-count
     * keys through it.
     */
    @Autowired
    RedisClient redisClient;

    @Autowired
    UserUtils userUtils;

    /**
     * Source of product documents for the read paths: getProduct returns a map of the stored
     * product, and getProductByRedis may return null, which the callers that use it check.
     */
    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    SpecService specService;

    /**
     * cleanAuthUrl is applied to image URLs before they are stored (see checkUrl), and getAuthURLA
     * is applied to stored image URLs before they are returned to callers.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    CategoryService categoryService;

    @Autowired
    ProductService productService;

    @Autowired
    ProductV2Service productV2Service;

    @Autowired
    TeamProductService teamProductService;

    @Autowired
    TeamAgent teamAgent;

    /**
     * Remote client used to resolve a promotion activity by id through the /activity/getActivity
     * endpoint; the response's activityInfo status "1" is treated as running.
     */
    @Autowired
    ActivityAgent activityAgent;

    /**
     * Creates a product, then its SKUs and stock rows, then back-fills lowest_product_price;
     * returns the new _id. Every entry of the "product" cache is evicted so cached query/queryV2
     * responses are rebuilt.
     */
    @Override
    @CacheEvict(value = "product", allEntries = true)
    public DataResponse add(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        log.info(dataRequest);
        // One timestamp serves as both created_date and modified_date on the product.
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");

        String login_corp_code = dataRequest.getLogin_corp_code();
        // A logged-in user id takes precedence over the user_id sent in the data; it becomes
        // creator, modifier and owner of the product.
        if(StringUtils.isNotNull(dataRequest.getLogin_user_id())){
            user_id = dataRequest.getLogin_user_id();
        }

        // 清洗图片链接参数
        this.checkUrl(data);
        log.debug("check url data:" + data.toString());

        Product product = JSONObject.parseObject(data.toString(),Product.class);

        // Defaults for a new product: shown in the mini program, not exported, active; is_group is
        // "N" unless the request gives a value.
        product.setCan_mini_show("Y");
        product.setCreator_id(user_id);
        product.setCreated_date(current);
        product.setModifier_id(user_id);
        product.setIs_group(StringUtils.isNotNull(data.getString("is_group")) ? data.getString("is_group") : "N");
        product.setIs_to_outer("N");
        product.setIs_active("Y");
        // The login corp code overrides any corp_code in the request data; role R4000 below can
        // override it again.
        if(StringUtils.isNotNull(login_corp_code)){
            product.setCorp_code(login_corp_code);
        }
        product.setModified_date(current);
        // pay_type defaults to "0" when the request leaves it empty.
        if(StringUtils.isNull(product.getPay_type())){
            product.setPay_type("0");
        }
        product.setUser_id(user_id);

        // The user is looked up before any insert, so an unknown user returns a failure without
        // writing anything.
        JSONObject user = userUtils.getUser(user_id, false);
        if (null == user) {
            return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
        }
        String corp_code = StringUtils.valueOf(user.getString("corp_code"));

        String role_type = StringUtils.valueOf(user.getString("role_type"));
        // Only users with role R4000 get the product's corp_code forced to their own. SKUs and
        // stock rows created below always take the user's corp_code, whatever the product itself
        // received.
        if("R4000".equals(role_type)){
            product.setCorp_code(corp_code);
        }

        // The incoming spec_list has one entry per SKU (price, stock, code, valueList).
        // getAttribute turns it into the grouped spec_id/value_list form stored on the product,
        // while the raw list is still used below for prices and SKU creation.
        JSONArray spec_list = product.getSpec_list();
        log.debug("getAttribute spec_list:" + spec_list.toJSONString());
        product.setSpec_list(this.getAttribute(spec_list));
        // A missing on_sale means not on sale (0). A value of 1 also stamps on_sale_time; any
        // other value is stored as given with no time.
        if(!data.containsKey("on_sale")){
            product.setOn_sale(0);
        }else{
            Integer onSale = data.getInteger("on_sale");
            if(onSale.intValue() == 1 ){
                product.setOn_sale_time(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            }
        }
        log.debug("insert product spec_list:" + product.getSpec_list().toJSONString());
        // The product is inserted before its SKUs because each SKU and stock row is keyed by the
        // product's product_id.
        mongoTemplate.insert(product);
        // Lowest price: 0.00 doubles as "not yet set". Prices 50, 30, 40 give 50 (first), then 30,
        // keeping 30. A zero-priced SKU is replaced by the next price, so 0 then 20 ends at 20.
        Double lowest_product_price = 0.00;

        if(spec_list.size() == 0){
            lowest_product_price = product.getProduct_price();
        }

        if(spec_list.size() > 0){
            for(Object o:spec_list){
                JSONObject temp_object = JSONObject.parseObject(o.toString());
                Double price = temp_object.getDouble("price");
                if(lowest_product_price > price || lowest_product_price == 0.00){
                    lowest_product_price = price;
                }
            }

            // getSkuList builds the Sku documents and this line inserts them. getSkuStock inserts
            // one SkuStock row per SKU into def_sku_stock itself and returns the ProductStock
            // "manualSet" rows, which the next line inserts.
            List<Sku> skuList = this.getSkuList(spec_list,user_id,product.getProduct_id(),corp_code);
            mongoTemplate.insertAll(skuList);
            List<ProductStock> skuStockList = this.getSkuStock(skuList,user_id,product.getProduct_id(),corp_code);
            mongoTemplate.insertAll(skuStockList);
        }

        // The update matches product_id against the new _id string, so it relies on the stored
        // product_id equalling the document's _id in text form.
        if(StringUtils.isNotNull(product.getProduct_price())){
            Query query = new Query(Criteria.where("product_id").is(product.get_id().toString()));
            Update update = new Update();
            update.set("lowest_product_price",lowest_product_price);
            mongoTemplate.updateFirst(query,update,"def_product");
        }
        // The response carries the new document id for the caller to use in later edits.
        JSONObject da = new JSONObject();
        da.put("id", product.get_id().toString() );
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    /**
     * Partial update: only keys present in the data are written, through one $set on def_product.
     * Order: clean URLs, load the product, build the $set document, reject disallowed edits,
     * reconcile SKUs when spec_list is given, update the product, then sync team-product prices
     * and clear the product's Redis key. onSale and offSale reuse this method.
     */
    @Override
    public DataResponse mod(DataRequest dataRequest) {
        log.info("--dataRequest----"+dataRequest);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        this.checkUrl(data);
        String product_id = data.getString("id");
        JSONArray specList = null;
        // A malformed id makes the ObjectId constructor throw before any lookup is made.
        Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(product_id)));
        Product product = mongoTemplate.findOne(queryPub, Product.class);
        // Without a login user the modifier recorded on stock rows and flows is the empty string.
        String user_id = "";
        if(StringUtils.isNotNull(dataRequest.getLogin_user_id())){
            user_id = dataRequest.getLogin_user_id();
        }
        // Stock rows and new SKUs take the corp code stored on the product, not one from the
        // request.
        String corp_code = null == product ? null : product.getCorp_code();
        JSONObject da = new JSONObject();
        if (product == null) {
            da.put("message", "未查找到该商品");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
            return dataResponse;
        }
        // Fields are copied only when their key is present, so absent keys keep their stored
        // values. A present key with a null value writes null; for the getDoubleValue prices,
        // fastjson writes 0 instead.
        BasicDBObject basicDBObject = new BasicDBObject();
        if(data.containsKey("product_name")){
            basicDBObject.put("product_name", data.getString("product_name"));
        }

        // 商品图片
        if (data.containsKey("product_image_url")) {
            basicDBObject.put("product_image_url", data.getJSONArray("product_image_url"));
        }

        if (data.containsKey("firstSpecificationItem")) {
            basicDBObject.put("firstSpecificationItem", data.getJSONArray("firstSpecificationItem"));
        }

        // 商品价格
        if (data.containsKey("product_price")) {
            basicDBObject.put("product_price", data.getDoubleValue("product_price"));
        }

        // 商家编码
        if (data.containsKey("sku_no")) {
            basicDBObject.put("sku_no", data.getString("sku_no"));
        }
        // 关联商品
        if (data.containsKey("product_match")) {
            basicDBObject.put("product_match",data.get("product_match"));
        }
        if(data.containsKey("spec_list")){
            specList = data.getJSONArray("spec_list");
            // The grouped form is stored on the product, while the raw per-SKU list is kept in
            // specList to drive the SKU reconciliation below.
            basicDBObject.put("spec_list", this.getAttribute(specList));

        }

        // 商品上下架
        if (data.containsKey("on_sale")) {
            basicDBObject.put("on_sale", data.getInteger("on_sale"));
        }

        if (data.containsKey("on_sale_time")) {
            basicDBObject.put("on_sale_time", data.getString("on_sale_time"));
        }

        if (data.containsKey("off_sale_time")) {
            basicDBObject.put("off_sale_time", data.getString("off_sale_time"));
        }

        if(data.containsKey("graphic_desc")){
            basicDBObject.put("graphic_desc", data.getString("graphic_desc"));
        }
        if(data.containsKey("category_id")){
            basicDBObject.put("category_id", data.getJSONArray("category_id"));
        }
        if(data.containsKey("product_no")){
            basicDBObject.put("product_no", data.getString("product_no"));
        }
        if(data.containsKey("product_video_url")){
            basicDBObject.put("product_video_url", data.getString("product_video_url"));
        }
        if(data.containsKey("presell_days")){
            basicDBObject.put("presell_days", data.getString("presell_days"));
        }
        if(data.containsKey("presell_date")){
            basicDBObject.put("presell_date", data.getString("presell_date"));
        }
        if(data.containsKey("set_type")){
            basicDBObject.put("set_type", data.get("set_type"));
        }
        if(data.containsKey("attribute")){
            basicDBObject.put("attribute", data.get("attribute"));
        }
        if(data.containsKey("automatic_receive_time")){
            basicDBObject.put("automatic_receive_time", data.get("automatic_receive_time"));
        }
        if(data.containsKey("product_label")){
            basicDBObject.put("product_label", data.get("product_label"));
        }
        if(data.containsKey("is_presell")){
            basicDBObject.put("is_presell", data.get("is_presell"));
        }
        if(data.containsKey("first_image_url")){
            basicDBObject.put("first_image_url", data.get("first_image_url"));
        }
        if(data.containsKey("stock_num")){
            basicDBObject.put("stock_num", data.get("stock_num"));
        }
        if(data.containsKey("product_type")){
            basicDBObject.put("product_type", data.get("product_type"));
        }
        if(data.containsKey("product_short_name")){
            basicDBObject.put("product_short_name", data.get("product_short_name"));
        }
        if(data.containsKey("can_mini_show")){
            basicDBObject.put("can_mini_show", data.get("can_mini_show"));
        }
        if(data.containsKey("original_price")){
            basicDBObject.put("original_price", data.getDoubleValue("original_price"));
        }
        if(data.containsKey("product_low_price")){
            basicDBObject.put("product_low_price", data.getDoubleValue("product_low_price"));
        }
        if(data.containsKey("cost_price")){
            basicDBObject.put("cost_price", data.getDoubleValue("cost_price"));
        }
        // 关联线下商品
        if (data.containsKey("product_offline_id")) {
            basicDBObject.put("product_offline_id", data.get("product_offline_id"));
        }

        // 拼团组合信息
        if (data.containsKey("group_info")) {
            basicDBObject.put("group_info", data.get("group_info"));
        }

        // modified_date is refreshed and is_to_outer reset to "N" on every successful edit,
        // whichever fields were sent.
        basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));

        basicDBObject.put("is_to_outer", "N");

        // update holds a reference to basicDBObject, so fields put into basicDBObject later
        // (lowest_product_price) still reach the $set.
        BasicDBObject update = new BasicDBObject();
        update.put("$set",basicDBObject);
        BasicDBObject query = new BasicDBObject();
        query.put("_id",new ObjectId(product_id));

        // Without a login user id, edits are allowed only when the stored can_mini_show is "N";
        // products with an empty value or "Y" are refused. The check comes before any SKU or
        // product write, so a refused request changes nothing.
        if ((dataRequest.getLogin_user_id() == null && (StringUtils.isNull(product.getCan_mini_show()) || "Y".equals(product.getCan_mini_show())))) {
            da.put("message", "未查找到该商品");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("小程序商品不支持修改").setData(da);
            return dataResponse;
        }

        // 商品规格产品处理
        if(null != specList){
            // 找出当前未被使用的SKU(旧的SKU)
            Query querySku = new Query(Criteria.where("product_id").is(product_id).and("is_active").is("Y"));
            List<Sku> skus = mongoTemplate.find(querySku,Sku.class);
            List<Sku> delSku = new ArrayList<>();
            for(int i=0;i<skus.size();i++){
                String skuId = skus.get(i).get_id().toString();
                Boolean deleted = true;
                for(int j=0;j<specList.size();j++){
                    JSONObject specObj = specList.getJSONObject(j);
                    if(StringUtils.isNotNull(specObj.get("sku_id"))){
                        if(skuId.equals(specObj.getString("sku_id"))){
                            deleted = false;
                        }
                    }
                }
                if(deleted){
                    delSku.add(skus.get(i));
                }
            }
            JSONArray insetSku = new JSONArray();
            // Unlike add, the first price seeds the minimum and zero counts as a real price.
            // Prices 50, 30, 40 give 30; 0, 20 give 0.
            Double lowest_product_price = 0.00;
            // 计算最低SKU价格
            for(int i=0;i<specList.size();i++){
                Double price = JSONObject.parseObject(specList.get(i).toString()).getDouble("price");
                if(i == 0){
                    lowest_product_price = price;
                }
                if(lowest_product_price > price){
                    lowest_product_price = price;
                }
            }
            basicDBObject.put("lowest_product_price", lowest_product_price);
            // Entries that carry a sku_id update an existing SKU together with its stock row and a
            // stock flow record. Entries without one are queued in insetSku for creation.
            for(int i=0;i<specList.size();i++){
                JSONObject specObj = specList.getJSONObject(i);
                if(StringUtils.isNotNull(specObj.get("sku_id"))){
                    // 如果存在sku_id存在就更新
                    Query queryS = new Query(Criteria.where("_id").is(new ObjectId(specObj.getString("sku_id"))));
                    Sku sku = mongoTemplate.findOne(queryS, Sku.class);
                    Update updateStock = new Update();
                    updateStock.set("is_active","Y");

                    String sku_id = specObj.getString("sku_id");
                    if(StringUtils.isNotNull(sku_id)){
                        // 查询数据库中是否有该数据
                        DBObject temp_object = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", sku_id).append("product_id",product_id).append("is_active", "Y"));
                        if(StringUtils.isNull(temp_object)){
                            return new DataResponse().setStatus(Status.FAILED).setMsg("商品库存信息不存在").setCode("-1");
                        }else{
                            // 更改库存需要加上被占用的库存一起计算
                            String occupied_stock = redisClient.getValueOps().getValueString("STOCK"+product_id+sku_id);
                            // 验证是否比占用库存的大
                            if(StringUtils.isNotNull(occupied_stock)){
                                if(specObj.getInteger("stock") < Integer.parseInt(occupied_stock)){
                                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("设置款式库存不得小于占用库存");
                                }
                            }

                            Query querySkuStock = new Query();
                            querySkuStock.addCriteria(Criteria.where("sku_id").is(sku_id).and("product_id").is(product_id).and("is_active").is("Y"));
                            Update updateSkuStock = new Update();
                            // Both left_stock and original_stock are replaced by the submitted
                            // stock, so a row with left 2 of original 10 becomes 8 and 8 when
                            // stock 8 is sent.
                            updateSkuStock.set("left_stock",specObj.getInteger("stock"));
                            updateSkuStock.set("original_stock",specObj.getIntValue("stock"));
                            updateSkuStock.set("modifier_id",user_id);
                            updateSkuStock.set("corp_code",corp_code);
                            updateSkuStock.set("modified_date",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                            updateSkuStock.set("source","background");
                            // updateMulti covers every active row matching this sku and product,
                            // in case more than one exists.
                            mongoTemplate.updateMulti(querySkuStock, updateSkuStock, "def_sku_stock");

                            // 记录库存流水
                            SkuFlow skuFlow = new SkuFlow();
                            ObjectId sku_flow_id = new ObjectId();
                            skuFlow.setCreated_date(TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
                            skuFlow.setLeft_stock(specObj.getInteger("stock"));
                            skuFlow.setSource("background");
                            skuFlow.setStock_num(specObj.getInteger("stock"));
                            skuFlow.setType("replace");
                            skuFlow.setProduct_id(product_id);
                            skuFlow.setSku_id(sku_id);
                            skuFlow.set_id(sku_flow_id);
                            skuFlow.setCreator_id(user_id);
                            mongoTemplate.insert(skuFlow);
                        }
                    }
                    // The SKU document is overwritten from the entry; the entry's valueList
                    // becomes the stored spec_array, and the SKU is reactivated.
                    Update updateS = new Update();
                    updateS.set("market_price",specObj.get("market_price"));
                    updateS.set("price",specObj.getDouble("price"));
                    updateS.set("stock",specObj.get("stock"));
                    updateS.set("code",specObj.get("code"));
                    updateS.set("spec_array",specObj.get("valueList"));
                    updateS.set("is_active","Y");
                    mongoTemplate.updateMulti(queryS,updateS, Sku.class);
                }else{
                    insetSku.add(specObj);
                }
            }
            // New SKUs are created with the same helpers as add: Sku documents first, then stock
            // rows, since the stock rows need the generated SKU ids.
            if(insetSku.size() > 0){
                List<Sku> skuList = this.getSkuList(insetSku,user_id,product_id,corp_code);
                mongoTemplate.insertAll(skuList);
                List<ProductStock> skuStockList = this.getSkuStock(skuList,user_id,product.getProduct_id(),corp_code);
                mongoTemplate.insertAll(skuStockList);
            }
            // 将不需要的SKU改为不可用（使用售罄）
            if(delSku.size() >0 ){
                for(int i=0;i<delSku.size();i++){
                    Query queryS = new Query(Criteria.where("_id").is(delSku.get(i).get_id()));
                    Update updateS = new Update();
                    updateS.set("is_active","N");
                    mongoTemplate.updateMulti(queryS,updateS, Sku.class);
                    // 将SKU库存也进行修改
                    String skuId = delSku.get(i).get_id().toString();
                    queryS = new Query(Criteria.where("sku_id").is(skuId).and("type").is("manualSet"));
                    Query queryStock = new Query(Criteria.where("sku_id").is(skuId));
                    Update updateStock = new Update();
                    updateStock.set("is_active", "N");
                    String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                    updateStock.set("modified_date", current);
                    updateStock.set("modifier_id", user_id);
                    mongoTemplate.updateMulti(queryStock, updateStock, "def_sku_stock");
                    mongoTemplate.updateMulti(queryS,updateS, ProductStock.class);
                }
            }
        }

        // 执行修改商品信息
        WriteResult n = mongoTemplate.getCollection("def_product").updateMulti(query, update);

        // After a successful write, a sent product_price is copied as a string to every
        // TeamProduct with this product_id. The product's Redis key is then removed so the next
        // read reloads the document.
        if (n.getN() > 0) {
            // 修改商品价格后同步修改团购商品价格
            if (data.containsKey("product_price")) {
                log.info(mongoTemplate.updateMulti(
                        Query.query(Criteria.where("product_id").is(product_id)),
                        Update.update("product_price", data.getString("product_price")), TeamProduct.class).getN());
            }
            String redis_product_id = "product_id_" + product_id;
            redisClient.remove(redis_product_id);
            da.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        } else {
            da.put("message", "修改失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da).setMsg("修改失败");
        }
        return dataResponse;
    }

    /**
     * Builds SkuStock rows from entries with sku_id and stock_num, giving each a fresh ObjectId
     * used as both _id and sku_stock_id. Left and original stock both start at stock_num; nothing
     * is inserted here.
     */
    private List<SkuStock> getSkuStockList(JSONArray productStockList, String user_id, String product_id,String corp_code) {
        List<SkuStock> skuStockList = new ArrayList<>();
        for(int i=0;i<productStockList.size();i++){
            String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONObject temp_sku = productStockList.getJSONObject(i);
            ObjectId objectId = new ObjectId();
            SkuStock sku_stock = new SkuStock();
            sku_stock.setSku_stock_id(objectId.toString());
            sku_stock.set_id(objectId);
            sku_stock.setProduct_id(product_id);
            sku_stock.setModified_date(now);
            sku_stock.setCreated_date(now);
            sku_stock.setSku_id(temp_sku.getString("sku_id"));
            sku_stock.setLeft_stock(temp_sku.getInteger("stock_num"));
            sku_stock.setOriginal_stock(temp_sku.getInteger("stock_num"));
            sku_stock.setIs_active("Y");
            sku_stock.setModifier_id(user_id);
            sku_stock.setCreator_id(user_id);
            skuStockList.add(sku_stock);
        }
        return skuStockList;
    }

    /**
     * Deletes a product and its SKU documents. A missing product still answers SUCCESS with a
     * not-found message, and a product currently on sale is refused. Clears the whole "product"
     * cache.
     */
    @Override
    @CacheEvict(value = "product",allEntries = true)
    public DataResponse del(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_product");
        DBCollection collectionSku = mongoTemplate.getCollection("def_sku");
        Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
        Product product = mongoTemplate.findOne(query, Product.class);
        JSONObject da = new JSONObject();
        if (product == null) {
            da.put("message", "未查找到该商品");
            dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
            return dataResponse;
        }
        // Only on_sale 1 blocks deletion; products with 0 or 3 can be removed.
        if (product.getOn_sale().intValue() == 1) {
            da.put("message", "商品上架中，无法删除");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
        }

        BasicDBObject basicDB = new BasicDBObject("_id", new ObjectId(id));
        WriteResult writeResult = collection.remove(basicDB);
        // The Redis key is cleared only when a document was actually removed. If nothing was
        // removed the method fails before touching the SKUs.
        if (writeResult.getN() > 0) {
            String redis_product_id = "product_id_" + id;
            redisClient.remove(redis_product_id);
        } else {
            da.put("message", "删除失败");
            dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
            return dataResponse;
        }

        // 执行删除关联SKU
        basicDB = new BasicDBObject("product_id", id);
        // SKU documents are removed by product_id after the product itself is gone.
        collectionSku.remove(basicDB);

        da.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    /**
     * Bulk stock push for an external caller identified by access key. Each list item {sku_id,
     * qty} sets stock on the def_sku documents whose outter_id equals that sku_id within the key's
     * corp. The updates go out as raw update commands in batches, and the response reports how
     * many items were sent in successful batches.
     */
    @Override
    public DataResponse syncStock(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        if (param == null || param.isEmpty()) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        // 验证corp
        String accessKey = dataRequest.getAccess_key();

        if (StringUtils.isNull(accessKey)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("访问KEY不能为空");
        }

        // The access key must match a def_corp document; the projection returns only corp_code,
        // creator_id and is_active.
        BasicDBObject keyQuery = new BasicDBObject("access_key",accessKey);
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("corp_code", "1");
        showKey.put("creator_id", "1");
        showKey.put("is_active", "1");

        DBObject dbObject = null;
        try {
            dbObject = mongoTemplate.getCollection("def_corp").findOne(keyQuery, showKey);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (dbObject == null) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("访问码有误");
        }
        String isActive = StringUtils.valueOf(dbObject.get("is_active"));
        // Only a corp whose is_active is "Y" (case-insensitive) may push stock; any other value is
        // reported as an expired key.
        if (!"Y".equalsIgnoreCase(isActive)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("访问码已过期");
        }

        JSONArray stockArray = param.getJSONArray("list");
        if (stockArray == null || stockArray.isEmpty()) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据不能为空");
        }

        // The corp's creator is recorded as modifier on every updated SKU.
        String userId = StringUtils.valueOf(dbObject.get("creator_id"));
        String corpCode = StringUtils.valueOf(dbObject.get("corp_code"));

        List<DBObject> updateList = new ArrayList<DBObject>();
        BasicDBObject updateData = null;
        BasicDBObject updateQuery = null;
        BasicDBObject updateItem = null;
        JSONObject stockInfo = null;
        int stockLength = stockArray.size();
        for (int i = 0; i < stockLength; i++) {
            stockInfo = stockArray.getJSONObject(i);

            updateQuery = new BasicDBObject();
            updateQuery.put("corp_code", corpCode);
            // The external sku_id is matched against outter_id, which getSkuList fills from
            // out_sku_id or, failing that, from code.
            updateQuery.put("outter_id", stockInfo.getString("sku_id"));

            updateItem = new BasicDBObject();
            updateItem.put("stock", stockInfo.getIntValue("qty"));
            updateItem.put("modifier_id", userId);
            updateItem.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));

            updateData = new BasicDBObject();
            updateData.put("q", updateQuery);
            updateData.put("u", new BasicDBObject("$set", updateItem));
            // upsert true creates a SKU document holding only corp_code, outter_id and stock when
            // nothing matches. multi true updates every matching SKU.
            updateData.put("upsert", true);
            updateData.put("multi", true);

            updateList.add(updateData);
        }

        DBObject command = null;
        int updateCount = 0;
        // Batches of 2000 updates. 4500 items give pageCount 3, covering indexes 0–2000, 2000–4000
        // and 4000–4500.
        int pageSize = 2000;
        int dataCount = updateList.size();
        int pageCount = dataCount / pageSize;
        if (dataCount % pageSize > 0) {
            pageCount = pageCount + 1;
        }
        int beginIndex = 0;
        int endIndex = 0;
        List<DBObject> tempUpdateList = null;
        for (int i = 0; i < pageCount; i++) {
            beginIndex = i * pageSize;
            endIndex = beginIndex + pageSize;
            if (endIndex > dataCount) {
                endIndex = dataCount;
            }
            tempUpdateList = updateList.subList(beginIndex, endIndex);

            command = new BasicDBObject();
            command.put("update", "def_sku");
            command.put("updates", tempUpdateList);
            // ordered true makes the server stop a batch at its first failing update. A batch that
            // throws is logged and left out of updateCount, while later batches still run.
            command.put("ordered", true);

            try {
                mongoTemplate.getDb().command(command);
                // updateCount counts items sent in batches that did not throw, not documents
                // actually matched or upserted.
                updateCount = updateCount + tempUpdateList.size();
            } catch (Exception e) {
                log.error("save data error:" + e.getLocalizedMessage(), e);
            }
        }
        JSONObject resultJo = new JSONObject();
        resultJo.put("update_count", updateCount);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    /**
     * Product detail with SKUs and stock. The result is cached in "product" keyed by the request
     * data, so stock figures stay as computed until an evicting call such as add or del clears the
     * cache. Builds skuList with spec names and stock, the total left stock, named spec_list and
     * enriched group_info.
     */
    @Override
    @Cacheable(value = "product", key = "#dataRequest.data")
    public DataResponse queryV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String output = data.getString("output");
        JSONArray skuArray = new JSONArray();
        Map<String, Object> map = productRedisUtils.getProduct(id, false);
        String product_s = JSON.toJSONString(map);
        JSONObject productObject = JSON.parseObject(product_s);
        // SKUs are found by the cached product's "id", while the stock total below uses the
        // request id; both are expected to be the same product id.
        BasicDBObject skuQuery = new BasicDBObject("product_id", productObject.getString("id"));
        skuQuery.put("is_active", "Y");
        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery);
        } catch (Exception e) {
            log.error("get sku by:" + skuQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        log.info("-sku_count---" + dbCursor.count());
        if (dbCursor == null) {
            log.error("not find sku by:" + skuQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        DBObject dbObject = null;
        JSONObject sku = new JSONObject();
        Map skuNextMap = new HashMap();
        Map skuMap = new HashMap();
        String sku_id = "";
        while (dbCursor.hasNext()) {
            dbObject = dbCursor.next();
            skuMap = dbObject.toMap();
            Object _id = skuMap.get("_id");
            sku_id = _id.toString();
            map.remove("_id");

            try {
                sku = JSONObject.parseObject(JSON.toJSONString(skuMap));
            } catch (Exception e) {
                log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            log.info("-sku---" + sku);
            sku.put("id", _id.toString());
            JSONArray spec_list = sku.getJSONArray("spec_array");
            for (int i = 0; i < spec_list.size(); i++) {
                JSONObject spec_obj = spec_list.getJSONObject(i);
                String spec_id = spec_obj.getString("spec_id");
                String spec_item_id = spec_obj.getString("spec_item_id");
                spec_obj.put("spec_item_name", getSpecItemName(spec_item_id));
                spec_obj.put("name", getSpecName(spec_id));
            }

            // With output "Y" each SKU keeps its stored spec order; otherwise specs are sorted
            // descending by name.
            if (!"Y".equals(output)) {
                spec_list = JSONArraySortUtil.sortDesc(spec_list, "name");
            }

            // 增加实际库存
            DBObject temp_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", sku_id).append("is_active", "Y"));
            String last_stock = "0";
            String original_stock = "0";
            if (StringUtils.isNotNull(temp_sku_stock)) {
                last_stock = temp_sku_stock.get("left_stock") != null ? temp_sku_stock.get("left_stock").toString() : "0";
                original_stock = temp_sku_stock.get("original_stock") != null ? temp_sku_stock.get("original_stock").toString() : "0";
                sku.put("last_stock", last_stock);
                sku.put("stock", original_stock);
            }
            sku.put("spec_array", spec_list);
            skuArray.add(sku);
        }
        productObject.put("skuList", skuArray);

        // 增加总库存(真实库存)
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("product_id").is(id).and("is_active").is("Y")),
                Aggregation.group("product_id").sum("left_stock").as("left_stock")
        );
        Integer amount_stock = 0;
        AggregationResults<SkuStock> skuStockSum = mongoTemplate.aggregate(aggregation, "def_sku_stock", SkuStock.class);
        List<SkuStock> mappedResults = skuStockSum.getMappedResults();
        if (mappedResults.size() > 0) {
            amount_stock = mappedResults.get(0).getLeft_stock();
        }
        productObject.put("last_stock", amount_stock);

        // 处理商品规格
        JSONArray specList = productObject.getJSONArray("spec_list");
        // The stored grouped spec_list holds ids only; names are filled in here through the
        // Redis-backed lookups before StringUtils.sizeSort reorders the list.
        if (specList != null && !specList.isEmpty()) {
            for (int i = 0; i < specList.size(); i++) {
                JSONObject specObject = specList.getJSONObject(i);
                specObject.put("spec_name", getSpecName(specObject.getString("spec_id")));
                JSONArray specItemArray = specObject.getJSONArray("value_list");
                for (int j = 0; j < specItemArray.size(); j++) {
                    JSONObject item = specItemArray.getJSONObject(j);
                    item.put("spec_item_name", getSpecItemName(item.getString("spec_item_id")));
                }
            }
            productObject.put("spec_list", StringUtils.sizeSort(specList));
        }

        // Each group_info entry gets the referenced product's name, first spec item, signed first
        // image and that SKU's remaining stock. A referenced product that no longer exists throws
        // CommonException and fails the whole request.
        if (productObject.containsKey("group_info")) {
            JSONArray groupInfo = productObject.getJSONArray("group_info");
            for (int i = 0; i < groupInfo.size(); i++) {
                JSONObject productOne = groupInfo.getJSONObject(i);
                String productId = productOne.getString("product_id");
                String skuId = productOne.getString("sku_id");
                Query query = Query.query(Criteria.where("product_id").is(productId));
                query.fields().include("product_name");
                query.fields().include("first_image_url");
                query.fields().include("on_sale");
                query.fields().include("firstSpecificationItem");
                Product productItem = mongoTemplate.findOne(query, Product.class);
                if (null == productItem) {
                    throw new CommonException("商品不存在");
                }

                productOne.put("product_name", productItem.getProduct_name());
                productOne.put("firstSpecificationItem", productItem.getFirstSpecificationItem());
                if (StringUtils.isNotNull(productItem.getFirst_image_url())) {
                    productOne.put("image_url", aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                }
                // 增加拼团商品库存
                productOne.put("last_stock",getSkuLastStock(skuId,productId));
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", productObject);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Product detail for the storefront. The shown price becomes the cheapest active SKU price,
     * and last_stock is the summed stock, or stock_num minus qty for group products. Running
     * promotion or seckill data is attached. Errors in the activity section are logged and the
     * product is still returned, apart from a failed SKU query inside the seckill branch.
     */
    @Override
    public DataResponse queryV3(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // 商品信息从Redis获取，展示价格取最低SKU价格
        Map<String, Object> map = productRedisUtils.getProduct(id,false);
        String product_s = JSON.toJSONString(map);
        JSONObject productObject = JSON.parseObject(product_s);
        BasicDBObject match = new BasicDBObject("product_id",productObject.getString("id"));
        match.put("is_active","Y");
        DBCursor temp_dbCursor = null;
        try {
            // 找出当前商品最小SKU价格
            temp_dbCursor = mongoTemplate.getCollection("def_sku").find(match).sort(new BasicDBObject("price",1));
        }catch (Exception e){
            log.error("get sku by:"+ match +" error:" + e.getLocalizedMessage(),e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        log.info("-sku_count---"+temp_dbCursor.count());
        List<DBObject> temp_list = temp_dbCursor.toArray();
        String product_price = productObject.getString("product_price");
        // Without active SKUs the stored product_price is kept; a SKU with no price shows "0".
        if(temp_list.size() > 0){
            product_price = temp_list.get(0).get("price") != null ? temp_list.get(0).get("price").toString(): "0";
        }
        JSONObject jsonObject = new JSONObject();
        if (productObject != null) {
            // An empty sku id makes getSkuLastStock sum every active stock row of the product.
            String lastStock = this.getSkuLastStock("",id);
            // Group products with a usable stock_num use stock_num minus qty instead, e.g. 100 and
            // 30 give "70". The literal text "null" is also treated as missing, for values that
            // arrive as that string.
            if("Y".equals(productObject.getString("is_group")) && StringUtils.isNotNull(productObject.getString("stock_num")) && (!"null".equals(productObject.getString("stock_num")))){
                Integer stockNum = productObject.getInteger("stock_num");
                Integer qty = 0;
                if(StringUtils.isNotNull(productObject.getString("qty")) && !"null".equals(productObject.getString("qty"))){
                    qty = productObject.getInteger("qty");
                }
                lastStock = String.valueOf(stockNum - qty);
            }
            productObject.put("last_stock",lastStock);
            productObject.put("product_price",product_price);
            try {
                // 查询商品的是否参加促销活动
                if (StringUtils.isNotNull(productObject.get("promotion_activity_id"))) {
                    String activity_id = productObject.get("promotion_activity_id").toString();
                    DataRequest dataRequest1 = new DataRequest();
                    JSONObject object = new JSONObject();
                    object.put("id", activity_id);
                    dataRequest1.setData(object);
                    DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                    //是否成功
                    if ("SUCCESS".equals(response.getStatus().toString())) {
                        JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                        if ("1".equals(activity_info.getString("status"))) {
                            if (activity_info.containsKey("product_condition")) {
                                activity_info.remove("product_condition");
                            }
                            if (activity_info.containsKey("productInfo")) {
                                activity_info.remove("productInfo");
                            }
                            productObject.put("activity_info", activity_info);
                        } else {
                            productObject.remove("promotion_activity_id");
                        }
                    }
                }
                // 判断商品是否参与秒杀活动
                SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id).and("is_active").is("Y").and("status").is("1")), SeckillActivity.class);
                if (null != seckillActivity) {
                    JSONArray skuArray = new JSONArray();
                    BasicDBObject skuQuery = new BasicDBObject("product_id", productObject.getString("id"));
                    skuQuery.put("is_active", "Y");
                    DBCursor dbCursor = null;
                    try {
                        // SKUs are reloaded in ascending price order; each gets spec names and its
                        // own stock from getSkuLastStock.
                        dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery).sort(new BasicDBObject("price", 1));
                    } catch (Exception e) {
                        log.error("get sku by:" + skuQuery + " error:" + e.getLocalizedMessage(), e);
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
                    }
                    log.info("-sku_count---" + dbCursor.count());
                    if (dbCursor == null) {
                        log.error("not find sku by:" + skuQuery);
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
                    }
                    DBObject dbObject = null;
                    JSONObject sku = new JSONObject();
                    Map skuMap = new HashMap();
                    String sku_id = "";
                    while (dbCursor.hasNext()) {
                        dbObject = dbCursor.next();
                        skuMap = dbObject.toMap();
                        Object _id = skuMap.get("_id");
                        sku_id = _id.toString();
                        map.remove("_id");

                        try {
                            sku = JSONObject.parseObject(JSON.toJSONString(skuMap));
                        } catch (Exception e) {
                            log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
                        }
                        log.info("-sku---" + sku);
                        sku.put("id", _id.toString());
                        JSONArray spec_list = sku.getJSONArray("spec_array");
                        for (int i = 0; i < spec_list.size(); i++) {
                            JSONObject spec_obj = spec_list.getJSONObject(i);
                            String spec_id = spec_obj.getString("spec_id");
                            String spec_item_id = spec_obj.getString("spec_item_id");
                            spec_obj.put("spec_item_name", getSpecItemName(spec_item_id));
                            spec_obj.put("name", getSpecName(spec_id));
                        }
                        spec_list = JSONArraySortUtil.sortDesc(spec_list, "name");
                        sku.put("last_stock", this.getSkuLastStock(sku_id, id));
                        sku.put("spec_array", spec_list);
                        skuArray.add(sku);
                    }
                    productObject.put("activity_info", seckillActivity);
                    productObject.put("join_activity_type", "SA");
                    // SKUs are matched to the activity's RelSeckillActivity rows by sku id. A
                    // matching SKU keeps its normal price in sku_price and takes the seckill
                    // price, surplus stock and original stock. SKUs without a row are left out of
                    // skuList.
                    List<RelSeckillActivity> relSeckillActivity = mongoTemplate.find(Query.query(Criteria.where("activity_id").is(seckillActivity.get_id())), RelSeckillActivity.class);
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < skuArray.size(); i++) {
                        JSONObject object = skuArray.getJSONObject(i);
                        String skuId = object.getString("id");
                        for (int j = 0; j < relSeckillActivity.size(); j++) {
                            if (skuId.equals(relSeckillActivity.get(j).getSku_id())) {
                                object.put("sku_price", object.getDoubleValue("price"));
                                object.put("price", relSeckillActivity.get(j).getSeckill_price());
                                object.put("last_stock", relSeckillActivity.get(j).getSurplus_stock());
                                object.put("original_stock", relSeckillActivity.get(j).getOriginal_stock());
                                array.add(object);
                            }
                        }
                    }
                    productObject.put("skuList", array);
                    // spec_list is rebuilt from the seckill SKUs only, so just the options on sale
                    // remain; getAttributeBySkU returns ids without names.
                    JSONArray specListArray = getAttributeBySkU(array);
                    productObject.put("spec_list", specListArray);
                }
            }
            catch (Exception e) {
                log.error("get activity of product:" + id + " error:" + e.getLocalizedMessage(), e);
            }

            // group_info entries get the referenced product's name, first spec item, signed image
            // and on_sale. A missing product throws CommonException, which is outside the activity
            // try block and fails the request.
            if(productObject.containsKey("group_info")){
                JSONArray groupInfo = productObject.getJSONArray("group_info");
                for (int i = 0; i < groupInfo.size(); i++) {
                    JSONObject productOne = groupInfo.getJSONObject(i);
                    String productId = productOne.getString("product_id");
                    Query query2 = Query.query(Criteria.where("product_id").is(productId));
                    query2.fields().include("product_name");
                    query2.fields().include("first_image_url");
                    query2.fields().include("on_sale");
                    query2.fields().include("firstSpecificationItem");
                    Product productItem = mongoTemplate.findOne(query2,Product.class);
                    if(null == productItem){
                        throw new CommonException("商品不存在");
                    }

                    productOne.put("product_name",productItem.getProduct_name());
                    productOne.put("firstSpecificationItem",productItem.getFirstSpecificationItem());
                    if(StringUtils.isNotNull(productItem.getFirst_image_url())){
                        productOne.put("image_url",aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                    }
                    productOne.put("on_sale", productItem.getOn_sale());
                }
            }

            jsonObject.put("message",productObject);
        }else{
            jsonObject.put("message",new JSONObject());
        }
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Light product detail: the cached product plus its summed stock and enriched group_info, with
     * no SKU list and no activity data.
     */
    @Override
    public DataResponse queryV4(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        Map<String, Object> map = productRedisUtils.getProduct(id, false);
        String product_s = JSON.toJSONString(map);
        JSONObject productObject = JSON.parseObject(product_s);

        // Empty sku id: the stock is the sum of all active stock rows of the product, or "0" when
        // it has none.
        String lastStock = this.getSkuLastStock("", id);
        productObject.put("last_stock", lastStock);

        // 处理拼团商品信息
        if (productObject.containsKey("group_info")) {
            JSONArray groupInfo = productObject.getJSONArray("group_info");
            for (int i = 0; i < groupInfo.size(); i++) {
                JSONObject productOne = groupInfo.getJSONObject(i);
                String productId = productOne.getString("product_id");
                String skuId = productOne.getString("sku_id");
                Query query = Query.query(Criteria.where("product_id").is(productId));
                query.fields().include("product_name");
                query.fields().include("first_image_url");
                query.fields().include("on_sale");
                query.fields().include("firstSpecificationItem");
                Product productItem = mongoTemplate.findOne(query, Product.class);
                if (null == productItem) {
                    throw new CommonException("商品不存在");
                }

                productOne.put("product_name", productItem.getProduct_name());
                productOne.put("firstSpecificationItem", productItem.getFirstSpecificationItem());
                if (StringUtils.isNotNull(productItem.getFirst_image_url())) {
                    productOne.put("image_url", aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                }
                productOne.put("on_sale", productItem.getOn_sale());
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", productObject);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 查询商品Sku列表
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse querySku(DataRequest dataRequest){
        // Returns only skuList and, when present, spec_list, not the product document. SKU stock
        // comes from getSkuLastStock. An active seckill narrows skuList to seckill SKUs with
        // seckill prices and rebuilds spec_list from them, after which spec names are filled and
        // sorted.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        JSONArray skuArray = new JSONArray();
        Map<String, Object> map = productRedisUtils.getProduct(id,false);
        String product_s = JSON.toJSONString(map);
        JSONObject productObject = JSON.parseObject(product_s);

        JSONObject jsonObject = new JSONObject();
        // 查询当前产品对应的SKU信息
        BasicDBObject skuQuery = new BasicDBObject("product_id",productObject.getString("id"));
        skuQuery.put("is_active","Y");
        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery);
        }catch (Exception e){
            log.error("get sku by:"+ skuQuery +" error:" + e.getLocalizedMessage(),e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        // count runs a server query, so each call costs one extra round trip.
        log.info("-sku_count---"+dbCursor.count());
        if(dbCursor == null){
            log.error("not find sku by:"+skuQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        DBObject dbObject = null;
        JSONObject sku = new JSONObject();
        Map skuMap = new HashMap();
        String sku_id = "";
        while (dbCursor.hasNext()){
            dbObject = dbCursor.next();
            skuMap = dbObject.toMap();
            Object _id = skuMap.get("_id");
            sku_id = _id.toString();
            map.remove("_id");

            try{
                sku = JSONObject.parseObject(JSON.toJSONString(skuMap));
            }catch (Exception e){
                log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(),e);
            }
            log.info("-sku---"+sku);
            sku.put("id",_id.toString());
            JSONArray spec_list = sku.getJSONArray("spec_array");
            for (int i = 0; i < spec_list.size(); i++) {
                JSONObject spec_obj = spec_list.getJSONObject(i);
                String spec_id = spec_obj.getString("spec_id");
                String spec_item_id = spec_obj.getString("spec_item_id");
                spec_obj.put("spec_item_name", getSpecItemName(spec_item_id));
                spec_obj.put("name", getSpecName(spec_id));
            }
            spec_list = JSONArraySortUtil.sortDesc(spec_list,"name");
            // last_stock is the summed left_stock of this SKU's active stock rows, "0" when none
            // exist.
            sku.put("last_stock",this.getSkuLastStock(sku_id,id));
            sku.put("spec_array",spec_list);
            skuArray.add(sku);
        }
        jsonObject.put("skuList", skuArray);
        SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id).and("is_active").is("Y").and("status").is("1")), SeckillActivity.class);
        if (null != seckillActivity) {
            productObject.put("activity_info", seckillActivity);
            productObject.put("join_activity_type", "SA");
            List<RelSeckillActivity> relSeckillActivity = mongoTemplate.find(Query.query(Criteria.where("activity_id").is(seckillActivity.get_id())), RelSeckillActivity.class);
            JSONArray array = new JSONArray();
            for (int i = 0; i < skuArray.size(); i++) {
                JSONObject object = skuArray.getJSONObject(i);
                String skuId = object.getString("id");
                for (int j = 0; j < relSeckillActivity.size(); j++) {
                    // Same seckill overlay as queryV3: normal price moves to sku_price, seckill
                    // price, surplus and original stock replace the SKU values, and unmatched SKUs
                    // are dropped.
                    if (skuId.equals(relSeckillActivity.get(j).getSku_id())) {
                        object.put("sku_price", object.getDoubleValue("price"));
                        object.put("price", relSeckillActivity.get(j).getSeckill_price());
                        object.put("last_stock", relSeckillActivity.get(j).getSurplus_stock());
                        object.put("original_stock",relSeckillActivity.get(j).getOriginal_stock());
                        array.add(object);
                    }
                }
            }

            jsonObject.put("skuList", array);

            // 处理规格参数
            JSONArray specListArray = getAttributeBySkU(array);
            productObject.put("spec_list", specListArray);
        }

        // spec_list is read after the seckill step, so it is either the stored grouped list or the
        // seckill-derived one.
        JSONArray specList = productObject.getJSONArray("spec_list");
        if(specList != null && !specList.isEmpty()){
            for (int i = 0; i < specList.size(); i++) {
                JSONObject specObject = specList.getJSONObject(i);
                specObject.put("spec_name", getSpecName(String.valueOf(specObject.get("spec_id"))));
                JSONArray specItemArray = specObject.getJSONArray("value_list");
                for (int j = 0; j < specItemArray.size(); j++){
                    JSONObject item = specItemArray.getJSONObject(j);
                    item.put("spec_item_name", getSpecItemName(item.getString("spec_item_id")));
                }
            }

            for(int i=0;i<specList.size();i++){
                JSONObject object = specList.getJSONObject(i);
                // containsValue matches any value of the spec object equal to the size spec name
                // "尺码", which the loop above wrote into spec_name. Only that spec's items are
                // sorted ascending by spec_item_name.
                if(object.containsValue("尺码")){
                    JSONArray array = object.getJSONArray("value_list");
                    array = JSONArraySortUtil.sortAesc(array,"spec_item_name");
                    object.put("value_list",array);
                }
            }
            // Specs themselves are ordered descending by spec_name, and only when spec_list is
            // non-empty is it added to the response.
            specList = JSONArraySortUtil.sortDesc(specList,"spec_name");
            jsonObject.put("spec_list", specList);
        }
        JSONObject data1 = new JSONObject();
        data1.put("message", jsonObject);
        return dataResponse.setStatus(Status.SUCCESS).setData(data1).setCode("0");

    }

    /**
     * 查询商品Sku库存
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryStock(DataRequest dataRequest){
        // Fixed corp code used only by the temp_qty deduction below. The method returns one SKU's
        // sellable stock as a string: seckill surplus when a seckill is active, otherwise
        // left_stock minus Redis-occupied stock, minus temp_qty for that corp inside a fixed time
        // window.
        String corpCode = "C10032";
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String productId = data.getString("productId");
        String skuId = data.getString("skuId");
        Map<String, Object> map = productRedisUtils.getProduct(productId,false);
        String product_s = JSON.toJSONString(map);
        JSONObject product_ob = JSON.parseObject(product_s);

        String lastStock = "";

        SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(productId).and("is_active").is("Y").and("status").is("1")), SeckillActivity.class);
        if (null != seckillActivity) {
            RelSeckillActivity relSeckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("activity_id").is(seckillActivity.get_id())).addCriteria(Criteria.where("sku_id").is(skuId)), RelSeckillActivity.class);
            // In seckill mode a SKU missing from the activity reports "0".
            lastStock = null == relSeckillActivity ? "0" : String.valueOf(relSeckillActivity.getSurplus_stock());
        } else {
            DBObject temp_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", skuId).append("is_active", "Y"));
            if (StringUtils.isNotNull(temp_sku_stock)) {
                lastStock = temp_sku_stock.get("left_stock") != null ? temp_sku_stock.get("left_stock").toString() : "0";
                String occupied_stock = redisClient.getValueOps().getValueString("STOCK" + productId + skuId);
                // Occupied stock is subtracted only when it does not exceed left stock. Left 10
                // with occupied 3 gives 7; with occupied 12 the figure stays 10.
                if(StringUtils.isNotNull(occupied_stock) && Integer.parseInt(occupied_stock) <= Integer.parseInt(lastStock)){
                    Integer leftStock = Integer.parseInt(lastStock) - Integer.parseInt(occupied_stock);
                    lastStock = String.valueOf(leftStock);
                }
                // 2021-11-19 至 2021-11-27 期间扣除临时数量 temp_qty
                Date now = new Date();
                String nowTime = new SimpleDateFormat(TimeUtils.DATETIME_FORMAT_DATE).format(now);
                // Times are compared as formatted strings against two fixed bounds. The row must
                // belong to the fixed corp and carry temp_qty.
                if ((nowTime.compareTo("2021-11-19 00:00:00") >= 0) && (nowTime.compareTo("2021-11-27 00:00:00") <= 0)
                        && corpCode.equals(temp_sku_stock.get("corp_code")) && StringUtils.isNotNull(temp_sku_stock.get("temp_qty"))) {
                    // The deduction has no floor at zero: 7 with a temp_qty of 10 gives -3.
                    lastStock = String.valueOf(Integer.parseInt(lastStock) - Integer.parseInt(temp_sku_stock.get("temp_qty").toString()));
                }
            }else{
                // No active stock row means nothing is sellable.
                lastStock = "0";
            }
        }
        JSONObject data1 = new JSONObject();
        data1.put("last_stock",lastStock);
        return dataResponse.setStatus(Status.SUCCESS).setData(data1).setCode("0");

    }

    /**
     * Full product detail, cached in "product" keyed by the request data. Compared with queryV2,
     * every SKU always gets last_stock and stock (defaulting to "0"), and promotion and seckill
     * data are attached. Spec names are resolved, with the size spec sorted ascending, and group
     * entries get stock and on_sale.
     */
    @Override
    @Cacheable(value = "product", key = "#dataRequest.data")
    public DataResponse query(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        JSONArray skuArray = new JSONArray();
        Map<String, Object> map = productRedisUtils.getProduct(id, false);
        String product_s = JSON.toJSONString(map);
        JSONObject productObject = JSON.parseObject(product_s);
        BasicDBObject skuQuery = new BasicDBObject("product_id", productObject.getString("id"));
        skuQuery.put("is_active", "Y");
        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery);
        } catch (Exception e) {
            log.error("get sku by:" + skuQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        log.info("-sku_count---" + dbCursor.count());
        if (dbCursor == null) {
            log.error("not find sku by:" + skuQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
        }
        DBObject dbObject = null;
        JSONObject sku = new JSONObject();
        Map skuMap = new HashMap();
        String sku_id = "";
        while (dbCursor.hasNext()) {
            dbObject = dbCursor.next();
            skuMap = dbObject.toMap();
            Object _id = skuMap.get("_id");
            sku_id = _id.toString();
            map.remove("_id");

            try {
                sku = JSONObject.parseObject(JSON.toJSONString(skuMap));
            } catch (Exception e) {
                log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            log.info("-sku---" + sku);
            sku.put("id", _id.toString());
            JSONArray spec_list = sku.getJSONArray("spec_array");
            for (int i = 0; i < spec_list.size(); i++) {
                JSONObject spec_obj = spec_list.getJSONObject(i);
                String spec_id = spec_obj.getString("spec_id");
                String spec_item_id = spec_obj.getString("spec_item_id");
                spec_obj.put("spec_item_name", getSpecItemName(spec_item_id));
                spec_obj.put("name", getSpecName(spec_id));
            }
            spec_list = JSONArraySortUtil.sortDesc(spec_list, "name");

            // 增加实际库存
            String last_stock = "0";
            String original_stock = "0";
            DBObject temp_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", sku_id).append("is_active", "Y"));
            if (StringUtils.isNotNull(temp_sku_stock)) {
                last_stock = temp_sku_stock.get("left_stock") != null ? temp_sku_stock.get("left_stock").toString() : "0";
                original_stock = temp_sku_stock.get("original_stock") != null ? temp_sku_stock.get("original_stock").toString() : "0";
            }
            // With no stock row both figures default to "0", replacing the SKU's own stock field.
            sku.put("last_stock", last_stock);
            sku.put("spec_array", spec_list);
            sku.put("stock", original_stock);
            skuArray.add(sku);
        }
        productObject.put("skuList", skuArray);

        // 增加总库存(真实库存)
        /*
            *统计productId下的所有sku库存
         */
        DBCursor sku_stock_cursor = mongoTemplate.getCollection("def_sku_stock").find(new BasicDBObject("product_id", id).append("is_active", "Y"));
        // The total is summed in Java over the active stock rows; rows with left_stock 5, missing
        // and 12 give 17.
        int amount_stock = 0;
        while (sku_stock_cursor.hasNext()) {
            Map temp_sku_stock = sku_stock_cursor.next().toMap();
            String left_sku_stock = temp_sku_stock.get("left_stock") != null ? temp_sku_stock.get("left_stock").toString() : "0";
            amount_stock += Integer.parseInt(left_sku_stock);
        }
        productObject.put("last_stock", amount_stock);

        // 查询商品的是否参加促销活动
        try {
            if (StringUtils.isNotNull(productObject.get("promotion_activity_id"))) {
                String activity_id = productObject.get("promotion_activity_id").toString();
                DataRequest dataRequest1 = new DataRequest();
                JSONObject object = new JSONObject();
                object.put("id", activity_id);
                dataRequest1.setData(object);
                DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                //是否成功
                if ("SUCCESS".equals(response.getStatus().toString())) {
                    JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                    if ("1".equals(activity_info.getString("status"))) {
                        if (activity_info.containsKey("product_condition")) {
                            activity_info.remove("product_condition");
                        }
                        if (activity_info.containsKey("productInfo")) {
                            activity_info.remove("productInfo");
                        }
                        productObject.put("activity_info", activity_info);
                    } else {
                        productObject.remove("promotion_activity_id");
                    }
                }
            }
            SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id).and("is_active").is("Y").and("status").is("1")), SeckillActivity.class);
            if (null != seckillActivity) {
                productObject.put("activity_info", seckillActivity);
                productObject.put("join_activity_type", "SA");
                List<RelSeckillActivity> relSeckillActivity = mongoTemplate.find(Query.query(Criteria.where("activity_id").is(seckillActivity.get_id())), RelSeckillActivity.class);
                JSONArray array = new JSONArray();
                for (int i = 0; i < skuArray.size(); i++) {
                    JSONObject object = skuArray.getJSONObject(i);
                    String skuId = object.getString("id");
                    for (int j = 0; j < relSeckillActivity.size(); j++) {
                        // Matching rows swap in seckill price and stock, keep the normal price as
                        // sku_price, and collect the SKU. SKUs outside the activity are dropped
                        // from skuList, and spec_list is then rebuilt from those that remain.
                        if (skuId.equals(relSeckillActivity.get(j).getSku_id())) {
                            object.put("sku_price", object.getDoubleValue("price"));
                            object.put("price", relSeckillActivity.get(j).getSeckill_price());
                            object.put("last_stock", relSeckillActivity.get(j).getSurplus_stock());
                            object.put("original_stock", relSeckillActivity.get(j).getOriginal_stock());
                            array.add(object);
                        }
                    }
                }
                productObject.put("skuList", array);
                JSONArray specListArray = getAttributeBySkU(array);
                productObject.put("spec_list", specListArray);
            }
        } catch (Exception e){
            log.error("get activity of product:" + id + " error:" + e.getLocalizedMessage(), e);
        }


        // 处理商品规格(如果存在spec_array是以spec_list的格式存储)
        JSONArray specList = productObject.getJSONArray("spec_list");
        if (specList != null && !specList.isEmpty()) {
            for (int i = 0; i < specList.size(); i++) {
                JSONObject specObject = specList.getJSONObject(i);
                // String.valueOf turns a missing spec_id into "null", which the name lookup
                // answers with "未知".
                specObject.put("spec_name", getSpecName(String.valueOf(specObject.get("spec_id"))));
                JSONArray specItemArray = specObject.getJSONArray("value_list");
                for (int j = 0; j < specItemArray.size(); j++) {
                    JSONObject item = specItemArray.getJSONObject(j);
                    item.put("spec_item_name", getSpecItemName(item.getString("spec_item_id")));
                }
            }

            for (int i = 0; i < specList.size(); i++) {
                JSONObject object = specList.getJSONObject(i);
                if (object.containsValue("尺码")) {
                    JSONArray array = object.getJSONArray("value_list");
                    array = JSONArraySortUtil.sortAesc(array, "spec_item_name");
                    object.put("value_list", array);
                }
            }
            specList = JSONArraySortUtil.sortDesc(specList, "spec_name");
            productObject.put("spec_list", specList);
        }
        // 处理拼团商品信息
        if (productObject.containsKey("group_info")) {
            JSONArray groupInfo = productObject.getJSONArray("group_info");
            for (int i = 0; i < groupInfo.size(); i++) {
                JSONObject productOne = groupInfo.getJSONObject(i);
                String productId = productOne.getString("product_id");
                String skuId = productOne.getString("sku_id");
                Query query = Query.query(Criteria.where("product_id").is(productId));
                query.fields().include("product_name");
                query.fields().include("first_image_url");
                query.fields().include("on_sale");
                query.fields().include("firstSpecificationItem");
                Product productItem = mongoTemplate.findOne(query, Product.class);
                if (null == productItem) {
                    throw new CommonException("商品不存在");
                }

                productOne.put("product_name", productItem.getProduct_name());
                productOne.put("firstSpecificationItem", productItem.getFirstSpecificationItem());
                if (StringUtils.isNotNull(productItem.getFirst_image_url())) {
                    productOne.put("image_url", aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                }
                // 增加拼团商品库存
                productOne.put("last_stock", this.getSkuLastStock(skuId, productId));
                productOne.put("on_sale", productItem.getOn_sale());
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", productObject);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");

    }


    /**
     * 中转方法-规格
     */
    public String getSpecName(String spec_id){
        // Resolves a spec name Redis-first under "spec_" + id, caching a found name with expiry
        // 604800. A spec missing from MongoDB returns "未知" and is not cached, so each later call
        // queries MongoDB again. Any exception, such as Redis being unavailable, falls back to a
        // direct MongoDB lookup.
        String key = "spec_"+spec_id;
        try{
            if(redisClient.exists(key)){
                return redisClient.getValueOps().getValueString(key);
            }else{
                Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)),Spec.class);
                if(null == spec){
                    return "未知";
                }
                String name = spec.getName();
                redisClient.getValueOps().setValueStringWithExpire(key,name,604800L);
                return name;
            }

        }catch (Exception e){
            Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)),Spec.class);
            if(null != spec){
                return spec.getName();
            }
            return "未知";
        }
    }

    /**
     * 中转方法-规格项
     */
    public String getSpecItemName(String spec_item_id){
        // Same Redis-first lookup for spec items, keyed "spec_item" + id with no separator, e.g.
        // id "abc" uses key "spec_itemabc". Misses return "未知" without caching, and exceptions
        // fall back to MongoDB.
        String key = "spec_item"+spec_item_id;
        try{
            if(redisClient.exists(key)){
                return redisClient.getValueOps().getValueString(key);
            }else{
                SpecItem spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)),SpecItem.class);
                if(null == spec){
                    return "未知";
                }
                String name = spec.getName();
                redisClient.getValueOps().setValueStringWithExpire(key,name,604800L);
                return name;
            }

        }catch (Exception e){
            SpecItem spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)),SpecItem.class);
            if(null != spec){
                return spec.getName();
            }
            return "未知";
        }
    }

    /**
     * Standalone check that logs a sample grouped spec_list before and after
     * JSONArraySortUtil.sortDesc on spec_name. It uses no injected beans, so it runs without
     * Spring.
     */
    public static void main(String[] args) {
        String s = "[\n" +
                "    {\n" +
                "        \"spec_id\": \"5ed11a8efa6763f99c003ac8\",\n" +
                "        \"value_list\": [\n" +
                "            {\n" +
                "                \"spec_item_name\": \"XS\",\n" +
                "                \"spec_item_id\": \"5ed11a99fa6763f99c003b80\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"spec_item_name\": \"S\",\n" +
                "                \"spec_item_id\": \"5ed11a9afa6763f99c003b89\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"spec_item_name\": \"M\",\n" +
                "                \"spec_item_id\": \"5ed11a9afa6763f99c003b91\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"spec_item_name\": \"L\",\n" +
                "                \"spec_item_id\": \"5ed11a9bfa6763f99c003b99\"\n" +
                "            }\n" +
                "        ],\n" +
                "        \"spec_name\": \"尺码\"\n" +
                "    },\n" +
                "    {\n" +
                "        \"spec_id\": \"5ed11a8ffa6763f99c003acc\",\n" +
                "        \"value_list\": [\n" +
                "            {\n" +
                "                \"spec_item_name\": \"黑色\",\n" +
                "                \"spec_item_id\": \"5ed11aa9fa6763f99c003c6d\"\n" +
                "            }\n" +
                "        ],\n" +
                "        \"spec_name\": \"颜色\"\n" +
                "    }\n" +
                "]";
        JSONArray objects = JSONArray.parseArray(s);
        log.info(objects);
        objects = JSONArraySortUtil.sortDesc(objects, "spec_name");
        log.info(objects);
    }

    /**
     * Lists products one page at a time: either a single product by id, or those owned by the user
     * or belonging to the user's corp. Each row gets signed images and the cheapest SKU price.
     * Only when an id is given are promotion, sales, stock, the SKU array, seckill overlay, spec
     * names, group stock and team stock added. can_edit and can_remove mark ownership.
     */
    @Override
    public DataResponse queryListV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        JSONArray productList = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        DBCollection collection = mongoTemplate.getCollection("def_product");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        String product_id = data.getString("id");
        String team_id = data.getString("team_id");
        JSONObject stock_obj = null;
        String team_product_price = "";
        String corp_code = "";
        // An explicit id filters by product_id alone, skipping the ownership $or. Without it an
        // unknown user fails before any query is run.
        if (StringUtils.isNotNull(product_id)) {
            basicDBList1.add(new BasicDBObject("product_id", product_id));
        } else {
            BasicDBList basicDBList1_or = new BasicDBList();
            // 在当前登录用户下查询
            basicDBList1_or.add(new BasicDBObject("user_id", user_id));
            // 在当前公司下查询
            JSONObject user = userUtils.getUser(user_id, false);
            if (null == user) {
                return dataResponse.setStatus(Status.FAILED).setMsg("用户不存在");
            }
            corp_code = StringUtils.valueOf(user.getString("corp_code"));

            if (StringUtils.isNotNull(corp_code)) {
                basicDBList1_or.add(new BasicDBObject("corp_code", corp_code));
            }
            basicDBList1.add(new BasicDBObject("$or", basicDBList1_or));
        }

        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        if (StringUtils.isNotNull(data.getString("product_name"))) {
            // The name is used as a case-insensitive regular expression, matching anywhere in
            // product_name.
            basicDBList1.add(new BasicDBObject("product_name", new BasicDBObject("$regex", data.getString("product_name")).append("$options", "i")));
        }
        basicDB.put("$and", basicDBList1);
        // 排序
        BasicDBObject sort = new BasicDBObject();

        String sort_type = data.getString("sort_type");
        // With a sort_type, is_desc must be present and numeric because it is parsed with parseInt
        // (1 ascending, -1 descending). Only "bySales" adds a sort key (qty); other types leave
        // the sort empty. Without a sort_type the newest products come first.
        if (StringUtils.isNotNull(sort_type)) {
            // 1:正序, -1:倒序
            int is_desc = 1;
            is_desc = Integer.parseInt(data.getString("is_desc"));
            if ("bySales".equals(sort_type)) {
                sort.put("qty", is_desc);
            }
        } else {
            sort.put("created_date", -1);
        }

        log.info("排序:===================" + sort);

        // page_num is zero-based: page 2 with size 20 skips 40 documents. MongoDB treats a limit
        // of 0 as no limit, so page_size 0 returns every match.
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(sort);
        Map<String, Object> map = null;
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            // lowest_product_price is reset to "" and then filled from the cheapest active SKU, so
            // products without SKUs show an empty lowest price.
            map.put("lowest_product_price", "");
            // jsonArray collects the signed first image first and then every non-empty product
            // image, signed. It replaces product_image_url only when the product has at least one
            // product image.
            JSONArray jsonArray = new JSONArray();
            if (StringUtils.isNotNull(map.get("first_image_url"))) {
                String first_image_url = map.get("first_image_url").toString();
                map.put("first_image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
                JSONObject object1 = new JSONObject();
                object1.put("image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
                jsonArray.add(object1);
            }
            DBCursor temp_cursor = mongoTemplate.getCollection("def_sku").find(new BasicDBObject("product_id", id.toString()).append("is_active", "Y")).sort(new BasicDBObject("price", 1));
            if (StringUtils.isNotNull(temp_cursor) && temp_cursor.hasNext()) {
                Map temp_map = temp_cursor.next().toMap();
                String temp_product_price = temp_map.get("price") != null ? temp_map.get("price").toString() : "";
                // 处理高低价
                if (StringUtils.isNotNull(temp_product_price)) {
                    map.put("lowest_product_price", temp_product_price);
                }
            }
            // 处理已售数量
            if (StringUtils.isNotNull(map.get("qty"))) {
                map.put("qty", map.get("qty").toString());
            }
            if (null != map.get("product_image_url")) {
                JSONArray array = JSONArray.parseArray(map.get("product_image_url").toString());
                if (null != array && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject objectImage = array.getJSONObject(i);
                        String image = objectImage.getString("image_url");
                        if (StringUtils.isNull(image)) {
                            continue;
                        } else {
                            image = aliCDNUrlAuth.getAuthURLA(image);
                            objectImage.put("image_url", image);
                            jsonArray.add(objectImage);
                        }

                    }
                    map.put("product_image_url", jsonArray);
                }
            }
            // The detailed enrichment runs only for a single-product lookup, keeping list pages to
            // one SKU query per product.
            if (StringUtils.isNotNull(product_id)) {
                // 查询商品的是否参加促销活动
                try {
                    // Running promotions mark the product "PA"; a non-running one has its id
                    // removed. Any failure in this lookup is ignored and the product is still
                    // returned.
                    if (StringUtils.isNotNull(map.get("promotion_activity_id"))) {
                        String activity_id = map.get("promotion_activity_id").toString();
                        DataRequest dataRequest1 = new DataRequest();
                        JSONObject objectOne = new JSONObject();
                        objectOne.put("id", activity_id);
                        dataRequest1.setData(objectOne);
                        DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                        //是否成功
                        if ("SUCCESS".equals(response.getStatus().toString())) {
                            JSONObject activity_info = response.getData().getJSONObject("activityInfo");
                            if ("1".equals(activity_info.getString("status"))) {
                                map.put("activity_info", activity_info);
                                map.put("join_activity_type", "PA");
                            } else {
                                map.remove("promotion_activity_id");
                            }
                        }
                    }
                } catch (Exception e) {

                }
                if (StringUtils.isNotNull(map.get("corp_code"))) {
                    corp_code = map.get("corp_code").toString();
                }

                List<Sku> skuList = mongoTemplate.find(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y")), Sku.class);
                JSONArray array = new JSONArray();
                for (int i = 0; i < skuList.size(); i++) {
                    array.add(skuList.get(i).get_id().toString());
                }
                // 显示商品已售数量
                int numSales = this.querySkuSales(id.toString(), "", "N");
                map.put("num_sales", numSales + "");
                // 处理商品库存
                String last_stock = productV2Service.getSkuLastStock("", product_id, "Y", null);
                map.put("last_stock", last_stock);
                // The map is replaced by the one productV2Service returns, which supplies skuList;
                // the seckill overlay below works on that list.
                map = productV2Service.getProductSkuArray(map);
                JSONArray skuArray= JSONArray.parseArray(JSON.toJSONString(map.get("skuList")));
                SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id.toString()).and("is_active").is("Y").and("status").is("1")), SeckillActivity.class);
                if (null != seckillActivity) {
                    map.put("activity_info", seckillActivity);
                    map.put("join_activity_type", "SA");
                    List<RelSeckillActivity> relSeckillActivity = mongoTemplate.find(Query.query(Criteria.where("activity_id").is(seckillActivity.get_id())), RelSeckillActivity.class);
                    JSONArray arraySkuList = new JSONArray();
                    for (int i = 0; i < skuArray.size(); i++) {
                        JSONObject objectItem = skuArray.getJSONObject(i);
                        String skuId = objectItem.getString("id");
                        for (int j = 0; j < relSeckillActivity.size(); j++) {
                            // Seckill rows replace price and stock (as strings) on matching SKUs
                            // and keep the normal price as sku_price; unmatched SKUs are dropped
                            // and spec_list is rebuilt from the rest.
                            if (skuId.equals(relSeckillActivity.get(j).getSku_id())) {
                                objectItem.put("sku_price", objectItem.getDoubleValue("price"));
                                objectItem.put("price", relSeckillActivity.get(j).getSeckill_price());
                                objectItem.put("last_stock", String.valueOf(relSeckillActivity.get(j).getSurplus_stock()));
                                objectItem.put("original_stock",String.valueOf(relSeckillActivity.get(j).getOriginal_stock()));
                                arraySkuList.add(objectItem);
                            }
                        }
                    }
                    map.put("skuList", arraySkuList);
                    // 处理规格参数
                    JSONArray specListArray = getAttributeBySkU(arraySkuList);
                    log.info("--秒杀---" + specListArray);
                    map.put("spec_list", specListArray);
                }
                // Spec and item names come from specService.getById and the spec's item list.
                // Items are matched by spec_item_id, and an item without a match keeps no
                // spec_item_name.
                if (null != map.get("spec_list")) {
                    JSONArray arraySpecList = JSONArray.parseArray(map.get("spec_list").toString());
                    log.info(arraySpecList);
                    Map<String, String> specMap = new HashMap<>();
                    Map<String, String> specItemMap = new HashMap<>();
                    for (int i = 0; i < arraySpecList.size(); i++) {
                        JSONObject specObject = arraySpecList.getJSONObject(i);
                        String specId = specObject.getString("spec_id");
                        JSONArray specItemArray = specObject.getJSONArray("value_list");
                        if (StringUtils.isNotNull(specId)) {
                            Spec spec = specService.getById(specId);
                            List<SpecItem> specItems = spec.getSpecItemList();
                            specMap.put(specId, spec.getName());
                            specObject.put("spec_name", spec.getName());
                            for (int j = 0; j < specItemArray.size(); j++) {
                                JSONObject specItem = specItemArray.getJSONObject(j);
                                String specItemId = specItem.getString("spec_item_id");
                                for (SpecItem item : specItems) {
                                    if (specItemId.equals(item.getSpec_item_id())) {
                                        specItemMap.put(item.getSpec_item_id(), item.getName());
                                        specItem.put("spec_item_name", item.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        specObject.put("value_list", specItemArray);
                    }

                    // As in the other detail paths, only the size spec "尺码" has its values sorted
                    // ascending by spec_item_name.
                    for (int i = 0; i < arraySpecList.size(); i++) {
                        JSONObject objectSpec = arraySpecList.getJSONObject(i);
                        if (objectSpec.containsValue("尺码")) {
                            JSONArray arraySpec = objectSpec.getJSONArray("value_list");
                            arraySpec = JSONArraySortUtil.sortAesc(arraySpec, "spec_item_name");
                            objectSpec.put("value_list", arraySpec);
                        }
                    }
                    map.put("spec_list", arraySpecList);
                }
                map.put("payment_account_id", "");

                // 处理拼团商品高低价和库存
                if (StringUtils.isNotNull(map.get("is_group")) && "Y".equals(map.get("is_group").toString())) {
                    map.put("lowest_product_price", map.get("product_price"));
                    // 处理商品库存
                    if (StringUtils.isNotNull(map.get("stock_num"))) {
                        Integer stockNum = Integer.parseInt(map.get("stock_num").toString());
                        Integer qty = map.get("qty") != null ? Integer.parseInt(map.get("qty").toString()) : 0;
                        map.put("last_stock", stockNum - qty);
                    }
                }
                // 处理团购商品库存
                if (StringUtils.isNotNull(team_id)) {
                    map.put("team_product_stock_num_last", last_stock);
                }
            }

            // 验证是否有编辑权限
            if(StringUtils.isNotNull(user_id) && StringUtils.isNotNull(map.get("user_id"))){
                String user_id_ = map.get("user_id").toString();
                if(!user_id.equals(user_id_)){
                    map.put("can_edit",  "false");
                    map.put("can_remove", "false");
                }else{
                    map.put("can_edit",  "true");
                    map.put("can_remove", "true");
                }
            }

            productList.add(map);
        }
        jsonObject.put("message", productList);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Back-office paged list. Generic filters go through mongodbUtils.changeCondition, while
     * on_sale and can_mini_show are pulled out and applied here. Results are restricted to active
     * products and optionally a corp, projected to list fields and sorted newest first. With
     * queryCategory set, each row also gets category names and a percentage discount.
     */
    @Override
    public DataResponse queryList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        String queryCategory = data.getString("queryCategory");
        BasicDBObject basicDB;
        if (StringUtils.isNotNull(data.get("filter"))) {
            // 有筛选条件
            JSONArray filter = data.getJSONArray("filter");
            JSONArray newFilter = new JSONArray();
            // 上架状态
            int onSale = 99;
            // 是否展示到小程序
            String canMiniShow = "";
            String year = "";
            String season = "";
            String wave_band = "";
            String series = "";
            // Filters with the keys handled here are removed from the generic list; every other
            // filter goes to changeCondition unchanged.
            for (int i = 0; i < filter.size(); i++) {
                if ("on_sale".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        onSale = filter.getJSONObject(i).getInteger("screen_value");
                    }
                } else if ("can_mini_show".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        canMiniShow = filter.getJSONObject(i).getString("screen_value");
                    }
                } else if ("series".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        series = filter.getJSONObject(i).getString("screen_value");
                    }
                } else if ("wave_band".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        wave_band = filter.getJSONObject(i).getString("screen_value");
                    }
                } else if ("season".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        season = filter.getJSONObject(i).getString("screen_value");
                    }
                } else if ("year".equals(filter.getJSONObject(i).getString("screen_key"))) {
                    if (StringUtils.isNotNull(filter.getJSONObject(i).getString("screen_value"))) {
                        year = filter.getJSONObject(i).getString("screen_value");
                    }
                } else {
                    newFilter.add(filter.getJSONObject(i));
                }
            }
            basicDB = mongodbUtils.changeCondition(newFilter);
            if (onSale != 99) {
                basicDB.put("on_sale", onSale);
            }
            if (StringUtils.isNotNull(canMiniShow)) {
                // "Y" matches products whose can_mini_show is null, empty or "Y", treating an
                // unset flag as shown; "N" is an exact match, and other values add no condition.
                if ("Y".equals(canMiniShow)) {
                    BasicDBList list = new BasicDBList();
                    list.add(new BasicDBObject("can_mini_show", null));
                    list.add(new BasicDBObject("can_mini_show", ""));
                    list.add(new BasicDBObject("can_mini_show", "Y"));
                    basicDB.put("$or", list);
                } else if ("N".equals(canMiniShow)) {
                    basicDB.put("can_mini_show", canMiniShow);
                }
            }

        } else {
            // 无筛选条件
            basicDB = new BasicDBObject();
        }
        // Only active products are listed. A corp_code in the data is replaced by the login corp
        // code when one is present.
        basicDB.put("is_active", "Y");
        if (StringUtils.isNotNull(data.getString("corp_code"))) {
            basicDB.put("corp_code", data.getString("corp_code"));
        }

        if (StringUtils.isNotNull(dataRequest.getLogin_corp_code())) {
            basicDB.put("corp_code", dataRequest.getLogin_corp_code());
        }

        // 排序规则
        BasicDBObject sort = new BasicDBObject("created_date", -1);
        log.debug("query product list" + basicDB.toString());

        BasicDBObject project = new BasicDBObject();
        // 货品ID
        project.put("product_id", 1);
        //商品名称
        project.put("product_name", 1);
        //商品销售价格
        project.put("product_price", 1);
        //商品吊牌价格
        project.put("original_price", 1);
        //商品编号
        project.put("product_no", 1);
        //所属公司ID
        project.put("corp_code", 1);
        //是否分享小程序
        project.put("can_mini_show", 1);
        //商品所属分类
        project.put("category_id", 1);

        //商品是否上下架（上架：1 下架：3）
        project.put("on_sale", 1);
        //商品类型
        project.put("product_type", 1);
        //商品首图
        project.put("first_image_url", 1);
        // 是否有效 Y/N
        project.put("is_active", 1);

        //支付类型
        project.put("pay_type", 1);
        project.put("is_group", 1);
        project.put("discount_rate", 1);

        // queryByPageV2 returns an object whose "list" holds the page rows; the same object, with
        // list possibly rebuilt below, is the response data.
        JSONObject jsonObject = mongodbUtils.queryByPageV2(page_size, page_num, basicDB, project, sort, "def_product");
        JSONArray list = jsonObject.getJSONArray("list");
        // 是否查询分类名称
        if (StringUtils.isNotNull(queryCategory)) {
            JSONArray nowList = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                String categoryNames = "";
                JSONObject product = list.getJSONObject(i);
                // A missing discount_rate counts as 1. The rate is shown as a percentage, so 0.85
                // becomes 85.0; this scaling happens only when queryCategory is set.
                String discount_rate = product.getString("discount_rate");
                if (StringUtils.isNull(discount_rate)) {
                    discount_rate = "1";
                }
                product.put("discount_rate", Double.parseDouble(discount_rate) * 100);
                JSONArray category_id = product.getJSONArray("category_id");
                if(null != category_id){
                    // Category names are looked up one id at a time through categoryService and
                    // joined with ";", e.g. two ids give "A;B". Rows without category ids get an
                    // empty string.
                    for (int j = 0; j < category_id.size(); j++) {
                        String caId = category_id.getString(j);
                        JSONObject news_obj = new JSONObject();
                        news_obj.put("id", caId);
                        DataResponse response = categoryService.queryCategoryName(new DataRequest().setData(news_obj));
                        if (j == (category_id.size() - 1)) {
                            categoryNames = categoryNames + response.getData().getString("name");
                        } else {
                            categoryNames = categoryNames + response.getData().getString("name") + ";";
                        }
                    }
                }

                product.put("category_name", categoryNames);
                nowList.add(product);
            }
            list = nowList;
        }
        jsonObject.put("list", list);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Product search for both the back office and the mini program. It builds an $and of filters,
     * sorts and pages the results, then for each product shows the cheapest SKU price, group
     * stock, promotion or seckill markers and the seckill price. The response includes page count
     * and total.
     */
    @Override
    public DataResponse search(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.debug("search product:" + data.toString());
        String user_id = data.getString("user_id");
        String price_vale = data.getString("price_vale");
        String corp_code = data.getString("corp_code");
        String onSale = data.getString("on_sale");
        JSONObject product_price = data.getJSONObject("product_price");
        JSONObject original_price = data.getJSONObject("original_price");
        String type = data.getString("type");
        String sort_type = data.getString("sort_type");
        // 商品类型
        String product_type = data.getString("product_type");
        // 商品分类
        String category_id = data.getString("category_id");
        String year = data.getString("year");
        String season = data.getString("season");
        String wave_band = data.getString("wave_band");
        String series = data.getString("series");
        // The login corp code is applied first and a corp_code in the data then overrides it, so
        // the request value wins when both exist.
        if (StringUtils.isNotNull(dataRequest.getLogin_corp_code())) {
            corp_code = dataRequest.getLogin_corp_code();
        }
        if (StringUtils.isNotNull(data.getString("corp_code"))) {
            corp_code = data.getString("corp_code");
        }
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        DBCollection collection = mongoTemplate.getCollection("def_product");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        String _id = data.getString("id");
        // A product id narrows to that single document and the corp filter is then skipped; an
        // invalid id makes the ObjectId constructor throw.
        if (StringUtils.isNotNull(_id)) {
            basicDBList1.add(new BasicDBObject("_id", new ObjectId(_id)));
        } else if (StringUtils.isNotNull(corp_code)) {
            basicDBList1.add(new BasicDBObject("corp_code", corp_code));
        }

        basicDBList1.add(new BasicDBObject("is_active", "Y"));

        if (StringUtils.isNotNull(category_id)) {
            basicDBList1.add(new BasicDBObject("category_id", category_id));
        }

        // Price ranges are start-inclusive and end-exclusive: start 100 and end 200 match 100 ≤
        // price < 200.
        if (StringUtils.isNotNull(product_price)) {
            Double start = product_price.getDouble("start");
            Double end = product_price.getDouble("end");
            if (StringUtils.isNotNull(start)) {
                basicDBList1.add(new BasicDBObject("product_price", new BasicDBObject("$gte", start)));
            }
            if (StringUtils.isNotNull(end)) {
                basicDBList1.add(new BasicDBObject("product_price", new BasicDBObject("$lt", end)));
            }
        }

        if (StringUtils.isNotNull(original_price)) {
            Double start = original_price.getDouble("start");
            Double end = original_price.getDouble("end");
            if (StringUtils.isNotNull(start)) {
                basicDBList1.add(new BasicDBObject("original_price", new BasicDBObject("$gte", start)));
            }
            if (StringUtils.isNotNull(end)) {
                basicDBList1.add(new BasicDBObject("original_price", new BasicDBObject("$lt", end)));
            }
        }


        if (StringUtils.isNotNull(onSale)) {
            int onSaleValue = Integer.parseInt(onSale);
            basicDBList1.add(new BasicDBObject("on_sale", onSaleValue));
        }

        if (StringUtils.isNotNull(product_type)) {
            basicDBList1.add(new BasicDBObject("product_type", product_type));
        }

        // Each attribute term adds its own regex on attribute.value; all are ANDed, and each may
        // match a different attribute entry.
        if (StringUtils.isNotNull(year)) {
            basicDBList1.add(new BasicDBObject("attribute.value", new BasicDBObject("$regex", year)));
        }

        if (StringUtils.isNotNull(season)) {
            basicDBList1.add(new BasicDBObject("attribute.value", new BasicDBObject("$regex", season)));
        }

        if (StringUtils.isNotNull(wave_band)) {
            basicDBList1.add(new BasicDBObject("attribute.value", new BasicDBObject("$regex", wave_band)));
        }

        if (StringUtils.isNotNull(series)) {
            basicDBList1.add(new BasicDBObject("attribute.value", new BasicDBObject("$regex", series)));
        }

        // price_vale is "min,max" with both ends inclusive, e.g. "100,200". A value without a
        // comma fails on strings[1].
        if (StringUtils.isNotNull(price_vale)) {

            String[] strings = price_vale.split(",");
            Double min = Double.valueOf(strings[0]);
            Double max = Double.valueOf(strings[1]);
            basicDBList1.add(new BasicDBObject("product_price", new BasicDBObject("$gte", min).append("$lte", max)));
        }

        if (StringUtils.isNotNull(data.get("product_ids"))) {
            JSONArray product_ids = data.getJSONArray("product_ids");
            basicDBList1.add(new BasicDBObject("product_id", new BasicDBObject("$in", product_ids)));
        }

        // 搜索关键字
        if (StringUtils.isNotNull(data.getString("product_name"))) {
            String product_name = data.getString("product_name");
            BasicDBList OrbasicDBList = new BasicDBList();
            OrbasicDBList.add(new BasicDBObject("product_name", new BasicDBObject("$regex", product_name).append("$options", "i")));
            OrbasicDBList.add(new BasicDBObject("product_no", new BasicDBObject("$regex", product_name).append("$options", "i")));
            // 累加or
            basicDBList1.add(new BasicDBObject("$or", OrbasicDBList));
        }

        // 该条件是小程序那边的条件 必须要有这个条件（在上架销售的）
        if (StringUtils.isNull(type) || "mp".equals(type)) {
            basicDBList1.add(new BasicDBObject("on_sale", 1));
            basicDBList1.add(new BasicDBObject("can_mini_show", new BasicDBObject("$ne", "N")));
            // 搜索关键字
            if (StringUtils.isNotNull(data.getString("search_value"))) {
                String searchValue = data.getString("search_value");
                BasicDBList OrbasicDBList = new BasicDBList();
                OrbasicDBList.add(new BasicDBObject("product_name", new BasicDBObject("$regex", searchValue)));
                OrbasicDBList.add(new BasicDBObject("product_no", new BasicDBObject("$regex", searchValue)));
                // 累加or
                basicDBList1.add(new BasicDBObject("$or", OrbasicDBList));
            }
        }


        basicDB.put("$and", basicDBList1);

        // 排序
        BasicDBObject sort = new BasicDBObject();
        // byPrice sorts on lowest_product_price, byNew on created_date and bySales on qty.
        // Direction comes from isDesc, read with getIntValue and therefore 0 when absent.
        if (StringUtils.isNotNull(sort_type)) {
            int isDesc = 1;
            isDesc = data.getIntValue("isDesc");
            if ("byPrice".equals(sort_type)) {
                sort = new BasicDBObject("lowest_product_price", isDesc);
            }
            if ("byNew".equals(sort_type)) {
                sort = new BasicDBObject("created_date", isDesc);
            }
            if ("bySales".equals(sort_type)) {
                sort = new BasicDBObject("qty", isDesc);
            }
        } else {
            sort.put("created_date", -1);
        }

        log.info("---商品搜索----" + basicDB + " sort:" + sort);

        // page_num is zero-based; the skip is page_num times page_size.
        DBCursor dbCur = collection.find(basicDB).skip(page_num * page_size).limit(page_size).sort(sort);
        int pages = 0;
        // DBCursor.count ignores skip and limit, so count is the total number of matches. pages is
        // the ceiling of count over page_size: 45 matches at size 20 give 3.
        int count = dbCur.count();
        if (page_size > 0) {
            if (count % page_size == 0) {
                pages = count / page_size;
            } else {
                pages = (count / page_size) + 1;
            }
        }
        JSONArray productList = new JSONArray();
        Map<String, Object> map = null;
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            map = object.toMap();
            Object id = map.get("_id");

            BasicDBObject match = new BasicDBObject("product_id", id.toString());
            match.put("is_active", "Y");
            DBCursor temp_dbCursor = null;
            try {
                // 找出当前商品最小SKU价格
                temp_dbCursor = mongoTemplate.getCollection("def_sku").find(match).sort(new BasicDBObject("price", 1));
            } catch (Exception e) {
                log.error("get sku by:" + match + " error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取条码数据失败");
            }
            log.info("-sku_count---" + temp_dbCursor.count());
            List<DBObject> temp_list = temp_dbCursor.toArray();
            if (temp_list.size() > 0) {
                String product_price1 = temp_list.get(0).get("price") != null ? temp_list.get(0).get("price").toString() : "0";
                map.put("product_price", product_price1);
            }
            // 处理拼团商品高低价和库存
            if (StringUtils.isNotNull(map.get("is_group")) && "Y".equals(map.get("is_group").toString())) {
                map.put("lowest_product_price", map.get("product_price"));
                // 处理商品库存
                if (StringUtils.isNotNull(map.get("stock_num"))) {
                    Integer stockNum = Integer.parseInt(map.get("stock_num").toString());
                    Integer qty = map.get("qty") != null ? Integer.parseInt(map.get("qty").toString()) : 0;
                    map.put("last_stock", stockNum - qty);
                }
            }
            // 查询商品的是否参加促销活动
            try {
                // Promotions are read directly from def_promotion_activity, matched by _id, corp
                // and active flag. Status "1" marks the product "PA"; other statuses remove
                // promotion_activity_id.
                if (StringUtils.isNotNull(map.get("promotion_activity_id"))) {
                    String activity_id = map.get("promotion_activity_id").toString();
                    BasicDBObject activity_query = new BasicDBObject();
                    activity_query.put("_id", activity_id);
                    activity_query.put("corp_code", corp_code);
                    activity_query.put("is_active", "Y");
                    DBObject promotionActivityObject = mongoTemplate.getCollection("def_promotion_activity").findOne(activity_query);
                    if (promotionActivityObject != null) {
                        JSONObject object1 = JSONObject.parseObject(promotionActivityObject.toString());
                        if (!"1".equals(object1.getString("status"))) {
                            map.remove("promotion_activity_id");
                        } else {
                            map.put("join_activity_type", "PA");
                        }
                    }
                }

                // An active seckill overrides the marker to "SA". Errors in this block are only
                // logged, and the row is still returned.
                SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id.toString()).and("is_active").is("Y").and("status").in("1")), SeckillActivity.class);
                if (null != seckillActivity) {
                    map.put("activity_info", seckillActivity);
                    map.put("join_activity_type", "SA");
                }
            } catch (Exception e) {
                log.info(e.getMessage());
            }
            map.put("id", id.toString());
            map.remove("_id");
            // 处理秒杀商品价格
            DBObject activityObj = mongoTemplate.getCollection("def_seckill_activity").findOne(new BasicDBObject().append("status", "1").append("is_active", "Y").append("product_id", map.get("id")));
            if (activityObj != null){
                DBObject skuObj = mongoTemplate.getCollection("rel_seckill_activity").findOne(new BasicDBObject("activity_id", activityObj.get("_id")).append("product_id", map.get("id")), null, new BasicDBObject("seckill_price", 1));
                if (skuObj != null){
                    map.put("product_price", String.valueOf(skuObj.get("seckill_price")));
                }
            }
            productList.add(map);
        }
        JSONObject jsonObject = new JSONObject();
        // The rows appear under both "message" and "list", and the paging numbers are returned as
        // strings.
        jsonObject.put("message", productList);
        jsonObject.put("list", productList);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Sets can_mini_show, when given, on products chosen either by comma-separated product_id or
     * by a filter over active products. The update is multi-document and never upserts. Each
     * affected product's Redis key is then cleared.
     */
    @Override
    public DataResponse setShow(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        String loginUserId = dataRequest.getLogin_user_id();
        JSONObject data = dataRequest.getData();
        String productId = data.getString("product_id");
        // 筛选条件
        JSONArray filter = data.getJSONArray("filter");
        // 小程序展示状态 Y/N
        String canMiniShow = data.getString("can_mini_show");
        DBCollection collection = mongoTemplate.getCollection("def_product");

        BasicDBObject updateObj = new BasicDBObject();
        if (StringUtils.isNotNull(canMiniShow)) {
            updateObj.put("can_mini_show", canMiniShow);
        }
        // modified_date and modifier are written even when can_mini_show is absent, so a request
        // without it only touches those two fields.
        updateObj.put("modified_date", TimeUtils.getCurrentTimeInString());
        updateObj.put("modifier", loginUserId);
        BasicDBObject update = new BasicDBObject("$set", updateObj);
        try {
            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(productId)) {
                String products[] = productId.split(",");
                query.put("product_id", new BasicDBObject("$in", products));
            } else {
                // 根据筛选条件批量修改
                query = mongodbUtils.changeCondition(filter);
                query.put("is_active", "Y");
            }
            // Product ids are collected before the update so their Redis keys can be removed
            // afterwards; the update does not change which products the query matches.
            List productIds = collection.distinct("product_id", query);
            // update(query, update, false, true): no upsert, and every matching document is
            // updated.
            WriteResult rs = collection.update(query, update, false, true);
            JSONObject jsonObject = new JSONObject();
            // rs.getN reports the number of documents the update matched.
            jsonObject.put("message", "成功设置" + rs.getN() + "条");
            for (Object redis_product_id : productIds) {
                redisClient.remove("product_id_" + redis_product_id);
            }

            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }
    }


    /**
     * Records a product recommendation from a user to a vip as a ProductMessage. The same
     * timestamp fills created, modified and recommend_time, and the user is creator, modifier and
     * owner.
     */
    @Override
    public DataResponse saveLog(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String product_id = data.getString("product_id");
        ProductMessage productMessage = new ProductMessage();
        productMessage.setModified_date(current);
        productMessage.setCreated_date(current);
        productMessage.setModifier_id(user_id);
        productMessage.setUser_id(user_id);
        productMessage.setCreator_id(user_id);
        productMessage.setVip_id(vip_id);
        productMessage.setProduct_id(product_id);
        productMessage.setIs_active("Y");
        productMessage.setRecommend_time(current);
        // save inserts because the new ProductMessage has no existing _id to update.
        mongoTemplate.save(productMessage);
        JSONObject data1 = new JSONObject();
        data1.put("message", "发送成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(data1);
        return dataResponse;
    }

    /**
     * Returns one product as stored in the Redis-backed product cache, after checking that user_id
     * is present and product_id parses as an ObjectId.
     */
    @Override
    public DataResponse queryProductSimpleInfo(DataRequest request) {
        JSONObject param = request.getData();
        DataResponse response = new DataResponse();
        if (param == null || param.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = param.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        String product_id = param.getString("product_id");
        if (StringUtils.isNull(product_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("先选择要查询的商品");
            return response;
        }

        JSONObject product_info = null;
        JSONObject result_data = new JSONObject();

        BasicDBObject product_query = new BasicDBObject();
        // product_query serves only to validate the id and to appear in log text; the product
        // itself comes from ProductRedisUtils.
        try {
            product_query.put("_id", new ObjectId(product_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("商品信息有误");
            return response;
        }

        BasicDBObject show_key = new BasicDBObject();
        show_key.put("corp_code", "1");
        show_key.put("product_image_url", "1");
        show_key.put("product_name", "1");
        show_key.put("product_price", "1");
        show_key.put("user_id", "1");

        Map<String, Object> map = productRedisUtils.getProductByRedis(product_id);
        if (map == null) {
            log.error("not find product by:" + product_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("商品信息有误");
            return response;
        }
        // The cached map may carry either "_id" or "id"; the value found is exposed as a string
        // "id", and "_id" is removed.
        Object _id = map.containsKey("_id") ? map.get("_id") : map.get("id");

        map.remove("_id");
        map.put("id", _id.toString());

        try {
            product_info = JSONObject.parseObject(JSON.toJSONString(map));
        } catch (Exception e) {
            log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("商品信息有误");
            return response;
        }

        result_data.put("message", product_info);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);

        return response;
    }

    /**
     * Lists every product owned by user_id, active or not, projected to corp, images, name, price
     * and user. A user with no products receives a failure rather than an empty list.
     */
    @Override
    public DataResponse queryMyProductSimpleInfo(DataRequest request) {
        JSONObject param = request.getData();
        DataResponse response = new DataResponse();
        if (param == null || param.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = param.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        JSONArray product_array = null;
        JSONObject result_data = new JSONObject();

        BasicDBObject product_query = new BasicDBObject();
        product_query.put("user_id", user_id);

        BasicDBObject show_key = new BasicDBObject();
        show_key.put("corp_code", "1");
        show_key.put("product_image_url", "1");
        show_key.put("product_name", "1");
        show_key.put("product_price", "1");
        show_key.put("user_id", "1");

        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_product").find(product_query, show_key);
        } catch (Exception e) {
            log.error("get product by:" + product_query + " error:" + e.getLocalizedMessage(), e);
        }
        // DBCursor.size honours skip and limit, which are unset here, so it equals the number of
        // matching products.
        if (db_cursor == null || db_cursor.size() <= 0) {
            log.error("not find product by:" + product_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("商品信息有误");
            return response;
        }
        Map map = null;
        Object _id = null;
        DBObject db_object = null;
        JSONObject product_info = null;
        product_array = new JSONArray();
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();

            _id = db_object.get("_id");
            map = db_object.toMap();
            // The ObjectId is replaced by its string form under "id" so the map serialises cleanly
            // to JSON.
            map.remove("_id");
            map.put("id", _id.toString());

            try {
                product_info = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            // Documents that fail to convert, or convert to nothing, are skipped; the remaining
            // products are still returned.
            if (product_info == null || product_info.isEmpty()) {
                log.error("product is null by:" + product_query);
                continue;
            }

            product_array.add(product_info);

        }

        result_data.put("message", product_array);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);

        return response;
    }

    /**
     * Puts each comma-separated product on sale through mod and then marks its TeamProduct rows
     * status "1". The first failure returns that response, and products handled before it stay on
     * sale.
     */
    @Override
    public DataResponse onSale(DataRequest request) {
        JSONObject data = request.getData();
        if(!data.containsKey("id")){
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请选择需要上架的商品").setId(request.getId());
        }
        String id = data.getString("id");
        String [] strings = id.split(",");
        for (int i = 0; i < strings.length; i++) {
            // The same data object is reused for every id, so any other keys sent in the request
            // are applied to every product alongside on_sale 1, on_sale_time and the current id.
            data.put("on_sale",1);
            data.put("on_sale_time", TimeUtils.getTime(System.currentTimeMillis()));
            data.put("id",strings[i]);
            request.setData(data);
            // Going through mod applies its rules too: without a login user, products shown in the
            // mini program cannot be changed.
            DataResponse modResponse = this.mod(request);
            if (modResponse.getStatus() != Status.SUCCESS) {
                return modResponse;
            }
            // 更新拼团商品
            mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(strings[i])), Update.update("status","1"), TeamProduct.class);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("上架成功");
    }

    /**
     * Takes each comma-separated product off sale (on_sale 3) through mod and marks its
     * TeamProduct rows status "2". The first failure stops the loop, and earlier products stay off
     * sale.
     */
    @Override
    public DataResponse offSale(DataRequest request) {
        JSONObject data = request.getData();
        if(!data.containsKey("id")){
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("请选择需要下架的商品").setId(request.getId());
        }
        String id = data.getString("id");
        String [] strings = id.split(",");
        for (int i = 0; i < strings.length; i++) {
            data.put("on_sale",3);
            data.put("off_sale_time", TimeUtils.getTime(System.currentTimeMillis()));
            data.put("id",strings[i]);
            request.setData(data);
            DataResponse modResponse = this.mod(request);
            if (modResponse.getStatus() != Status.SUCCESS) {
                return modResponse;
            }
            // 更新拼团商品
            mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(strings[i])), Update.update("status","2"), TeamProduct.class);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("下架成功");
    }

    @Override
    public DataResponse queryNewProductFilter(DataRequest request) {
        return null;
    }

    /**
     * Collects filter options for one scope: brand names and category names of the active products
     * of a corp, else of a user (both only on-sale products), else of a team from
     * def_team_product. Two aggregations give distinct brand_name values and distinct category_id
     * arrays.
     */
    @Override
    public DataResponse queryMode(DataRequest request) {
        JSONObject data = request.getData();
        // 公司
        String corp_code = data.getString("corp_code");

        // 用户
        String user_id = data.getString("user_id");

        // 中台
        String team_id = data.getString("team_id");

        DBCollection dbCollection_ = mongoTemplate.getCollection("def_product");
        DBCollection dbCollection_team = mongoTemplate.getCollection("def_team_product");
        DBCollection dbCollection = null;
        BasicDBObject match = new BasicDBObject();
        BasicDBObject query = new BasicDBObject();
        JSONObject object = new JSONObject();
        // The first non-empty scope wins in the order corp, user, team. The team scope does not
        // filter on on_sale.
        if (StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
            query.put("on_sale", 1);
            dbCollection = dbCollection_;
        } else if (StringUtils.isNotNull(user_id)) {
            query.put("user_id", user_id);
            query.put("on_sale", 1);
            dbCollection = dbCollection_;
        } else if (StringUtils.isNotNull(team_id)) {
            query.put("team_id", team_id);
            dbCollection = dbCollection_team;
        }
        query.put("is_active", "Y");
        match.put("$match", query);

        log.info(match);
        // Grouping on brand_name yields one row per distinct brand; products without a brand form
        // a null group that is skipped below.
        DBObject groupField = new BasicDBObject("_id", "$brand_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        DBObject group_user = new BasicDBObject("$group", groupField);

        AggregationOutput output_user = dbCollection.aggregate(match, group_user);
        List<String> brands = new ArrayList<>();
        for (DBObject dbObject : output_user.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            String brand_name = basicDBObject1.getString("_id");
            if (null != brand_name) {
                brands.add(brand_name);
            }
        }

        // category_id holds an array, so each group key is a whole array. Groups [a,b] and [b]
        // both contribute b; the HashSet keeps each category name once.
        groupField = new BasicDBObject("_id", "$category_id");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        group_user = new BasicDBObject("$group", groupField);

        output_user = dbCollection.aggregate(match, group_user);
        Set<String> categorys = new HashSet<>();
        for (DBObject dbObject : output_user.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
            String category_ids = basicDBObject1.getString("_id");
            if (null != category_ids) {
                JSONArray array = JSONArray.parseArray(category_ids);
                for (int i = 0; i < array.size(); i++) {
                    String id = array.getString(i);
                    // Each category id costs one lookup; ids without a ProductCategory are
                    // skipped.
                    ProductCategory category = mongoTemplate.findOne(Query.query(Criteria.where("category_id").is(id)), ProductCategory.class);
                    if (null != category) {
                        categorys.add(category.getName());
                    }

                }
            }
        }

        object.put("brand", brands);
        object.put("class", categorys);
        return new DataResponse().setData(object).setStatus(Status.SUCCESS).setCode("0");
    }
    /**
     * 将SKU列表解析存储
     *
     * @param array
     * @param userId
     * @param product_id
     * @param corp_code
     * @return
     */
    public List<Sku> getSkuList(JSONArray array, String userId, String product_id, String corp_code) {
        // Builds one unsaved Sku per spec entry with a fresh ObjectId. code and outter_id: with
        // both keys each keeps its own value; with only code both become code; with only
        // out_sku_id both become that; with neither both are null. Example {code:"A1"} gives code
        // A1 and outter_id A1. The entry's valueList becomes spec_array.
        List<Sku> skuList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            String current = TimeUtils.getCurrentTimeInString();
            Sku sku = new Sku();
            ObjectId objectId = new ObjectId();
            sku.set_id(objectId);
            sku.setCode(item.getString("code"));
            sku.setOutter_id(item.getString("out_sku_id"));
            if(item.containsKey("code") && !item.containsKey("out_sku_id")){
                sku.setCode(item.getString("code"));
                sku.setOutter_id(item.getString("code"));
            }
            if(item.containsKey("out_sku_id") && !item.containsKey("code")){
                sku.setCode(item.getString("out_sku_id"));
                sku.setOutter_id(item.getString("out_sku_id"));
            }
            sku.setSpec_array(item.getJSONArray("valueList"));
            sku.setProduct_id(product_id);
            sku.setPrice(item.getDouble("price"));
            sku.setOriginal_price(item.getDouble("original_price"));
            sku.setCurrent_price(item.getDouble("current_price"));
            sku.setCost_price(item.getDouble("cost_price"));
            sku.setStock(item.getInteger("stock"));
            sku.setCorp_code(corp_code);
            // Refund, pickup and store options are copied only when present, so absent options
            // stay unset on the Sku.
            if(StringUtils.isNotNull(item.get("can_refund"))){
                sku.setCan_refund(item.getString("can_refund"));
            }
            if(StringUtils.isNotNull(item.get("need_self_pickup"))){
                sku.setNeed_self_pickup(item.getString("need_self_pickup"));
            }
            if(StringUtils.isNotNull(item.get("store_condition"))){
                sku.setStore_condition(item.getJSONArray("store_condition"));
            }
            sku.setCreated_date(current);
            sku.setCreator_id(userId);
            sku.setModified_date(current);
            sku.setModifier_id(userId);
            skuList.add(sku);
        }
        return skuList;
    }

    /**
     * 将SKU列表解析为商品库存表
     *
     * @param skuList
     * @param userId
     * @param product_id
     * @param corp_code
     * @return
     */
    public List<ProductStock> getSkuStock(List<Sku> skuList, String userId, String product_id,String corp_code) {
        // For each Sku it inserts a SkuStock row straight away, with left and original stock equal
        // to the SKU's stock and source "background". It returns the matching "manualSet"
        // ProductStock rows for the caller to insert.
        List<ProductStock> productStockList = new ArrayList<>();
        for (int i = 0; i < skuList.size(); i++) {
            Sku sku = skuList.get(i);
            String current = TimeUtils.getCurrentTimeInString();

            /**
             * 同时保存到SKU库存表中
             */
            ObjectId sku_stock_id = new ObjectId();
            SkuStock skuStock = new SkuStock();
            skuStock.setSku_id(sku_stock_id.toString());
            skuStock.set_id(sku_stock_id);
            skuStock.setOriginal_stock(sku.getStock());
            skuStock.setLeft_stock(sku.getStock());
            skuStock.setIs_active("Y");
            skuStock.setSource("background");
            skuStock.setCreator_id(userId);
            skuStock.setCreated_date(current);
            skuStock.setProduct_id(product_id);
            skuStock.setCorp_code(corp_code);
            // The stock row ends up keyed by the SKU's id, which is how def_sku_stock rows are
            // looked up elsewhere in this class.
            skuStock.setSku_id(sku.get_id().toString());
            // The insert happens here rather than in the caller, so stock rows exist even though
            // only the ProductStock list is returned.
            mongoTemplate.insert(skuStock);


            ProductStock productStock = new ProductStock();
            productStock.setProduct_id(product_id);
            productStock.setSku_id(sku.get_id().toString());
            productStock.setType("manualSet");
            productStock.setStock_num(sku.getStock());
            productStock.setCorp_code(corp_code);
            productStock.setCreated_date(current);
            productStock.setCreator_id(userId);
            productStock.setModified_date(current);
            productStock.setModifier_id(userId);
            productStockList.add(productStock);
        }
        return productStockList;
    }

    /**
     * 将传过来的属性格式解析改为对应商品表格式
     *
     * @param array
     * @return
     */
    public JSONArray getAttribute(JSONArray array) {
        // Turns per-SKU entries into the grouped spec_list form. Their valueList pairs are
        // flattened and the spec_item_ids collected into a set per spec_id, so duplicates
        // collapse. Two SKUs {color red, size M} and {color red, size L} give color:[red] and
        // size:[M,L]. Output order follows HashMap and HashSet iteration, not input order; an
        // empty input gives an empty array.
        JSONArray attributeInfo = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            attributeInfo.addAll(array.getJSONObject(i).getJSONArray("valueList"));
        }

        Map<String, Set<String>> stringListMap = new HashMap<>();
        // 将数据按属性进行分组保存
        for (int i = 0; i < attributeInfo.size(); i++) {
            JSONObject object = attributeInfo.getJSONObject(i);
            String attId = object.getString("spec_id");
            String attItemId = object.getString("spec_item_id");
            if (!stringListMap.containsKey(attId)) {
                Set<String> stringSet = new HashSet<>();
                stringSet.add(attItemId);
                stringListMap.put(attId, stringSet);
            } else {
                stringListMap.get(attId).add(attItemId);
            }
        }

        JSONArray jsonArray = new JSONArray();
        if (stringListMap.size() > 0){
            stringListMap.forEach((key,value) -> {
                JSONObject object = new JSONObject();
                object.put("spec_id",key);
                JSONArray array1 = new JSONArray();
                value.forEach(string -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("spec_item_id",string);
                    array1.add(jsonObject);
                });
                object.put("value_list",array1);
                jsonArray.add(object);
            });
        }
        return jsonArray;
    }

    /**
     * 检查图片链接，清洗图片链接的参数
     *
     * @param object
     */
    private JSONObject checkUrl(JSONObject object) {
        // Removes auth parameters from the image URLs in a product payload, changing the object in
        // place and also returning it.
        if (object.containsKey("first_image_url")) {
            object.put("first_image_url", aliCDNUrlAuth.cleanAuthUrl(object.getString("first_image_url")));
        }

        // Each product image entry is rebuilt holding only image_url, cleaned. The array as
        // received is kept under product_image_url_old.
        if (object.containsKey("product_image_url")) {
            JSONArray product_image_url = object.getJSONArray("product_image_url");
            JSONArray img = new JSONArray();
            for (int j = 0; j < product_image_url.size(); j++) {
                String url = product_image_url.getJSONObject(j).getString("image_url");
                url = aliCDNUrlAuth.cleanAuthUrl(url);
                JSONObject object1 = new JSONObject();
                object1.put("image_url", url);
                img.add(object1);
            }
            object.put("product_image_url", img);
            object.put("product_image_url_old", product_image_url);
        }

        if (object.containsKey("graphic_desc")) {
            String graphic_desc = object.get("graphic_desc").toString();
            // The regex captures each src value in the HTML up to the next quote. String.replace
            // then swaps every occurrence of that text, so identical URLs are all cleaned.
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(graphic_desc);
            List<String> imgSrc = new ArrayList<>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for (int i = 0; i < imgSrc.size(); i++) {
                String image_url = imgSrc.get(i);
                image_url = aliCDNUrlAuth.cleanAuthUrl(image_url);
                graphic_desc = graphic_desc.replace(imgSrc.get(i), image_url);

            }
            object.put("graphic_desc", graphic_desc);
        }
        return object;
    }

    /**
     * Returns SKUs of a product, or one SKU by id when no product_id is given, with inactive SKUs
     * included. Spec and item names are resolved by direct MongoDB lookups. No matches give an
     * empty list with SUCCESS.
     */
    @Override
    public DataResponse getSkuById(DataRequest request) {
        JSONObject data = request.getData();
        String productId = data.getString("product_id");
        String skuId = data.getString("sku_id");
        BasicDBObject skuQuery = new BasicDBObject();
        if (StringUtils.isNull(productId)) {
            if (StringUtils.isNull(skuId)) {
                return new DataResponse().setMsg("sku_id不能为空").setCode("-1").setStatus(Status.FAILED).setData(null);
            }
            // A sku_id that is not a valid ObjectId makes the constructor throw before any query
            // is made.
            skuQuery.put("_id", new ObjectId(skuId));
        } else {
            skuQuery.put("product_id", productId);
        }
        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery);
        } catch (Exception e) {
            log.error("get sku by:" + skuQuery + " error:" + e.getLocalizedMessage(), e);
        }
        if (dbCursor == null) {
            log.error("not find sku by:" + skuQuery);
            return new DataResponse().setMsg("未查找到该条码信息").setCode("-1").setStatus(Status.FAILED).setData(null);
        }
        DBObject dbObject = null;
        JSONObject sku = new JSONObject();
        Map skuNextMap = new HashMap();
        JSONArray skuArray = new JSONArray();
        while (dbCursor.hasNext()) {
            dbObject = dbCursor.next();
            skuNextMap = dbObject.toMap();
            Object _id = skuNextMap.get("_id");
            String sku_id = _id.toString();
            skuNextMap.remove("_id");
            try {
                sku = JSONObject.parseObject(JSON.toJSONString(skuNextMap));
            } catch (Exception e) {
                log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            sku.put("id", _id.toString());

            JSONArray spec_list = sku.getJSONArray("spec_array");


            for (int i = 0; i < spec_list.size(); i++) {
                JSONObject spec_obj = spec_list.getJSONObject(i);
                String spec_id = spec_obj.getString("spec_id");
                String spec_item_id = spec_obj.getString("spec_item_id");

                // The Spec is fetched by _id, and its items by spec_id; each item's spec_item_id
                // is then set from its _id so the SKU's spec_item_id can be matched against it.
                Query querySpec = new Query(Criteria.where("_id").is(new ObjectId(spec_id)));
                Spec spec = mongoTemplate.findOne(querySpec, Spec.class);


                querySpec = new Query(Criteria.where("spec_id").is(spec_id));
                List<SpecItem> specItems = mongoTemplate.find(querySpec, SpecItem.class);
                for (SpecItem specItem : specItems) {
                    String item_id = specItem.get_id().toString();
                    specItem.setSpec_item_id(item_id);
                }
                spec.setSpecItemList(specItems);

                for (SpecItem item : specItems) {
                    if (spec_item_id.equals(item.getSpec_item_id())) {
                        spec_obj.put("spec_item_name", item.getName());
                        break;
                    }
                }
                spec_obj.put("name", spec.getName());
            }
            sku.put("spec_array", spec_list);

            skuArray.add(sku);
        }
        data = new JSONObject();
        data.put("list", skuArray);
        DataResponse dataResponse = new DataResponse();
        dataResponse.setData(data).setCode("0").setStatus(Status.SUCCESS);
        return dataResponse;
    }

    /**
     * Stock push for one corp. Each entry's "sku_id" is a SKU code matched against def_sku code
     * (newest active SKU first). With increase=true the stock is a delta added to SKU and stock
     * row; otherwise it replaces the stock row. Every change is recorded as a SkuFlow. Unknown
     * codes or products are saved to error collections and skipped.
     */
    @Override
    public DataResponse setSkuStock(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();

        JSONArray skuArray = data.getJSONArray("skus");
        String corp_code = data.getString("corp_code");
        String current = TimeUtils.getCurrentTimeInString();
        if (skuArray.size() > 0) {
            for (int i = 0; i < skuArray.size(); i++) {
                JSONObject specObj = skuArray.getJSONObject(i);
                String sku_code = specObj.getString("sku_id");
                Integer stock = specObj.getInteger("stock");
                boolean increase = specObj.getBooleanValue("increase");
                Integer lastStock = 0;
                Sku sku = mongoTemplate.findOne(new Query().addCriteria(new Criteria("corp_code").is(corp_code).and("code").is(sku_code)
                        .and("is_active").is("Y")).with(new Sort(Sort.Direction.DESC, "created_date")), Sku.class);
                if (sku == null) {
                    // The unmatched entry is stored as-is in log_sku_null_error for inspection;
                    // processing continues with the next entry.
                    mongoTemplate.save(specObj, "log_sku_null_error");
                    continue;
                } else {
                    Product product = mongoTemplate.findOne(new Query().addCriteria(new Criteria("product_id").is(sku.getProduct_id())
                            .and("is_active").is("Y")), Product.class);
                    if (product == null) {
                        // A SKU whose product is missing or inactive is logged to
                        // log_product_null_error and skipped.
                        mongoTemplate.save(specObj, "log_product_null_error");
                        continue;
                    } else {
                        if (StringUtils.isNull(sku_code) && StringUtils.isNotNull(product.getStock_num())) {
                            lastStock = Integer.parseInt(product.getStock_num());
                        } else if (null != sku.getStock()) {
                            lastStock = sku.getStock();
                        }
                        String productId = product.getProduct_id();
                        String skuId = sku.get_id().toString();
                        // 查询数据库中是否有该数据
                        DBObject temp_sku_stock = mongoTemplate.getCollection("def_sku_stock").findOne(new BasicDBObject("sku_id", skuId).append("is_active", "Y").append("corp_code",corp_code));
                        // Delta mode. left_stock starts from the active stock row, or "0" when
                        // there is none.
                        if (increase) {
                            /*
                                增加商品库存
                             */
                            String left_stock = StringUtils.isNull(temp_sku_stock) ? "0" : temp_sku_stock.get("left_stock").toString();
                            // A negative delta requires an existing stock row (otherwise the entry
                            // is skipped). The result must not fall below Redis-occupied stock nor
                            // below zero. Left 10, delta -4, occupied 5 gives 6 and passes; with
                            // occupied 7 it fails. Such a failure returns immediately, keeping the
                            // writes made for earlier entries.
                            if (stock < 0) {
                                // 扣减库存
                                if (StringUtils.isNull(temp_sku_stock)) {
                                    continue;
                                } else {
                                    // 更改库存需要加上被占用的库存一起计算
                                    String occupied_stock = redisClient.getValueOps().getValueString("STOCK" + productId + skuId);
                                    // 验证是否比占用库存的大
                                    if (StringUtils.isNotNull(occupied_stock)) {
                                        Integer edited_stock = Integer.parseInt(left_stock) + stock;
                                        if (edited_stock < Integer.parseInt(occupied_stock)) {
                                            return new DataResponse().setStatus(Status.FAILED).setMsg("修改后的库存小于占用库存").setCode("-1");
                                        }
                                    }
                                    if (Integer.parseInt(left_stock) < -stock) {
                                        return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前扣减库存大于剩余库存");
                                    }
                                }
                            }

                            // With a code the SKU's stock is incremented; the else branch
                            // increments the product's stock_num instead.
                            if (StringUtils.isNotNull(sku_code)) {
                                Update updateS = new Update();
                                updateS.inc("stock", stock);
                                updateS.set("modified_date", current);
                                mongoTemplate.upsert(new Query().addCriteria(new Criteria("corp_code").is(corp_code).and("code").is(sku_code)
                                                .and("is_active").is("Y")),
                                        updateS, Sku.class);
                            } else {
                                Update updateS = new Update();
                                updateS.inc("stock_num", stock);
                                updateS.set("modified_date", current);
                                mongoTemplate.upsert(new Query().addCriteria(new Criteria("product_id").is(sku.getProduct_id()).and("is_active").is("Y")), updateS, Product.class);
                            }

                            // 更改def_sku_stock库存
                            left_stock = String.valueOf(Integer.parseInt(left_stock) + stock);
                            String original_stock = StringUtils.isNull(temp_sku_stock) ? "0" : temp_sku_stock.get("original_stock").toString();
                            original_stock = String.valueOf(Integer.parseInt(original_stock) + stock);
                            Query query = new Query(Criteria.where("sku_id").is(skuId));
                            query.addCriteria(Criteria.where("is_active").is("Y"));
                            Update update = new Update();
                            update.set("modified_date", current);
                            update.set("left_stock", Integer.parseInt(left_stock));
                            update.set("original_stock", Integer.parseInt(original_stock));
                            // Without an existing row an upsert creates one for this sku and corp,
                            // also setting product_id; a delta of 5 then gives left and original
                            // 5.
                            if (StringUtils.isNull(temp_sku_stock)) {
                                // 没有库存数据时新增
                                mongoTemplate.upsert(query.addCriteria(Criteria.where("corp_code").is(corp_code)), update.set("product_id", productId), "def_sku_stock");
                            } else {
                                mongoTemplate.updateMulti(query, update, "def_sku_stock");
                            }

                            // 记录库存流水
                            SkuFlow skuFlow = new SkuFlow();
                            skuFlow.setSku_id(skuId);
                            skuFlow.setProduct_id(productId);
                            skuFlow.setCorp_code(corp_code);
                            skuFlow.setLeft_stock(Integer.parseInt(left_stock));
                            // Delta changes are logged as "accumulation" flows from source "sys",
                            // holding the new left stock.
                            skuFlow.setType("accumulation");
                            skuFlow.setSource("sys");
                            skuFlow.setCreated_date(current);
                            mongoTemplate.insert(skuFlow);
                        } else {
                            /*
                                设置商品库存
                             */
                            Query queryStock = Query.query(Criteria.where("sku_id").is(sku.get_id().toString()).and("product_id").is(sku.getProduct_id()).and("type").is("manualSet").and("is_active").is("Y"));
                            List<ProductStock> productStockOne = mongoTemplate.find(queryStock, ProductStock.class);
                            Integer sum_stock = 0;
                            if (null != productStockOne) {
                                for (int j = 0; j < productStockOne.size(); j++) {
                                    sum_stock += productStockOne.get(j).getStock_num();
                                }
                            } else {
                                continue;
                            }

                            // Without an active row a new SkuStock is inserted with left and
                            // original equal to the sent stock, created by "erp", and a
                            // "replaceNew" flow is logged.
                            if (StringUtils.isNull(temp_sku_stock)) {
                                // 新增数据
                                ObjectId objectId = new ObjectId();
                                SkuStock skuStock = new SkuStock();
                                skuStock.setSku_stock_id(objectId.toString());
                                skuStock.set_id(objectId);
                                skuStock.setOriginal_stock(stock);
                                skuStock.setLeft_stock(stock);
                                skuStock.setIs_active("Y");
                                skuStock.setSource("sys");
                                skuStock.setCreated_date(current);
                                skuStock.setCreator_id("erp");
                                skuStock.setCorp_code(corp_code);
                                skuStock.setSku_id(skuId);
                                skuStock.setProduct_id(productId);
                                mongoTemplate.insert(skuStock);

                                // 记录库存流水
                                SkuFlow skuFlow = new SkuFlow();
                                skuFlow.setSku_id(skuId);
                                skuFlow.setProduct_id(productId);
                                skuFlow.setCorp_code(corp_code);
                                skuFlow.setLeft_stock(stock);
                                skuFlow.setType("replaceNew");
                                skuFlow.setSource("sys");
                                skuFlow.setCreated_date(current);
                                mongoTemplate.insert(skuFlow);
                            } else {
                                // 修改SkuStock中的库存
                                Query query = new Query(Criteria.where("sku_id").is(skuId));
                                query.addCriteria(Criteria.where("is_active").is("Y"));
                                query.addCriteria(Criteria.where("corp_code").is(corp_code));
                                Update update = new Update();
                                update.set("left_stock", stock);
                                update.set("original_stock", stock);
                                update.set("modified_date", current);
                                update.set("modifier_id", "erp");
                                mongoTemplate.updateMulti(query, update, "def_sku_stock");

                                // 记录库存流水
                                SkuFlow skuFlow = new SkuFlow();
                                skuFlow.setSku_id(skuId);
                                skuFlow.setProduct_id(productId);
                                skuFlow.setCorp_code(corp_code);
                                skuFlow.setLeft_stock(stock);
                                skuFlow.setType("replace");
                                skuFlow.setSource("sys");
                                skuFlow.setCreated_date(current);
                                mongoTemplate.insert(skuFlow);
                            }
                        }
                    }
                }
            }
        }
        return new DataResponse().setId(dataRequest.getId()).setStatus(Status.SUCCESS).setCode("0").setMsg("更新成功");
    }

    @Override
    public String getSkuLastStock(String sku_id, String product_id) {
        Aggregation aggregation = null;
        if (StringUtils.isNotNull(sku_id)) {
            aggregation = Aggregation.newAggregation(
                    Aggregation.match(Criteria.where("product_id").is(product_id).and("is_active").is("Y").andOperator(Criteria.where("sku_id").is(sku_id))),
                    Aggregation.group("product_id").sum("left_stock").as("last_stock")
            );
        } else {
            aggregation = Aggregation.newAggregation(
                    Aggregation.match(Criteria.where("product_id").is(product_id).and("is_active").is("Y")),
                    Aggregation.group("product_id").sum("left_stock").as("last_stock")
            );
        }
        List<Map> sku_stock = mongoTemplate.aggregate(aggregation, "def_sku_stock", Map.class).getMappedResults();
        if (sku_stock.size() > 0) {
            return sku_stock.get(0).get("last_stock").toString();
        }
        return "0";
    }

    /**
     * Looks up a SKU number in an external system. Reads offline_url, app_name and app_key from a
     * fixed corp's def_corp document, obtains a token with LeysenApiUtil.getToken and posts the
     * number under I_ZJTM. Returns data.O_CHARG_INFO, or null when O_RTYPE is "E", when
     * configuration is missing, or on any exception.
     */
    private JSONObject searchOfflineSku(String SkuNo){
        try{
            BasicDBObject corpQuery = new BasicDBObject("corp_code","C10018");
            DBObject dbObject = null;
            try {
                dbObject = mongoTemplate.getCollection("def_corp").findOne(corpQuery);
            }catch (Exception e){
                log.error("get corp info by:" + corpQuery + " error:" + e.getLocalizedMessage(),e);
                return null;
            }

            if(dbObject == null){
                log.error("not find corp by:" + corpQuery);
                return null;
            }
            String offlineUrl = StringUtils.valueOf(dbObject.get("offline_url"));
            if(StringUtils.isNull(offlineUrl)){
                log.error("not set offline url");
                return null;
            }

            String appName = dbObject.get("app_name").toString();
            String appKey = dbObject.get("app_key").toString();
            String method = "zimm042_1";
            String url = "/leysen/thrid/sap/sapInterface/{method}";
            url = url.replace("{method}",method);
            JSONObject request = new JSONObject();
            request.put("appName",appName);
            request.put("appKey",appKey);
            // getToken returns the request object carrying "token", which is appended to the
            // interface path as a query parameter.
            request = LeysenApiUtil.getToken(request,offlineUrl);
            String token = request.getString("token");
            url += "?token="+token;
            HttpClient httpClient = new HttpClient();
            JSONObject param = new JSONObject();
            param.put("I_ZJTM",SkuNo);
            Response response = httpClient.post(offlineUrl+url,param.toString());
            JSONObject returns = JSONObject.parseObject(response.body().string());
            JSONObject data = returns.getJSONObject("data").getJSONObject("O_CHARG_INFO");
            if("E".equals(returns.getJSONObject("data").getString("O_RTYPE"))){
                data = null;
            }
            return data;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds or creates a hidden category (is_active "N", display "N") by name within a corp and
     * returns its category_id; a new one is saved first so its id is available.
     */
    private String initCategory(String name,String corpCode){
        Query query = new Query(Criteria.where("name").is(name)
                .and("corp_code").is(corpCode)
                .and("is_active").is("N")
                .and("display").is("N"));
        ProductCategory category = mongoTemplate.findOne(query,ProductCategory.class);
        if(category == null){
            category = new ProductCategory();
            category.setCorp_code(corpCode);
            category.setName(name);
            category.setDisplay("N");
            category.setIs_active("N");
            category.setCreated_date(TimeUtils.getCurrentTimeInString());
            category.setModified_date(TimeUtils.getCurrentTimeInString());
            mongoTemplate.save(category);
            return category.getCategory_id();
        }else{
            return category.getCategory_id();
        }
    }

    /**
     * Turns one external stock record into a spec entry in the shape getSkuList expects: code,
     * price, stock and a valueList of spec/item id pairs. Missing specs and items are created on
     * the fly.
     */
    private JSONObject initSku(JSONObject data,String corpCode){
        JSONArray valueList = new JSONArray();
        if(StringUtils.isNotNull(data.getString("Z_YS"))){
            String item = data.getString("Z_YS");
            // Text attributes equal to "无" are skipped, so no spec pair is added for them.
            if(!"无".equals(item)){
                // 颜色
                String specId = this.initSpec("颜色",corpCode);
                String specItemId = this.initSpecItem(item,corpCode,specId);
                JSONObject spec = new JSONObject();
                spec.put("spec_id",specId);
                spec.put("spec_item_id",specItemId);
                valueList.add(spec);
            }
        }
        if(StringUtils.isNotNull(data.getString("Z_JD"))){
            String item = data.getString("Z_JD");
            if(!"无".equals(item)){
                // 净度
                String specId = this.initSpec("净度",corpCode);
                String specItemId = this.initSpecItem(item,corpCode,specId);
                JSONObject spec = new JSONObject();
                spec.put("spec_id",specId);
                spec.put("spec_item_id",specItemId);
                valueList.add(spec);
            }
        }
        if(StringUtils.isNotNull(data.getString("Z_ZZ"))){
            Double item = data.getDouble("Z_ZZ");
            // Weights of zero or less are skipped. Others become item names with three decimals
            // and a unit: Z_ZZ 2.5 gives "2.500克", the stone weights use "克拉".
            if(item > 0){
                // 总重量
                String specId = this.initSpec("总重量",corpCode);
                String str = String.format("%.3f",item) + "克";
                String specItemId = this.initSpecItem(str,corpCode,specId);
                JSONObject spec = new JSONObject();
                spec.put("spec_id",specId);
                spec.put("spec_item_id",specItemId);
                valueList.add(spec);
            }
        }
        if(StringUtils.isNotNull(data.getString("Z_ZSZL"))){
            Double item = data.getDouble("Z_ZSZL");
            if(item > 0){
                // 主石重量
                String specId = this.initSpec("主石重量",corpCode);
                String str = String.format("%.3f",item) + "克拉";
                String specItemId = this.initSpecItem(str,corpCode,specId);
                JSONObject spec = new JSONObject();
                spec.put("spec_id",specId);
                spec.put("spec_item_id",specItemId);
                valueList.add(spec);
            }
        }
        if(StringUtils.isNotNull(data.getString("Z_FSZL"))){
            Double item = data.getDouble("Z_FSZL");
            if(item > 0){
                // 辅石重量
                String specId = this.initSpec("辅石重量",corpCode);
                String str = String.format("%.3f",item) + "克拉";
                String specItemId = this.initSpecItem(str,corpCode,specId);
                JSONObject spec = new JSONObject();
                spec.put("spec_id",specId);
                spec.put("spec_item_id",specItemId);
                valueList.add(spec);
            }
        }
        // Stock is read as a double and truncated to int, so 3.9 becomes 3. Price comes from ZSGJ,
        // and code is left empty.
        double stock = data.getDouble("MENGE");
        JSONObject skuObject = new JSONObject();
        skuObject.put("code","");
        skuObject.put("price",data.getDouble("ZSGJ"));
        skuObject.put("stock",(int)stock);
        skuObject.put("valueList",valueList);
        return skuObject;
    }

    /**
     * Finds or creates a spec by name within a corp and returns its spec_id; the new spec is saved
     * before its id is read.
     */
    private String initSpec(String name,String corpCode){
        Query query = new Query(Criteria.where("name").is(name).and("corp_code").is(corpCode));
        Spec spec = mongoTemplate.findOne(query,Spec.class);
        if(spec == null){
            spec = new Spec();
            spec.setCorp_code(corpCode);
            spec.setName(name);
            spec.setCreated_date(TimeUtils.getCurrentTimeInString());
            spec.setModified_date(TimeUtils.getCurrentTimeInString());
            mongoTemplate.save(spec);
            return spec.getSpec_id();
        }else{
            return spec.getSpec_id();
        }
    }

    /**
     * Finds or creates a spec item by name within a corp and spec, so the same text under two
     * specs gives two items.
     */
    private String initSpecItem(String name,String corpCode,String specId){
        Query query = new Query(Criteria.where("name").is(name).and("corp_code").is(corpCode).and("spec_id").is(specId));
        SpecItem specItem = mongoTemplate.findOne(query,SpecItem.class);
        if(specItem == null){
            specItem = new SpecItem();
            specItem.setCorp_code(corpCode);
            specItem.setSpec_id(specId);
            specItem.setName(name);
            specItem.setCreated_date(TimeUtils.getCurrentTimeInString());
            specItem.setModified_date(TimeUtils.getCurrentTimeInString());
            mongoTemplate.save(specItem);
            return specItem.getSpec_item_id();
        }else{
            return specItem.getSpec_item_id();
        }
    }

    /**
     * Accepts a proposed price only when it is at least the stored product price times a discount.
     * The discount comes from the first def_order_param document's discount, or 0.75 when none
     * exists. Stored 200 at 0.75 sets a floor of 150, so 149.99 fails.
     */
    @Override
    public DataResponse checkProductPrice(DataRequest dataRequest) {
        String productId = dataRequest.getData().getString("product_id");
        double productPrice = dataRequest.getData().getDouble("product_price");
        String userId = dataRequest.getData().getString("user_id");
        double discount = 0.75;
        DBObject param = mongoTemplate.getCollection("def_order_param").findOne();
        if (param != null){
            discount = Double.parseDouble(param.get("discount").toString());
        }
        Map<String, Object> product = productRedisUtils.getProductByRedis(productId);
        double productPriceOld = Double.parseDouble(product.get("product_price").toString());
        if (productPrice >= productPriceOld * discount){
            JSONObject object = new JSONObject();
            object.put("message", "判断通过");
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
        }
        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("商品价格设置错误");
    }

    /**
     * Lists a user's product share logs (LogMpCode) joined with current product data, newest
     * first. type "1" keeps shares newer than the cut-off and any other type keeps older ones.
     * productType empty or "corp" keeps corp-only shares (can_mini_show "N"), and "mp" keeps
     * mini-program shares.
     */
    @Override
    public DataResponse getProductShareLog(DataRequest dataRequest) {
        String userId = dataRequest.getData().getString("user_id");
        String type = dataRequest.getData().getString("type");
        String productType = dataRequest.getData().getString("product_type");
        try {
            // The cut-off is TimeUtils.getHourAfter(-0.5) applied to the current time, compared
            // with created_time as formatted strings.
            String lastTime = TimeUtils.getHourAfter(-0.5, TimeUtils.getCurrentTimeInString(), TimeUtils.DATETIME_FORMAT_DATE);
            Criteria criteria = Criteria.where("param.s_uid").is(userId).and("type").is("product");
            if ("1".equals(type)){
                criteria.and("created_time").gt(lastTime);
            }else {
                criteria.and("created_time").lte(lastTime);
            }
            if (StringUtils.isNull(productType) || "corp".equals(productType)){
                criteria.and("param.can_mini_show").is("N");
            }else if ("mp".equals(productType)){
                criteria.and("param.can_mini_show").is("Y");
            }
            Query query = new Query(criteria).with(new Sort(Sort.Direction.DESC, "created_time"));
            List<LogMpCode> logs = mongoTemplate.find(query, LogMpCode.class);
            JSONArray array = new JSONArray();
            for (int i = 0; i < logs.size(); i++){
                LogMpCode logMpCode = logs.get(i);
                String productId = logMpCode.getParam().getString("product_id");
                Map<String, Object> product = productRedisUtils.getProductByRedis(productId);
                // Shares whose product is no longer in the product cache are left out of the list.
                if (product != null){
                    JSONObject logShare = new JSONObject();
                    logShare.put("share_time", logMpCode.getCreated_time());
                    logShare.put("is_read", logMpCode.getIs_read() == null ? "N" : logMpCode.getIs_read());
                    logShare.put("product_id", product.get("product_id"));
                    logShare.put("product_name", product.get("product_name"));
                    logShare.put("product_image_url", product.get("product_image_url"));
                    logShare.put("product_no", product.get("product_no"));
                    // A price stored with the share takes precedence over the product's current
                    // price.
                    if (StringUtils.isNotNull(logMpCode.getParam().getString("product_price"))){
                        logShare.put("product_price", logMpCode.getParam().getString("product_price"));
                    }else {
                        logShare.put("product_price", product.get("product_price"));
                    }
                    array.add(logShare);
                }
            }
            JSONObject object = new JSONObject();
            object.put("message",array);
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
        }catch (Exception e){
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }
    }

    @Override
    public Integer querySkuSales(String productId, String skuId, String isRefresh) {
        String redisKey = "";
        if (StringUtils.isNotNull(skuId)){
            redisKey = "numSales_productId_" + productId + "_skuId_" + skuId;
        }else {
            redisKey = "numSales_productId_" + productId;
        }
        if (isRefresh == null || "Y".equals(isRefresh)){
            redisClient.remove(redisKey);
        }
        if (redisClient.exists(redisKey)){
            return Integer.parseInt(redisClient.getValueOps().getValueString(redisKey));
        }
        DBCollection collection1 = mongoTemplate.getCollection("def_order");
        BasicDBObject match = new BasicDBObject();
        match.put("productList.product_id", productId);
        if(StringUtils.isNotNull(skuId)){
            match.put("productList.sku_id", skuId);
        }
        match.put("pay_status", "1");

        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("_id", "$productList.product_id");
        basicDBObject.put("count", new BasicDBObject("$sum", "$productList.product_num"));
        BasicDBObject group = new BasicDBObject("$group", basicDBObject);
        // $unwind runs before $match so only the matching order lines are summed. Lines (P,2),
        // (P,3) and (Q,1) give 5 for P.
        AggregationOutput aggregate = collection1.aggregate(new BasicDBObject("$unwind", "$productList"), new BasicDBObject("$match", match), group);
        int numSales = 0;
        // Grouping by product id yields at most one row; without paid orders the count stays 0.
        for (DBObject obj : aggregate.results()) {
            BasicDBObject dbObject1 = (BasicDBObject) obj;
            numSales = Integer.parseInt(dbObject1.get("count").toString());
        }
        // The result, including 0, is cached for 600 under the same key, so later calls with "N"
        // skip the aggregation.
        redisClient.getValueOps().setValueStringWithExpire(redisKey, numSales + "", 600L);
        return numSales;
    }

    /**
     * Builds group-product detail. Sales and remaining stock come from qty and stock_num.
     * group_info entries are grouped by sub-product, and each sub-product is returned with name,
     * price, signed image, its chosen SKUs with spec names, price and stock, and a named
     * spec_list. A referenced product that no longer exists throws CommonException.
     */
    @Override
    public DataResponse queryProductGroupInfo(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String product_id = data.getString("id");
        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
        JSONObject productInfo = JSONObject.parseObject(product.toString());
        productInfo = productRedisUtils.getProductV2(productInfo,false);
        JSONArray groupInfo = product.getGroup_info();
        Integer qty = productInfo.getInteger("qty");
        if(null == qty){
            qty = 0;
        }
        productInfo.put("num_sales",qty + "");
        productInfo.put("qty", qty);
        // last_stock is stock_num minus units sold, e.g. 50 and 12 give 38; without stock_num the
        // key is not set.
        if(StringUtils.isNotNull(product.getStock_num())){
            Integer stock = Integer.valueOf(product.getStock_num());
            productInfo.put("last_stock",stock - qty);
        }

        Map<String,List<JSONObject>> stringListMap = new HashMap<>();
        // 将数据按商品进行分组保存
        if(null != groupInfo){
            for (int i = 0; i < groupInfo.size(); i++) {
                JSONObject object = groupInfo.getJSONObject(i);
                String productId = object.getString("product_id");
                if (stringListMap.containsKey(productId)) {
                    List<JSONObject> stringList = stringListMap.get(productId);
                    stringList.add(object);
                    stringListMap.put(productId,stringList);
                } else {
                    List<JSONObject> stringList = new ArrayList<>();
                    stringList.add(object);
                    stringListMap.put(productId, stringList);
                }
            }
        }
        JSONArray productList = new JSONArray();
        stringListMap.forEach((id,strings) -> {
            JSONObject productOne = new JSONObject();
            Query query = Query.query(Criteria.where("product_id").is(id));
            query.fields().include("product_name");
            query.fields().include("first_image_url");
            query.fields().include("on_sale");
            query.fields().include("product_price");
            query.fields().include("firstSpecificationItem");
            Product productItem = mongoTemplate.findOne(query,Product.class);
            if(null == productItem){
                throw new CommonException("商品不存在");
            }
            productOne.put("product_name",productItem.getProduct_name());
            productOne.put("product_id",id);
            productOne.put("product_price",productItem.getProduct_price());
            productOne.put("firstSpecificationItem",productItem.getFirstSpecificationItem());
            if(StringUtils.isNotNull(productItem.getFirst_image_url())){
                productOne.put("image_url",aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                JSONObject objects = new JSONObject();
                objects.put("image_url",aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
                JSONArray arrayS = new JSONArray();
                arrayS.add(objects);
                productOne.put("product_image_url",arrayS);
            }
            JSONArray skuList = new JSONArray();
            //根据此商品下的子商品id查询SKUS
            for (int i = 0; i < strings.size(); i++) {
                JSONObject jsonObject = strings.get(i);
                // Each group entry's sku_id must name an existing SKU; its spec pairs get names
                // from direct Spec and SpecItem lookups.
                Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(jsonObject.getString("sku_id")))), Sku.class);
                JSONArray array = sku.getSpec_array();
                JSONArray specArray = new JSONArray();
                for (int j = 0; j < array.size(); j++){
                    JSONObject object = array.getJSONObject(j);
                    String spec_id = object.getString("spec_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)),Spec.class);
                    if(null != spec){
                        object.put("spec_name",spec.getName());
                        object.put("name",spec.getName());
                    }
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(object.getString("spec_item_id"))), SpecItem.class);
                    if(null != specItem){
                        object.put("spec_item_name", specItem.getName());
                    }
                    specArray.add(object);
                }
                specArray = JSONArraySortUtil.sortAesc(specArray,"spec_name");
                jsonObject.put("spec_array",specArray);
                jsonObject.put("sku_code",sku.getCode());
                jsonObject.put("price",sku.getPrice());
                jsonObject.put("last_stock",getSkuLastStock(jsonObject.getString("sku_id"),jsonObject.getString("product_id")));
                skuList.add(jsonObject);
            }

            // spec_list is derived only from the SKUs chosen for the group, so only those options
            // are offered; the size spec's values are then sorted ascending by name.
            JSONArray specList = getAttributeBySkU(skuList);
            if (specList != null && !specList.isEmpty()) {
                for (int i = 0; i < specList.size(); i++) {
                    JSONObject specObject = specList.getJSONObject(i);
                    String spec_id = specObject.getString("spec_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)),Spec.class);
                    if(null != spec){
                        specObject.put("spec_name",spec.getName());
                    }
                    JSONArray specItemArray = specObject.getJSONArray("value_list");
                    for (int j = 0; j < specItemArray.size(); j++) {
                        JSONObject item = specItemArray.getJSONObject(j);
                        SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(item.getString("spec_item_id"))),SpecItem.class);
                        if(null != specItem){
                            item.put("spec_item_name", specItem.getName());
                        }
                    }
                }
                for(int i=0;i<specList.size();i++){
                    JSONObject object = specList.getJSONObject(i);
                    if(object.containsValue("尺码")){
                        JSONArray array = object.getJSONArray("value_list");
                        array = JSONArraySortUtil.sortAesc(array,"spec_item_name");
                        object.put("value_list",array);
                    }
                }
            }
            productOne.put("spec_list",specList);
            productOne.put("skuList",skuList);
            productList.add(productOne);
        });
        log.info(productInfo);
        productInfo.put("group_info",productList);
        JSONObject object = new JSONObject();
        object.put("message",productInfo);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    @Override
    public DataResponse queryProductGroupById(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String product_id = data.getString("id");
        Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
        JSONObject productInfo = JSONObject.parseObject(product.toString());
        productInfo = productRedisUtils.getProductV2(productInfo,true);
        JSONArray groupInfo = product.getGroup_info();

        JSONArray productList = new JSONArray();
        //根据此商品下的子商品id查询SKUS
        for (int i = 0; i < groupInfo.size(); i++) {
            JSONObject productOne = groupInfo.getJSONObject(i);
            String productId = productOne.getString("product_id");
            String skuId = productOne.getString("sku_id");
            Query query = Query.query(Criteria.where("product_id").is(productId));
            query.fields().include("product_name");
            query.fields().include("first_image_url");
            query.fields().include("on_sale");
            query.fields().include("firstSpecificationItem");
            Product productItem = mongoTemplate.findOne(query,Product.class);
            if(null == productItem){
                throw new CommonException("商品不存在");
            }

            productOne.put("product_name",productItem.getProduct_name());
            productOne.put("firstSpecificationItem",productItem.getFirstSpecificationItem());
            // Unlike the other group paths, the image is signed even when first_image_url is
            // empty.
            productOne.put("image_url",aliCDNUrlAuth.getAuthURLA(productItem.getFirst_image_url()));
            productOne.put("last_stock",getSkuLastStock(skuId,productId));
        }
        productInfo.put("group_info",groupInfo);
        JSONObject object = new JSONObject();
        object.put("message",productInfo);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    /**
     * 处理成规格参数
     *
     * @param array
     * @return
     */
    public JSONArray getAttributeBySkU(JSONArray array) {
        // Same grouping as getAttribute but reads each SKU's spec_array, so it can rebuild
        // spec_list from SKU documents such as the seckill-filtered list. The result holds ids
        // only and follows HashMap order.
        JSONArray attributeInfo = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            attributeInfo.addAll(array.getJSONObject(i).getJSONArray("spec_array"));
        }

        Map<String, Set<String>> stringListMap = new HashMap<>();
        // 将数据按属性进行分组保存
        for (int i = 0; i < attributeInfo.size(); i++) {
            JSONObject object = attributeInfo.getJSONObject(i);
            String attId = object.getString("spec_id");
            String attItemId = object.getString("spec_item_id");
            if (!stringListMap.containsKey(attId)) {
                Set<String> stringSet = new HashSet<>();
                stringSet.add(attItemId);
                stringListMap.put(attId, stringSet);
            } else {
                stringListMap.get(attId).add(attItemId);
            }
        }

        JSONArray jsonArray = new JSONArray();
        if (stringListMap.size() > 0){
            stringListMap.forEach((key,value) -> {
                JSONObject object = new JSONObject();
                object.put("spec_id",key);
                JSONArray array1 = new JSONArray();
                value.forEach(string -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("spec_item_id",string);
                    array1.add(jsonObject);
                });
                object.put("value_list",array1);
                jsonArray.add(object);
            });
        }
        return jsonArray;
    }

}
