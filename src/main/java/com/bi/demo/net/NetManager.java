/*
 * Sends form-encoded POST requests through one shared xUtils HttpUtils, either in the background
 * with a callback or on the calling thread with a JSONObject summary. Both paths turn the string
 * map into body parameters through getRequestParams. The single instance is made on the first
 * getInstance call.
 */
package com.bi.demo.net;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Form POSTs to the BI server through xUtils.
 */
public class NetManager {

    private static NetManager instance = null;

    private final HttpUtils httpUtils = new HttpUtils();

    /**
     * Synchronized so that two threads calling first at the same time still share one instance and
     * one HttpUtils.
     */
    public static synchronized NetManager getInstance() {
        if (instance == null) {
            instance = new NetManager();
        }
        return instance;
    }

    /**
     * Posts in the background; the callback gets the answer's text, or the failure.
     */
    public void xutilsPost(String url, HashMap<String, String> params, RequestCallBack<String> callBack) {
        httpUtils.send(HttpRequest.HttpMethod.POST, url, getRequestParams(params), callBack);
    }

    /**
     * Posts on the calling thread. The result holds "responseStream" whatever the HTTP status, or
     * "errorid" and "errorMsg" when no answer came; it is null when the request could not be made.
     */
    public JSONObject xutilsPostSync(String url, HashMap<String, String> params) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Only HttpException becomes an error object here; any other exception, including a
            // failing put, leaves through the outer catch as null.
            try {
                jsonObject.put("responseStream", httpUtils.sendSync(HttpRequest.HttpMethod.POST, url, getRequestParams(params)));
            } catch (HttpException e) {
                jsonObject.put("errorid", e.getExceptionCode());
                jsonObject.put("errorMsg", e.getMessage());
            }
            return jsonObject;
        } catch (Exception e) {
            LogUtils.e("BISDK xutilsPostSync:" + e.getMessage(), e);
            // BiServiceTest shows that this null leaves the batch in the queue unchanged, not
            // requeued.
            return null;
        }
    }

    private RequestParams getRequestParams(HashMap<String, String> params) {
        RequestParams requestParams = new RequestParams();
        // A null map throws NullPointerException here: the sync call then returns null, while the
        // async call passes it on to its caller.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
        return requestParams;
    }
}
