/*
 * Exposes the product HTTP API under /product, where every endpoint is a POST that takes the
 * shared DataRequest envelope and answers with a DataResponse. Most handlers pass the whole
 * request to ProductService unchanged, so validation, persistence and error codes are decided
 * there. /getProduct and /getProduct/v2 instead build their answer here from the product map
 * returned by ProductRedisUtils. The v2 read also asks UiAgent for an activity and merges that
 * activity's per-product fields into the map. /classifyingList and /getSkuLastStock assemble their
 * payloads locally, and the controller keeps no per-request fields of its own.
 */
package kr.soltadex.data.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.data.service.ProductService;
import kr.soltadex.data.util.ProductRedisUtils;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商品管理
 */
@Api(value = "商品管理", description = "商品管理", tags = { "product" })
@RestController
@RefreshScope
@RequestMapping(value = "/product")
public class ProductController {
    // Only /getSkuLastStock writes to this logger, and only at debug level, so its line appears
    // only when debug output is enabled for this class.
    private static final Logger log = LogManager.getLogger(ProductController.class);

    // Target of nearly every endpoint; it receives the untouched DataRequest, envelope included,
    // so each service method picks its own fields out of the request.
    @Autowired
    ProductService productService;

    // Source of the product maps read by /getProduct and /getProduct/v2; the v2 handler writes
    // activity fields into the map it gets back before returning it.
    @Autowired
    ProductRedisUtils productRedisUtils;

    // Used only by /getProduct/v2, which calls two activity endpoints by path and reads each reply
    // through its "info" member.
    @Autowired
    UiAgent uiAgent;

