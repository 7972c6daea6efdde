/*
 * Gets the encrypted house code that opens the door from the server and keeps it in preferences,
 * encoded by CryptoUtil. fetchEncryptedHouseCode posts from a new thread and hands every outcome
 * back on the main thread through a main-looper Handler. On success it stores the code with
 * setPassValue before calling onSuccess, so getPassValue returns the new code from then on.
 * Failures reach onError with the reply's code field, or with 3 when no reply came or it could not
 * be read as JSON.
 */
package com.welbefen.smarthome.opendoor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welbefen.smarthome.utlis.CryptoUtil;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorUnlockUtil {
	public static String getPassValue(Context context) {
		// Returns null when CryptoUtil cannot decode the stored text; bytes become text in the
		// platform default charset, the same charset setPassValue uses.
		byte[] decoded = CryptoUtil.decode(PrefsUtils.getPrefString(context, "passValue"));
		return decoded != null ? new String(decoded):null;
	}

	public static void setPassValue(Context context, String passValue) {
		// passValue must not be null.
		PrefsUtils.putPrefString(context, "passValue", CryptoUtil.encode(passValue.getBytes()));
	}

	public static void fetchEncryptedHouseCode(final Context context, final String params, final HouseCodeCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPoster poster = new HttpPoster();
				// A blocking network call, which is why it runs on its own thread rather than the
				// caller's.
				final String response = poster.post("findhouseCodesByEstateAndHouse", params);
				Handler handler = new Handler(Looper.getMainLooper());
				if (response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The callback may be null; then a success is only stored and a
							// failure is dropped.
							if (callback != null) {
								callback.onError(3);
							}
						}
					});
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					final boolean status = jsonObject.getBoolean("status");
					if (status) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (data != null) {
							final String passValue = data.getString("encryptEstateHouse");
							handler.post(new Runnable() {
								@Override
								public void run() {
									setPassValue(context, passValue);
									if (callback != null) {
										callback.onSuccess(passValue);
									}
								}
							});
							return;
						} else {
							final int code = jsonObject.getInt("code");
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onError(code);
									}
								}
							});
							return;
						}
					} else {
						// A reply without a code field throws here and ends in the catch as error
						// 3.
						final int code = jsonObject.getInt("code");
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(code);
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that isn't JSON or has no data object fails as one that never came.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onError(3);
							}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Results of fetchEncryptedHouseCode, each one delivered on the main thread.
	 */
	public static interface HouseCodeCallback {

		void onSuccess(String encryptedHouseCode);

		void onError(int errorCode);
	}
}
