/*
 * Maps product spec operations under /product/spec onto SpecService, one service method per path.
 * Each handler forwards the whole DataRequest and returns the service's DataResponse. The class
 * carries no @Api annotation, and its @RequestMapping entries name no HTTP method, so Spring
 * matches each path for any method. Specs and their individual values are removed through separate
 * paths, and /sync accepts a list of specs from another platform.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.SpecService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商品规格
 *
 */
@RestController
@RefreshScope
@RequestMapping("/product/spec")
public class ProductSpecController {

    /**
     * Injected by type; every handler delegates to it and adds no logic of its own.
     */
    @Autowired
    SpecService specService;

    /**
     * Empty notes, so Swagger shows no sample body here; the expected data fields are defined only
     * by SpecService.create.
     */
    @ApiOperation(value = "新增", notes = "")
    @RequestMapping("/create")
    public DataResponse create(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.create(dataRequest);
    }

    /**
     * The edit path is /modify here, not /mod as in the other controllers.
     */
    @ApiOperation(value = "编辑", notes = "")
    @RequestMapping("/modify")
    public DataResponse modify(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.modify(dataRequest);
    }

    /**
     * The /queryList path calls the service's list method, so the Java method name, path and
     * service call all differ.
     */
    @ApiOperation(value = "列表", notes = "")
    @RequestMapping("/queryList")
    public DataResponse list(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.list(dataRequest);
    }


    /**
     * The /queryOne path maps to getSpecItem.
     */
    @ApiOperation(value = "获取规格", notes = "")
    @RequestMapping("/queryOne")
    public DataResponse getSpecItem(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.getSpecItem(dataRequest);
    }

    /**
     * Removes a whole spec; removing a single value goes through /removeItem instead.
     */
    @ApiOperation(value = "删除规格", notes = "")
    @RequestMapping("/remove")
    public DataResponse remove(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.remove(dataRequest);
    }

    /**
     * Removes one spec value, the counterpart of /remove for the items that belong to a spec.
     */
    @ApiOperation(value = "删除规格值", notes = "")
    @RequestMapping("/removeItem")
    public DataResponse removeItem(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        return specService.removeItem(dataRequest);
    }

    /**
     * The notes document data.list as specs carrying an id from the other platform, code, name,
     * description and type (1 colour, 2 size), each with an items array holding the same id, code,
     * name and description fields per value.
     */
    @ApiOperation(value = "同步", notes = "测试参数<br>{" + "<br>" + "\"id\": \"string\"," + "<br>" +
            "\"method\": \"string\"," + "<br>" + "\"sign\": \"string\"," + "<br>" + "\"source\": \"WHALE\"," +
            "<br>" + "\"timestamp\": \"string\"," + "<br>" + "\"access_key\": \"string\"," + "<br>" + "\"data\": {" +
            "<br>" + "\"list\":{" + "<br>" + "\"id\":\"其它平台规格ID\"," + "<br>" + "\"code\":\"规格编号\"," + "<br>" +
            "\"name\":\"规格名称\"," + "<br>" + "\"description\":\"规格说明\"," + "<br>" + "\"type\":\"规格类型(1：颜色，2：尺寸)\"," +
            "<br>" + "\"items\":[" + "<br>" + "\"id\":\"其它平台规格明细ID\"," + "<br>" + "\"code\":\"规格明细编号\"," +
            "<br>" + "\"name\":\"规格明细名称\"," + "<br>" + "\"description\":\"规格说明\"]" + "<br>" + "}" + "<br>" +
            "}" + "<br>" + "}")
    @RequestMapping("/sync")
    public DataResponse sync(@org.springframework.web.bind.annotation.RequestBody DataRequest dataRequest) {
        // The controller does not read data.list; the service receives the full envelope and
        // handles the whole batch.
        return specService.sync(dataRequest);
    }
}
