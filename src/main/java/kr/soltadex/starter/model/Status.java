/*
 * The two outcomes of a DataResponse; CommonExceptionHandler sets FAILED.
 */
package kr.soltadex.starter.model;

/**
 * 接口返回状态
 */
public enum Status {
    SUCCESS, FAILED
}
