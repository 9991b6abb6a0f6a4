/*
 * Stand-in for xUtils 2 (no registry serves it): the request methods HttpUtils takes.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        /**
         * Only POST here, whereas xUtils also lists GET, PUT, DELETE and others.
         */
        POST
    }
}
