/*
 * Holds an Android service that keeps one TCP connection open for incoming calls. Control steps
 * are posted to a single HandlerThread as message codes: 83 restarts, 84 closes, 85 sends and 86
 * is the stop timer. Static helpers build start and stop intents. onStartCommand hands these to
 * handleCommand, which queues a restart. The restart passes settings and this listener to the
 * shared KeepAliveClient. onConnected then stores the socket and reads packets in a loop. Each
 * packet has a 10-byte header (2-byte magic, 4-byte type, 4-byte length) and a payload, and its
 * type sets the SSRC, hangs up, starts a call or broadcasts an unlock status.
 */
package com.welbefen.call.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.welbefen.call.util.AppLogger;
import com.welbefen.call.util.CallStateHelper;
import com.welbefen.call.util.CallParams;
import com.welbefen.call.util.PrefHelper;
import com.welbefen.call.util.ByteUtils;
import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.CommandConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the ConnectListener that the client calls back and as the Handler.Callback of its own
 * worker thread, so handleMessage runs on the "call service" thread.
 */
public class KeepAliveService extends Service implements ConnectListener, Handler.Callback {
	private final static  String TAG=KeepAliveService.class.getSimpleName();
	public final static String SERVICE_CLASS_NAME = KeepAliveService.class.getName();
	/**
	 * Both are read again from CallConfig on every start request and every restart.
	 */
	private boolean shouldConnect = false;
	private String serverUrl = "http://keepalive-server.example:2222";
	/**
	 * Last SSRC from a type-20010 packet, which is also written to callParams and to the "ssrc"
	 * pref.
	 */
	private int ssrc = 0;
	/**
	 * Connection handed over in onConnected; null means none. Case 84 reads it to decide whether
	 * to reconnect.
	 */
	private Socket socket = null;
	private KeepAliveClient socketClient = KeepAliveClient.getInstance();
	private PrefHelper prefs;
	private ConnectivityManager connectivityManager;
	private CommandReceiver commandReceiver;
	/**
	 * Counts how often the 90-second stop timer (86) was pushed back because a call was in
	 * progress; reset to 0 when the stop goes ahead.
	 */
	private int stopRetryCount = 0;
	/**
	 * Static so the static logMessage can reach it; it is created only when the log level is 6 or
	 * more.
	 */
	private static FileLogger logWriter;
	/**
	 * Taken from the "address" extra and given to the client in startConnect; may be null.
	 */
	private String serverAddress = null;//server address from the start request

	HandlerThread handlerThread;
	public Handler handler;

