/*
 * Exposes team-product operations as POST endpoints under /teamProduct. Each endpoint takes the
 * same DataRequest envelope (id, method, sign, source, timestamp, access_key, plus a per-operation
 * data object, as the sample bodies in the notes show). Eighteen handlers pass that request
 * straight to TeamProductService and return its DataResponse unchanged. The last two unpack fields
 * from data themselves, call typed service methods and build a success response. This class checks
 * no field itself, and its only state is the injected service.
 */
package kr.soltadex.data.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.TeamProductService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Groups every endpoint here under the Swagger tag "teamProduct", so they appear together in the
 * generated API docs.
 */
@Api(value ="团队商品管理",description = "团队商品管理",tags = "teamProduct")
@RestController
@RequestMapping("/teamProduct")
public class TeamProductController {
    /**
     * Field injection: Spring sets this after construction, and every handler dereferences it, so
     * an instance created with new outside the container would fail on its first call.
     */
    @Autowired
    TeamProductService teamProductService;



    /**
     * The notes document product_ids as one comma-separated string plus an is_all flag; the
     * controller forwards the body untouched, so reading those fields is entirely up to
     * TeamProductService.publish.
     */
    @ApiOperation(value = "发布商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"from_team_id\": \"来源团队主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"is_all\": \"Y\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/publish", method = RequestMethod.POST)
    public DataResponse createTeamProduct(@RequestBody DataRequest dataRequest) {
        return teamProductService.publish(dataRequest);
    }
    /**
     * Differs from /publish only in the service method called and in the documented shape of
     * product_ids. Here it is an array of objects, each pairing a product_id with a
     * from_team_product_id and a payment_account_id, so per-product source and payment account
     * travel in one call.
     */
    @ApiOperation(value = "发布商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"from_team_id\": \"来源团队主键\",<br>" +
            "\"product_ids\": [{\"product_id\":\"商品主键\",\"from_team_product_id\":\"上级团队的团队商品主键\",\"payment_account_id\":\"收款账户主键\"}]<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/publishV2", method = RequestMethod.POST)
    public DataResponse createTeamProductV2(@RequestBody DataRequest dataRequest) {
        return teamProductService.publishV2(dataRequest);
    }

    /**
     * Documented body lists the team, the acting user and comma-separated product_ids; everything
     * is interpreted by TeamProductService.remove.
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(@RequestBody DataRequest dataRequest) {
        return teamProductService.remove(dataRequest);
    }
    /**
     * Documented with the same data shape as /remove (team_id, user_id, product_ids); only the
     * service method differs.
     */
    @ApiOperation(value = "编辑", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@RequestBody DataRequest dataRequest){
        return teamProductService.mod(dataRequest);
    }

    /**
     * Applies the team_commission_rule_id from the body to every product listed in product_ids, as
     * documented; the controller just forwards the request.
     */
    @ApiOperation(value = "设置提成规则", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"team_commission_rule_id\": \"团队提成规则主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/setCommissionRule", method = RequestMethod.POST)
    public DataResponse setCommissionRule(@RequestBody DataRequest dataRequest){
        return teamProductService.setCommissionRule(dataRequest);
    }

    /**
     * The path string and handler name are matched literally, so clients must send exactly
     * "/teamProduct/updateSatus". The documented body carries a numeric status code and an
     * is_update_childteam flag alongside the product list.
     */
    @ApiOperation(value = "改变商品状态", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"is_update_childteam\": \"是否更新子团队\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"status\": \"团队商品状态 1：上级，2：下架\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/updateSatus", method = RequestMethod.POST)
    public DataResponse updateSatus(@RequestBody DataRequest dataRequest){
        return teamProductService.updateSatus(dataRequest);
    }


    /**
     * Documented to assign one payment_account_id to all listed product_ids in a single call.
     */
    @ApiOperation(value = "设置商品收款账户", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"0001商品,0002商品\",<br>" +
            "\"payment_account_id\": \"收款账户主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/setPaymentAccount", method = RequestMethod.POST)
    public DataResponse setPaymentAccount(@RequestBody DataRequest dataRequest){
        return teamProductService.setPaymentAccount(dataRequest);
    }

