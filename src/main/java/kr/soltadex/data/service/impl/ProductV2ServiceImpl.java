/*
 * Maintains products in MongoDB. It does partial product updates that can rebuild SKUs and their
 * stock, sale-status changes, deletion, bulk stock setting, and read-side enrichment of a product
 * with spec names and live SKUs. Product documents are in def_product and SKUs in def_sku. Manual
 * stock entries are ProductStock records of type manualSet, while unsold stock is summed from
 * left_stock values in def_sku_stock. onSale and offSale only set fields and delegate to modv2,
 * and both modv2 and getProductSkuArray call getSkuLastStock to learn how much stock remains.
 * modv2 and del also drop the Redis entry keyed product_id_ plus the id.
 */
package kr.soltadex.data.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ProductV2ServiceImpl implements ProductV2Service {

  private static final Logger log = LogManager.getLogger(ProductV2ServiceImpl.class);
  @Autowired
  MongoTemplate mongoTemplate;
  @Autowired
  RedisClient redisClient;
  @Autowired
  UserUtils userUtils;
  @Autowired
  TeamProductService teamProductService;
  @Autowired
  ProductRedisUtils productRedisUtils;
  @Autowired
  MongodbUtils mongodbUtils;

  @Autowired
  SpecService specService;
  @Autowired
  CategoryService categoryService;
  @Autowired
  ProductService productService;

  @Value("${web.server.domain}")
  String web_server_domain;

  @Override
  public DataResponse addv2(DataRequest dataRequest) {
    return null;
  }


  /**
   * Applies a partial update in which only keys present in the request data go into one $set, plus
   * a fresh modified_date. The product is matched by its product_id field rather than _id. When
   * spec_list is sent, SKUs are validated and all SKUs and manualSet stock records of the product
   * are deactivated. Listed entries with sku_id are then updated and reactivated, and entries
   * without one are inserted as new SKUs, so SKUs left out of the list stay inactive. Any
   * exception becomes a FAILED response carrying its message.
   */
  @Override
  public DataResponse modv2(DataRequest dataRequest) {
    DataResponse dataResponse = new DataResponse();
    JSONObject data = dataRequest.getData();
    try {
      String product_id = data.getString("id");
      String user_id;
      // The logged-in user wins over data.user_id; if neither is present the toString call throws
      // and the catch block returns a failure.
      if (StringUtils.isNotNull(dataRequest.getLogin_user_id())) {
        user_id = dataRequest.getLogin_user_id();
      } else {
        user_id = data.get("user_id").toString();
      }
      Query queryProduct = new Query(Criteria.where("product_id").is(product_id));
      Product product = mongoTemplate.findOne(queryProduct, Product.class);
      // A missing product fails before any field is collected or written.
      if (product == null) {
        dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                .setMsg("未查找到该商品");
        return dataResponse;
      }
      String corp_code = product.getCorp_code();
      BasicDBObject basicDBObject = new BasicDBObject();
      BasicDBObject update = new BasicDBObject();
      checkUrl(data);
      if (data.containsKey("product_image_url")) {
        basicDBObject.put("product_image_url", data.getJSONArray("product_image_url"));
      }
      if (data.containsKey("product_name")) {
        String sku_no = data.getString("skuno");
        String product_name = data.getString("product_name");
        // The name gets the skuno suffix joined by two spaces unless it already contains it: name
        // Tee with skuno A1 becomes "Tee  A1", while "Tee A1" stays as is. Without skuno the name
        // is stored as given.
        if (StringUtils.isNotNull(sku_no)) {
          if (product_name.contains(sku_no)) {
            basicDBObject.put("product_name", data.getString("product_name"));
          } else {
            basicDBObject.put("product_name", data.getString("product_name") + "  " + sku_no);
          }
        } else {
          basicDBObject.put("product_name", data.getString("product_name"));
        }
      }
      if (data.containsKey("product_description")) {
        basicDBObject.put("product_description", data.getJSONArray("product_description"));
      }
      if (data.containsKey("pay_type")) {
        basicDBObject.put("pay_type", data.getString("pay_type"));
      }
      if (data.containsKey("product_num")) {
        basicDBObject.put("product_num", data.getString("product_num"));
      }
      if (data.containsKey("product_price")) {
        basicDBObject.put("product_price", data.getString("product_price"));
      }
      if (data.containsKey("is_online_pay")) {
        basicDBObject.put("is_online_pay", data.getString("is_online_pay"));
      }
      if (data.containsKey("product_url")) {
        basicDBObject.put("product_url", data.getJSONArray("product_url"));
      }
      if (data.containsKey("product_reback_time")) {
        basicDBObject.put("product_reback_time", data.getJSONObject("product_reback_time"));
      }
      if (data.containsKey("recurrence")) {
        basicDBObject.put("recurrence", data.getJSONObject("recurrence"));
      }
      if (data.containsKey("recurrenceList")) {
        basicDBObject.put("recurrenceList", data.getJSONArray("recurrenceList"));
      }
      if (data.containsKey("brand_name")) {
        basicDBObject.put("brand_name", data.getString("brand_name"));
      }
      if (data.containsKey("class_name")) {
        basicDBObject.put("class_name", data.getString("class_name"));
      }
      if (data.containsKey("sku_no")) {
        basicDBObject.put("sku_no", data.getString("sku_no"));
      }
      // skuno and class act as aliases written to sku_no and class_name; skuno overrides a plain
      // sku_no because it is put later into the same key, and the alias values are copied back
      // into data too.
      if (data.containsKey("skuno")) {
        data.put("sku_no", data.getString("skuno"));
        basicDBObject.put("sku_no", data.getString("skuno"));
      }
      if (data.containsKey("class")) {
        data.put("class_name", data.getString("class"));
        basicDBObject.put("class_name", data.getString("class"));
      }
      if (data.containsKey("can_bankroll")) {
        basicDBObject.put("can_bankroll", data.getString("can_bankroll"));
      }
      if (data.containsKey("status")) {
        basicDBObject.put("status", data.getString("status"));
      }
      if (data.containsKey("product_no")) {
        basicDBObject.put("product_no", data.getString("product_no"));
      }
      JSONArray specList = null;
      if (data.containsKey("spec_list")) {
        specList = data.getJSONArray("spec_list");
        // The product stores the grouped form built by getAttribute, while the raw list is kept in
        // specList to rebuild the SKUs below.
        basicDBObject.put("spec_list", getAttribute(specList));
      }
      if (data.containsKey("on_sale")) {
        basicDBObject.put("on_sale", data.getInteger("on_sale"));
      }
      if (data.containsKey("on_sale_time")) {
        basicDBObject.put("on_sale_time", data.getString("on_sale_time"));
      }
      if (data.containsKey("off_sale_time")) {
        basicDBObject.put("off_sale_time", data.getString("off_sale_time"));
      }
      if (data.containsKey("graphic_desc")) {
        basicDBObject.put("graphic_desc", data.getString("graphic_desc"));
      }
      if (data.containsKey("category_id")) {
        basicDBObject.put("category_id", data.getString("category_id"));
      }
      if (data.containsKey("set_type")) {
        basicDBObject.put("set_type", data.getString("set_type"));
      }
      if (data.containsKey("attribute")) {
        basicDBObject.put("attribute", data.get("attribute"));
      }
      if (data.containsKey("stock_num")) {
        basicDBObject.put("stock_num", data.get("stock_num"));
      }

      // modified_date is set on every call, so the $set is never empty even when data holds only
      // id.
      basicDBObject.put("modified_date",
              TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
      update.put("$set", basicDBObject);
      BasicDBObject query = new BasicDBObject();
      query.put("product_id", product_id);
      log.info("update>>" + update + ">>>>>>>>>query>>>>>>>" + query);
      // SKUs are touched only when spec_list was sent; without it only the product document
      // changes.
      if (null != specList) {
        // 先校验条码及库存，校验失败时原有条码及库存记录不变
        for (int i = 0; i < specList.size(); i++) {
          JSONObject specObj = specList.getJSONObject(i);
          if (StringUtils.isNotNull(specObj.get("sku_id"))) {
            // A sku_id that is not a valid ObjectId throws and ends in the catch block; an unknown
            // id returns a failure before anything is written.
            Sku sku = mongoTemplate.findOne(new Query(Criteria.where("_id").is(new ObjectId(specObj.getString("sku_id")))), Sku.class);
            if (sku == null) {
              return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                      .setMsg("条码编号错误");
            }
            if (!Objects.equals(sku.getStock(), specObj.getInteger("stock"))) {
              // Sold quantity is current stock minus the unsold remainder from getSkuLastStock,
              // and the new stock may not fall below it. For example, stock 100 with 70 left means
              // 30 sold, so 20 fails and 30 passes. The check runs only when the stock value
              // changes.
              double used = sku.getStock() - Double.parseDouble(this.getSkuLastStock(specObj.getString("sku_id"), product_id, "Y", null));
              if (specObj.getInteger("stock") < used) {
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                        .setMsg("库存设置错误，库存不得小于：" + used);
              }
            }
          }
        }
        // Every SKU of the product is marked inactive first; the loop below reactivates only those
        // still listed in spec_list.
        Query queryS = new Query(Criteria.where("product_id").is(product_id));
        Update updateS = new Update();
        updateS.set("is_active", "N");
        mongoTemplate.updateMulti(queryS, updateS, Sku.class);

        // addCriteria extends the same query object, so the same Update deactivates only the
        // manualSet stock records of this product.
        queryS.addCriteria(Criteria.where("type").is("manualSet"));
        mongoTemplate.updateMulti(queryS, updateS, ProductStock.class);

        JSONArray insetSku = new JSONArray();
        for (int i = 0; i < specList.size(); i++) {
          JSONObject specObj = specList.getJSONObject(i);
          if (StringUtils.isNotNull(specObj.get("sku_id"))) {
            queryS = new Query(Criteria.where("_id").is(new ObjectId(specObj.getString("sku_id"))));
            Sku sku = mongoTemplate.findOne(queryS, Sku.class);
            updateS = new Update();
            updateS.set("price", specObj.get("price"));
            updateS.set("market_price", specObj.get("market_price"));
            updateS.set("stock", specObj.get("stock"));
            updateS.set("code", specObj.get("code"));
            updateS.set("spec_array", specObj.get("valueList"));
            updateS.set("can_refund", specObj.get("can_refund"));
            updateS.set("need_self_pickup", specObj.get("need_self_pickup"));
            updateS.set("store_condition", specObj.get("store_condition"));
            updateS.set("is_active", "Y");
            mongoTemplate.updateMulti(queryS, updateS, Sku.class);

            // The stock record is matched by sku_id and type, and upsert creates one when the SKU
            // has none yet.
            Query queryStock = new Query(
                    Criteria.where("sku_id").is(specObj.getString("sku_id"))
                            .and("type").is("manualSet"));
            Update updateStock = new Update();
            // With unchanged stock only is_active is set and the stored stock_num is kept; on a
            // change the old stock is saved as text in reamrk.
            if (!Objects.equals(sku.getStock(), specObj.getInteger("stock"))) {
              String last = this.getSkuLastStock(specObj.getString("sku_id"), product_id, "Y", null);
              double used = 0;
              if (StringUtils.isNotNull(last)) {
                used = sku.getStock() - Double.parseDouble(last);
                if (specObj.getInteger("stock") < used) {
                  return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                          .setMsg("库存设置错误，库存不得小于：" + used);
                }
              }
              updateStock.set("stock_num", specObj.get("stock"));
              updateStock.set("modified_date", TimeUtils.getCurrentTimeInString());
              updateStock.set("reamrk", sku.getStock() + "");
            }
            updateStock.set("is_active", "Y");
            mongoTemplate.upsert(queryStock, updateStock, ProductStock.class);
          } else {
            // Entries without sku_id are collected and inserted together as new SKUs after the
            // loop.
            insetSku.add(specObj);
          }
        }

        if (insetSku.size() > 0) {
          // SKUs are inserted before their stock records are built, because createSkuStock reads
          // each SKU's _id, which insertAll assigns.
          List<Sku> skuList = this.getSkuList(insetSku, user_id, product_id, corp_code);
          mongoTemplate.insertAll(skuList);
          List<ProductStock> skuStockList = this.createSkuStock(skuList, user_id, product_id, corp_code);
          mongoTemplate.insertAll(skuStockList);
        }
      }

      // The product update runs after the SKU work, so a SKU validation failure leaves the product
      // document unchanged. getN counts the documents the update matched.
      WriteResult writeResult = mongoTemplate.getCollection("def_product")
              .updateMulti(query, update);
      if (writeResult.getN() > 0) {
        // On success the team product copy is updated from the same request, and the cached
        // product is evicted from Redis.
        teamProductService.updateProduct(dataRequest);
        String redis_product_id = "product_id_" + product_id;
        redisClient.remove(redis_product_id);
        JSONObject da = new JSONObject();
        da.put("message", "修改成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
      } else {
        JSONObject da = new JSONObject();
        da.put("message", "修改失败");
        dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
                .setMsg("修改失败");
      }
    } catch (Exception e) {
      e.printStackTrace();
      JSONObject da = new JSONObject();
      da.put("message", "修改失败");
      dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da)
              .setMsg(e.getLocalizedMessage());
    }

    return dataResponse;
  }

  /**
   * Refuses deletion while on_sale is 1, which is the value onSale writes, and reports a missing
   * product as success. The product is looked up by _id, while removal from def_product and
   * def_sku matches product_id against the same id string. The annotation clears every entry of
   * the product cache.
   */
  @Override
  @CacheEvict(value = "product", allEntries = true)
  public DataResponse del(DataRequest dataRequest) {
    DataResponse dataResponse = new DataResponse();
    JSONObject data = dataRequest.getData();
    String user_id = data.getString("user_id");
    String team_id = data.getString("team_id");
    String id = data.getString("id");
    DBCollection collection = mongoTemplate.getCollection("def_product");

    //查询是否上架
    Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
    Product product = mongoTemplate.findOne(query, Product.class);
    if (product == null) {
      dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId())
              .setMsg("未查找到该商品");
      return dataResponse;
    }
    if (product.getOn_sale().intValue() == 1) {
      return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
              .setMsg("商品上架中，无法删除");
    }
    // The id is handed to teamProductService.remove under the product_ids key; if that call
    // throws, nothing else is deleted.
    data.put("product_ids", id);
    dataRequest.setData(data);
    try {
      teamProductService.remove(dataRequest);
    } catch (Exception e) {
      e.printStackTrace();
      return dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
              .setMsg(e.getLocalizedMessage());
    }
    // Only without team_id are the product and its SKUs removed; with one, only the team link
    // removal above takes effect.
    if (StringUtils.isNull(team_id)) {
      BasicDBObject basicDB = new BasicDBObject("product_id", id);
      String redis_product_id = "product_id_" + id;
      redisClient.remove(redis_product_id);
      WriteResult writeResult = collection.remove(basicDB);
      // A zero removal count from def_product fails before def_sku is touched.
      if (writeResult.getN() <= 0) {
        dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId())
                .setMsg("删除失败");
        return dataResponse;
      }
      writeResult = mongoTemplate.getCollection("def_sku").remove(basicDB);
    }
    JSONObject da = new JSONObject();
    da.put("message", "删除成功");
    dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
    return dataResponse;
  }

  private JSONObject checkUrl(JSONObject j) {
    return null;
  }

  /**
   * When the flag is true, saves one SKU priced at product_price with zero stock; its code is SN
   * followed by the new ObjectId, which also becomes outter_id.
   */
  private void insetSku(String product_id, DataRequest dataRequest, String corp_code,
                        boolean insetSku) {
    if (insetSku) {
      String time = TimeUtils.getTime(System.currentTimeMillis());
      JSONObject data = dataRequest.getData();
      Double product_price = data.getDouble("product_price");
      Sku sku = new Sku();
      sku.set_id(new ObjectId());
      sku.setCode("SN" + sku.get_id().toString());
      sku.setCorp_code(corp_code);
      sku.setCreated_date(time);
      sku.setCreator_id(data.getString("user_id"));
      sku.setIs_active("Y");
      sku.setModified_date(time);
      sku.setModifier_id(data.getString("user_id"));
      sku.setOutter_id(sku.get_id().toString());
      sku.setPrice(product_price);
      sku.setProduct_id(product_id);
      sku.setStock(0);
      mongoTemplate.save(sku);
    }


  }

  /**
   * 根据规格列表构建新的SKU
   *
   * @param array
   * @param userId
   * @param product_id
   * @param corp_code
   * @return
   */
  public List<Sku> getSkuList(JSONArray array, String userId, String product_id,
                              String corp_code) {
    // Builds one Sku per entry with valueList stored as spec_array; code is set only when present,
    // _id is left for insertAll to assign, and each entry takes its own timestamp.
    List<Sku> skuList = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      JSONObject item = array.getJSONObject(i);
      String current = TimeUtils.getCurrentTimeInString();
      Sku sku = new Sku();
      if (item.containsKey("code")) {
        sku.setCode(item.getString("code"));
      }
      sku.setSpec_array(item.getJSONArray("valueList"));
      sku.setProduct_id(product_id);
      sku.setPrice(item.getDouble("price"));
      sku.setMarket_price(item.getDouble("market_price"));
      sku.setStock(item.getInteger("stock"));
      sku.setCorp_code(corp_code);
      sku.setCreated_date(current);
      sku.setCreator_id(userId);
      sku.setModified_date(current);
      sku.setModifier_id(userId);
      skuList.add(sku);
    }
    return skuList;
  }

  /**
   * Builds one manualSet stock record per SKU, in list order, whose stock_num equals the SKU's
   * stock; each SKU needs an _id already, as it has after insertAll.
   */
  public List<ProductStock> createSkuStock(List<Sku> skuList, String userId, String product_id, String corp_code) {
    List<ProductStock> productStockList = new ArrayList<>();
    for (int i = 0; i < skuList.size(); i++) {
      Sku sku = skuList.get(i);
      String current = TimeUtils.getCurrentTimeInString();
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
   * Groups the spec values of all entries by spec_id and drops repeated spec_item_ids. For
   * example, valueLists {c,r},{s,m} and {c,r},{s,l} give [{spec_id c, value_list [{spec_item_id
   * r}]}, {spec_id s, value_list [m, l]}]. Order follows HashMap and HashSet iteration, not the
   * input, and an empty array gives an empty result.
   */
  public JSONArray getAttribute(JSONArray array) {
    JSONArray attributeInfo = new JSONArray();
    for (int i = 0; i < array.size(); i++) {
      attributeInfo.addAll(array.getJSONObject(i).getJSONArray("valueList"));
    }
    Map<String, Set<String>> stringListMap = new HashMap<>();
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
    if (stringListMap.size() > 0) {
      stringListMap.forEach((key, value) -> {
        JSONObject object1 = new JSONObject();
        object1.put("spec_id", key);
        JSONArray array1 = new JSONArray();
        value.forEach(string -> {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("spec_item_id", string);
          array1.add(jsonObject);
        });
        object1.put("value_list", array1);
        jsonArray.add(object1);
      });
    }
    return jsonArray;
  }

  /**
   * Marks the product on sale (on_sale 1) with the current time and reuses modv2 for the write, so
   * its lookup, validation and cache eviction apply; a missing id fails first.
   */
  @Override
  public DataResponse onSale(DataRequest request) {
    JSONObject data = request.getData();
    if (!data.containsKey("id")) {
      return new DataResponse().setStatus(Status.FAILED).setCode("-1")
              .setMsg("请选择需要上架的商品").setId(request.getId());
    }
    data.put("on_sale", 1);
    data.put("on_sale_time", TimeUtils.getTime(System.currentTimeMillis()));
    request.setData(data);
    return this.modv2(request);
  }

  /**
   * Same as onSale but writes on_sale 3 and off_sale_time instead.
   */
  @Override
  public DataResponse offSale(DataRequest request) {
    JSONObject data = request.getData();
    if (!data.containsKey("id")) {
      return new DataResponse().setStatus(Status.FAILED).setCode("-1")
              .setMsg("请选择需要下架的商品").setId(request.getId());
    }
    data.put("on_sale", 3);
    data.put("off_sale_time", TimeUtils.getTime(System.currentTimeMillis()));
    request.setData(data);
    return this.modv2(request);
  }


  /**
   * Sums left_stock over active def_sku_stock records of the product, narrowed to skuId if given,
   * otherwise to skuIds via $in, otherwise all records of the product. A missing left_stock counts
   * as 0 and no match returns "0"; records with 5 and 7 give "12". Each value must print as an
   * integer, since Integer.parseInt throws on text like 5.0.
   */
  @Override
  public String getSkuLastStock(String skuId, String productId, String isRefresh, JSONArray skuIds) {
    DBObject query = new BasicDBObject();
    query.put("product_id", productId);
    query.put("is_active", "Y");
    if (StringUtils.isNotNull(skuId)) {
      query.put("sku_id", skuId);
    } else if (StringUtils.isNotNull(skuIds)) {
      query.put("sku_id", new BasicDBObject("$in", skuIds));
    }
    DBCursor cursor = this.mongoTemplate.getCollection("def_sku_stock").find(query);
    String last_stock = "0";
    while (cursor.hasNext()) {
      Map temp_map = cursor.next().toMap();
      String left_stock = temp_map.get("left_stock") != null ? temp_map.get("left_stock").toString() : "0";
      last_stock = String.valueOf(Integer.parseInt(last_stock) + Integer.parseInt(left_stock));
    }
    return last_stock;
  }

  /**
   * Validates every entry before any write, so a failure returns with nothing changed. Each entry
   * targets a SKU by sku_id, or without one the product's stock_num. With increase true, stock is
   * a delta added by $inc. Otherwise stock replaces the value, must be at least the sold count,
   * and the active manualSet records are deactivated. Every entry appends a new manualSet record
   * created by sys, and all writes go out as ordered raw update commands.
   */
  @Override
  public DataResponse setSkuStock(DataRequest dataRequest) {
    JSONObject data = dataRequest.getData();
    JSONArray skuArray = data.getJSONArray("skus");
    String current = TimeUtils.getCurrentTimeInString();
    if (skuArray.size() > 0) {
      List<ProductStock> productStocks = new ArrayList<>();
      List<BasicDBObject> stockUpdateList = new ArrayList<>();
      List<BasicDBObject> productUpdateList = new ArrayList<>();
      List<BasicDBObject> skuUpdateList = new ArrayList<>();
      for (int i = 0; i < skuArray.size(); i++) {
        JSONObject specObj = skuArray.getJSONObject(i);
        String productId = specObj.getString("product_id");
        String skuId = specObj.getString("sku_id");
        Integer stock = specObj.getInteger("stock");
        boolean increase = specObj.getBooleanValue("increase");

        // This query later selects the product for a stock_num update, or the SKU once the _id
        // criterion is added, so a SKU must also match product_id and be active.
        Query queryS = new Query(Criteria.where("product_id").is(productId).and("is_active").is("Y"));
        Product product = mongoTemplate.findOne(queryS, Product.class);
        if (product == null) {
          return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("商品编号错误");
        }
        int lastStock;
        // The product's stock_num is the base only when there is no sku_id and it is set;
        // otherwise sku_id is parsed as an ObjectId.
        if (StringUtils.isNull(skuId) && StringUtils.isNotNull(product.getStock_num())) {
          lastStock = Integer.parseInt(product.getStock_num());
        } else {
          queryS.addCriteria(Criteria.where("_id").is(new ObjectId(skuId)));
          Sku sku = mongoTemplate.findOne(queryS, Sku.class);
          if (sku == null) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("条码编号错误");
          }
          lastStock = sku.getStock();
        }

        if (increase) {
          if (stock < 0) {
            // Only a negative delta needs the sales check: base 50 plus -20 leaves 30, which fails
            // when 40 are sold.
            int numSales = productService.querySkuSales(productId, skuId, "Y");
            if (lastStock + stock < numSales) {
              return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("扣减库存不能小于剩余库存");
            }
          }

          Update updateS = new Update();
          if (StringUtils.isNotNull(skuId)) {
            updateS.inc("stock", stock);
            updateS.set("modified_date", current);
            // Each change is kept as an update-command entry with q, u, upsert false and multi
            // true, sent in one batch per collection after the loop.
            BasicDBObject updates = new BasicDBObject();
            updates.put("q", queryS.getQueryObject());
            updates.put("u", updateS.getUpdateObject());
            updates.put("upsert", false);
            updates.put("multi", true);
            skuUpdateList.add(updates);
          } else {
            updateS.inc("stock_num", stock);
            updateS.set("modified_date", current);
            BasicDBObject updates = new BasicDBObject();
            updates.put("q", queryS.getQueryObject());
            updates.put("u", updateS.getUpdateObject());
            updates.put("upsert", false);
            updates.put("multi", true);
            productUpdateList.add(updates);
          }
          ProductStock productStock = new ProductStock();
          productStock.setProduct_id(productId);
          productStock.setSku_id(skuId);
          productStock.setType("manualSet");
          productStock.setStock_num(stock);
          productStock.setCorp_code(product.getCorp_code());
          productStock.setCreated_date(current);
          productStock.setCreator_id("sys");
          productStock.setModified_date(current);
          productStock.setModifier_id("sys");
          productStocks.add(productStock);
        } else {
          // The sold count is checked for every entry, including ones without sku_id, where
          // querySkuSales receives a null skuId.
          int numSales = productService.querySkuSales(productId, skuId, "Y");
          if (stock < numSales) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("新设库存不能小于已售销量");
          }

          Update updateS = new Update();
          BasicDBObject updates;
          if (StringUtils.isNotNull(skuId)) {
            updateS.set("stock", stock);
            updateS.set("modified_date", current);
            BasicDBObject updates1 = new BasicDBObject();
            updates1.put("q", queryS.getQueryObject());
            updates1.put("u", updateS.getUpdateObject());
            updates1.put("upsert", false);
            updates1.put("multi", true);
            skuUpdateList.add(updates1);
          } else {
            updateS.set("stock_num", stock);
            updateS.set("modified_date", current);
            updates = new BasicDBObject();
            updates.put("q", queryS.getQueryObject());
            updates.put("u", updateS.getUpdateObject());
            updates.put("upsert", false);
            updates.put("multi", true);
            productUpdateList.add(updates);
          }

          // A fresh query over active manualSet records of the product, narrowed to one SKU when
          // sku_id is given, otherwise covering all of them.
          queryS = new Query(Criteria.where("product_id").is(productId).and("is_active").is("Y").and("type").is("manualSet"));
          if (StringUtils.isNotNull(skuId)) {
            queryS.addCriteria(Criteria.where("sku_id").is(skuId));
          }
          updateS = new Update();
          updateS.set("is_active", "N");
          updateS.set("modified_date", current);
          updateS.set("modifier_id", "sys");
          updates = new BasicDBObject();
          updates.put("q", queryS.getQueryObject());
          updates.put("u", updateS.getUpdateObject());
          updates.put("upsert", false);
          updates.put("multi", true);
          stockUpdateList.add(updates);

          ProductStock productStock = new ProductStock();
          productStock.setProduct_id(productId);
          productStock.setSku_id(skuId);
          productStock.setType("manualSet");
          productStock.setStock_num(stock);
          productStock.setCorp_code(product.getCorp_code());
          productStock.setCreated_date(current);
          productStock.setCreator_id("sys");
          productStock.setModified_date(current);
          productStock.setModifier_id("sys");
          productStocks.add(productStock);
        }
      }

      // Batches run in this order: stock deactivations, new stock records, product updates, SKU
      // updates. With ordered true the server stops a batch at its first failing entry.
      if (stockUpdateList.size() > 0) {
        DBObject command = new BasicDBObject();
        command.put("update", "def_product_stock");
        command.put("updates", stockUpdateList);
        command.put("ordered", true);
        mongoTemplate.getCollection("def_product_stock").getDB().command(command);
      }
      if (productStocks.size() > 0) {
        mongoTemplate.insertAll(productStocks);
      }
      if (productUpdateList.size() > 0) {
        DBObject command = new BasicDBObject();
        command.put("update", "def_product");
        command.put("updates", productUpdateList);
        command.put("ordered", true);
        mongoTemplate.getCollection("def_product").getDB().command(command);
      }
      if (skuUpdateList.size() > 0) {
        DBObject command = new BasicDBObject();
        command.put("update", "def_sku");
        command.put("updates", skuUpdateList);
        command.put("ordered", true);
        mongoTemplate.getCollection("def_sku").getDB().command(command);
      }
    }
    return new DataResponse().setId(dataRequest.getId()).setStatus(Status.SUCCESS).setCode("0").setMsg("更新成功");
  }

  /**
   * Enriches the given map in place and returns it. spec_list gains spec_name and spec_item_name
   * from specService, and skuList is added with every active SKU from def_sku. A product without
   * spec_list comes back unchanged and gets no skuList.
   */
  @Override
  public Map<String, Object> getProductSkuArray(Map<String, Object> product) {
    String productId = product.get("product_id").toString();
    if (StringUtils.isNull(product.get("spec_list"))) {
      return product;
    }

    // Round-tripping through JSON turns whatever type spec_list holds into an editable fastjson
    // array.
    JSONArray specList = JSONArray.parseArray(JSON.toJSONString(product.get("spec_list")));
    Map<String, String> specMap = new HashMap<>();
    Map<String, String> specItemMap = new HashMap<>();
    for (int i = 0; i < specList.size(); i++) {
      JSONObject specObject = specList.getJSONObject(i);
      String specId = specObject.getString("spec_id");
      JSONArray specItemArray = specObject.getJSONArray("value_list");
      if (StringUtils.isNotNull(specId)) {
        Spec spec = specService.getById(specId);
        List<SpecItem> specItems = spec.getSpecItemList();
        specMap.put(specId, spec.getName());
        specObject.put("spec_name", spec.getName());
        // Item names are found by linear search of the spec's items; an id with no match gets no
        // name and no map entry.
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
    product.put("spec_list", specList);

    JSONArray skuArray = new JSONArray();
    BasicDBObject skuQuery = new BasicDBObject("product_id", productId);
    skuQuery.put("is_active", "Y");
    DBCursor dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery);
    DBObject dbObject = null;
    String sku_id = "";
    while (dbCursor.hasNext()) {
      dbObject = dbCursor.next();
      // _id is swapped for an id string, and spec_array entries take names from the maps above, so
      // names resolve only for specs listed in spec_list.
      Object _id = dbObject.get("_id");
      sku_id = _id.toString();
      dbObject.removeField("_id");
      dbObject.put("id", _id.toString());
      if (StringUtils.isNotNull(dbObject.get("spec_array"))) {
        JSONArray skuSpecList = JSONArray.parseArray(dbObject.get("spec_array").toString());
        for (int i = 0; i < skuSpecList.size(); i++) {
          JSONObject specObj = skuSpecList.getJSONObject(i);
          specObj.put("name", specMap.get(specObj.getString("spec_id")));
          specObj.put("spec_item_name", specItemMap.get(specObj.getString("spec_item_id")));
        }
        dbObject.put("spec_array", skuSpecList);
      }

      // last_stock is this SKU's unsold remainder, as the string getSkuLastStock returns.
      dbObject.put("last_stock", this.getSkuLastStock(sku_id, productId, "Y", null));
      skuArray.add(dbObject);
    }

    product.put("skuList", skuArray);

    return product;
  }

}