	/**
	 * Shuts input, then output, then closes, each in its own try so one failure still lets the
	 * rest run. Closing makes a read blocked in onConnected's loop fail, and nulling the field
	 * ends that loop's check.
	 */
	private void closeSocket() {
		if (socket != null) {
			try {
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * When the app directory is missing, only it is made in this call; otherwise the "logs"
	 * subdirectory is made or checked.
	 */
	private boolean prepareLogDirectory() {
		File directory = new File(getAppDirectory());
		if (!directory.exists()) {
			return directory.mkdir();
		} else {
			File logDirectory = new File(directory.getPath() + "/logs");
			if (!logDirectory.exists()) {
				return logDirectory.mkdir();
			}else{
				return logDirectory.isDirectory();
			}
		}
	}

	private String getAppDirectory() {
		return Environment.getExternalStorageDirectory().toString() + "/"
				+ "AjbDoorBell";
	}

	private boolean isNetworkConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}

	/**
	 * API 33+ marks the receiver not exported; older versions require the sender to hold the
	 * package-scoped permission.
	 */
	private void registerCommandReceiver() {
		commandReceiver = new CommandReceiver();
		IntentFilter intentFilter = new IntentFilter("com.welbefen.call.SENDCMD");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(commandReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void sendStopMessage() {
		// Drops a pending stop timer and any queued 84 before posting one 84, so repeated stop
		// requests collapse into a single close.
		handler.removeMessages(86);
		handler.removeMessages(84);
		handler.sendEmptyMessage(84);
	}

	private void scheduleRestart() {
		// Replaces any pending restart with one due in 300 ms, so a burst of requests gives one
		// restart.
		handler.removeMessages(83);
        handler.sendEmptyMessageDelayed(83, 300);
	}

	private void unregisterCommandReceiver() {
		unregisterReceiver(commandReceiver);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 83:
			// Clears all queued work, including any pending 84, 85 or 86, before the connection is
			// rebuilt.
			handler.removeCallbacksAndMessages(null);
			closeSocket();
			AppLogger.debug(TAG, "...重启线程...");
			logMessage(TAG + "---->handleMessage--->RESTART_TCP ...重启线程。。。。");
			if (isNetworkConnected()) {
				shouldConnect = CallConfig.isConnectEnabled(getApplicationContext());
				serverUrl = CallConfig.getServerUrl(getApplicationContext());
				if (!CallConfig.isServiceDisabled(getApplicationContext())) {
					handler.removeCallbacksAndMessages(null);
					// Each connect arms the 90-second stop timer (86); when it fires it disables
					// the service unless a call is in progress.
					handler.sendEmptyMessageDelayed(86, 90000);
					startConnect(shouldConnect, serverUrl);
				} else {
					AppLogger.debug(TAG, "RESTART_TCP>>>>服务被禁止启动。。。");
					logMessage(TAG + "RESTART_TCP>>>>服务被禁止启动。。。");
					sendStopMessage();
				}
			} else {
				AppLogger.debug(TAG, "未开启网络连接！。。。");
				logMessage(TAG + "---->未开启网络连接！。。。");
			}
			// Removes a restart queued while this one ran, so it does not run twice.
			handler.removeMessages(83);
			break;
		case 84:
			AppLogger.debug(TAG, "CLOSE_SOCKET");
			// a lost connection (or a restart already pending) reconnects while the service is enabled
			boolean reconnect = socket != null || handler.hasMessages(83);
			// Must come after reconnect is computed, because clearing the queue hides a pending
			// 83.
			handler.removeCallbacksAndMessages(null);
			CallConfig.endCall(getApplicationContext());
			CallConfig.setCallActive(getApplicationContext(), false);
			stopConnect();
			// Disabled means stop whatever happened. If enabled and a socket was set, restart in
			// 300 ms. If enabled with no socket and no pending restart, stop.
			if (CallConfig.isServiceDisabled(getApplicationContext())) {
				AppLogger.info(TAG, "try to stopSelf");
				logMessage(TAG + "--->try to stopSelf");
				stopSelf();
			} else if (reconnect) {
				scheduleRestart();
			} else {
				stopSelf();
			}
			break;
		case 85:
			// arg1 0 or 1 maps back to the forService flag set in sendCommandMessage.
			if (msg.arg1 == 0) {
				sendCommand((byte[]) (msg.obj), false);
			} else {
				sendCommand((byte[]) (msg.obj), true);
			}
			break;
		case 86:
			AppLogger.info(TAG, "try to STOP_SERVER:" + stopRetryCount);
			logMessage(TAG + "--->try to STOP_SERVER:" + stopRetryCount);
			// During a call the stop is put off up to 3 times: the count goes 0→1→2→3, and the
			// fourth firing stops, about 360 s after the timer was first armed.
			if (prefs.getBoolean("isCallIn")) {
				if (stopRetryCount < 3) {
					stopRetryCount++;
					handler.removeMessages(86);
					handler.sendEmptyMessageDelayed(86, 90000);
					break;
				}
			}
			AppLogger.info(TAG, "STOP_SERVER:" + stopRetryCount);
			logMessage(TAG + "--->STOP_SERVER:" + stopRetryCount);
			prefs.putBoolean("isCallIn", false);
			stopRetryCount = 0;
			// Marks the service disabled so the 84 handler calls stopSelf instead of reconnecting.
			CallConfig.setServiceDisabled(getApplicationContext(), true);

			sendStopMessage();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate() {
		logMessage(TAG + "---->Service_onCreate");
		// On a fresh instance handlerThread is null; this only matters if onCreate runs again on
		// the same object.
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread.interrupt();
		}
		handlerThread = new HandlerThread("call service");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
		try {
			prepareLogDirectory();
			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/AjbDoorBell/call/log");

			if (!file.exists()) {
				file.createNewFile();
			}
			// File logging only at level 6 or more. An IOException from createNewFile leaves
			// logWriter unset, so logMessage writes only to AppLogger.
			if (AppLogger.getLogLevel() >= 6) {
				logWriter = new FileLogger(file.getPath());
				logMessage(TAG + "---->Opened log at " + logWriter.getFilePath());
			}
		} catch (IOException e) {
			// Ignore it here
		}
		CallConfig.setCallActive(getApplicationContext(), false);
		registerCommandReceiver();
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// onCreate runs before onStartCommand, so prefs is normally created here; handleCommand
		// repeats the check.
		if (prefs == null) {
			prefs = new PrefHelper(getApplicationContext());
		}
		// StaticAlarm's loop every 5 minutes; the same PendingIntent replaces an earlier alarm
		Intent loop = new Intent(this, StaticAlarm.class);
		loop.setAction("com.welbefen.call.alarm.loogloop");
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; the first alarm is 300,000 ms
		// after onCreate.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, 5 * 60 * 1000,
				PendingIntent.getBroadcast(this, 0, loop, PendingIntent.FLAG_UPDATE_CURRENT));

	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		AppLogger.debug(TAG, "---->Service_Destroying");
		logMessage(TAG + "---->Service_Destroying");
		unregisterCommandReceiver();
		// Clears queued messages so a pending restart or stop timer cannot run after destroy.
		handler.removeCallbacksAndMessages(null);
		// The executor is static and shared; it is shut down and nulled only if still live.
		if(KeepAliveClient.executor!=null&&!KeepAliveClient.executor.isShutdown()){
			KeepAliveClient.executor.shutdownNow();
			KeepAliveClient.executor=null;
		}

		if(socketClient!=null){
			socketClient=null;
		}

		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread.interrupt();
			handlerThread = null;
		}
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which handleCommand
		// ignores.
		logMessage(TAG + "---->Service_onStartCommand");
		handleCommand(intent);
		// Runs after handleCommand; it goes foreground only when the app is judged in the
		// background, the same test startRequestServer uses to pick startForegroundService.
		startForegroundIfNeeded(getApplicationContext());
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards the "cmd" byte array to the handler as code 85 with arg1 0.
			if ("com.welbefen.call.SENDCMD".equals(intent.getAction())) {
				AppLogger.debug(TAG, "接收到发送命令广播!....");
				logMessage(TAG + "---->接收到发送命令广播!....");
				byte[] cmd = (byte[]) intent.getExtras().get(
						"cmd");
				sendCommandMessage(cmd, false);
			}
		}
	}

	public static void logMessage(String message) {
		AppLogger.info(TAG, message);
		// Always logs to AppLogger; the file copy needs level 6 or more and an open writer.
		if (AppLogger.getLogLevel() >= 6) {
			if (logWriter != null) {
				try {
					logWriter.writeLine(message);
				} catch (IOException e) {
					// Just ignore it, the log message cannot be printed into
					// file
					e.printStackTrace();
				}
			}
		}
	}

	private void startForegroundIfNeeded(Context appContext) {
		NotificationManager nm = (NotificationManager) appContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if(android.os.Build.VERSION.SDK_INT >= 26){//8.0 and up needs a notification channel
			if(nm!=null){
				nm.createNotificationChannel(new NotificationChannel("ajbCloud", "ajbCloud", NotificationManager.IMPORTANCE_HIGH));
			}
		}

		if(android.os.Build.VERSION.SDK_INT >= 26&&CallStateHelper.isInBackground(appContext)){
			Log.i("服务server","后台启动startForeground服务");
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "ajbCloud")
					.setSmallIcon(android.R.drawable.sym_call_incoming)
					.setContentTitle("Calling...")
					.setContentText("A calling...")
					.setColor(Color.WHITE)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setCategory(NotificationCompat.CATEGORY_CALL)
					.setAutoCancel(true);
			Notification notification = builder.build();
			startForeground(CallStateHelper.notificationId, notification);
		}
	}

