package com.bi.demo;

import android.content.Context;

import com.bi.demo.mode.Config;
import com.bi.demo.mode.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.HashMap;

/**
 * The example: the game's part, run under Robolectric against the BI server stand-in whose
 * address is the system property bi.server (see README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = System.getProperty("bi.server", "http://127.0.0.1:8765");

        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("prod", "demo-game");
        settings.put("channel", "example");
        settings.put("isCn", false);
        BiMangerImp.initBiMangerConfig(settings);
        // Only scheme, host and port are replaced, since getPath keeps each path; this has to come
        // after initBiMangerConfig, which chooses url_switch.
        Config.url = server + new URL(Config.url).getPath();
        Config.url_switch = server + new URL(Config.url_switch).getPath();
        BiMangerImp.initBiManger(context);
        Thread.sleep(1000); // the game loads; the switch answer comes in meanwhile

        HashMap<String, String> user = new HashMap<String, String>();
        user.put("uid", "player-42");
        user.put("version", "1.2.0");
        user.put("country", "DE");
        // User info is given after init, because updateGameBiInfo before init is not taken.
        BiMangerImp.updateGameBiInfo(context, user);

        BiMangerImp.putNormalDataEvent(context, "Launch", null);
        HashMap<String, String> level = new HashMap<String, String>();
        level.put("level", "3");
        BiMangerImp.putNormalDataEventString(context, "LevelUp", level);
        BiMangerImp.putNormalDataEvent(context, "Cheat", null); // blacklisted by stubs/switch.json

        BiMangerImp.onPauseBi(context);
        // Three seconds is longer than the 2 s to the first tick, so a tick passes while paused.
        Thread.sleep(3000); // in the background: nothing is sent
        System.out.println("queued while paused: " + DbManager.getManager(context).getNormalDataList().size());
        BiMangerImp.onResumeBi(context);
        Thread.sleep(9000); // two ticks: a failed upload is sent again
        System.out.println("left in the queue: " + DbManager.getManager(context).getNormalDataList().size());
    }
}
