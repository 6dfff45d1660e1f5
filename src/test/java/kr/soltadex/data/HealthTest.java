/*
 * Smoke-tests the running service over rest. The health endpoint must answer SUCCESS with code "0"
 * and its fixed message, and the generated /v2/api-docs must list that endpoint and its
 * controller.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class HealthTest extends ServiceTest {

    @Test
    public void healthCheckAnswers() {
        JSONObject answer = JSONObject.parseObject(rest.getForObject("/health/check", String.class));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("0", answer.getString("code"));
        assertEquals("health check ok!", answer.getString("msg"));
    }

    @Test
    public void apiDocsListTheHealthController() {
        // The docs text is passed as the assertion message, so a failure shows what was served.
        String docs = rest.getForObject("/v2/api-docs", String.class);
        assertTrue(docs, docs.contains("/health/check"));
        assertTrue(docs, docs.contains("health-controller"));
    }
}