	public void handleCommand(Intent intent) {
		if (prefs == null) {
			prefs = new PrefHelper(getApplicationContext());
		}
		// A null intent or an empty action is ignored. A null action passes this test but matches
		// neither branch below.
		if ((intent == null) || ("".equals(intent.getAction()))) {
			logMessage(TAG + "---->handleCommand() intent.getAction()==null");
			return;
		}
		AppLogger.debug(TAG,"intent.getAction():"+intent.getAction());
		if ((intent.getAction() != null)
				&& (intent.getAction()
				.equals("com.welbefen.call.keepalive.START_REQUEST_SERVER"))) {
			logMessage(TAG + "---->ACTION_START_REQUEST_SERVER");
			serverAddress = intent.getStringExtra("address");
			shouldConnect = CallConfig.isConnectEnabled(getApplicationContext());

			serverUrl = CallConfig.getServerUrl(getApplicationContext());
			// If connecting is enabled, the queue is wiped (including the stop timer) and a
			// restart runs now; otherwise a restart follows in 300 ms.
			if (shouldConnect) {
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessage(83);//reconnect now
			} else {
				scheduleRestart();
			}
		} else if ((intent.getAction() != null)
				&& (intent.getAction()
				.equals("com.welbefen.call.keepalive.STOP_REQUEST_SERVER"))) {
			// The stop action only posts 84; starting the service with it creates the service if
			// it was not running, and with no socket that 84 calls stopSelf.
			sendStopMessage();
		}
	}

