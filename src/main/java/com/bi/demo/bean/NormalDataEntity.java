/*
 * A row of the xUtils event queue: the action name, its JSON payload and a record time, which
 * DbManagerTest uses as the handle for lookups and deletes.
 */
package com.bi.demo.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One queued event. Rows are told apart by the generated id, so a re-queued copy is a new row.
 */
public class NormalDataEntity {

    @Id
    private int id;

    private String action;

    /**
     * The event as {"<action>": {...fields}}, see JsonUtils.getContentJson.
     */
    private String data;

    /**
     * Held as text and not unique: two rows may share one value, and DbManagerTest shows a delete
     * by that value removes both.
     */
    private String recordTime;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }
}
