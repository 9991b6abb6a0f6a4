/*
 * Most methods are a single call into Android: PackageManager, WifiManager, TelephonyManager,
 * ConnectivityManager, Settings.Secure or the default Locale. getGpid is the only asynchronous
 * one: it starts its own thread and leaves its result in Config and SharedUtils instead of
 * returning it. getSystemInfo gathers five of these values into one JSONObject.
 */
package com.bi.demo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bi.demo.mode.Config;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Device and app facts for Config.initConfig. A value that the device refuses comes back as "",
 * so that initConfig runs through to its end.
 */
public class AppUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Only an exception gives ""; a null from the platform is passed on as null, here and in
     * getDeviceId and getAndroidId.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks Google Play services for the advertising id off the main thread and keeps it in
     * Config.gpid and in SharedUtils "gpid", where the next initConfig reads it.
     */
    public static void getGpid(final Context context) {
        // getAdvertisingIdInfo throws when called on the main thread, so the lookup runs on a new
        // thread, one per call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gpid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    // A null id leaves both Config.gpid and the stored value as they were.
                    if (gpid != null) {
                        Config.gpid = gpid;
                        SharedUtils.putString(context, "gpid", gpid);
                    }
                } catch (Exception e) {
                    // Failures, such as Play services being absent, are only logged, so
                    // Config.gpid keeps its earlier value.
                    LogUtils.d("BISDK getGpid error:" + e.getMessage());
                }
            }
        }).start();
    }

    public static JSONObject getSystemInfo() {
        JSONObject systemInfo = new JSONObject();
        // One try covers all five puts: if one throws, the keys put before it stay and the later
        // ones are missing.
        try {
            systemInfo.put("systemName", getSystemName());
            systemInfo.put("systemVersion", getSystemVersion());
            systemInfo.put("systemLanguage", getSystemLanguage());
            systemInfo.put("model", Build.MODEL);
            systemInfo.put("brand", Build.BRAND);
        } catch (Exception e) {
            LogUtils.d("BISDK getSystemInfo error:" + e.getMessage());
        }
        return systemInfo;
    }

    /**
     * The language code only, for example "en", without the country.
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersionCode(Context context) {
        try {
            // The int versionCode as text; for example, 12 gives "12".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        try {
            // Without the phone-state permission, getDeviceId throws SecurityException, which
            // gives "".
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "wifi", "mobile", or "" with no active network.
     */
    public static String getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network gives null here, and a network that is still connecting is
            // reported as "".
            if (info == null || !info.isConnected()) {
                return "";
            }
            // Any type other than Wi-Fi, such as Ethernet or Bluetooth, is reported as "mobile".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The region code of the default Locale, which is "" when the locale has none.
     */
    public static String getSystemCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }
}