	private void sendCommandMessage(byte[] cmd, boolean forService) {
		Message message = new Message();
		message.what = 85;
		message.obj = cmd;
		if (forService) {
			message.arg1 = 1;
		} else {
			message.arg1 = 0;
		}
		handler.sendMessage(message);
	}
	/**
	 * Looks at up to 30 running services and compares class names; with an empty list it returns
	 * false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	public static void startRequestServer(Context context, String serverAddress) {
		Log.i("服务server", "服务开始actionStartRequestServer");

		Intent intent = new Intent(context, KeepAliveService.class);
		intent.setAction("com.welbefen.call.keepalive.START_REQUEST_SERVER");
		intent.putExtra("address", serverAddress);
			// From the background on API 26+ a foreground start is used, and onStartCommand then
			// calls startForeground.
			if (Build.VERSION.SDK_INT >= 26&&CallStateHelper.isInBackground(context)) {
			Log.i("服务server", "后台开启服务");
			context.startForegroundService(intent);
		} else {
			Log.i("服务server", "前台开启服务");
			context.startService(intent);
		}
	}
	public static void stopRequestServer(Context context) {
		Log.i("服务server", "服务停止actionStopRequestServer");

		Intent intent = new Intent(context, KeepAliveService.class);
		intent.setAction("com.welbefen.call.keepalive.STOP_REQUEST_SERVER");
		if (Build.VERSION.SDK_INT >= 26&&CallStateHelper.isInBackground(context)) {
			Log.i("服务server", "后台关闭服务");
			context.startForegroundService(intent);
		} else {
			Log.i("服务server", "前台关闭服务");
			context.startService(intent);
		}
	}
	/**
	 *  Starts the service for the house number and address in the map
	 */
	public static void startServerFromMap(Context context, Map<String, String> map){
		// Keys are tried in order targetHouseNo, houseNo, roomcode, houseNu, and the first
		// non-empty value wins. For example, {houseNo:"", roomcode:"1201"} gives 1201. A null map
		// gives a null house number and a null address.
		String roomcode = null;
		String ip = null;
		if(map == null){
			map = new HashMap<String, String>();
		}
		ip = map.get("address");
		roomcode = map.get("targetHouseNo");
		if(TextUtils.isEmpty(roomcode)){
			roomcode = map.get("houseNo");
		}
		if(TextUtils.isEmpty(roomcode)){
			roomcode = map.get("roomcode");
		}
		if(TextUtils.isEmpty(roomcode)){
			roomcode = map.get("houseNu");
		}
		startServer(context, roomcode, ip);
	}
	/**
	 *  Starts the service for the house number and address in JSON text, or a plain house number
	 */
	public static void startServerFromJson(Context context, String text, String jsonStr){
		String roomcode = null;
		String ip = null;
		// A null jsonStr takes the else branch, where text must parse as a long: non-zero becomes
		// the house number, and zero or a non-number gives null.
		if(jsonStr!=null){
			try {
				JSONTokener jsonParser = new JSONTokener(jsonStr);
				JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
				// optString returns "" for a missing key, hence the length checks. The order here
				// is targetHouseNo, roomcode, houseNu, houseNo, which differs from the map
				// version.
				roomcode = jsonObj.optString("targetHouseNo");
				if(roomcode == null || roomcode.length() == 0){
					roomcode = jsonObj.optString("roomcode");
				}
				if(roomcode == null || roomcode.length() == 0){
					roomcode = jsonObj.optString("houseNu");
				}
				if(roomcode == null || roomcode.length() == 0){
					roomcode = jsonObj.optString("houseNo");
				}
				ip = jsonObj.optString("address");
			}catch (Exception ex){
				try {
					// When jsonStr is not a JSON object, a non-zero numeric text becomes the house
					// number and jsonStr is the address only if it contains a comma. For example,
					// text "1201" with jsonStr "a,b" gives house 1201 and address "a,b".
					if(Long.parseLong(text) != 0){
						roomcode = text;
					}
					if(jsonStr.contains(",")) {
						ip = jsonStr;
					}else{
						ip = null;
					}
				}catch(Exception exe){
					// text is not a number: fall back to the plain text as house number
					try {
						// The same test with the roles swapped: jsonStr as the house number and
						// text as the address.
						if(Long.parseLong(jsonStr) != 0){
							roomcode = jsonStr;
						}
						if(text != null && text.contains(",")) {
							ip = text;
						}else{
							ip = null;
						}
					}catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
				}
			}
		}else {
			try {
				long house = Long.parseLong(text);
				if(house == 0){
					roomcode = null;
				}else{
					roomcode = text;
				}
				ip = null;
			}catch(NumberFormatException exe){
				exe.printStackTrace();
			}
		}
		// A null house number is passed on; startServer then keeps whatever house number is
		// already stored.
		startServer(context, roomcode, ip);
	}
	/**
	 *  Starts (or restarts) the service for a house number and server address
	 */
	public static void startServer(Context context, String houseNo, String ip){
		// If the service is running, nothing happens during a call or for the same house number.
		// Otherwise it is disabled and sent a stop. For example, running for 1201 with a request
		// for 1202 gives a stop intent, "1202,0" stored, re-enabled, then a start intent.
		if(isServiceRunning(context, KeepAliveService.SERVICE_CLASS_NAME)){
			System.out.println("keepAliveService is exist!!");
			boolean isCallIn = new PrefHelper(context).getBoolean("isCallIn");
			if(isCallIn){
				KeepAliveService.logMessage(KeepAliveService.TAG + "--->is call in");
				AppLogger.warn(KeepAliveService.TAG, "--->is call in");
				return;
			}
			if(houseNo != null && houseNo.equals(CallConfig.getHouseNo(context))){
				KeepAliveService.logMessage(KeepAliveService.TAG + "--->is the same HouseNo");
				AppLogger.warn(KeepAliveService.TAG, "--->is the same HouseNo");
				return;
			}
			AppLogger.warn(KeepAliveService.TAG, "--->need to start");
			KeepAliveService.logMessage(KeepAliveService.TAG + "--->need to start");
			CallConfig.setServiceDisabled(context, true);
			stopRequestServer(context);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(houseNo != null) {
			AppLogger.verbose("AjbDoorBell", "set HouseNo:" + houseNo);
			CallConfig.setHouseNos(context, new String[]{houseNo + ",0"});
		}else{
            AppLogger.debug("AjbDoorBell", "House Number error!");
		}

		// Null means no house number is stored, neither new nor earlier, so the service is not
		// started.
		if(CallConfig.getHouseNo(context) != null) {
			CallConfig.setServiceDisabled(context, false);
			startRequestServer(context, ip);
		}
	}

	/**
	 * Opens no socket itself; it hands settings and this service as ConnectListener to the client
	 * singleton, re-fetching the client if onDestroy nulled it.
	 */
	public synchronized void startConnect(boolean shouldConnect, String serverUrl) {
		AppLogger.debug(TAG, "startConnect()>>>>>>>");
		if(socketClient == null){
			socketClient = KeepAliveClient.getInstance();
		}
		socketClient.setContext(getApplicationContext());
		socketClient.setListener(this);
		socketClient.setShouldConnect(shouldConnect);
		socketClient.setBaseUrl(serverUrl);
		socketClient.setAddress(serverAddress);//connects to the address from the start request
	}

	public synchronized void stopConnect() {
		AppLogger.debug(TAG, "stopConnect()>>>>>>>");
		logMessage(TAG + "---->stopConnect()>>>>>>>");
		closeSocket();
	}

	private synchronized void sendCommand(byte[] cmd, boolean forService) {
		// Uses the same layout as incoming packets: bytes 2 to 5 hold the type, which is used only
		// for logging.
		int commandType = ByteUtils.toInt(Arrays.copyOfRange(cmd, 2, 6));

		AppLogger.debug(TAG, "---->start sendCMD>>>type:" + commandType
				+ "\nCMD HEX String is:" + ByteUtils.toHexString(cmd));
		logMessage(TAG + "---->start sendCMD>>>type:" + commandType
				+ "\nCMD HEX String is:" + ByteUtils.toHexString(cmd));
		try {
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(cmd);
			AppLogger.debug(TAG, "start sendCMD SUCCESS>>>>>>>");
		} catch (Exception e) {
			AppLogger.debug(TAG, "start sendCMD FAILED>>>>>>>");
			AppLogger.debug(TAG, "ping命令异常-->重连");
			e.printStackTrace();
			sendStopMessage();
		}
	}

	@Override
	public void onConnected(Socket socket, CallParams callParams) {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.socket = null;
		}
		if (socket == null) {
			sendStopMessage();
			return;
		}
		this.socket = socket;
		try {
			DataInputStream dataInputStream = new DataInputStream(
					new BufferedInputStream(
							socket.getInputStream()));

			AppLogger.debug(TAG, "成功连接上了...");
			// Checks the field, so closeSocket from elsewhere (a type-20008 packet or case 84)
			// ends the loop.
			while (this.socket != null && !this.socket.isClosed()) {

				// Checked only between packets; a read that is already blocked does not see it.
				if (CallConfig.isServiceDisabled(getApplicationContext())) {
					socket.close();
					this.socket = null;
					sendStopMessage();
					logMessage(TAG + "---> 禁用连接，关闭socket");
					AppLogger.info(TAG, "---> 禁用连接，关闭socket");
					return;
				}
				readPacket(dataInputStream, callParams);
			}
			logMessage(TAG + "---> 关闭已socket");
			AppLogger.info(TAG, "---> 关闭已socket");

		} catch (Exception e) {
			e.printStackTrace();

		}
		// After a failed read the field is still set, so 84 restarts when enabled. After a 20008
		// hang-up the field is null, so the service stops unless a restart is pending.
		sendStopMessage();

	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
	 * ends early. The starting buffer is capped at 8192, so a large declared length is not
	 * allocated up front. For example, 20000 bytes take at least three reads: 8192, 8192 and 3616.
	 */
	private static byte[] readPayload(DataInputStream in, int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void readPacket(DataInputStream dataInputStream,
                            CallParams callParams) throws Exception {
		// header data
		int headLen = 10;
		int nType = 0;
		int nDatalen = 0;
		int nData = 0;
		byte[] packet = new byte[headLen];
		// Blocks until all 10 header bytes arrive, or throws EOFException.
		dataInputStream.readFully(packet, 0, headLen);
		int nMagic = ByteUtils.toInt(Arrays.copyOfRange(packet, 0, 2));
		if (nMagic != CommandConstants.MAGIC) {
			return;
		}

		byte[] byteDtype = Arrays.copyOfRange(packet, 2, 6);
		byte[] byteDLen = Arrays.copyOfRange(packet, 6, 10);
		nType = ByteUtils.toInt(byteDtype);
		nDatalen = ByteUtils.toInt(byteDLen);
		// With a length of 0 or less no payload is read and nData stays 0. Otherwise the whole
		// payload is decoded as one integer for every type.
		if (nDatalen > 0) {
			byte[] data = readPayload(dataInputStream, nDatalen);
			nData = ByteUtils.toInt(data);

			// logs the packet the platform sent
			AppLogger.info("read package",
					ByteUtils.toHexString(packet) + ByteUtils.toHexString(data));
			logMessage(TAG + "---->recv package:\n\r\t\t"
					+ ByteUtils.toHexString(packet) + ByteUtils.toHexString(data));
		}
		//logs type and length of every packet
		AppLogger.debug(TAG, "nType:"+nType+"  nDatalen:"+nDatalen);
		// Types other than 20010, 20008, 20001 and 20015 are logged and ignored.
		if (nType == 20010) {
			AppLogger.debug(TAG, "---->" + TAG + "收到SSRC：" + nData);
			logMessage(TAG + "---->type:20010,SSRC：" + nData);
			ssrc = nData;
			callParams.setSsrc(nData);
			prefs.putInt("ssrc", nData);
		} else if (nType == 20008) {
			AppLogger.debug(TAG, "收到挂机命令！");
			logMessage(TAG + "---->type:20008,挂机命令！");
			new PrefHelper(this).putBoolean("isCallIn", false);
			closeSocket();
			CallConfig.endCall(getApplicationContext());
		} else if (nType == 20001) {
			AppLogger.debug(TAG, "---->" + TAG + "收到呼叫命令" + nData);
			logMessage(TAG + "---->type:20001 呼叫命令:" + nData);
			callParams.setDeviceSn(String.valueOf(nData));
			// The reply is queued as code 85, so it is written on the handler thread rather than
			// on this reading thread.
			sendCommandMessage(CommandConstants.CALL_REPLY_CMD, false);
			CallConfig.startCall(getApplicationContext(), callParams.getDeviceSn(),
					callParams.getStreamAddress(), callParams.getHouseNo(), callParams.getSsrc());
		} else if (nType == 20015) {
			Intent intent = new Intent();
			intent.setAction("called.unlock");
			intent.putExtra("status", nData);
			// Other components learn the unlock result only from this broadcast's "status" extra.
			sendBroadcast(intent);
		}

	}
}
