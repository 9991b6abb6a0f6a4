/*
 * Robolectric tests of the static BiMangerImp calls, each run against a new TestServer on a free
 * local port. setUp clears the static state an earlier test leaves behind (the init flag,
 * Config.debug and the DbManager singleton). Most tests call init(), which also pauses uploads, so
 * events stay in the queue and are read back through DbManager. Server answers arrive on other
 * threads, so tests wait with TestServer.await instead of asserting at once.
 */
package com.bi.demo;

import android.content.Context;

import com.bi.demo.bean.NormalDataEntity;
import com.bi.demo.mode.Config;
import com.bi.demo.mode.DbManager;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BiMangerImpTest {

    private Context context;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BiMangerImp.biInit = false;
        Config.debug = false;
        // Forgets the manager built for an earlier test's application, so getManager builds a new
        // one here.
        DbManager.manager = null;
        DbManager.getManager(context);
        // The constructor points Config.url and Config.url_switch at the new server; a later
        // initBiMangerConfig call sets url_switch again, as configureChoosesFieldsAndUrls shows.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        // The BiService of each init keeps its timer: it idles until the next init.
        Config.biState = false;
        server.stop();
    }

    /** Init, with uploads held so that the queued rows stay to be read. */
    private void init() {
        BiMangerImp.initBiManger(context);
        // Pausing right after init holds uploads so rows stay for queue() to read, while the
        // switch request is still sent.
        BiMangerImp.onPauseBi(context);
    }

    private List<NormalDataEntity> queue() {
        return DbManager.getManager(context).getNormalDataList();
    }

    private static JSONObject fields(NormalDataEntity row) throws Exception {
        return new JSONObject(row.getData()).getJSONObject(row.getAction());
    }

    @Test
    public void configureChoosesFieldsAndUrls() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("isDebug", "false");
        settings.put("prod", "p1");
        settings.put("channel", "c1");
        settings.put("isCn", false);
        // With debug off, isCn false picks URL_US_SWITCH; isDebug is given here as the string
        // "false" and below as a Boolean.
        BiMangerImp.initBiMangerConfig(settings);
        assertEquals("p1", Config.prod);
        assertEquals("c1", Config.channel);
        assertEquals(Config.URL_US_SWITCH, Config.url_switch);
        assertFalse(Config.debug);

        // Debug on wins over isCn: the switch address becomes URL_SWITCH although isCn is still
        // false.
        settings.put("isDebug", true);
        BiMangerImp.initBiMangerConfig(settings);
        assertTrue(Config.debug);
        assertEquals(Config.URL_SWITCH, Config.url_switch);

        // A null settings map must not throw; debug and setUrl then set the same two values
        // directly, setUrl(false) giving the US switch address.
        BiMangerImp.initBiMangerConfig(null);
        BiMangerImp.debug(false);
        BiMangerImp.setUrl(false);
        assertFalse(Config.debug);
        assertEquals(Config.URL_US_SWITCH, Config.url_switch);
    }

    @Test
    public void settingsAfterInitAreIgnored() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("prod", "before");
        BiMangerImp.initBiMangerConfig(settings);
        init();
        settings.put("prod", "after");
        BiMangerImp.initBiMangerConfig(settings);
        assertEquals("before", Config.prod);
    }

    @Test
    public void initLoadsConfigAsksSwitchAndStartsUploads() throws Exception {
        // A null context leaves the SDK uninitialised instead of throwing.
        BiMangerImp.initBiManger(null);
        assertFalse(BiMangerImp.biInit);

        BiMangerImp.initBiManger(context);
        assertEquals(context.getPackageName(), Config.packageName);
        assertFalse(Config.TempID.isEmpty());
        // A second init keeps the first startTime; the 5 ms sleep makes a reset show as a
        // different millisecond value.
        long startTime = Config.startTime;
        Thread.sleep(5);
        BiMangerImp.initBiManger(context);
        assertEquals(startTime, (long) Config.startTime);

        // The switch request is sent in the background and carries TempID as a form field.
        TestServer.await(() -> !server.switchRequests.isEmpty());
        assertTrue(server.switchRequests.get(0).contains("TempID=" + Config.TempID));
        // There is no pause here, so the service's timer posts the event; await allows about 10 s.
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        TestServer.await(() -> !server.uploads.isEmpty());
        assertTrue(server.uploads.get(0).contains("Launch"));
    }

    @Test
    public void switchFiltersActionsAndSetsDebug() throws Exception {
        // The blacklist is a |-separated list of action names, and the log key turns Config.debug
        // on.
        server.switchJson = "{\"ELEX_ACTION_BLACKLIST\":\"Cheat|Spam\",\"ELEX_BI_APP_LOG\":true}";
        init();
        // black_switch_array stays null until the switch answer has been handled, which makes it
        // the signal to wait for.
        TestServer.await(() -> Config.black_switch_array != null);
        assertTrue(Config.debug);

        BiMangerImp.putNormalDataEvent(context, "Spam", null);
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        List<NormalDataEntity> rows = queue();
        assertEquals(1, rows.size());
        assertEquals("Launch", rows.get(0).getAction());
        // the dropped action left no gap in index
        assertEquals("1", fields(rows.get(0)).getString("index"));
    }

    @Test
    public void whitelistBeatsBlacklist() throws Exception {
        // Pay is on both lists and is kept; Other is on neither and is dropped, so once there is a
        // whitelist only listed actions pass.
        server.switchJson = "{\"ELEX_ACTION_BLACKLIST\":\"Pay\",\"ELEX_ACTION_WHITELIST\":\"Pay|Launch\"}";
        init();
        TestServer.await(() -> Config.white_switch_array != null);
        BiMangerImp.putNormalDataEvent(context, "Pay", null);
        BiMangerImp.putNormalDataEvent(context, "Other", null);
        assertEquals(1, queue().size());
        assertEquals("Pay", queue().get(0).getAction());
    }

    @Test
    public void failedSwitchRequestOnlyLogs() throws Exception {
        // The body still holds valid switch JSON, but with status 500 neither the blacklist nor
        // the debug flag may be taken from it.
        server.switchStatus = 500;
        server.switchJson = "{\"ELEX_ACTION_BLACKLIST\":\"Launch\",\"ELEX_BI_APP_LOG\":true}";
        init();
        TestServer.await(() -> !server.switchRequests.isEmpty());
        // await only proves the request arrived; the half-second sleep gives the answer time to be
        // handled before checking that nothing changed.
        Thread.sleep(500);
        assertNull(Config.black_switch_array);
        assertFalse(Config.debug);
    }

    @Test
    public void recordEventsStoresCommonFields() throws Exception {
        init();
        HashMap<String, String> level = new HashMap<String, String>();
        level.put("level", "3");
        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        BiMangerImp.putNormalDataEventString(context, "LevelUp", level);

        List<NormalDataEntity> rows = queue();
        assertEquals(2, rows.size());
        // The first row carries apx_startTime and systemInfo and the second does not; index runs
        // 1, 2 across both map forms, and retryNum starts at 0.
        JSONObject launch = fields(rows.get(0));
        assertEquals("1", launch.getString("index"));
        assertEquals(Config.TempID, launch.getString("TempID"));
        assertEquals("0", launch.getString("retryNum"));
        assertEquals("0.0.8", launch.getString("sdkVersion"));
        assertEquals("release", launch.getString("evn"));
        assertEquals(String.valueOf(Config.startTime), launch.getString("apx_startTime"));
        assertTrue(launch.has("systemInfo"));
        JSONObject levelUp = fields(rows.get(1));
        assertEquals("3", levelUp.getString("level"));
        assertEquals("2", levelUp.getString("index"));
        assertFalse(levelUp.has("apx_startTime"));
        assertFalse(levelUp.has("systemInfo"));
        // index is not written back into the caller's map.
        assertFalse(level.containsKey("index"));
    }

    @Test
    public void userInfoIsCachedAndReloadedByInitConfig() {
        // Called before init, the user info is not taken.
        BiMangerImp.updateGameBiInfo("early", "", "", "", "", "");
        assertFalse("early".equals(Config.uid));

        init();
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("uid", "u1");
        user.put("deviceId", "d1");
        user.put("unionid", "n1");
        user.put("country", "FR");
        BiMangerImp.updateGameBiInfo(context, user);
        assertEquals("FR", Config.country);
        // deviceId and unionid from the map call above survive this call, while uid and version
        // change.
        BiMangerImp.updateGameBiInfo("u2", "undefined", "v2", "", "", "");
        assertEquals("v2", Config.version);

        // initConfig reloads user info from the database cache, so these values are the ones the
        // update calls cached.
        Config.initConfig(context);
        assertEquals("u2", Config.uid);
        assertEquals("d1", Config.deviceId_App);
        assertEquals("n1", Config.unionid);
    }

    @Test
    public void onlyTheMapFormStoresUndefined() {
        init();
        BiMangerImp.updateGameBiInfo("u1", "", "", "", "", "");
        // The six-string form ignores "undefined"; the map form stores it as given.
        BiMangerImp.updateGameBiInfo("undefined", "", "", "", "", "");
        assertEquals("u1", Config.uid);
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("uid", "undefined");
        BiMangerImp.updateGameBiInfo(context, user);
        assertEquals("undefined", Config.uid);
    }
}
