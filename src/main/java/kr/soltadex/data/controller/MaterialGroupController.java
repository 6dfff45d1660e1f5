/*
 * Exposes material group operations as POST endpoints under /materialGroup. Each endpoint hands
 * the whole DataRequest envelope to the MaterialGroupService bean named materialGroupServiceImpl
 * and returns that service's DataResponse as is. The controller keeps no state besides the
 * injected service and imposes no call order. It does no checking of access_key, sign, timestamp
 * or the data fields itself. The Swagger annotations only document the endpoints, with each notes
 * string showing a sample request body on the API page. @RefreshScope lets Spring Cloud rebuild
 * the bean when configuration is refreshed.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.MaterialGroupService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 素材组管理 Controller
 *
 */
@Api(value = "素材组管理", description = "素材组管理", tags = "materialGroup")
@RestController
@RefreshScope
@RequestMapping("/materialGroup")
public class MaterialGroupController {

    @Autowired
    @Qualifier("materialGroupServiceImpl")
    MaterialGroupService materialGroupService;

    /**
     * The notes string joins HTML line breaks into a sample envelope for Swagger UI, where for
     * create the data object carries user_id, image_url, cover_color and material_group_name;
     * editing it changes only the docs, not what the endpoint binds.
     */
    @ApiOperation(value = "新增", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00010\",\"image_url\":\"00010\",\n" +
            "\"cover_color\":1,\n" +
            "\"material_group_name\":\"素材组名\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public DataResponse create(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Create maps to the service's add method, and the controller adds no wrapping or
        // exception handling, so any exception thrown by the service reaches Spring's own error
        // handling.
        return materialGroupService.add(dataRequest);
    }


    /**
     * 素材组删除
     */
    @ApiOperation(value = "删除", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"id\":\"00001\"" +
            "\"group_id\":\"00001\"" +
            "\"team_id\":\"00001\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public DataResponse remove(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Delete maps to the service's del method; the sample data lists user_id, id, group_id and
        // team_id, and which of these are required is decided in the service, not here.
        return materialGroupService.del(dataRequest);
    }

    /**
     * 素材组修改
     */
    @ApiOperation(value = "修改", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"id\":\"00001\",\"material_group_name\":\"素材组名\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    public DataResponse mod(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // The sample documents only id and material_group_name for an update, but the full request
        // is still forwarded, so the service sees any other fields a caller sends.
        return materialGroupService.mod(dataRequest);
    }

    /**
     * 素材组分组管理修改
     */
    @ApiOperation(value = "分组管理修改", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"content\":\"[{:},{}]\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/modLevel", method = RequestMethod.POST)
    public DataResponse modLevel(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Regrouping takes its input from data.content, documented as a JSON array held in a
        // string, so the new grouping arrives as serialized text rather than as nested objects.
        return materialGroupService.modLevel(dataRequest);
    }

    /**
     * 查询详情
     */
    @ApiOperation(value = "查询详情", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"id\":\"00001\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/queryDetail", method = RequestMethod.POST)
    public DataResponse queryDetail(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // The /queryDetail path calls the service's query method, not one named after the path;
        // keep this pairing in step if either side is renamed.
        return materialGroupService.query(dataRequest);
    }

    /**
     * 查询
     */

    @ApiOperation(value = "查询", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    public DataResponse queryList(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // The /query path is the list call and maps to queryList; paging comes from page_size and
        // page_num in data, with the sample starting at page_num 0.
        return materialGroupService.queryList(dataRequest);
    }

    /**
     * 根据素材类型查询素材组
     */

    @ApiOperation(value = "根据素材类型查询素材组", notes = "测试参数<br>{ " + "\n<br>\"access_key\": \"string\", " + "\n<br>" +
            "\"data\": {\"user_id\":\"00001\",\"query_type\":\"user/corp\"" +
            ",\"material_type\": \"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"page_size\":\"10\",\"page_num\":\"0\"}," +
            "\n<br>\"id\": \"string\", " +
            "\n<br>\"method\": \"string\", " + "\n<br>\"sign\": \"string\", " + "\n<br>\"source\": \"WHALE\", " +
            "\n<br>\"timestamp\": \"string\" " + "\n<br>}")
    @RequestMapping(value = "/queryByMaterialType", method = RequestMethod.POST)
    public DataResponse queryByMaterialType(
            @org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // Filters groups by material_type, documented as 1 text, 2 image, 3 QR code and 4
        // composite, and by query_type of user or corp, alongside the same paging fields as
        // /query.
        return materialGroupService.queryByMaterialType(dataRequest);
    }


}
