/*
 * Exposes four POST endpoints under /data for team news. Each one binds the JSON request body to a
 * DataRequest, passes it straight to one TeamNewsService method, and returns that method's
 * DataResponse unchanged. The controller holds no state beyond the injected service and does no
 * validation, so all checking of the envelope fields and the nested data object happens in the
 * service.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.TeamNewsService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Swagger annotations only feed the generated API docs, where the tags value groups these four
 * operations together.
 */
@Api(value = "团队动态", description = "团队动态", tags = "news")
@RestController
@RequestMapping("/data")
public class TeamNewsController {

    /**
     * Spring injects this field, and it is the controller's only collaborator; each handler calls
     * exactly one of its methods.
     */
    @Autowired
    TeamNewsService teamNewsService;

    /**
     * The notes string is a sample request body rendered as HTML in the docs: envelope fields such
     * as sign and timestamp sit at the top level, while paging and key fields go inside data.
     */
    @ApiOperation(value = "获取动态(已测)", notes = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"team_id\": \"团队主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/teamNews/query", method = RequestMethod.POST)
    public DataResponse query(@RequestBody DataRequest request){
        // Whatever the service builds is returned as is, including any error response, and
        // exceptions thrown by the service are not caught here.
        return this.teamNewsService.query(request);
    }

    @ApiOperation(value = "首页获取动态(已测)", notes = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"team_id\": \"团队主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/indexNews/query", method = RequestMethod.POST)
    public DataResponse queryV2(@RequestBody DataRequest request){
        // The path /indexNews/query and the Java name queryV2 both lead to the service's
        // queryList, not to query.
        return this.teamNewsService.queryList(request);
    }

    @ApiOperation(value = "增加动态(已测)", notes = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"user_id\": \"用户主键\",<br>" +
            "\"team_id\": \"团队主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/teamNews/add", method = RequestMethod.POST)
    public DataResponse add(@RequestBody DataRequest request){
        return this.teamNewsService.add(request);
    }

    @ApiOperation(value = "首页获取动态列表(已测)", notes = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"page_num\": \"\",<br>" +
            "\"page_size\": \"\",<br>" +
            "\"id\": \"记录id\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/indexNews/queryItems", method = RequestMethod.POST)
    public DataResponse queryItems(@RequestBody DataRequest request){
        // Per its sample, the data object here carries a record id plus paging fields instead of
        // user and team ids.
        return this.teamNewsService.queryItems(request);
    }
}
