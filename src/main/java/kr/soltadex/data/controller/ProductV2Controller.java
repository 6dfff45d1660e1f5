/*
 * Exposes product operations over HTTP under /product/v2. Each handler accepts a POST whose JSON
 * body binds to a DataRequest, and returns the DataResponse from one ProductService method
 * unchanged. The controller holds no state beyond the injected service and performs no checks of
 * its own, so validation, paging and error handling all happen in the service. The handlers are
 * independent of one another and need no call order. The ApiOperation notes hold sample request
 * bodies for the Swagger UI only and have no effect at runtime.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.ProductService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Swagger groups every endpoint here under the product tag. RefreshScope makes Spring Cloud
 * rebuild this bean after a configuration refresh event, so requests after a refresh are served by
 * a new instance with a freshly injected service.
 */
@Api(value = "商品管理", description = "商品管理", tags = {"product"})
@RestController
@RefreshScope
@RequestMapping("/product/v2")
public class ProductV2Controller {

    // Injected by the container after construction rather than through a constructor. An instance
    // created with new outside Spring has a null service, and every handler would then throw
    // NullPointerException. The field is package-private, so tests in the same package can assign
    // a stub directly.
    @Autowired
    ProductService productService;

    // The sample body shows the envelope shared by every endpoint here: access_key, id, method,
    // sign, source and timestamp alongside a data object. For create, data carries the product
    // fields: price and quantity are sent as strings, and images, links and description entries
    // are arrays of objects.
    @ApiOperation(value = "新增", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n" +
            "    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n" +
            "    \"pay_type\" : \"0:不限 1：仅限在线支付 2：仅限现货交易\",\n" +
            "    \"product_name\" : \"棒球服\",\n" +
            "    \"product_price\" : \"259\",\n" +
            "    \"product_num\" : \"1\",\n" +
            "    \"product_image_url\" : [ \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_url\" : [ \n" +
            "        {\n" +
            "            \"url\" : \"https://www.baidu.com/\",\n" +
            "            \"title\" : \"百度\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_description\" : [ \n" +
            "        {\n" +
            "            \"title\" : \"短款上衣\",\n" +
            "            \"content\" : \"秋季新款 时尚棒球服\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"多色可选\",\n" +
            "            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"时尚\",\n" +
            "            \"content\" : \"热卖新品  赶紧抢购吧\"\n" +
            "        }\n" +
            "    ]\n" +
            "},\n<br>" +
            "\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@RequestBody DataRequest dataRequest) {
        // Passes the whole envelope, not just its data part, to the service, so any parsing or
        // checking of the envelope happens there.
        return this.productService.add(dataRequest);
    }

    // The sample data for removal names the product by id together with user_id and team_id.
    @ApiOperation(value = "删除", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"\"team_id\":\"123213\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        // The remove path maps to the service method del. The controller does not look the product
        // up first, so the outcome for an unknown id comes entirely from the service.
        return this.productService.del(dataRequest);
    }

    // Same payload as create, except that data also carries id to identify the product being
    // changed.
    @ApiOperation(value = "修改", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n" +
            "    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n" +
            "    \"id\" : \"5a4ca2d3c2a3fa64f9d\",\n" +
            "    \"product_name\" : \"棒球服\",\n" +
            "    \"product_price\" : \"259\",\n" +
            "    \"product_num\" : \"1\",\n" +
            "    \"product_image_url\" : [ \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_url\" : [ \n" +
            "        {\n" +
            "            \"url\" : \"https://www.baidu.com/\",\n" +
            "            \"title\" : \"百度\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_description\" : [ \n" +
            "        {\n" +
            "            \"title\" : \"短款上衣\",\n" +
            "            \"content\" : \"秋季新款 时尚棒球服\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"多色可选\",\n" +
            "            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"时尚\",\n" +
            "            \"content\" : \"热卖新品  赶紧抢购吧\"\n" +
            "        }\n" +
            "    ]\n" +
            "},\n<br>" +
            "\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest) {
        // No merging of partial fields happens here, so ProductService.mod decides whether fields
        // absent from data are kept or cleared.
        return this.productService.mod(dataRequest);
    }

    // Listing takes user_id and id plus paging values page_size and page_num, sent as strings in
    // the sample, for example page_size 10 with page_num 0.
    @ApiOperation(value = "查询", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse queryList(@RequestBody DataRequest dataRequest) {
        // The Java method name differs from the /query path. Clients depend only on the path, so
        // renaming the method is harmless, but changing the mapping value breaks them.
        return this.productService.queryList(dataRequest);
    }

    // Search adds product_name to the same user_id and paging fields that the listing endpoint
    // takes.
    @ApiOperation(value = "搜索", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"product_name\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    public DataResponse search(@RequestBody DataRequest dataRequest) {
        // Routed to ProductService.search, separately from queryList, so a change to one does not
        // alter the other endpoint.
        return this.productService.search(dataRequest);
    }

    // Records a product log entry that links product_id, user_id and vip_id, per the sample body.
    @ApiOperation(value = "发送商品日志", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}")
    @RequestMapping(value = "/saveLog", method = RequestMethod.POST)
    public DataResponse saveLog(@RequestBody DataRequest dataRequest) {
        // Whatever the returned DataResponse holds on success or failure is built by
        // ProductService.saveLog.
        return this.productService.saveLog(dataRequest);
    }

    // Shares the search endpoint's label in Swagger, so only the path tells them apart. The sample
    // asks for one product's summary by user_id and product_id.
    @ApiOperation(value = "搜索", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n" +
            ",\"product_id\":\"10\"\n<br>}<br>}")
    @RequestMapping(value = "/queryProductSimpleInfo", method = RequestMethod.POST)
    public DataResponse queryProductSimpleInfo(@RequestBody DataRequest dataRequest) {
        return this.productService.queryProductSimpleInfo(dataRequest);
    }

    // Same label again. Here the sample data names no product, only user_id.
    @ApiOperation(value = "搜索", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n"
            + "<br>}<br>}")
    @RequestMapping(value = "/queryMyProductSimpleInfo", method = RequestMethod.POST)
    public DataResponse queryMyProductSimpleInfo(@RequestBody DataRequest dataRequest) {
        // Delegates to a separate service method from queryProductSimpleInfo, so the two summary
        // endpoints can return different shapes.
        return this.productService.queryMyProductSimpleInfo(dataRequest);
    }

    // Fetches filter options, keyed in the sample by user_id and corp_code.
    @ApiOperation(value = "查询筛选条件", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n"
             + ",\"corp_code\":\"C10055\"\n<br>}<br>}")
    @RequestMapping(value = "/queryProductFilter", method = RequestMethod.POST)
    public DataResponse queryMode(@RequestBody DataRequest dataRequest) {
        // The handler is named queryMode after the service method it calls, while its path is
        // /queryProductFilter.
        return this.productService.queryMode(dataRequest);
    }
	
	// Documented with the same label and sample body as the filter endpoint above.
	@ApiOperation(value = "查询筛选条件", notes = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n"
             + ",\"corp_code\":\"C10055\"\n<br>}<br>}")
    @RequestMapping(value = "/queryNewProductFilter", method = RequestMethod.POST)
    public DataResponse queryNewProductFilter(@RequestBody DataRequest dataRequest) {
        // Calls the same ProductService.queryMode as /queryProductFilter, so both paths return
        // identical responses for identical requests, and any change to queryMode affects both.
        return this.productService.queryMode(dataRequest);
    }
}
