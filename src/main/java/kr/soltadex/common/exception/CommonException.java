/*
 * An unchecked exception that carries an error code next to its message; the one-argument
 * constructor sets the code to "-1".
 */
package kr.soltadex.common.exception;

/**
 * 业务异常（非受检），可带错误码
 */
public class CommonException extends RuntimeException {
    /**
     * Final, so the code is fixed once the exception is built.
     */
    private final String code;

    public CommonException(String msg) {
        this("-1", msg);
    }

    public CommonException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
