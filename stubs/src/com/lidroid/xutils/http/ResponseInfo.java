/*
 * Stand-in for xUtils 2 (no registry serves it): the answer that an asynchronous send hands to
 * RequestCallBack.onSuccess.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
