/*
 * Robolectric tests of DbManager's two tables: the event queue of NormalDataEntity rows and the
 * key-value cache of CacheDataEntity rows. setUp drops the singleton so each test goes through a
 * new manager. row() builds a queue row whose recordTime serves as the handle for getNormalData
 * and the deletes.
 */
package com.bi.demo.mode;

import com.bi.demo.bean.CacheDataEntity;
import com.bi.demo.bean.NormalDataEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private DbManager db;

    @Before
    public void setUp() {
        DbManager.manager = null;
        db = DbManager.getManager(RuntimeEnvironment.getApplication());
    }

    private static NormalDataEntity row(String action, String recordTime) {
        NormalDataEntity row = new NormalDataEntity();
        row.setAction(action);
        row.setData("{}");
        row.setRecordTime(recordTime);
        return row;
    }

    @Test
    public void eventQueue() {
        db.putNormalData(row("a", "1"));
        db.putNormalData(row("b", "2"));
        db.putNormalData(row("c", "3"));
        // d and e share recordTime 4, so the delete below, given a new object carrying only that
        // time, removes both.
        db.putNormalDataList(Arrays.asList(row("d", "4"), row("e", "4")));
        assertEquals(5, db.getNormalDataList().size());
        assertEquals(2, db.getNormalDataList(2).size());

        NormalDataEntity b = db.getNormalData("2");
        assertEquals("b", b.getAction());
        b.setData("{\"b\":{}}");
        // Updates the existing row instead of adding one, so the count stays 5.
        db.putNormalUpData(b);
        assertEquals("{\"b\":{}}", db.getNormalData("2").getData());
        assertEquals(5, db.getNormalDataList().size());

        db.deleteNormalData(row("d", "4"));
        // Oldest first: with d and e gone the queue is a, b, c; a is taken and removed, then b is
        // deleted, leaving c.
        List<NormalDataEntity> taken = db.getandDelNormalDataList(1);
        assertEquals("a", taken.get(0).getAction());
        db.deleteNormalDataList(db.getNormalDataList(1));
        List<NormalDataEntity> left = db.getNormalDataList();
        assertEquals(1, left.size());
        assertEquals("c", left.get(0).getAction());
    }

    @Test
    public void putNormalDataStopsAtItsCap() {
        // 2005 puts keep 2001 rows: putNormalData stops adding once the queue holds 2001.
        for (int i = 0; i < 2005; i++) {
            db.putNormalData(row("a", String.valueOf(i)));
        }
        assertEquals(2001, db.getNormalDataList().size());
    }

    @Test
    public void cacheKeepsOneRowPerId() {
        CacheDataEntity uid = new CacheDataEntity();
        uid.setCacheId("uid");
        uid.setData("u1");
        db.putCacheDataEnity(uid);
        uid.setData("u2");
        db.putCacheDataEnity(uid);
        assertEquals("u2", db.getCacheDataEnity("uid").getData());
        // After the delete the lookup gives null, not an empty row.
        db.delCacheDataEnity("uid");
        assertNull(db.getCacheDataEnity("uid"));
    }
}