    /**
     * 新增商品
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>"
            + "{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n    \"pay_type\" : \"0:不限 1：仅限在线支付 2：仅限现货交易\",\n    \"product_name\" : \"棒球服\",\n    \"product_price\" : \"259\",\n    \"product_num\" : \"1\",\n    \"product_image_url\" : [ \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n        }\n    ],\n    \"product_url\" : [ \n        {\n            \"url\" : \"https://www.baidu.com/\",\n            \"title\" : \"百度\"\n        }\n    ],\n    \"product_description\" : [ \n        {\n            \"title\" : \"短款上衣\",\n            \"content\" : \"秋季新款 时尚棒球服\"\n        }, \n        {\n            \"title\" : \"多色可选\",\n            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n        }, \n        {\n            \"title\" : \"时尚\",\n            \"content\" : \"热卖新品  赶紧抢购吧\"\n        }\n    ]\n},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {

        // Hands the whole request to ProductService.add; /create/v2 makes the identical call, so a
        // change made to one path has to be repeated on the other or the two will diverge.
        return productService.add(dataRequest);
    }// end create

    /**
     * 新增商品
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>"
            + "{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n    \"pay_type\" : \"0:不限 1：仅限在线支付 2：仅限现货交易\",\n    \"product_name\" : \"棒球服\",\n    \"product_price\" : \"259\",\n    \"product_num\" : \"1\",\n    \"product_image_url\" : [ \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n        }\n    ],\n    \"product_url\" : [ \n        {\n            \"url\" : \"https://www.baidu.com/\",\n            \"title\" : \"百度\"\n        }\n    ],\n    \"product_description\" : [ \n        {\n            \"title\" : \"短款上衣\",\n            \"content\" : \"秋季新款 时尚棒球服\"\n        }, \n        {\n            \"title\" : \"多色可选\",\n            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n        }, \n        {\n            \"title\" : \"时尚\",\n            \"content\" : \"热卖新品  赶紧抢购吧\"\n        }\n    ]\n},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/create/v2", method = RequestMethod.POST)
    public DataResponse createV2(@RequestBody DataRequest dataRequest) {

        // Identical to /create: same service method and same request, so both URLs give the same
        // result for the same body.
        return productService.add(dataRequest);
    }// end create

    /**
     * 删除商品
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"\"team_id\":\"123213\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        // Whether deletion is allowed, and what code comes back, is decided entirely in
        // ProductService.del; nothing is checked here.
        return productService.del(dataRequest);
    }// end remove

    /**
     * 修改商品
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>"
            + "{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n    \"id\" : \"5a4ca2d3c2a3fa64f9d\",\n    \"product_name\" : \"棒球服\",\n    \"product_price\" : \"259\",\n    \"product_num\" : \"1\",\n    \"product_image_url\" : [ \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n        }\n    ],\n    \"product_url\" : [ \n        {\n            \"url\" : \"https://www.baidu.com/\",\n            \"title\" : \"百度\"\n        }\n    ],\n    \"product_description\" : [ \n        {\n            \"title\" : \"短款上衣\",\n            \"content\" : \"秋季新款 时尚棒球服\"\n        }, \n        {\n            \"title\" : \"多色可选\",\n            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n        }, \n        {\n            \"title\" : \"时尚\",\n            \"content\" : \"热卖新品  赶紧抢购吧\"\n        }\n    ]\n},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // The update is delegated whole; /mod/v2 calls the same ProductService.mod.
        return productService.mod(dataRequest);
    }// end mod

    /**
     * 修改商品
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>"
            + "{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n    \"id\" : \"5a4ca2d3c2a3fa64f9d\",\n    \"product_name\" : \"棒球服\",\n    \"product_price\" : \"259\",\n    \"product_num\" : \"1\",\n    \"product_image_url\" : [ \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n        }, \n        {\n            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n        }\n    ],\n    \"product_url\" : [ \n        {\n            \"url\" : \"https://www.baidu.com/\",\n            \"title\" : \"百度\"\n        }\n    ],\n    \"product_description\" : [ \n        {\n            \"title\" : \"短款上衣\",\n            \"content\" : \"秋季新款 时尚棒球服\"\n        }, \n        {\n            \"title\" : \"多色可选\",\n            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n        }, \n        {\n            \"title\" : \"时尚\",\n            \"content\" : \"热卖新品  赶紧抢购吧\"\n        }\n    ]\n},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/mod/v2", method = RequestMethod.POST)
    public DataResponse modv2(@RequestBody DataRequest dataRequest) {
        // Same call as /mod, so either URL gives the same outcome for the same body.
        return productService.mod(dataRequest);
    }// end mod

    // Paged list query delegated to ProductService.queryList; the sample body sends page_size and
    // page_num as strings alongside user_id and id.
    @ApiOperation(value = "查询", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse queryList(@RequestBody DataRequest dataRequest) {

        return productService.queryList(dataRequest);
    }// end query

    // Same request shape as /query but routed to a separate service method, queryListV2, so the
    // two lists can be built differently; compare both before changing either.
    @ApiOperation(value = "查询", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryV2", method = RequestMethod.POST)
    public DataResponse queryListV2(@RequestBody DataRequest dataRequest) {

        // The response shape comes from queryListV2 and is not touched here.
        return productService.queryListV2(dataRequest);
    }// end query

    // Name search: the sample body adds product_name to the paging fields, and matching and paging
    // are done in ProductService.search.
    @ApiOperation(value = "搜索", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"product_name\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest) {

        return productService.search(dataRequest);
    }// end query

    // Sets the mini-program visibility flag through ProductService.setShow, which decides which
    // request fields it reads.
    @ApiOperation(value = "设置小程序是否显示", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"product_name\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/setShow", method = RequestMethod.POST)
    public DataResponse setShow(@RequestBody DataRequest dataRequest) {

        return productService.setShow(dataRequest);
    }

    // Records a product log entry through ProductService.saveLog; the sample body carries
    // product_id, user_id and vip_id.
    @ApiOperation(value = "发送商品日志", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/saveLog", method = RequestMethod.POST)
    public DataResponse saveLog(@RequestBody DataRequest dataRequest) {

        return productService.saveLog(dataRequest);
    }

    // Reads one product straight from ProductRedisUtils and never touches ProductService, so the
    // answer reflects only what the cache helper returns.
    @ApiOperation(value = "查询单个商品", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/getProduct", method = RequestMethod.POST)
    public DataResponse getProduct(@RequestBody DataRequest dataRequest) {

        // Snake_case key, as in /getProduct/v2; fastjson's getString yields null for a missing
        // key, and that null is passed to the lookup as is.
        String product_id = dataRequest.getData().getString("product_id");

        // Passes false as the second argument; the result is wrapped as is, with no null check,
        // unlike the getProductAuth lookup in /getProduct/v2.
        Map<String, Object> map = productRedisUtils.getProduct(product_id, false);
        JSONObject object = new JSONObject();
        // Clients read the product under data.info; /getProduct/v2 uses the same key, so one
        // parser serves both.
        object.put("info", map);
        // Reports code "0" and SUCCESS unconditionally, whatever the lookup returned.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);

    }

    // Single-product query delegated to ProductService.query; /queryOneV2, /queryOneV3 and
    // /queryOneV4 route to queryV2, queryV3 and queryV4 respectively.
    @ApiOperation(value = "查询单个商品返回条码和规格", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryOne", method = RequestMethod.POST)
    public DataResponse query(@RequestBody DataRequest dataRequest) {

        return productService.query(dataRequest);
    }// end query

    // Differs from /queryOne only in the service method it calls.
    @ApiOperation(value = "查询单个商品返回条码和规格", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryOneV2", method = RequestMethod.POST)
    public DataResponse queryV2(@RequestBody DataRequest dataRequest) {

        return productService.queryV2(dataRequest);
    }// end query

    // Returns a product from the cache, optionally overlaid with activity data. It fetches the
    // product via getProductAuth and fails fast if that returns nothing. When activity_id is given
    // and the activity's status is "1", it copies the activity's entry for this product over the
    // map and adds sales counts for seckill activities. Finally it attaches the whole activity
    // under "activity".
    @ApiOperation(value = "查询单个商品", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/getProduct/v2", method = RequestMethod.POST)
    public DataResponse getProductv2(@RequestBody DataRequest dataRequest) {
        // This id is both the cache key and the value matched against each activity entry's
        // product_id below.
        String product_id = dataRequest.getData().getString("product_id");
        // Optional; when StringUtils.isNotNull rejects it, the product is returned without any
        // activity lookup.
        String activity_id = dataRequest.getData().getString("activity_id");

        // Uses getProductAuth rather than getProduct(id, false), and a null result from it is
        // treated as a product taken off sale.
        Map<String, Object> map = productRedisUtils.getProductAuth(product_id);
        // A null map is the only failure this handler reports; it answers code "-1" and FAILED
        // with the off-sale message instead of an empty info.
        if (map == null) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("商品已下架");
        }

        if (StringUtils.isNotNull(activity_id)) {
            JSONObject object_act = new JSONObject();
            object_act.put("activity_id", activity_id);
            // Remote call by path through UiAgent; only the reply's "info" object is used, and a
            // missing info gives null, which the next check treats as no activity.
            JSONObject activity = uiAgent
                    .getData(object_act, "management/activity/mob/getActivityById")
                    .getJSONObject("info");
            // Activity fields are applied only when activity_status is the string "1"; any other
            // status, or no activity, leaves the product untouched and adds no "activity" key.
            if (activity != null && "1".equals(activity.getString("activity_status"))) {
                String activity_type = activity.getString("activity_type");

                // An activity without a products entry still gets past the status check: the
                // product keeps its own fields, but the activity is still attached below.
                if (StringUtils.isNotNull(activity.get("products"))) {
                    JSONArray products = activity.getJSONArray("products");
                    // Linear scan for the entry whose product_id equals the requested id; only the
                    // first match is used because of the break below.
                    for (int j = 0; j < products.size(); j++) {
                        if (product_id.equals(products.getJSONObject(j).getString("product_id"))) {
                            JSONObject product = products.getJSONObject(j);
                            // Every other key of the matched entry overwrites the same key in the
                            // product map, while product_id and product_name stay as cached.
                            // Example: an entry {product_id: A, product_name: N, k: 2} merged into
                            // a map holding k: 5 sets k to 2 and keeps the map's own id and name.
                            for (String key : product.keySet()) {
                                if (!key.equals("product_id") && !key.equals("product_name")) {
                                    map.put(key, product.get(key));
                                }
                            }

                            // Only seckill activities fetch sales counts; other types keep
                            // whatever the activity entry supplied.
                            if (activity_type.equals("seckill")) {
                                // The sales call receives a one-element products array holding
                                // just the matched entry, plus the activity id.
                                JSONArray products1 = new JSONArray();
                                products1.add(products.getJSONObject(j));
                                JSONObject param = new JSONObject();
                                param.put("products", products1);
                                param.put("activity_id", activity_id);
                                // The reply's "info" array replaces products1, so the variable
                                // that carried the request now holds the sales results.
                                products1 = uiAgent
                                        .getData(param, "/management/activity/mob/getSeckillSales")
                                        .getJSONArray("info");
                                // Each element overwrites num_sales, so if several come back the
                                // last one wins; an empty array leaves whatever num_sales the
                                // activity entry already copied in, if any.
                                for (int i = 0; i < products1.size(); i++) {
                                    map.put("num_sales", products1.getJSONObject(i).getInteger("num_sales"));
                                }
                            }
                            // Stops at the first matching entry, so later entries with the same
                            // product_id in the activity are ignored.
                            break;
                        }
                    }
                }

                // Attached whenever the status check passed, whether or not this product was found
                // among the activity's products; the full activity object, products array
                // included, goes into the response.
                map.put("activity", activity);
            }
        }

        JSONObject object = new JSONObject();
        object.put("info", map);
        // The success path returns the possibly merged map under "info", the same shape as
        // /getProduct.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);

    }

    // Stock sync is delegated to ProductService.syncStock; nothing is read or checked here.
    @ApiOperation(value = "同步商品", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/syncStock", method = RequestMethod.POST)
    public DataResponse syncStock(@RequestBody DataRequest dataRequest) {

        return productService.syncStock(dataRequest);
    }// end query

    // Puts a product on sale through ProductService.onSale; /offSale is its counterpart.
    @ApiOperation(value = "上架", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/onSale", method = RequestMethod.POST)
    public DataResponse onSale(@RequestBody DataRequest dataRequest) {

        return productService.onSale(dataRequest);
    }// end query

    // Counterpart of /onSale, delegated the same way to ProductService.offSale.
    @ApiOperation(value = "下架", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/offSale", method = RequestMethod.POST)
    public DataResponse offSale(@RequestBody DataRequest dataRequest) {

        return productService.offSale(dataRequest);
    }// end offSale

    // Looks up a SKU together with its spec names through ProductService.getSkuById.
    @ApiOperation(value = "获取sku信息包含规格名称", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/getSkuById", method = RequestMethod.POST)
    public DataResponse getSkuById(@RequestBody DataRequest dataRequest) {
        return productService.getSkuById(dataRequest);
    }// end getSkuById

    // Returns a fixed catalogue of two product kinds, mini-program (type mp) then offline store
    // (type corp), whose content does not depend on the request body.
    @ApiOperation(value = "商品种类列表", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/classifyingList", method = RequestMethod.POST)
    public DataResponse classifyingList(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        data.getString("user_id");
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        object.put("name", "小程序商品");
        object.put("type", "mp");
        array.add(object);

        JSONObject object1 = new JSONObject();
        object1.put("name", "线下门店商品");
        object1.put("type", "corp");
        array.add(object1);

        // data is reassigned to a fresh object, so the response carries only the list and none of
        // the request's fields.
        data = new JSONObject();
        data.put("list", array);

        DataResponse dataResponse = new DataResponse();
        // Code "0" and SUCCESS are returned unconditionally.
        dataResponse.setData(data).setCode("0").setStatus(Status.SUCCESS);
        return dataResponse;
    }// end classifyingList

    // Price check delegated to ProductService.checkProductPrice; the verdict and its response
    // codes come from there.
    @ApiOperation(value = "校验商品价格是否合理", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/checkProductPrice", method = RequestMethod.POST)
    public DataResponse checkProductPrice(@RequestBody DataRequest dataRequest) {
        return productService.checkProductPrice(dataRequest);
    }

    // Share records for offline products, delegated to ProductService.getProductShareLog.
    @ApiOperation(value = "获取线下商品分享记录", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/getProductShareLog", method = RequestMethod.POST)
    public DataResponse getProductShareLog(@RequestBody DataRequest dataRequest) {

        return productService.getProductShareLog(dataRequest);
    }

    /**
     * 获取商品的剩余库存
     */
    @ApiOperation(value = "获取商品剩余库存", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/getSkuLastStock", method = RequestMethod.POST)
    public DataResponse getSkuLastStock(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        // Keys here are camelCase productId and skuId, unlike the snake_case product_id read by
        // the other handlers; a request that sends product_id gets a null id here.
        String productId = data.getString("productId");
        String skuId = data.getString("skuId");
        // 获取商品剩余库存
        String lastStock = productService.getSkuLastStock(skuId, productId);
        // Debug trace of the product id and the stock the service returned; the SKU id is not
        // logged.
        log.debug(" =======getSkuLastStock===：productId:" + productId + "===:" + lastStock);
        // The response echoes both ids as read, next to lastStock, which is passed through as the
        // service's string without parsing.
        JSONObject result = new JSONObject();
        result.put("productId", productId);
        result.put("skuId", skuId);
        result.put("lastStock", lastStock);
        // Always code "0" and SUCCESS; any sign of a missing SKU can only come through the
        // lastStock value itself.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(result);
    }

    /**
     * 设置商品库存
     */
    @ApiOperation(value = "设置商品库存", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/setSkuStock", method = RequestMethod.POST)
    public DataResponse setSkuStock(@RequestBody DataRequest dataRequest) {

        // Stock writes are delegated whole, while /getSkuLastStock reads the remaining stock
        // through a different service method.
        return productService.setSkuStock(dataRequest);
    }

    // Product group query through ProductService.queryProductGroupInfo; its sample body is the
    // same paged example as /query.
    @ApiOperation(value = "查询", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryProductGroupInfo", method = RequestMethod.POST)
    public DataResponse queryProductGroupInfo(@RequestBody DataRequest dataRequest) {

        return productService.queryProductGroupInfo(dataRequest);
    }// end query

    // Fetches one product group through ProductService.queryProductGroupById.
    @ApiOperation(value = "查询", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryProductGroupById", method = RequestMethod.POST)
    public DataResponse queryProductGroupById(@RequestBody DataRequest dataRequest) {

        return productService.queryProductGroupById(dataRequest);
    }// end query

    // Third single-product variant, routed to ProductService.queryV3.
    @ApiOperation(value = "查询单个商品返回条码和规格", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryOneV3", method = RequestMethod.POST)
    public DataResponse queryV3(@RequestBody DataRequest dataRequest) {

        return productService.queryV3(dataRequest);
    }// end query

    // Fourth single-product variant, routed to ProductService.queryV4.
    @ApiOperation(value = "查询单个商品返回条码和规格", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryOneV4", method = RequestMethod.POST)
    public DataResponse queryV4(@RequestBody DataRequest dataRequest) {

        return productService.queryV4(dataRequest);
    }// end query

    // Spec query through ProductService.querySku; unlike most handlers it is also marked with
    // @WebLog and a description.
    @ApiOperation(value = "查询商品规格", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/querySku", method = RequestMethod.POST)
    @WebLog(description = "查询商品规格")
    public DataResponse querySku(@RequestBody DataRequest dataRequest) {

        return productService.querySku(dataRequest);
    }// end query

    // Spec stock query through ProductService.queryStock, also marked with @WebLog.
    @ApiOperation(value = "查询商品规格库存", notes = "测试参数<br>" + "{ \n<br>\"access_key\": \"string\", \n"
            + "<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," + "\n<br>\"id\": \"string\", \n"
            + "<br>\"method\": \"string\", \n" + "<br>\"sign\": \"string\", \n" + "<br>\"source\": \"WHALE\", \n"
            + "<br>\"timestamp\": \"string\" \n" + "<br>}")
    @RequestMapping(value = "/queryStock", method = RequestMethod.POST)
    @WebLog(description = "查询商品规格库存")
    public DataResponse queryStock(@RequestBody DataRequest dataRequest) {

        return productService.queryStock(dataRequest);
    }// end query
    
    
}// end ProductController
