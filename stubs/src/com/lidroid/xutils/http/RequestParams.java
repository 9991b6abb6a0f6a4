/*
 * Stand-in for xUtils 2 (no registry serves it): the fields of a form body.
 */
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    public final Map<String, String> bodyParams = new LinkedHashMap<String, String>();

    public void addBodyParameter(String name, String value) {
        // A repeated name replaces its value, whereas xUtils keeps both.
        bodyParams.put(name, value);
    }
}
