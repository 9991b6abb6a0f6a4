/*
 * Robolectric tests of BiService's upload loop, driven by its own timer and not by BiMangerImp's
 * init. Each test fills the queue through BiMangerImp or DbManager, starts the service with
 * firstTick, waits past its first tick, then checks what TestServer received and what stays
 * queued. setUp sets biState true so uploads are allowed, and tearDown stops the timer before the
 * server.
 */
package com.bi.demo;

import android.content.Context;

import com.bi.demo.bean.NormalDataEntity;
import com.bi.demo.mode.Config;
import com.bi.demo.mode.DbManager;
import com.bi.demo.net.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BiServiceTest {

    private Context context;
    private TestServer server;
    private final BiService service = new BiService();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Config.biState = true;
        // Forgets the manager built for the previous test's application.
        DbManager.manager = null;
        server = new TestServer();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    private List<NormalDataEntity> queue() {
        return DbManager.getManager(context).getNormalDataList();
    }

    private static JSONObject fields(NormalDataEntity row) throws Exception {
        return new JSONObject(row.getData()).getJSONObject(row.getAction());
    }

    /** Starts the service and waits out its first tick, 2 s on. */
    private void firstTick() throws Exception {
        service.init(context);
        // 3.5 s leaves 1.5 s after the tick for the posts and the queue update.
        Thread.sleep(3500);
    }

    @Test
    public void uploadPostsBatchesOfTenAndDeletesThem() throws Exception {
        // Twelve events split into a batch of 10 and a batch of 2, both sent in the same tick.
        for (int i = 0; i < 12; i++) {
            BiMangerImp.putNormalDataEvent(context, "Step" + i, null);
        }
        firstTick();
        assertEquals(2, server.uploads.size());
        JSONArray first = new JSONArray(server.uploads.get(0));
        JSONArray second = new JSONArray(server.uploads.get(1));
        assertEquals(10, first.length());
        assertEquals(2, second.length());
        // Each uploaded item is itself JSON text: step holds the action, and ext, also text, holds
        // mergeIndex, 2 for the second item of its batch.
        JSONObject event = new JSONObject(second.getString(1));
        assertEquals("Step11", event.getString("step"));
        assertEquals("2", new JSONObject(event.getString("ext")).getString("mergeIndex"));
        assertEquals(0, queue().size());
    }

    @Test
    public void failedBatchIsRequeuedUntilTheTenthRetry() throws Exception {
        // With every upload failing, the row already at retryNum 10 is dropped and Launch is put
        // back with retryNum 1 and the failure recorded.
        server.uploadStatus = 500;
        HashMap<String, Object> tenth = new HashMap<String, Object>();
        tenth.put("retryNum", "10");
        NormalDataEntity old = new NormalDataEntity();
        old.setAction("Old");
        old.setData(JsonUtils.getContentJson("Old", tenth));
        old.setRecordTime("1");
        DbManager.getManager(context).putNormalData(old);
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        firstTick();

        List<NormalDataEntity> rows = queue();
        assertEquals(1, rows.size());
        JSONObject launch = fields(rows.get(0));
        assertEquals("1", launch.getString("retryNum"));
        assertEquals(500, launch.getInt("statusCode"));
        assertEquals("fail", launch.getString("errorMsg"));
    }

    @Test
    public void requestWithoutAnswerIsRequeuedWithItsError() throws Exception {
        // With the server stopped the connection is refused, and the requeued row gets statusCode
        // 0 and an errorMsg naming ConnectException.
        server.stop();
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        firstTick();
        JSONObject launch = fields(queue().get(0));
        assertEquals("1", launch.getString("retryNum"));
        assertEquals(0, launch.getInt("statusCode"));
        assertTrue(launch.getString("errorMsg").contains("ConnectException"));
    }

    @Test
    public void redirectCountsAsDelivered() throws Exception {
        // A 302 answer counts as delivered: the batch is deleted and not sent again.
        server.uploadStatus = 302;
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        firstTick();
        assertEquals(1, server.uploads.size());
        assertEquals(0, queue().size());
    }

    @Test
    public void noResponseLeavesTheBatch() throws Exception {
        // Port 70000 is beyond 65535, so no request is made at all; unlike a failure, this leaves
        // the row unchanged, data included.
        Config.url = "http://127.0.0.1:70000/upload"; // no request can be made
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        String data = queue().get(0).getData();
        firstTick();
        assertEquals(1, queue().size());
        assertEquals(data, queue().get(0).getData());
    }

    @Test
    public void pauseHoldsUploadsAndResumeLetsThemGo() throws Exception {
        // onPauseBi clears the biState that setUp set, so the tick uploads nothing.
        BiMangerImp.onPauseBi(context);
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        firstTick();
        assertEquals(0, server.uploads.size());
        assertEquals(1, queue().size());

        // A null context is ignored and uploads stay held.
        BiMangerImp.onResumeBi(null);
        assertTrue(!Config.biState);
        // Resuming with a context lets the queued row go; await waits until it has been deleted.
        BiMangerImp.onResumeBi(context);
        TestServer.await(() -> queue().isEmpty());
        assertEquals(1, server.uploads.size());
    }

    @Test
    public void onDestroyStopsTheTimer() throws Exception {
        // Destroying right after init stops the timer before its first tick at 2 s; the 3 s sleep
        // runs past that point.
        service.init(context);
        service.onDestroy();
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        Thread.sleep(3000);
        assertEquals(0, server.uploads.size());
    }
}
