/*
 * Answers GET /health/check with a fixed success DataResponse whose code is "0" and message is
 * "health check ok!", touching no other component or state.
 */
package kr.soltadex.data.controller;

import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController {
    @GetMapping("/check")
    public DataResponse healthCheck() {
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("health check ok!");
    }
}
