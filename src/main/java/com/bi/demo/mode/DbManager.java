/*
 * Wraps one xUtils DbUtils database, "BiDataBase", holding queued event rows and key/value cache
 * rows, behind a process-wide singleton. Every instance method is synchronized on that instance,
 * so the upload timer thread and other callers never interleave database calls. An in-memory
 * counter, nowCount, starts at 0 for each instance: putNormalData raises it and stops saving once
 * it passes maxCount, and the delete methods lower it. DbException is logged and swallowed, and
 * reads then return an empty list or null.
 */
package com.bi.demo.mode;

import android.content.Context;
import android.util.Log;

import com.bi.demo.bean.CacheDataEntity;
import com.bi.demo.bean.NormalDataEntity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DbManager {

    /**
     * volatile lets the double-checked locking in getManager publish a fully built instance to
     * other threads.
     */
    public static volatile DbManager manager = null;

    private DbUtils db;

    /**
     * Applied only by putNormalData. The check is made before incrementing, so counts 0 through
     * 2000 are accepted, allowing 2001 saves.
     */
    private int maxCount = 2000;

    /**
     * Counts rows through this instance only; it is not loaded from rows already on disk.
     */
    private int nowCount = 0;

    private DbManager(Context activity) {
        db = DbUtils.create(activity, "BiDataBase");

        nowCount = 0;

    }

    /**
     * Only the first caller's Context is used to open the database, and later Contexts are
     * ignored.
     */
    public static DbManager getManager(Context activity) {
        if (manager == null) {
            synchronized (DbManager.class) {
                if (manager == null) {
                    manager = new DbManager(activity);
                }
            }
        }
        return manager;
    }

    /**
     * Saves without checking or changing nowCount.
     */
    public synchronized void putNormalDataList(List<NormalDataEntity> normalDataList) {
        try {
            db.saveOrUpdateAll(normalDataList);
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized void putNormalData(NormalDataEntity normalData) {
        // The counter is raised before saving, so a failed save still counts toward the cap.
        if(nowCount <= maxCount){
            try {
                nowCount++;
                db.saveOrUpdate(normalData);
                if (Config.debug) {
                    Log.i("BISDK DbManager","nowCount:" + nowCount);
                }
            } catch (DbException e) {
                Log.e("BISDK DbManager", e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Like putNormalData but without the cap or the counter.
     */
    public synchronized void putNormalUpData(NormalDataEntity normalData) {
        try {
            db.saveOrUpdate(normalData);
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized List<NormalDataEntity> getNormalDataList() {
        List<NormalDataEntity> list;
        try {
            list = db.findAll(Selector.from(NormalDataEntity.class));
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
        list = new ArrayList<>();
        return list;
    }

    /**
     * Returns up to count rows and never returns null; on failure or an empty result it gives an
     * empty list.
     */
    public synchronized List<NormalDataEntity> getNormalDataList(int count) {
        List<NormalDataEntity> list;
        try {
            list = db.findAll(Selector.from(NormalDataEntity.class).limit(count));
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
        list = new ArrayList<>();
        return list;
    }


    public synchronized List<NormalDataEntity> getandDelNormalDataList(int count) {
        List<NormalDataEntity> list;
        try {
            list = db.findAll(Selector.from(NormalDataEntity.class).limit(count));
            if (list != null) {
                // This nested synchronized call is allowed because Java monitors are reentrant,
                // and it also lowers nowCount by the rows returned.
                deleteNormalDataList(list);
                return list;
            }
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
        list = new ArrayList<>();
        return list;
    }

    /**
     * Returns the first row whose recordTime equals time, or null if none matches or the query
     * fails.
     */
    public synchronized NormalDataEntity getNormalData(String time) {
        try {
            NormalDataEntity first = db.findFirst(Selector.from(NormalDataEntity.class)
                    .where("recordTime", "=", time));
            if (first != null) {
                return first;
            }

        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void deleteNormalData(NormalDataEntity data) {
        try {
            // Lowers the counter by one without the floor at 0 that deleteNormalDataList applies.
            // The delete then removes every row sharing this recordTime.
            nowCount--;
            if (Config.debug) {
                Log.i("BISDK DbManager","nowCount:" + nowCount);
            }
            db.delete(NormalDataEntity.class, WhereBuilder.b("recordTime", "=", data.getRecordTime()));
        } catch (DbException e) {
            Log.e("DbManager", e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized void deleteNormalDataList(List<NormalDataEntity> list) {
        try {
            // Floors the counter at 0; for example, a count of 5 with 10 rows deleted becomes 0
            // rather than −5.
            if(nowCount >= list.size()){
                nowCount -= list.size();
            }else {
                nowCount = 0;
            }
            if (Config.debug) {
                Log.i("BISDK DbManager","deleteNormalDataList nowCount:" + nowCount);
            }
            db.deleteAll(list);
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized void putCacheDataEnity(CacheDataEntity cacheDataEntity) {
        try {
             db.saveOrUpdate(cacheDataEntity);
             if (Config.debug) {
                    Log.i("BISDK DbManager","putCacheData:" + cacheDataEntity.getCacheId() + "|" + cacheDataEntity.getData());
              }
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the first cache row with this cacheId, or null when none exists or the query fails.
     * Config.initConfig relies on that null to keep its "" defaults.
     */
    public synchronized CacheDataEntity getCacheDataEnity(String cacheId) {
        try {
            CacheDataEntity first = db.findFirst(Selector.from(CacheDataEntity.class).where("cacheId", "=", cacheId));
            if (Config.debug) {
                Log.i("BISDK DbManager","getCacheData :" + cacheId);
            }
            if (first != null) {
                return first;
            }

        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void delCacheDataEnity(String cacheId) {
        try {
            db.delete(CacheDataEntity.class, WhereBuilder.b("cacheId", "=", cacheId));
        } catch (DbException e) {
            Log.e("BISDK DbManager", e.getMessage());
            e.printStackTrace();
        }
    }
}