    /**
     * Paged listing; per the documented body, page_num and page_size are integers, and an empty
     * team_id or empty status is the documented way to ask for the user's own products or for
     * every status.
     */
    @ApiOperation(value = "团队商品列表", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键  若查询我的商品，值为空\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"status\": \"团队商品状态 1：上架，2：下架，全部为空\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/query",method = RequestMethod.POST)
    public DataResponse query(@RequestBody DataRequest dataRequest){
        return teamProductService.query(dataRequest);
    }


    /**
     * The documented body carries a single id inside data, the team-product key, not the
     * envelope's own id field.
     */
    @ApiOperation(value = "查询团队商品价格 库存", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"id\": \"团队商品ID<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/queryPriceStock",method = RequestMethod.POST)
    public DataResponse queryPriceStock(@RequestBody DataRequest dataRequest){
        return teamProductService.queryPriceStock(dataRequest);
    }


    /**
     * Per the documented body, corp_code and team_id are meant to be mutually exclusive or both
     * absent; nothing here enforces that, so the check, if any, lies in queryStockLog.
     */
    @ApiOperation(value = "查询团队库存调整记录", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"corp_code\": \"和team_id只能存在一个,或者都没有\",<br>" +
            "\"team_id\": \"\",<br>" +
            "\"product_id\": \"商品id\",<br>" +
            "\"sku_id\": \"skuid\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"page_num\": \"\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/queryStockLog",method = RequestMethod.POST)
    public DataResponse queryStockLog(@RequestBody DataRequest dataRequest){
        return teamProductService.queryStockLog(dataRequest);
    }


    /**
     * Same documented body as /queryPriceStock: one team-product id inside data.
     */
    @ApiOperation(value = "团队单个团队商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"id\": \"团队商品ID<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/querySingle",method = RequestMethod.POST)
    public DataResponse querySingle(@RequestBody DataRequest dataRequest){
        return teamProductService.querySingle(dataRequest);
    }

    /**
     * The type field selects which product source is listed (team, user or corp products);
     * corp_code is documented as required for the corp case, and pay_type takes 0, 1 or 2 to
     * filter by payment mode.
     */
    @ApiOperation(value = "选择商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"type\": \" team_product：团队商品，user_product：用户商品,corp_product:企业商品\",<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键  若查询我的商品，值为空\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"corp_code\": \"企业编号，查看企业商品时必填\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"pay_type\": \"0:不限 1：仅限在线支付 2：仅限现货交易\",<br>" +
            "\"join_team_id\": \"即将加入商品的团队主键  可为空\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/choose",method = RequestMethod.POST)
    public DataResponse choose(@RequestBody DataRequest dataRequest){
        return teamProductService.choose(dataRequest);
    }

    /**
     * Documented with exactly the same body as /choose; the only difference in this controller is
     * that it calls choosev2 instead of choose.
     */
    @ApiOperation(value = "选择商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"type\": \" team_product：团队商品，user_product：用户商品,corp_product:企业商品\",<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键  若查询我的商品，值为空\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"corp_code\": \"企业编号，查看企业商品时必填\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"pay_type\": \"0:不限 1：仅限在线支付 2：仅限现货交易\",<br>" +
            "\"join_team_id\": \"即将加入商品的团队主键  可为空\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/chooseV2",method = RequestMethod.POST)
    public DataResponse choosev2(@RequestBody DataRequest dataRequest){
        return teamProductService.choosev2(dataRequest);
    }

    /**
     * Paged list keyed only by user_id; no team_id appears in the documented body.
     */
    @ApiOperation(value = "商品库首页", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"user_id\": \"用户主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/teamList",method = RequestMethod.POST)
    public DataResponse teamList(@RequestBody DataRequest dataRequest) {
        return teamProductService.teamList(dataRequest);
    }

    /**
     * Documented to update a product's name and trade_type for a given product_id on behalf of
     * user_id.
     */
    @ApiOperation(value = "更新商品信息", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"product_name\": \"商品名称\",<br>" +
            "\"trade_type\": \"是否在线支付\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/updateProduct",method = RequestMethod.POST)
    public DataResponse updateProduct(@RequestBody DataRequest dataRequest) {
        return teamProductService.updateProduct(dataRequest);
    }

