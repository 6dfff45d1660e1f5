/*
 * Exposes POST /sfexpress/search, binding the JSON body to a DataRequest, handing it unchanged to
 * LogisticsService.selectById and returning that DataResponse as the reply.
 */
package kr.soltadex.data.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.data.service.LogisticsService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RefreshScope
@RestController

@RequestMapping(value = "/sfexpress")
@Api(value = "查询", description = "查询", tags = "sfexpress")
public class LogisticsController{

  @Autowired
  LogisticsService logisticsService;


  @ApiOperation(value = "急速数据查询顺丰")
  @RequestMapping(value = "/search", method = RequestMethod.POST)
  public DataResponse query(@RequestBody DataRequest dataRequest) throws Exception {
    // Any exception from the service is declared and propagates to Spring's error handling;
    // nothing here builds a response on failure.
    return logisticsService.selectById(dataRequest);
  }

}
