/*
 * Stand-in for xUtils 2 (no registry serves it): the answer of HttpUtils.sendSync, its status and
 * its body, read whole before the connection is closed.
 */
package com.lidroid.xutils.http;

public class ResponseStream {

    private final int statusCode;
    private final String body;

    public ResponseStream(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String readString() {
        return body;
    }
}
