/*
 * Unlocks the door over BLE with the encrypted house code, either on a shake or, in click mode,
 * half a second after setup. Setup is a chain of steps: onCreate checks BLE support and asks for
 * location, checkGpsAndUnlock requires GPS from Android 10, and startUnlock starts the BLE scan,
 * reads the stored key, fetches a fresh one and then arms the sensor or the timer. UnlockHelper
 * reports back through onUnlockResult, which shows a toast and closes the screen. When the key is
 * reported expired or missing, fetchState and errorShown instead decide whether to retry with the
 * fetched key or wait for the fetch.
 */
package com.welbefen.smarthome.opendoor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welbefen.opendoor.UnLockCallBack;
import com.welbefen.opendoor.UnlockHelper;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.PrefsUtils;

/**
 * Opens the door by a shake or, in click mode, on its own after a short delay.
 */

public class UnlockActivity extends Activity implements SensorEventListener, UnLockCallBack {

	private MyApp app;
	private TextView leftDoor, rightDoor;
	TranslateAnimation leftAnimation, rightAnimation;
	private Vibrator vibrator;
	private SoundPool soundPool;
	private int soundId;
	private SensorManager sensorManager;
	/**
	 * Previous accelerometer reading and its time; they start at zero, so the first event only
	 * seeds them.
	 */
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastSensorTime;
	/**
	 * Compared with the scaled change rate computed in onSensorChanged.
	 */
	private final int SHAKE_THRESHOLD = 2200;
	/**
	 * From the openDoorWay preference: true unlocks on a shake, false unlocks on a timer.
	 */
	private boolean useSensor;
	private Handler delayHandler;
	/**
	 * houseCode comes from the session and drives the BLE scan; encryptedHouseCode starts as the
	 * stored key and is replaced by the fetched one.
	 */
	String houseCode, encryptedHouseCode;
	private UnlockHelper unlockHelper;
	/**
	 * Filled in by checkLocationPermission; requestPermissions reads it, so the check has to run
	 * before the request.
	 */
	private String locationPermission="";
	// set by a trigger until the door animation ends, so one shake starts one unlock
	private boolean unlocking = false;
	// -1 while the key is fetched, 1 once it came, else the fetch's error code (which may be 0)
	private volatile int fetchState = -1;
	/**
	 * Set when the stored key is empty or an unlock reported an expired or missing key. While it
	 * is set, the fetch callbacks act at once: success retries the unlock, and an error shows a
	 * message and finishes.
	 */
	private volatile boolean errorShown = false;

	/**
	 * Leaves through onBackPressed, the same way the back key does.
	 */
	public void onCancel(View v) {

		onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake_unlock);

