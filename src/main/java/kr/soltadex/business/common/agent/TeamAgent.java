package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 调用团队服务（agent.team.url）
 */
@Component
public class TeamAgent {
    @Value("${agent.team.url}")
    private String url;

    /**
     * 把 param 作为 DataRequest 的 data POST 到 url + path，返回应答的 data
     */
    public JSONObject getData(JSONObject param, String path) {
        return AgentClient.getData(url + path, param);
    }
}
