/*
 * Stand-in for xUtils 2 (no registry serves it): a request that got no answer (exceptionCode 0), or
 * an answer that an asynchronous send counts as failed (exceptionCode is its HTTP status).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