    /**
     * Here product_ids, parent_team_ids and child_team_ids are documented as JSON arrays rather
     * than comma-separated strings, and is_add is a Y/N flag; the service receives the raw request
     * and parses them.
     */
    @ApiOperation(value = "修复团队商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"is_add\": \"Y/N，是否上架商品\",<br>" +
            "\"product_ids\": \"[\"商品1主键\",\"商品2主键\"]\",<br>" +
            "\"parent_team_ids\": \"[\"父团队1主键\",\"父团队2主键\"]\",<br>" +
            "\"child_team_ids\": \"[\"子团队1主键\",\"子团队2主键\"]\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/repairTeamProduct",method = RequestMethod.POST)
    public DataResponse repairTeamProduct(@RequestBody DataRequest request) {
        return teamProductService.repairTeamProduct(request);
    }

    /**
     * child_team_ids is documented as a nested array (an array of arrays), unlike the flat
     * parent_team_ids; the request is forwarded as-is.
     */
    @ApiOperation(value = "修复团队商品提成规则", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"product_ids\": \"[\"商品1主键\",\"商品2主键\"]\",<br>" +
            "\"parent_team_ids\": [\"父团队1主键\",\"父团队2主键\"],<br>" +
            "\"child_team_ids\": [[\"子团队1主键\",\"子团队2主键\"]]<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/batchSetTeamProductCommissionRule",method = RequestMethod.POST)
    public DataResponse batchSetTeamProductCommissionRule(@RequestBody DataRequest request) {
        return teamProductService.batchSetTeamProductCommissionRule(request);
    }

    /**
     * Paged lookup filtered by team_id, product_id, search_value and a Y/N trade_type, as
     * documented; delegated unchanged.
     */
    @ApiOperation(value = "web端用获取团队商品", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"trade_type\": \"是否在线支付 Y/N\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/getTeamProduct", method = RequestMethod.POST)
    public DataResponse getTeamProduct(@RequestBody DataRequest request) {
        return teamProductService.getTeamProduct(request);
    }

    /**
     * Unlike the endpoints above, this handler pulls individual fields out of data and calls a
     * typed service method, then builds the response itself.
     */
    @ApiOperation(value = "获取团队商品价格", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"trade_type\": \"是否在线支付 Y/N\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/getTeamSkuPrice", method = RequestMethod.POST)
    public DataResponse getTeamSkuPrice(@RequestBody DataRequest request) {
        JSONObject data = request.getData();
        // fastjson's getString returns null for an absent key, so missing team_id, product_id or
        // sku_id reach the service as null rather than failing here.
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        String sku_id = data.getString("sku_id");
        // Optional nested object; getJSONObject yields null when the key is absent, and that null
        // is passed on to the service unchanged.
        JSONObject team_product = data.getJSONObject("team_product");
        // The service returns the price as a String, not a number, and the handler places it in
        // the response as that same String.
        String price = teamProductService.getTeamSkuPrice(team_id, product_id, sku_id, team_product);
        JSONObject jsonObject = new JSONObject();
        // Wraps the bare price under one key, so a returned "12.50" reaches the client as data
        // {"team_sku_price":"12.50"}.
        jsonObject.put("team_sku_price", price);
        // Code "0" and SUCCESS are set on every normal return; if the service throws, the
        // exception propagates out of this method and no DataResponse is built here.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @ApiOperation(value = "获取团队商品库存", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"int 页码\",<br>" +
            "\"page_size\": \"int 每页显示数\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"product_id\": \"商品主键\",<br>" +
            "\"search_value\": \"搜索值\",<br>" +
            "\"trade_type\": \"是否在线支付 Y/N\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/getTeamSkuStock", method = RequestMethod.POST)
    public DataResponse getTeamSkuStock(@RequestBody DataRequest request) {
        // Reads the same four data fields as getTeamSkuPrice, with the same null-on-missing
        // behaviour from fastjson.
        JSONObject data = request.getData();
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        String sku_id = data.getString("sku_id");
        JSONObject team_product = data.getJSONObject("team_product");
        // The stock result is already a JSONObject, so unlike the price endpoint it is not wrapped
        // under a key.
        JSONObject stock = teamProductService.getTeamSkuStock(team_id, product_id, sku_id, team_product);
        // The service's JSONObject becomes the response data directly; whatever keys it holds are
        // what the client sees, with code "0" and SUCCESS as above.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(stock);
    }

}
