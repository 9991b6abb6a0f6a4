/*
 * Static entry point of an analytics SDK that collects events and stores them locally.
 * initBiManger runs once: it loads Config from the context, starts BiService, and fetches action
 * white and black lists on a background thread. Each event goes through putNormalDataEvent, which
 * filters the action against those lists, adds common fields to the map, turns it into a string
 * with JsonUtils and saves a NormalDataEntity through DbManager. All state lives in static Config
 * fields that are shared across calls and threads. initBiMangerConfig only has an effect before
 * initBiManger, and updateGameBiInfo only after it.
 */
package com.bi.demo;

import android.content.Context;

import com.bi.demo.bean.CacheDataEntity;
import com.bi.demo.bean.NormalDataEntity;
import com.bi.demo.mode.Config;
import com.bi.demo.mode.DbManager;
import com.bi.demo.net.JsonUtils;
import com.bi.demo.net.NetManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class BiMangerImp {
	
	/**
	 * Set to true by initBiManger once the context is non-null, and never reset in this class.
	 * initBiMangerConfig is ignored once it is true, and updateGameBiInfo is refused while it is
	 * false, but putNormalDataEvent only logs when it is false.
	 */
	public static boolean biInit = false; 
	/**
	 * 设置公用的参数
	 * @param data
	 */
	private static  HashMap<String, Object> getMap(HashMap<String, Object> data){
		// Fills the given map in place, or a new one when it is null, and returns it. These keys
		// overwrite any caller values of the same name, such as index or Time. If an exception
		// occurs it is logged and the partly filled map is still returned.
		try {
			if(data==null) {
				data = new HashMap<String, Object>();
			}
			// The value after the increment is written, so each event gets the next number from a
			// counter shared by all callers and not synchronized.
			Config.index ++ ;					//计数器

			data.put("index", String.valueOf(Config.index));
			data.put("TempID", Config.TempID);
			data.put("retryNum", "0");
			data.put("sdkVersion",Config.sdkVersion);
			data.put("sdkVersionName",Config.sdkVersionName);
			data.put("localTime",String.valueOf(System.currentTimeMillis()));
			data.put("adid", Config.channel);

			// In debug mode the istest key is also written; in release mode it is left out.
			if(Config.debug){
				data.put("evn", "debug");
				data.put("istest", "0");
			}else{
				data.put("evn", "release");
			}
			// Time is the milliseconds elapsed since Config.startTime; for example startTime 1000
			// and nowTime 4500 give "3500". It is left out when the clock is not past startTime.
			long nowTime = System.currentTimeMillis();
			if(nowTime > Config.startTime){
				data.put("Time",String.valueOf(nowTime - Config.startTime));
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}

		return data;
	}

	/**
	 * 设置公用的参数
	 * @param pAction
	 * @param data
	 */
	private static  HashMap<String, Object> getActionMap(String pAction,HashMap<String, Object> data){
		// Launch events also carry the start time and systemInfo. getMap runs afterwards, so its
		// common keys win if a name collides.
		try {
			if(data==null) {
				data = new HashMap<String, Object>();
			}
			if("Launch".equals(pAction)){
				data.put("apx_startTime", String.valueOf(Config.startTime));
				data.put("systemInfo", Config.systemInfo);
			}
			data = getMap(data);
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}

		return data;
	}

	/**
	 * 日志统一入口
	 * @param pAction
	 * @param data
	 */
	public static  void putNormalDataEvent(Context context,String pAction,HashMap<String, Object> data){

		// A missing context drops the event. A missing init only logs, so events sent before
		// initBiManger are still stored with whatever Config holds at that moment.
		if(context==null){
			LogUtils.d("BISDK putNormalDataEvent context close");
			return;
		}
		if(!biInit){
			LogUtils.d("BISDK putNormalDataEvent init fail");
		}

		// The filter runs before the map is built, so blocked actions do not advance Config.index.
		if(!checkBlackOrwhiteSwitch(pAction)){
			LogUtils.d("BISDK putNormalDataEvent switch close");
			return;
		}

		if(Config.debug){
			LogUtils.d("BISDK putNormalDataEvent success begint action:"+pAction);
		}
		// Any failure while building or saving the event is logged and swallowed, so callers never
		// see an exception.
		try {
			data = getActionMap(pAction,data);
			NormalDataEntity nded  = new NormalDataEntity();
			nded.setAction(pAction);
			// The stored payload is whatever string JsonUtils builds from the action and the
			// merged map.
			nded.setData(JsonUtils.getContentJson(pAction,data));
			// recordTime is taken separately from the localTime written by getMap, so the two
			// values can differ slightly.
			nded.setRecordTime(String.valueOf(System.currentTimeMillis()));
			//存数据库
			DbManager.getManager(context).putNormalData(nded);
		} catch (Exception e) {
			LogUtils.d("BISDK putNormalDataEvent error:"+e.getMessage());
		}

		if(Config.debug){
			LogUtils.d("BISDK putNormalDataEvent success end action:"+pAction);
		}

	}

	/**
	 * 日志统一入口 String
	 * @param pAction
	 * @param stringData
	 */
	public static  void putNormalDataEventString(Context context,String pAction,HashMap<String, String> stringData){

		// Like putNormalDataEvent, this only logs when init has not run and carries on.
		if(!biInit){
			LogUtils.d("BISDK putNormalDataEventString init fail");
		}

		try {

			// The entries are copied into a new Object-valued map because putNormalDataEvent needs
			// HashMap<String, Object> and writes into it; this leaves the caller's map unchanged.
			// A null stringData gives an empty map, and a null context is handled by the
			// downstream check.
			HashMap<String, Object> data = new HashMap<String, Object>();
			if(stringData!=null){
				Iterator<Map.Entry<String, String>> iter = stringData.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					data.put(entry.getKey(), entry.getValue());
				}
			}
			putNormalDataEvent(context,pAction,data);
		} catch (Exception e) {
			if(Config.debug){
				LogUtils.d("BISDK putNormalDataEventString error:"+e.getMessage());
			}
		}

	}

	/**
	 * 初始化信息
	 */
	private static void getInitSwitch(){

		// Clearing both lists first means checkBlackOrwhiteSwitch lets every action through until
		// a response arrives, and goes on doing so if the request fails or the keys are absent.
		Config.black_switch_array = null;
		Config.white_switch_array = null;

		// The request is started from a new thread, using the prod and TempID values Config holds
		// at that moment.
		Runnable initSwitch=new Runnable(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("prod", Config.prod);
				param.put("TempID", Config.TempID);
				NetManager.getInstance().xutilsPost(Config.url_switch,param,new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;

						// A key missing from the response keeps its default: an empty list string
						// or a false log switch. An empty list string leaves that array null.
						if (result != null) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								String black_switch = "";
								String white_switch= "";
								String uid_switch = "";
								boolean log_switch = false;


								if(jsonObject.has("ELEX_ACTION_BLACKLIST")){
									black_switch = jsonObject.getString("ELEX_ACTION_BLACKLIST");
								}

								if(jsonObject.has("ELEX_ACTION_WHITELIST")){
									white_switch = jsonObject.getString("ELEX_ACTION_WHITELIST");
								}

								if(jsonObject.has("ELEX_BI_UID_LOG")){
									uid_switch = jsonObject.getString("ELEX_BI_UID_LOG");
								}

								if(jsonObject.has("ELEX_BI_APP_LOG")){
									log_switch = jsonObject.getBoolean("ELEX_BI_APP_LOG");
								}

								if(Config.debug){
									LogUtils.i("BISDK getInitSwitch result:" + result);
								}

								if(black_switch != null && !"".equals(black_switch)){
									if(Config.debug){
										LogUtils.i("BISDK getInitSwitch begin black_switch:" + black_switch);
									}
									// The value is split on a literal pipe, which must be escaped
									// because split takes a regex; for example "Login|Pay" becomes
									// ["Login","Pay"].
									Config.black_switch_array = black_switch.split("\\|");
									if(Config.debug){
										LogUtils.i("BISDK getInitSwitch end black_switch:" + black_switch);
									}
								}

								if(white_switch != null && !"".equals(white_switch)){
									Config.white_switch_array = white_switch.split("\\|");
									if(Config.debug){
										LogUtils.i("BISDK getInitSwitch white_switch:" + white_switch);
									}
								}

								// When a uid list is present, debug is switched on only if
								// Config.uid equals one of its entries, and is otherwise left
								// unchanged. When the list is absent, debug is set to
								// ELEX_BI_APP_LOG, which is false if missing. Either way this can
								// override the isDebug value from initBiMangerConfig.
								if(uid_switch != null && !"".equals(uid_switch)){
									String[] uidarray = uid_switch.split("\\|");
									for(String uid:uidarray){
										if(!"".equals(Config.uid) && Config.uid.equals(uid)){
											Config.debug = true;
											if(Config.debug){
												LogUtils.i("BISDK getInitSwitch uid_switch:" + uid_switch);
											}
											break;
										}
									}
								}else{
									// This log runs before the assignment, so it only appears if
									// debug was already on.
									if(Config.debug){
										LogUtils.i("BISDK getInitSwitch log_switch:" + log_switch);
									}
									Config.debug = log_switch;
								}

								if(Config.debug){
									LogUtils.i("BISDK getInitSwitch end");
								}

							} catch (Exception e) {
								LogUtils.e("BISDK getInitSwitch:" + e.getMessage(), e);
							}

						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure both lists stay null, so all actions remain allowed.
						LogUtils.e("BISDK onFailure getInitSwitch:" + error.getMessage(), error);
					}
				});

			}

		};
		new Thread(initSwitch).start();

	}

	/**
	 * A whitelist takes precedence: when one is present, only the exact actions it lists pass and
	 * the blacklist is ignored. Otherwise the action passes unless the blacklist names it. For
	 * example, with no whitelist and a blacklist of ["Pay"], "Pay" gives false and "Login" gives
	 * true.
	 */
	private static boolean checkBlackOrwhiteSwitch(String pAction){

		boolean switchState = true;

		if(Config.white_switch_array!=null){
			switchState = false;
			for(String action:Config.white_switch_array){
				if(pAction.equals(action)){
					switchState = true;
					break;
				}
			}
		}else{
			switchState = true;
			if(Config.black_switch_array != null){
				for(String action:Config.black_switch_array){
					if(pAction.equals(action)){
						switchState = false;
						break;
					}
				}
			}
		}

		return switchState;
	}
	
	/**
	 * The flag is set before the try block, so if Config.initConfig or BiService throws, later
	 * calls still return early and do not retry. The order matters because the switch request
	 * reads Config values loaded just before it.
	 */
	public static void initBiManger(final Context context){
		LogUtils.d("BISDK initBiManger begin");
		if(context==null){
			LogUtils.d("BISDK initBiManger begin context is null");
			return;
		}
		
		if(biInit){
			LogUtils.d("BISDK initBiManger biState is true");
			return;
		}
		biInit = true;
		
		try {
			
			Config.initConfig(context);
			
			BiService mBiService = new BiService();
			mBiService.init(context);
			LogUtils.d("BISDK BiService init success");
			
			getInitSwitch();
			
			LogUtils.d("BISDK initBiManger success");
			
		} catch (Exception e) {
			LogUtils.d("BISDK initBiManger begin error:"+e.getMessage());
		}
	}
	/**
	 * 初始化数据
	 * @param initMap
	 */
	public static void initBiMangerConfig(HashMap<String, Object> initMap){
		
		// Each value is converted with toString and then compared. isDebug counts as on only when
		// it equals "true" exactly, so Boolean.TRUE passes but "True" does not. isDebug is handled
		// first, so it also controls the logging of the keys that follow.
		if(initMap==null){
			LogUtils.d("BISDK initBiMangerConfig success initMap is null");
			return ;
		}
		
		if(biInit){
			LogUtils.d("BISDK initBiMangerConfig success initMap:"+initMap);
			return;
		}
		
		try {

			if( initMap.containsKey("isDebug")){
				LogUtils.d("BISDK initBiMangerConfig success prod:"+initMap.get("isDebug"));
				String isdebug = initMap.get("isDebug").toString();
				if("true".equals(isdebug)){
					Config.debug = true;
				}else{
					Config.debug = false;
				}
			}
			
			if( initMap.containsKey("prod")){
				if(Config.debug){
					LogUtils.d("BISDK initBiMangerConfig success prod:"+initMap.get("prod"));
				}
				Config.prod = initMap.get("prod").toString();
			}

			if( initMap.containsKey("channel")){
				if(Config.debug){
					LogUtils.d("BISDK initBiMangerConfig success channel:"+initMap.get("channel"));
				}
				Config.channel = initMap.get("channel").toString();
			}
			
			if( initMap.containsKey("isCn")){
				if(Config.debug){
					LogUtils.d("BISDK initBiMangerConfig success isCn:"+initMap.get("isCn"));
				}
				String isCn = initMap.get("isCn").toString();
				if("true".equals(isCn)){
					Config.url = Config.URL;
					Config.url_switch = Config.URL_SWITCH;
				}else{
					Config.url = Config.URL_US;
					Config.url_switch = Config.URL_US_SWITCH;
				}
			}
			
			// Debug mode forces the URL and URL_SWITCH pair regardless of isCn.
			if(Config.debug){
				Config.url = Config.URL;
				Config.url_switch = Config.URL_SWITCH;
			}
			
			if(Config.debug){
				LogUtils.d("BISDK initBiMangerConfig url:"+Config.url);
			}

		} catch (Exception e) {
			if(Config.debug){
				LogUtils.d("BISDK initBiMangerConfig success error:"+e.getMessage());
			}
		}

	}

	/**
	 * There is no biInit check here, so the endpoints can be switched at any time, including after
	 * init.
	 */
	public static void setUrl(Boolean isCn){
		if(isCn){
			Config.url = Config.URL;
			Config.url_switch = Config.URL_SWITCH;
		}else{
			Config.url = Config.URL_US;
			Config.url_switch = Config.URL_US_SWITCH;
		}
	}
	
	/**
	 * biState is set only when a context is given.
	 */
	public static void onResumeBi(Context context){
		if(context==null){
			if(Config.debug){
				LogUtils.d("BISDK onResumeBi context is null");
			}
			return;
		}
		
		try {
			Config.biState = true;
			if(Config.debug){
				LogUtils.d("BISDK onResumeBi success");
			}
		} catch (Exception e) {
			if(Config.debug){
				LogUtils.d("BISDK onResumeBi error :"+e.getMessage());
			}
		}
		
		if(Config.debug){
			LogUtils.d("BISDK onResumeBi success");
		}
		
	}
	
	/**
	 * Unlike onResumeBi, no context is needed here.
	 */
	public static void onPauseBi(Context context){
		Config.biState = false;
		if(Config.debug){
			LogUtils.d("BISDK onPauseBi success");
		}
	}
	


	/**
	 *  设置日志打印开关
	 */
	public static void debug(boolean debug){
		// This can be overridden later when the switch response arrives in getInitSwitch.
		Config.debug = debug;
	}
	/**
	 *  更新游戏中的信息
	 *  @param uid  用户uid
	 *  @param deviceId  设备id
	 *
	 */
	public static void updateGameBiInfo( String uid,  String deviceId, String version, String connection, String unionid, String country){
		// Each field changes only when it is non-null, non-empty and not "undefined". uid,
		// deviceId and unionid are also saved as cache rows through Config.context.
		if(!biInit){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo biState fail 1");
			}
			return;
		}

		if(uid != null && !"".equals(uid) && !"undefined".equals(uid)){
			Config.uid = uid;
			// 更新uid
			updataCacheData(Config.context,"uid",Config.uid);
		}

		if(deviceId != null && !"".equals(deviceId) && !"undefined".equals(deviceId)){
			Config.deviceId_App = deviceId;
			// 更新deviceId
			updataCacheData(Config.context,"deviceId",Config.deviceId_App);
		}

		if(version != null && !"".equals(version) && !"undefined".equals(version)){
			Config.version = version;
		}
		if(connection != null && !"".equals(connection)  && !"undefined".equals(connection)){
			Config.connection = connection;
		}

		if(unionid != null && !"".equals(unionid) && !"undefined".equals(unionid)){
			Config.unionid = unionid;
			// 更新unionid
			updataCacheData(Config.context,"unionid",Config.unionid);
		}

		if(country != null && !"".equals(country) && !"undefined".equals(country)){
			Config.country = country;
		}
		
		
		if(Config.debug){
			LogUtils.d("BISDK updateGameBiInfo success old uid:"+Config.uid);
		}
		
	}

	/**
	 * Only an empty string counts as absent here. A key mapped to null passes the check and sets
	 * the Config field to null, and "undefined" is not filtered, unlike in the other overload.
	 */
	public static void updateGameBiInfo(Context context,HashMap<String, String> biUserInfo){
		if(biUserInfo==null || context==null){
			return ;
		}
		if(!biInit){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo biState fail");
			}
			return;
		}

		if(biUserInfo.containsKey("uid") && !"".equals(biUserInfo.get("uid"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo success uid:"+biUserInfo.get("uid"));
			}
			Config.uid = biUserInfo.get("uid");
			// 更新uid
			updataCacheData(context,"uid",Config.uid);
		}

		if(biUserInfo.containsKey("deviceId") && !"".equals(biUserInfo.get("deviceId"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo deviceId:"+biUserInfo.get("deviceId"));
			}
			Config.deviceId_App = biUserInfo.get("deviceId");
			// 更新deviceId
			updataCacheData(context,"deviceId",Config.deviceId_App);
		}

		if(biUserInfo.containsKey("version") && !"".equals(biUserInfo.get("version"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo version:"+biUserInfo.get("version"));
			}
			Config.version = biUserInfo.get("version");
		}

		if(biUserInfo.containsKey("connection") && !"".equals(biUserInfo.get("connection"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo connection:"+biUserInfo.get("connection"));
			}
			Config.connection = biUserInfo.get("connection");
		}

		if(biUserInfo.containsKey("unionid") && !"".equals(biUserInfo.get("unionid"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo unionid:"+biUserInfo.get("unionid"));
			}
			Config.unionid = biUserInfo.get("unionid");
			// 更新unionid
			updataCacheData(context,"unionid",Config.unionid);
		}

		if(biUserInfo.containsKey("country") && !"".equals(biUserInfo.get("country"))){
			if(Config.debug){
				LogUtils.d("BISDK updateGameBiInfo country:"+biUserInfo.get("country"));
			}
			Config.country = biUserInfo.get("country");
		}

		if(Config.debug){
			LogUtils.d("BISDK updateGameBiInfo success ");
		}
	}

	/**
	 * Builds a cache row keyed by dataName and hands it to DbManager for the given context.
	 */
	private static void updataCacheData(Context context,String dataName,String dataValue){
		CacheDataEntity cde = new CacheDataEntity();
		cde.setCacheId(dataName);
		cde.setData(dataValue);
		DbManager.getManager(context).putCacheDataEnity(cde);
	}
	
}
