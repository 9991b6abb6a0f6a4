/*
 * A database row holding one string value under a caller-chosen string key; DbManagerTest shows a
 * lookup gives null once that key is deleted.
 */
package com.bi.demo.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One cached value per cacheId: saving the same cacheId again replaces its data.
 */
public class CacheDataEntity {

    @Id
    private String cacheId;

    private String data;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
