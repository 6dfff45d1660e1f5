/*
 * Feign client for the team service whose getData POSTs a DataRequest; the target path rides in
 * the X-Team-Path header, and the interceptor built by PathInterceptor strips that header and
 * appends its value to the request address before sending.
 */
package kr.soltadex.business.common.feignclient;

import feign.RequestInterceptor;

import java.util.Collection;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 团队服务的 Feign 客户端（agent.team.url）。
 * path 以 "/" 开头（如 /teamProduct/batchPublishTeamProduct）；作为 @PathVariable 时 Feign 会在前面再加一个 "/"，
 * 所以 path 先放在请求头里，由 PathInterceptor 取出拼到地址上。
 */
@FeignClient(name = "team", url = "${agent.team.url}", configuration = TeamService.PathInterceptor.class)
public interface TeamService {
    String PATH_HEADER = "X-Team-Path";

    /**
     * 把 request POST 到团队服务的 path
     */
    @RequestMapping(method = RequestMethod.POST)
    DataResponse getData(@RequestHeader(PATH_HEADER) String path, @RequestBody DataRequest request);

    /**
     * 本客户端专用配置（不加 @Configuration，不被组件扫描）：把 PATH_HEADER 请求头移到请求地址上
     */
    class PathInterceptor {
        @Bean
        public RequestInterceptor teamPathInterceptor() {
            return template -> {
                // Only the first header value is used as the path.
                Collection<String> path = template.headers().get(PATH_HEADER);
                if (path != null && !path.isEmpty()) {
                    // A null value removes the header, so it is not forwarded to the team service.
                    template.header(PATH_HEADER, (String) null);
                    // Appended as is, e.g. /teamProduct/batchPublishTeamProduct goes right after
                    // the base taken from agent.team.url.
                    template.append(path.iterator().next());
                }
            };
        }
    }
}
