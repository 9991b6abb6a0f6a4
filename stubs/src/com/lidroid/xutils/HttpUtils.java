/*
 * Stand-in for xUtils 2 (no registry serves it): form POSTs over HttpURLConnection, on the calling
 * thread (sendSync) or on a thread of their own (send).
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    private static final int TIMEOUT = 15 * 1000;

    /**
     * A status from 300 up reaches onFailure, its code as the exception code.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        // Callbacks run on this new thread, whereas xUtils delivers them on the main thread.
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    ResponseStream responseStream = sendSync(method, url, params);
                    if (responseStream.getStatusCode() >= 300) {
                        throw new HttpException(responseStream.getStatusCode(), responseStream.readString());
                    }
                    callBack.onSuccess(new ResponseInfo<T>((T) responseStream.readString()));
                } catch (HttpException e) {
                    callBack.onFailure(e, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Any HTTP status comes back as a ResponseStream; redirects are not followed. No answer throws.
     */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.bodyParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int statusCode = connection.getResponseCode();
                return new ResponseStream(statusCode, read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
