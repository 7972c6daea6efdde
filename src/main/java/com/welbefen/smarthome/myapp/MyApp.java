/*
 * Holds the app-wide session state and the setup that runs once when the process starts: onCreate
 * loads the saved phone, password and session through SessionStore, then starts JPush, the call
 * library and the call notification channel. Other code reaches this state through the static
 * getInstance, which is set only in onCreate. The family-list and push-registration requests are
 * both sent with responseHandler. On what 0 it stores the families in FamilyStore and, when
 * hasListener is set, forwards the reply to resultHandler as what 10. reLoginHandler, on what 11,
 * drops the saved token and opens the login screen.
 */
package com.welbefen.smarthome.myapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.welbefen.call.util.CallConfig;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.dbmanager.DbHelper;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.FamilyInfo;
import com.welbefen.smarthome.entity.FamilyMessages;
import com.welbefen.smarthome.entity.FamilyStore;
import com.welbefen.smarthome.entity.Response;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.http.JsonResponseParser;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.opendoor.DoorUnlockUtil;
import com.welbefen.smarthome.push.PushOperatorHandler;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MyApp extends Application {
	/**
	 * getInstance returns null until onCreate has run.
	 */
	private static MyApp instance = null;
	public SharedPreferences prefs;
	public boolean loginRequired;
	public JsonResponseParser jsonParser;
	public T_CurrentData2 currentData;
	public ArrayList<FamilyDetail> families = new ArrayList<FamilyDetail>();
	public boolean isInitialized = false;
	public boolean hasListener = false;
	/** The shown house page's handler; the family list reply (what 10) and gateway status pushes go to it. */
	public Handler resultHandler = null;
	/**
	 * Loaded from SessionStore in onCreate; registerPushTags joins the stored country code to it
	 * to make one push tag.
	 */
	public String userPhone = "";
	public String password = "";
	/**
	 * Set by responseHandler: 2 after a successful family-list reply, 0 after a failed one, and 0
	 * as the int default before any reply.
	 */
	public int messageState;

	public static MyApp getInstance() {
		return instance;
	}
	//JPush notifications
	private void initJPush() {
		//icon, light, sound and vibration of push notifications
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
		builder.statusBarDrawable = R.mipmap.ic_launcher;//status bar icon
		builder.notificationFlags = Notification.FLAG_SHOW_LIGHTS;// LED light
		builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// sound, vibration and light all on
		//as builder 29
		JPushInterface.setPushNotificationBuilder(29,builder);
		//and as the default
		JPushInterface.setDefaultPushNotificationBuilder(builder);
	}


	/**
	 * Joins the locale's language and country with a hyphen, so en and US give "en-US"; a locale
	 * with no country gives "en-".
	 */
	public String getLanguageTag() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String country = locale.getCountry();
		return language + "-" + country;
	}
	public String getVersionName() {
		String version="1.0.0.0";
		try {
			PackageInfo pinfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode=pinfo.versionCode;
			version=versionCode/100/100/100
					+"."+versionCode/100/100%100
					+"."+ versionCode/100%100
					+"."+versionCode%100;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Reply handler for fetchFamilyMessages and registerPushTags; only messages with what 0 are
	 * acted on, and returning false lets Handler's own handleMessage run as well.
	 */
	Handler responseHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				Gson gson = new Gson();
				Response response = gson.fromJson((String) msg.obj, Response.class);
				if (response.status) {
					prefs.edit();
					FamilyMessages datas = response.data;
					// A successful reply with no data still saves an empty list with version 0, so
					// the stored families are replaced rather than kept.
					ArrayList<FamilyInfo> familyAllMessageList = datas == null ? new ArrayList<FamilyInfo>() : datas.familyAllMessages;
					int version = datas == null ? 0 : datas.version;
					FamilyStore fs = FamilyStore.getInstance(getApplicationContext());
					fs.saveFamilies(gson.toJson(familyAllMessageList), version);
					messageState = 2;
				} else {
					messageState = 0;
				}
				// The house page only gets the reply while it has set both hasListener and
				// resultHandler; otherwise only FamilyStore and messageState change.
				if (hasListener && resultHandler != null) {
					Message message = resultHandler.obtainMessage();
					message.what = 10;
					message.obj = response;
					resultHandler.sendMessage(message);
				}
			}
			return false;
		}
	});
	/**
	 * Posted with what 11 when the session is no longer valid; other message codes are ignored.
	 */
	public Handler reLoginHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 11) {// relogin
				currentData.setToken("");
				// The cleared token is persisted too, so currentData read back from preferences on
				// a later start has no token either.
				SessionStore.saveCurrentData(MyApp.this, currentData);
				Intent intent = new Intent(MyApp.this.getApplicationContext(), MloginActivity.class);
				intent.putExtra("isReLogin", true);
				// NEW_TASK is required because the activity is started from the application
				// context, not from an activity; CLEAR_TOP drops screens above an existing login
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MyApp.this.getApplicationContext().startActivity(intent);
			}
			return false;
		}
	});
	/**
	 * Passes no callback, so the fetched key is only stored through DoorUnlockUtil.setPassValue,
	 * where the unlock screen later reads it as its stored key.
	 */
	public void requestOpenDoor() {
		String params = "username=" + currentData.getUsername();
		params += "&reqToken=" + currentData.getToken();
		DoorUnlockUtil.fetchEncryptedHouseCode(this, params, null);
	}




	public void fetchFamilyMessages() {
		String apiString = "username=" + currentData.getUsername();
		apiString = apiString + "&reqToken=" + currentData.getToken();
		// Sends the version that responseHandler saved with the last successful reply.
		apiString = apiString + "&version=" + FamilyStore.getInstance(this).getVersion();
		new HttpPoster().sendWithBody(responseHandler, "showFamilyMess", apiString);

	}

	/**
	 * Sets the JPush tags (user, estate, house, phone) and sends the registration id to the server.
	 */
	public void registerPushTags() {
		/*************************************************JPush********************************************************/
		Set<String> set = new HashSet();
		set.add(currentData.getUsername());
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(MyApp.this);
		}
		set.add(currentData.getUserMsg().getEstatecode());
		// Estate code and house code joined into one tag; being a set, repeated values collapse
		// into a single tag.
		set.add(currentData.getUserMsg().getEstatecode() + currentData.getUserMsg().getHousecode());
		set.add(PrefsUtils.getPrefString(this,"countryCode") + userPhone);
		DebugLog.log("极光==1标签：" + set);
		PushOperatorHandler.setTags(this, set);
		String id = JPushInterface.getRegistrationID(getApplicationContext());
		DebugLog.log("极光==id==" + id);
		String apiString = "username=" + currentData.getUsername();
		apiString = apiString + "&reqToken=" + currentData.getToken();
		apiString = apiString + "&jpushRegID=" + id;
		DebugLog.log("极光==2标签：" + id);
		// Sends the registration id read just above to the server, with the same username and
		// token as the other requests.
		new HttpPoster().enqueue(responseHandler, "returnJPushRegID", apiString,1);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		new DebugLog(false);
		// Must come first: SessionStore.getCurrentData below reaches the parser through
		// getInstance.
		instance = this;

		prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
		JPushInterface.init(this); // starts push
		JPushInterface.setDebugMode(false); // no debug output
		// Set before the saved session is read, since that parse uses this parser.
		jsonParser = JsonResponseParser.getInstance();
		new DbHelper(this, "ajbdoorbell_ver.db", 7);
		userPhone = SessionStore.getUserPhone(MyApp.this);
		password = SessionStore.getPassword(MyApp.this);
		// Null when no session has been saved, so code that reads currentData needs a logged-in
		// session.
		currentData = SessionStore.getCurrentData(getApplicationContext());
		/*************************************************Calls********************************************************/
		CallConfig.init(this, false, "http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8086/proxyserver/ProxyServlet");
		buildCallNotification();
		initJPush();
	}

	/**
	 * Creates the incoming-call channel and builds a call notification, which is not shown.
	 */
	private void buildCallNotification() {
		NotificationManager nm = (NotificationManager)getApplicationContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Stays at the minimum importance below Android 8.0; from 8.0 the ajbCloud channel is
		// created with high importance and the builder uses high priority to match.
		int importance = NotificationManager.IMPORTANCE_MIN;
		if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("ajbCloud", "ajbCloud", NotificationManager.IMPORTANCE_HIGH);
			nm.createNotificationChannel(channel);
			importance = NotificationManager.IMPORTANCE_HIGH;
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "ajbCloud")
						.setSmallIcon(android.R.drawable.sym_call_incoming)
						.setContentTitle("Calling...")
						.setContentText("A Calling...")
						.setColor(Color.WHITE)
						.setPriority(importance)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setCategory("call")
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true);
		mBuilder.build();
	}



}
