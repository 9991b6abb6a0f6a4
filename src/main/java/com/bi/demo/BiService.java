/*
 * Uploads queued analytics rows from the local database on a background timer and removes or
 * requeues them based on the reply. init stores the Context and starts a Timer that first fires
 * after 2 s and then every 5 s. Each tick reads up to 100 rows, splits them into batches of 10,
 * and packs each batch into one form field, "paramsList", which holds a JSON array of per-row JSON
 * strings. It then posts each batch synchronously. A batch answered with HTTP status 200–399 is
 * deleted, while other replies go through requeueDataList; all storage goes through the DbManager
 * singleton.
 */
package com.bi.demo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.bi.demo.bean.NormalDataEntity;
import com.bi.demo.mode.Config;
import com.bi.demo.mode.DbManager;
import com.bi.demo.net.NetManager;
import com.lidroid.xutils.http.ResponseStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiService {

    /**
     * Created only by initMainTask and cancelled by onDestroy, so onDestroy must not run before
     * init. The null check means a second init keeps the existing timer instead of scheduling
     * another.
     */
    Timer mTimer = null;
    Context mContext = null;
    /**
     * Rows read per tick (count) and rows per posted batch (mergeCount); a full read of 100 rows
     * gives 10 posts.
     */
    final int count = 100;
    final int mergeCount = 10;

    /**
     * Incremented once per non-empty batch and written into every row's ext, so rows posted
     * together share one value; init resets it to 0.
     */
    private int mergeIndex = 0;

    /**
     * Timer.cancel stops future ticks but does not interrupt a tick that is already running.
     */
    public void onDestroy() {
        mTimer.cancel();
        if (Config.debug) {
            Log.i("BiService", "onDestroy");

        }
    }

    public void init(Context mainActivity) {
        mContext = mainActivity;
        mergeIndex = 0;
        initMainTask();
        Log.i("BiService", "init");
    }

    private void initMainTask() {
        if (mTimer == null) {
            mTimer = new Timer();
            // Timer runs ticks one at a time on its own thread, so a tick never overlaps the next
            // one while rows are being read, posted and deleted.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mergeMainTaskSync();
                }
            }, 1000 * 2, 1000 * 5);
        }
    }

    /**
     * Work runs only while Config.biState is true and off the main thread, because the post
     * blocks. Any exception ends the whole tick, and unsent batches stay stored for the next one.
     */
    private void mergeMainTaskSync() {
        try {
            if (Config.biState && (!isMainThread())) {
                // The DbManager read returns an empty list rather than null on failure, so size()
                // is safe here.
                List<NormalDataEntity> list = DbManager.getManager(mContext).getNormalDataList(count);
                if (list.size() > 0) {
                    if (Config.debug) {
                        Log.i("BISDK BiService ", "mergeMainTaskSync listsize:" + String.valueOf(list.size()));
                    }
                    // The batches are subList views of this list, and they are later passed to
                    // delete and requeue as-is.
                    List<List<NormalDataEntity>> newList = mergeDataList(list);
                    if (Config.debug) {
                        Log.i("BISDK BiService ", "mergeMainTaskSync newList:" + String.valueOf(newList.size()));
                    }

                    if (newList.size() > 0) {
                        for (List<NormalDataEntity> data : newList) {
                            HashMap<String, String> newData = mergeSendDataList(data);
                            // An empty map comes only from an empty batch or a failure while
                            // building it, and nothing is posted in that case.
                            if (newData.size() == 0) {
                                continue;
                            }
                            JSONObject result = NetManager.getInstance().xutilsPostSync(Config.url, newData);
                            ResponseStream responseStream = null;
                            // With no result, the rows are neither deleted nor requeued. They are
                            // read again on a later tick without raising their retry count.
                            if (result == null) {
                                if (Config.debug) {
                                    Log.i("BiService", "result is null ");
                                }
                                continue;
                            }
                            if (result.has("responseStream")) {
                                responseStream = (ResponseStream) result.get("responseStream");
                            }
                            int errorid = 0;
                            if (result.has("errorid")) {
                                errorid = result.getInt("errorid");
                            }
                            if (Config.debug) {
                                Log.i("BiService", "errorid:" + errorid);
                            }
                            if (Config.debug && responseStream != null) {
                                Log.i("BiService", "response is " + responseStream.getStatusCode() + " " + responseStream.readString());
                            }
                            // Any status from 200 to 399 counts as delivered, so redirects also
                            // remove the batch.
                            if (responseStream != null && responseStream.getStatusCode() >= 200 && responseStream.getStatusCode() < 400) {
                                DbManager.getManager(mContext).deleteNormalDataList(data);
                                if (Config.debug) {
                                    Log.i("BiService", "mergeMainTaskSync sucess:" + String.valueOf(responseStream.getStatusCode()));
                                }

                            } else {
                                if (responseStream != null) {
                                    if (Config.debug) {
                                        Log.i("BiService", "deleteNormalDataList is false stream = " + responseStream.getStatusCode());
                                    }
                                } else {
                                    if (Config.debug) {
                                        Log.i("BiService", "responseStream is null ");
                                    }
                                }
                                // Reports the HTTP status when a stream exists; otherwise it uses
                                // the reply's errorid, which is 0 when that key is absent.
                                int errorCode = errorid;
                                if (responseStream != null) {
                                    errorCode =  responseStream.getStatusCode();
                                }
                                String errorMsg = "fail";
                                if (result.has("errorMsg")) {
                                    errorMsg = result.getString("errorMsg");
                                }
                                requeueDataList(data, errorCode, errorMsg);

                                continue;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (Config.debug) {
                Log.e("BiService mainTaskSync1", e.getMessage());
            }
        }

    }


    /**
     * Returns null for null or empty input or on any exception. Otherwise each entry is a new
     * entity carrying only action, data and recordTime.
     */
    private List<NormalDataEntity> copyNormalDataList(List<NormalDataEntity> data) {
        List<NormalDataEntity> list =null;
        if(data == null || data.size() == 0){
            return  null;
        }
        try {
            list = new ArrayList<>();
            for (NormalDataEntity normalDataEntity : data) {
                NormalDataEntity dataEntity = new NormalDataEntity();
                dataEntity.setAction(normalDataEntity.getAction());
                dataEntity.setData(normalDataEntity.getData());
                dataEntity.setRecordTime(normalDataEntity.getRecordTime());
                list.add(dataEntity);
            }
        } catch (Exception e) {
            if (Config.debug) {
                Log.e("copyNormalDataList", e.getMessage());
            }
            list = null;
        }
        return list;
    }


    /**
     * Builds one row's upload map, with shared fields from Config, "step" set to the action, and
     * "ext" taken from the action's member of the row's data. Both parses run before any put, so a
     * parse failure leaves the map empty, and the row is then sent as "{}".
     */
    private HashMap<String, Object> createNormalDataMap(NormalDataEntity data, int merge) {
        HashMap<String , Object> jsonData = new HashMap<String, Object>();
        try {

            JSONObject jsonObject = new JSONObject(data.getData());
            // getString also returns a nested object as its JSON text. This matters because
            // requeueDataList stores this member back as an object.
            JSONObject jsonExt = new JSONObject(jsonObject.getString(data.getAction()));

            jsonData.put("uid", Config.uid);
            jsonData.put("openid", Config.deviceId_App);
            jsonData.put("country", Config.country);
            jsonData.put("ip", "");
            jsonData.put("version", Config.version);
            jsonData.put("platform", Config.platform);
            jsonData.put("step", data.getAction());
            jsonData.put("connection", Config.connection);
            jsonData.put("networkStatus", Config.networkStatus);

            String unionid = "";
            // Prefers gpid, then androidid; it falls back to Config.unionid only when the chosen
            // value is exactly the empty string.
            if(Config.gpid == null || Config.gpid.equals("")){
                unionid = Config.androidid ;
            }else {
                unionid = Config.gpid;
            }
            if("".equals(unionid)){
                unionid = Config.unionid;
            }
            jsonData.put("unionid",unionid );
            jsonData.put("queueNum", "1");
            jsonData.put("prod", Config.prod);
            // Android's JSONObject.put with a null value removes the key, so a null gpid leaves
            // gps_adid out of ext.
            jsonExt.put("gps_adid", Config.gpid);
            jsonExt.put("android_id", Config.androidid);
            // mergeSendDataList increments before calling, so it always passes at least 1 and the
            // key is always set on that path.
            if(merge > 0){
                jsonExt.put("mergeIndex", String.valueOf(merge));
            }
            jsonExt.put("packageName", Config.packageName);

            // ext is sent as JSON text inside the row object, not as a nested object.
            jsonData.put("ext", jsonExt.toString());

        } catch (Exception e) {
            // Logged even when debug is off, unlike most failures in this class.
            Log.e("GetJsonData", e.getMessage());
        }
        if (Config.debug) {
            Log.i("BiService jsonData", jsonData.toString());
        }
        return jsonData;
    }

    /**
     * Cuts the list into consecutive chunks of mergeCount. For example, 23 rows give chunks 0–9,
     * 10–19 and 20–22, and toIndex holds the chunk length. Empty input yields an empty list, and
     * an exception returns the chunks built so far.
     */
    private List<List<NormalDataEntity>> mergeDataList(List<NormalDataEntity> list) {
        List<List<NormalDataEntity>> newDataList = new ArrayList<>();
        try {
            if (list.size() != 0) {
                int listSize = list.size();
                int toIndex = mergeCount;
                for (int i = 0; i < list.size(); i += mergeCount){
                    if (i + mergeCount > listSize) {    // the last chunk holds only the remaining items
                        toIndex = listSize - i;
                    }
                    List<NormalDataEntity> newList = list.subList(i, i+toIndex);
                    newDataList.add(newList);
                }
            }
        } catch (Exception e) {
            if (Config.debug) {
                Log.e("BISDK BiService ", "mergeDataList :" + e.getMessage());
            }
        }
        return newDataList;
    }

    /**
     * An empty batch returns an empty map without touching mergeIndex. Each array element is the
     * string form of a row object, so "paramsList" carries an array of strings.
     */
    private HashMap<String , String> mergeSendDataList(List<NormalDataEntity> list) {
        HashMap<String , String> jsonData = new HashMap<String, String>();
        try {
            if(list.size() == 0){
                return jsonData;
            }
            mergeIndex++;
            JSONArray jsonArray = new JSONArray();
            for (NormalDataEntity item : list) {
                HashMap<String, Object> jsonMap = createNormalDataMap(item,mergeIndex);
                JSONObject jsonObject = new JSONObject(jsonMap);
                jsonArray.put(jsonObject.toString());
            }
            jsonData.put("paramsList",jsonArray.toString());
        } catch (Exception e) {
            if (Config.debug) {
                Log.e("BISDK BiService ", "mergeSendDataList :" + e.getMessage());
            }
        }
        if (Config.debug) {
            Log.i("BISDK BiService ", "mergeSendDataList jsonData:" + jsonData.toString());
        }
        return jsonData;
    }


    /**
     * Adds 1 to retryNum and stores the error on each row. It writes a copy back only while the
     * new count is 10 or less, then deletes the originals. A row without a numeric retryNum throws
     * before any copy is written, which leaves the whole batch unchanged.
     */
    private void requeueDataList(List<NormalDataEntity> list, int errorCode, String errorMsg) {
        try {
            List<NormalDataEntity> copies = new ArrayList<>();
            for (NormalDataEntity item : list) {
                JSONObject jsonObject = new JSONObject(item.getData());
                JSONObject jsonExt = new JSONObject(jsonObject.getString(item.getAction()));
                int num = jsonExt.getInt("retryNum");
                num = num + 1;
                jsonExt.put("retryNum", String.valueOf(num));
                jsonExt.put("statusCode", errorCode);
                jsonExt.put("errorMsg", errorMsg);
                jsonObject.put(item.getAction(), jsonExt);
                if(num <= 10){
                    if (Config.debug) {
                        Log.e("BISDK BiService ", "requeueDataList num:" + num);
                    }
                    NormalDataEntity normalDataEntity = new NormalDataEntity();
                    normalDataEntity.setAction(item.getAction());
                    normalDataEntity.setData(jsonObject.toString());
                    // Each copy gets a fresh recordTime, the field that deleteNormalData and
                    // getNormalData match on.
                    normalDataEntity.setRecordTime(String.valueOf(System.currentTimeMillis()));
                    copies.add(normalDataEntity);
                }

            }
            for (NormalDataEntity copy : copies) {
                // putNormalData keeps its own capacity check, so a copy may not be saved once its
                // counter is above maxCount.
                DbManager.getManager(mContext).putNormalData(copy);
            }
            // Deletes every original, including rows whose count passed 10. Those rows are
            // therefore dropped for good.
            DbManager.getManager(mContext).deleteNormalDataList(list);
        } catch (Exception e) {
            Log.e("BiService", "Error:" + e.getMessage());
        }
    }

    public boolean isMainThread() {
        // The Timer thread has no Looper, so myLooper() returns null there and this yields false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * True only when a running process named exactly like this package has IMPORTANCE_FOREGROUND.
     * A null process list or any exception gives false.
     */
    private boolean isAppForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
            if (runningAppProcessInfoList == null) {
                Log.i("BiService", "isAppForeground false");
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                if (processInfo.processName.equals(context.getPackageName())
                        && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("BiService", "isAppForeground true");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("BiService", "isAppForeground Error:" + e.getMessage());
        }
        Log.i("BiService", "isAppForeground 2 false");
        return false;
    }
}
