/*
 * Routes product category operations under /product/category to CategoryService. These cover
 * create, remove, modify, single and list queries, a lookup of a category's own and parent names,
 * and a regrouping call. Each handler is a one-line pass-through of the whole DataRequest, so the
 * service alone decides request shape, validation and response content. The Swagger notes strings
 * are samples shown on the API page and do not affect binding. The only shared state is the
 * injected service, and no endpoint depends on another being called first.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.CategoryService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商品分类管理 Controller
 *
 */
@Api(value = "商品分类管理", description = "商品分类管理", tags = "productCategory")
@RestController
@RefreshScope
@RequestMapping("/product/category")
public class ProductCategoryController {


    /**
     * Injected by type into a package-private field; CategoryService is the sole collaborator for
     * every endpoint in this controller, so a change to its method names must be mirrored in each
     * handler.
     */
    @Autowired
    CategoryService categoryService;

    /**
     * The notes build a multi-line sample body with a user id, pay_type (0 any, 1 online payment
     * only, 2 spot trade only), name, price, count, and lists of image paths, links and titled
     * description entries; it is display text only and is not used for validation.
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\":  {\n" +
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
            "},\n" +
            "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", " +
            "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Create maps to the service's save method rather than one named create, and the result is
        // returned without wrapping, so errors surface as the service reports them in the
        // DataResponse or as thrown exceptions.
        return categoryService.save(dataRequest);
    }

    /**
     * 商品分类删除
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"" +
            "\"team_id\":\"123213\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Deletion is keyed by data.id, with user_id and team_id also present in the sample; how
        // the service uses those extra ids, for example to scope the delete, is decided there.
        return categoryService.del(dataRequest);
    }

    /**
     * 商品分类修改
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\":  {\n" +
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
            "},\n" +
            "<br>\"id\": \"string\", " + "\n<br>\"method\": \"string\", " +
            "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // The /mod path calls the service's modify method; its sample matches the create sample
        // plus an id field that identifies which record to change, and it omits pay_type.
        return categoryService.modify(dataRequest);
    }

    /**
     * 查询单个
     */
    @ApiOperation(value = "查询单个", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/queryOne", method = RequestMethod.POST)
    public DataResponse queryOne(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Single lookup maps to queryOne, and its sample keys are product_id, user_id and vip_id
        // rather than id, so callers must follow the service's field names, not those of the other
        // endpoints.
        return categoryService.queryOne(dataRequest);
    }


    /**
     * 查询
     */

    @ApiOperation(value = "查询", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    public DataResponse queryList(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // List query with page_size and page_num in data, the sample starting at page_num 0; the
        // sample also carries an id, which the service may use to narrow the list.
        return categoryService.queryList(dataRequest);
    }

    /**
     * 查询上级与本级名称
     */

    @ApiOperation(value = "查询上级与本级名称", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/queryCategoryName", method = RequestMethod.POST)
    public DataResponse queryCategoryName(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Documented as returning the names of a category and of the level above it; the sample
        // takes the same data fields as the list query, and the service decides which of them it
        // reads.
        return categoryService.queryCategoryName(dataRequest);
    }


    /**
     * 分组管理修改
     */
    @ApiOperation(value = "分组管理修改", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"content\":\"[{:},{}]\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/modLevel", method = RequestMethod.POST)
    public DataResponse modLevel(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Uses the same data.content convention as the material group regrouping endpoint, a JSON
        // array sent as a string, but the parsing and saving of the new levels are done by
        // CategoryService.
        return categoryService.modLevel(dataRequest);
    }

}
