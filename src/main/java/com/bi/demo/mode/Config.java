/*
 * Holds process-wide settings and device and app fields as mutable statics that the upload code
 * reads each time it builds a batch. initConfig fills them from AppUtils, SharedUtils and cached
 * rows in DbManager, and it resets per-session values. Values are read at send time, so a change
 * to any field affects the next batch built. An exception inside initConfig stops the remaining
 * assignments, leaving later fields at their earlier values.
 */
package com.bi.demo.mode;

import android.content.Context;
import android.util.Log;

import com.bi.demo.bean.CacheDataEntity;
import com.bi.demo.utils.AppUtils;
import com.bi.demo.utils.BiUtils;
import com.bi.demo.utils.SharedUtils;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

public class Config {
    public static String packageName = null;
    public static String mac = null;
    public static String gpid = null;

    /**
     * 系统版本
     */
    public static String systemVersion = "";

    /**
     * 系统语言
     */
    public static String systemLanguage = "";

    /**
     * 系统名称 如果是 iOS 或者是 Android
     */
    public static String systemName = "";

    /**
     * appVersionName
     */
    public static String appVersionName = "";
    /**
     * appVersionCode
     */
    public static String appVersionCode = "";

    /**
     * initConfig overwrites this with the package name, so uploads carry the package name as
     * "platform" after init.
     */
    public static String platform = "android";



    public static final String sdkVersion = "0.0.8";
    public static final String sdkVersionName = "proto_java";

    public static final String URL_US = "https://bi-us-app.example/client/loading";
    public static final String URL = "https://bi-us-app.example/client/loading";
    public static final String URL_SWITCH = "https://bisdk.example/clientloading_switch_android.php";
    public static final String URL_US_SWITCH = "https://bisdk-us.example/clientloading_switch_android.php";

    public static String deviceId = "";

    public static String ip = "";

    /**
     * 网络状态
     */
    public static String networkStatus = "";

    public static String country = "";

    /**
     * BiService posts every batch to this field, so reassigning it redirects later uploads.
     */
    public static String url =  URL;

    public static String url_switch =  URL_SWITCH;
    /**
     * androidid
     */
    public static String androidid = "";


    /**
     * When false, every upload tick does nothing, and initConfig sets it back to true.
     */
    public static boolean biState = true;

    /**
     * Gates most logging in the upload and database code.
     */
    public static boolean debug = false;

    public static String channel = "";

    /**
     * Sent as "prod" on every row.
     */
    public static String prod = "999999";
    /**
     * 用户Uid
     */
    public static String uid = "";

    /**
     * 用户DeviceId
     */
    public static String deviceId_App = "";

    /**
     * 版本version
     */
    public static String version = "";

    public static String connection = "0";

    /**
     * 设备 unionid
     */
    public static String unionid = "";

    /**
     * 临时ID
     */
    public static String TempID = "";

    /**
     * init开始时间
     */
    public static Long startTime = 0l;

    public static int index = 0;

    /**
     * 系统信息
     */
    public static JSONObject systemInfo = null;

    /**
     * Keeps the Context passed to initConfig for the life of the process.
     */
    public static Context context = null;


    public static String [] white_switch_array = null;
    public static String [] black_switch_array = null;




    /**
     * Should run before the first upload tick so the row fields are filled. It also resets uid,
     * deviceId_App, unionid, connection, index and the switch arrays on every call.
     */
    public static void initConfig(Context mContext) {
        try {
            Config.context = mContext;
            Config.TempID = BiUtils.createDeviceUUID(mContext);
            Config.startTime = System.currentTimeMillis();
            LogUtils.i("BISDK initConfig TempID:" + Config.TempID);
            Config.packageName = AppUtils.getPackageName(mContext);
            Config.platform = AppUtils.getPackageName(mContext);
            Config.mac = SharedUtils.getString(mContext, "mac");

            // This AppUtils value replaces the shared-preference value read just before it.
            Config.mac = AppUtils.getMacAddress(mContext);
            // The "" default keeps gpid non-null when nothing is stored, which lets the unionid
            // choice fall through to androidid.
            Config.gpid = SharedUtils.getString(mContext, "gpid", "");
            AppUtils.getGpid(mContext);

            /**
             * 设备系统信息
             */
            Config.systemInfo = AppUtils.getSystemInfo();
            /**
             * 设备 System 语言
             */
            Config.systemLanguage = AppUtils.getSystemLanguage();
            /**
             * 设备 Sstem Version
             */
            Config.systemVersion = AppUtils.getSystemVersion();
            /**
             * 系统名称 例如: iOS 或者 Android
             */
            Config.systemName = AppUtils.getSystemName();

            /**
             * appVersionName
             */
            Config.appVersionName = AppUtils.getAppVersionName(mContext);

            /**
             * appVersionCode
             */
            Config.appVersionCode = AppUtils.getAppVersionCode(mContext);

            /**
             * 设备 DeviceId
             */
            Config.deviceId = AppUtils.getDeviceId(mContext);

            /**
             * 当前网络类型
             */
            Config.networkStatus = AppUtils.getNetworkType(mContext);

            /**
             * 当前国家
             */
            Config.country = AppUtils.getSystemCountry();

            Config.androidid = AppUtils.getAndroidId(mContext);

            Config.biState = true;
            // Cleared first so that a missing cache row yields "" rather than a value left from a
            // previous call.
            Config.uid = "";
            Config.deviceId_App = "";
            Config.unionid = "";
            CacheDataEntity cacheDataEntity = DbManager.getManager(mContext).getCacheDataEnity("uid");
            if(cacheDataEntity != null){
                Config.uid = cacheDataEntity.getData();
            }
            // The "deviceId" cache row fills deviceId_App, which uploads send as "openid".
            cacheDataEntity = DbManager.getManager(mContext).getCacheDataEnity("deviceId");
            if(cacheDataEntity != null){
                Config.deviceId_App = cacheDataEntity.getData();
            }
            cacheDataEntity = DbManager.getManager(mContext).getCacheDataEnity("unionid");
            if(cacheDataEntity != null){
                Config.unionid = cacheDataEntity.getData();
            }
            Config.connection = "0";
            Config.index = 0;
            Config.white_switch_array = null;
            Config.black_switch_array = null;

            LogUtils.d("BISDK initConfig success");

        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e("initConfig", String.valueOf(e.getMessage()));
        }
    }

}
