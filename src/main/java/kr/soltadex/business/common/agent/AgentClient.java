package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import okhttp3.Response;

/**
 * 各 agent 共用的调用：把 DataRequest 以 JSON POST 到其他服务，应答按 DataResponse 解析
 */
final class AgentClient {

    private AgentClient() {
    }

    /**
     * POST 一个 DataRequest，返回整个 DataResponse；连不上、HTTP 出错或应答不是 DataResponse 时抛 CommonException
     */
    static DataResponse callRest(String url, DataRequest request) {
        // 基础地址以 "/" 结尾、path 又以 "/" 开头时，去掉多出的 "/"
        url = url.replaceAll("(?<!:)/{2,}", "/");
        try (Response response = new HttpClient().post(url, JSON.toJSONString(request))) {
            if (!response.isSuccessful()) {
                throw new CommonException("调用 " + url + " 失败，HTTP " + response.code());
            }
            DataResponse dataResponse = JSON.parseObject(response.body().string(), DataResponse.class);
            if (dataResponse == null) {
                throw new CommonException("调用 " + url + " 失败，应答为空");
            }
            return dataResponse;
        } catch (IOException e) {
            throw new CommonException("调用 " + url + " 失败：" + e.getMessage());
        }
    }

    /**
     * POST 一个 data 为 param 的 DataRequest，返回应答的 data
     */
    static JSONObject getData(String url, JSONObject param) {
        return callRest(url, new DataRequest().setData(param)).getData();
    }
}
