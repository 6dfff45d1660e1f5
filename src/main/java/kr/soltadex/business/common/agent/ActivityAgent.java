/*
 * Spring component that POSTs a DataRequest to the activity service and returns the whole
 * DataResponse, leaving the HTTP call, slash clean-up and error handling to AgentClient.callRest.
 */
package kr.soltadex.business.common.agent;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 调用活动服务（agent.activity.url）
 */
@Component
public class ActivityAgent {
    @Value("${agent.activity.url}")
    private String url;

    /**
     * 把 request POST 到 url + path，返回整个 DataResponse
     */
    public DataResponse callRest(DataRequest request, String path) {
        return AgentClient.callRest(url + path, request);
    }
}