		// Without BLE Low Energy the screen closes at once; the return keeps the rest of setup
		// from running.
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this,R.string.ble_not_support,Toast.LENGTH_SHORT).show();
			UnlockActivity.this.finish();
			return;
		}
		useSensor = PrefsUtils.getPrefBoolean(this, "openDoorWay");
		app = MyApp.getInstance();
		// Needs a saved session; MyApp.currentData is null without one.
		houseCode = app.currentData.getUserMsg().getHousecode();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		loadSound();
		initAnimations();
		requestLocationPermission();

	}

	/**
	 * Requests the location permission that BLE scanning needs.
	 */
	private void requestLocationPermission() {
		DebugLog.log("权限请求结果定位权限==");
		if (!checkLocationPermission()) {
			DebugLog.log("权限请求结果定位权限==开始申请权限");
			// Request code 117 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(UnlockActivity.this, new String[]{locationPermission},
					117);
		} else {
			DebugLog.log("权限请求结果定位权限==没有申请权限");
			checkGpsAndUnlock();
		}
	}

	/**
	 * Checks the location permission.
	 */
	private boolean checkLocationPermission() {
		int locationCheck;
		// Android 6 to 9 need coarse location and Android 10 and later need fine location; below 6
		// the method returns true and locationPermission stays empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 10 and above need fine location
			locationPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
			if (Build.VERSION.SDK_INT >= 29) {
				locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
			}
			locationCheck = ContextCompat.checkSelfPermission(this, locationPermission);
			if (locationCheck == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		// Below Android 6.0 permissions are granted at install.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("UnlockActivity", "定位权限申请: "+requestCode);
		if (requestCode == 117) {
			// Checks the permission again instead of reading grantResults; a denial closes the
			// screen.
			if (checkLocationPermission()) {
				Log.i("UnlockActivity", "定位权限申请: 成功" + requestCode);
				checkGpsAndUnlock();
			} else {
				Log.i("UnlockActivity", "定位权限申请: 失败"+requestCode);
				UnlockActivity.this.finish();
			}
		}
	}

	@SuppressLint("NewApi")
	public void checkGpsAndUnlock() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				DebugLog.log("权限请求==GPS未开启");
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 1315 is matched in onActivityResult.
				startActivityForResult(intent, 1315);
			} else {
				DebugLog.log("权限请求==GPS打开成功");
				startUnlock();
			}
		} else {
			startUnlock();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1315){
			DebugLog.log("权限请求==GPS手动打开成功=="+resultCode);
			// Goes on whatever the result code is and without checking the GPS provider again.
			startUnlock();
		}
	}

	private void startUnlock() {
		unlockHelper = new UnlockHelper(this);
		unlockHelper.setOnUnlockListener(this);
		unlockHelper.init();
		unlockHelper.startBleScan(houseCode);
		// May be null or empty when no key was ever stored; errorShown then makes the fetch result
		// act directly.
		encryptedHouseCode = DoorUnlockUtil.getPassValue(this);
		if (TextUtils.isEmpty(encryptedHouseCode)) {
			errorShown = true;
		}
		String params = "username=" + app.currentData.getUsername();
		params = params + "&reqToken=" + app.currentData.getToken();
		DoorUnlockUtil.fetchEncryptedHouseCode(this, params, new DoorUnlockUtil.HouseCodeCallback() {

			@Override
			public void onSuccess(String encryptedHouseCode) {
				UnlockActivity.this.encryptedHouseCode = encryptedHouseCode;
				fetchState = 1;
				// Retries only when the stored key was empty or an unlock already failed on the
				// key; otherwise the fresh key is just kept for the next trigger.
				if (errorShown) {
					unlockHelper.unLock(new String[] { UnlockActivity.this.encryptedHouseCode });
				}
				Log.e("shake", "onSucceed");
			}

			@Override
			public void onError(int errorCode) {
				fetchState = errorCode;
				Log.e("shake", "onError:" + errorCode);
				if (errorShown) {
					String msg = getString(R.string.unknown_error);
					// 3 is DoorUnlockUtil's code for no reply or an unreadable one; the others
					// come from the server's code field, and any unlisted code shows the
					// unknown-error text.
					switch (errorCode) {
						case 3:
							msg = getString(R.string.net_error);
							break;
						case 1500:
							msg = getString(R.string.server_exception);
							break;
						case 1202:
							msg = getString(R.string.user_not_exist);
							break;
						case 1506:
							msg = getString(R.string.user_not_in_fam);
							break;
						case 1502:
							msg = getString(R.string.cell_not_exist);
							break;
						case 2:
							msg = getString(R.string.room_num_not_exist);
							break;
						default:
							break;
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					UnlockActivity.this.finish();
				}
			}
		});
		// Armed after the fetch has only started, so an early trigger can still use the stored
		// key.
		startSensorOrTimer();
	}

	private void loadSound() {
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		soundId = soundPool.load(this, R.raw.shake, 0);
	}

	private void initAnimations() {
		leftDoor = findViewById(R.id.door_left);
		rightDoor = findViewById(R.id.door_right);
		// Each door slides 140 pixels outward over one second, and fillAfter keeps it in the open
		// position.
		leftAnimation = new TranslateAnimation(0, -140, 0, 0);
		leftAnimation.setDuration(1000);
		leftAnimation.setFillAfter(true);
		rightAnimation = new TranslateAnimation(0, 140, 0, 0);
		rightAnimation.setDuration(1000);
		rightAnimation.setFillAfter(true);
		// Only the right door has a listener; both animations have the same duration.
		rightAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Lets the next shake or timer start another unlock.
				unlocking = false;
			}
		});
	}

	private void startSensorOrTimer() {
		if (useSensor) {
			// Only gets the manager; onResume registers the listener. Before startUnlock runs,
			// sensorManager is null and onResume skips registration.
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		} else {
			delayHandler = new Handler();
			// Fires once, 500 ms after startUnlock; onDestroy removes it if the screen closes
			// first.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!unlocking) {
						if (unlockHelper != null) {
							unlockHelper.unLock(new String[] { encryptedHouseCode });
						}
						playDoorAnimation();
						vibrator.vibrate(500);
						try {
							soundPool.play(soundId, 1, 1, 0, 0, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						unlocking = true;
					}
				}
			}, 500);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (useSensor && sensorManager != null) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	@Override
	protected void onPause() {
		Log.e("shake", "onPause");
		if (useSensor && sensorManager != null) {
			// Stops accelerometer events while the screen is not in the foreground.
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.e("shake", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e("shake", "onDestroy");
		if (unlockHelper != null) {
			unlockHelper.release();
		}
		if (delayHandler != null) {
			// Drops a timed unlock that has not fired yet.
			delayHandler.removeCallbacksAndMessages(null);
		}
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Log.e("shake", "onRestart");
		super.onRestart();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long currentTime = System.currentTimeMillis();
			long diffTime = (currentTime - lastSensorTime);
			// Skips events less than 70 ms after the last one used, which also keeps diffTime from
			// being zero in the division below.
			if (diffTime < 70) {
				return;
			}
			lastSensorTime = currentTime;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float deltaX = x - lastX;
			float deltaY = y - lastY;
			float deltaZ = z - lastZ;
			lastX = x;
			lastY = y;
			lastZ = z;
			// a shakeSpeed of SHAKE_THRESHOLD or more counts as a shake
			double shakeSpeed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
			// Change per millisecond, scaled by 10000. A change of magnitude 16 over 70 ms gives
			// 16 / 70 × 10000 ≈ 2286, which reaches 2200 and counts as a shake. On the first event
			// diffTime is the whole clock value, so the speed stays near zero.
			shakeSpeed = (shakeSpeed / diffTime) * 10000;
			if (shakeSpeed >= SHAKE_THRESHOLD) {
				if (!unlocking) {
					if (unlockHelper != null) {
						unlockHelper.unLock(new String[] { encryptedHouseCode });
					}
					playDoorAnimation();
					vibrator.vibrate(500);
					try {
						soundPool.play(soundId, 1, 1, 0, 0, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					unlocking = true;
				}
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onUnlockResult(int result) {

		// Used as the custom view of a toast that appears near the top of the screen.
		TextView textView = new TextView(this);
		switch (result) {
			case 0:
				textView.setTextColor(getResources().getColor(R.color.red));
				textView.setText(getString(R.string.toast_open_failure));
				break;
			case 1:
				textView.setTextColor(getResources().getColor(
						R.color.green));
				textView.setText(getString(R.string.toast_open_success));
				break;
			case 7:
				textView.setTextColor(getResources().getColor(R.color.red));
				textView.setText(R.string.no_respond);
				break;
			case 6:
				textView.setTextColor(getResources().getColor(R.color.red));
				textView.setText(R.string.data_sent_failed);
				break;
			case 5:
				textView.setTextColor(getResources().getColor(R.color.red));
				textView.setText(R.string.no_device);
				break;
			case 2:
				// A fetch that already failed brings no fresh key to wait for.
				if (!errorShown && (fetchState == -1 || fetchState == 1)) {
					errorShown = true;
					textView.setTextColor(getResources().getColor(R.color.red));
					textView.setText(R.string.key_overdue);
					if (fetchState == 1) {
						unlockHelper.unLock(new String[] { encryptedHouseCode });
					}
					// getting from server
					else {
						errorShown = true;
					}
					return;
				} else {
					textView.setText(R.string.key_overdue);
				}
				break;
			case 3:
				Log.e("UnlockActivity", "无开锁码");
				// With the key already fetched and no earlier key failure, it retries at once.
				// Otherwise it sets errorShown and returns, leaving any next step to a fetch
				// callback. Only after a retry with the fetched key does the key-error toast show.
				if (!errorShown || fetchState != 1) {
					if (fetchState == 1) {
						unlockHelper.unLock(new String[] { encryptedHouseCode });
					}
					// getting from server
					else {
						errorShown = true;
					}
					return;
				} else {
					textView.setText(R.string.key_error);
				}
				break;
			default:
				break;
		}
		// Codes with no case of their own get the failure text in the view's default color.
		if (TextUtils.isEmpty(textView.getText())) {
			textView.setText(getString(R.string.toast_open_failure));
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.toast_door_text_size));
		Toast toast = new Toast(this);
		toast.setView(textView);
		toast.setGravity(Gravity.TOP, 0,
				getResources().getDimensionPixelOffset(R.dimen.toast_door_margin_top));
		toast.show();
		// Every result that reaches the toast closes the screen.
		finish();
	}

	/**
	 * The right door's animation end clears unlocking, so another trigger can only start after the
	 * doors have finished opening.
	 */
	public void playDoorAnimation() {
		rightDoor.startAnimation(rightAnimation);
		leftDoor.startAnimation(leftAnimation);
	}

}
