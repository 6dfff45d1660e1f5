/*
 * Serves material endpoints under /material, each a POST whose JSON body is bound to a DataRequest
 * envelope and passed unchanged to one MaterialService method, whose DataResponse is returned as
 * is. The controller keeps no state besides the injected service and a logger, and does no checks
 * or parsing of its own; query, queryV2 and search also write the whole request to the info log.
 * The Swagger notes on each handler are sample payloads for the docs page, listing the envelope
 * fields and the keys expected under data.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.MaterialService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "素材管理", description = "素材管理", tags = "material")
@RestController
@RefreshScope
@RequestMapping(value = "/material")
public class MaterialController{

  private static final Logger log = LogManager.getLogger(MaterialController.class);

  /**
   * The qualifier selects the bean named materialServiceImpl; since the autowiring is required,
   * startup fails if no MaterialService bean has that name.
   */
  @Qualifier("materialServiceImpl")
  @Autowired
  MaterialService materialService;

  /**
   * The sample shows the keys create expects under data, with material_type coded 1 text, 2 image,
   * 3 QR code, 4 composite; the controller reads none of them, so any rule on these values lives
   * in the service.
   */
  @ApiOperation(value = "新增",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"material_theme\":\"默认素材{2}、用户素材{1}\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/create", method = RequestMethod.POST)
  public DataResponse create(@RequestBody DataRequest dataRequest) {
    // Creation is delegated to the service's add method.
    return materialService.add(dataRequest);
  }

  /**
   * Per the sample, a removal names the material by id together with user_id, group_id and
   * team_id.
   */
  @ApiOperation(value = "删除",notes ="测试参数<br>" +
      "{ \n<br>\"access_key\": \"string\", \n<br>"+
      "\"data\": {\"user_id\":\"00001\",\"id\":\"00001\"\"group_id\":\"00001\"\"team_id\":\"00001\"}," +
      "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
      "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/remove", method = RequestMethod.POST)
  public DataResponse remove(@RequestBody DataRequest dataRequest) {
    // Deletion goes to the service's del method.
    return materialService.del(dataRequest);
  }

  /**
   * Same data keys as create plus id, which picks the material to change.
   */
  @ApiOperation(value = "修改",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"material_theme\":\"默认素材、用户素材\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"id\":\"00001\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/mod", method = RequestMethod.POST)
  public DataResponse mod(@RequestBody DataRequest dataRequest) {
    // Changes go to the service's mod method.
    return materialService.mod(dataRequest);
  }

  /**
   * Fetches one material by user_id and id; note that this /queryDetail endpoint calls the
   * service's query method, while /query below calls queryList.
   */
  @ApiOperation(value = "查询单个素材",notes ="测试参数<br>" +
      "{ \n<br>\"access_key\": \"string\", \n<br>"+
      "\"data\": {\"user_id\":\"00001\",\"id\":\"00001\"}," +
      "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
      "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/queryDetail", method = RequestMethod.POST)
  public DataResponse queryDetail(@RequestBody DataRequest dataRequest) {
    return materialService.query(dataRequest);
  }

  /**
   * Paged listing: query_type is user or corp, and page_size and page_num come as strings, with
   * page_num 0 in the sample.
   */
  @ApiOperation(value = "查询",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"user_id\":\"00001\",\"query_type\":\"user/corp\",\"material_type\": \";素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"page_size\":\"10\",\"page_num\":\"0\",\"material_group_id\":\"00001\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/query", method = RequestMethod.POST)
  public DataResponse query(@RequestBody DataRequest dataRequest) {
      // String concatenation builds this message, calling the request's toString, even when the
      // info level is disabled.
      log.info("---dataRequest-query---"+dataRequest);
      // The listing itself comes from the service's queryList method.
      return materialService.queryList(dataRequest);
  }

  /**
   * Same notes and paging keys as /query; the only difference is the service method called.
   */
  @ApiOperation(value = "查询",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"user_id\":\"00001\",\"query_type\":\"user/corp\",\"material_type\": \";素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"page_size\":\"10\",\"page_num\":\"0\",\"material_group_id\":\"00001\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/queryV2", method = RequestMethod.POST)
  public DataResponse queryV2(@RequestBody DataRequest dataRequest) {
      // The log text is identical to /query's, so log lines from the two endpoints cannot be told
      // apart by message.
      log.info("---dataRequest-query---"+dataRequest);
      // Routes to queryListv2, the second version of the listing query.
      return materialService.queryListv2(dataRequest);
  }


  /**
   * Records that a material was sent, with material_id and a vip_id that the sample leaves empty.
   */
  @ApiOperation(value = "保存发送素材记录",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"user_id\":\"00001\",\"vip_id\":\"\",\"material_id\":\"00001\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/saveLog", method = RequestMethod.POST)
  public DataResponse saveLog(@RequestBody DataRequest dataRequest) {
    // Stored through the service's addVipMaterial method.
    return materialService.addVipMaterial(dataRequest);
  }

  /**
   * Name search with paging: material_name is the search text, with page_size and page_num as in
   * /query.
   */
  @ApiOperation(value = "搜索",notes ="测试参数<br>" +
      "{ \n<br>\"access_key\": \"string\", \n<br>"+
      "\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
      "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
      "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/search", method = RequestMethod.POST)
  public DataResponse search(@RequestBody DataRequest dataRequest) {
    // Logged the same way as the listing endpoints, with its own marker text.
    log.info("---dataRequest-search---"+dataRequest);
    return materialService.search(dataRequest);
  }

  /**
   * Syncs image-and-text material; its sample body matches the search sample, so the keys the
   * service truly needs are set in newsSynchronization.
   */
  @ApiOperation(value = "图文素材同步",notes ="测试参数<br>" +
      "{ \n<br>\"access_key\": \"string\", \n<br>"+
      "\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
      "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
      "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/newsSyn", method = RequestMethod.POST)
  public DataResponse newsSynchronization(@RequestBody DataRequest dataRequest) {
    // All the sync work happens in the service.
    return materialService.newsSynchronization(dataRequest);
  }

  /**
   * Fetches a single material; the sample body repeats the search sample rather than showing an
   * id.
   */
  @ApiOperation(value = "获取单个素材",notes ="测试参数<br>" +
      "{ \n<br>\"access_key\": \"string\", \n<br>"+
      "\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
      "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
      "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/getMaterial", method = RequestMethod.POST)
  public DataResponse getMaterial(@RequestBody DataRequest dataRequest) {
    // Resolved by the service's getMaterial method.
    return materialService.getMaterial(dataRequest);
  }


  /**
   * Same notes as /getMaterial; this endpoint differs only in calling getMaterialV2.
   */
  @ApiOperation(value = "获取单个素材",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/getMaterialV2", method = RequestMethod.POST)
  public DataResponse getMaterialV2(@RequestBody DataRequest dataRequest) {
    // Resolved by the service's getMaterialV2 method.
    return materialService.getMaterialV2(dataRequest);
  }




  /**
   * Returns the change log of materials; the sample again repeats the search keys, so the fields
   * used are set in getMaterialLog.
   */
  @ApiOperation(value = "获取素材修改日志",notes ="测试参数<br>" +
          "{ \n<br>\"access_key\": \"string\", \n<br>"+
          "\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
          "\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>" +
          "\"timestamp\": \"string\" \n<br>}")
  @RequestMapping(value = "/getMaterialLog", method = RequestMethod.POST)
  public DataResponse getMaterialLog(@RequestBody DataRequest dataRequest) {
      // The log lookup is done entirely by the service.
      return materialService.getMaterialLog(dataRequest);
  }

}
