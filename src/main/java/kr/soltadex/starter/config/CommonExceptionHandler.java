/*
 * Turns any CommonException thrown from a controller into a FAILED DataResponse. Other exception
 * types are not handled here, and the response's id and data stay null.
 */
package kr.soltadex.starter.config;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 业务异常 CommonException 转成 FAILED 的 DataResponse（code、msg 取自异常）
 */
@RestControllerAdvice
public class CommonExceptionHandler {
    @ExceptionHandler(CommonException.class)
    public DataResponse handle(CommonException e) {
        return new DataResponse().setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
    }
}
