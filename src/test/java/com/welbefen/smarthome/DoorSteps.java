package com.welbefen.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.gson.JsonObject;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Steps the door tests share: a user signed in from the app's start, and waiting while time passes. */
final class DoorSteps {

	final String phone = ShellSteps.newPhone();
	final AccountsApi.Account account;
	/** The main screen login opened. */
	final Activity main;

	/** Signs a new account in from the app's start, into the high mode (four tabs) or the normal main screen. */
	DoorSteps(boolean highMode) {
		PrefsUtils.putPrefBoolean(RuntimeEnvironment.getApplication(), "highMode", highMode);
		main = ShellSteps.signIn(phone, "door1234");
		account = AccountsApi.accounts.get("44" + phone);
	}

	/** Creates a visitor pass (1) or QR code (2) as the create screen does; returns the server's reply. */
	JsonObject create(String guest, int type) {
		MyApp app = MyApp.getInstance();
		return DevicesFixture.post("getTempPassAndQRCode", "username=" + app.currentData.getUsername() + "&reqToken="
				+ app.currentData.getToken() + "&guestName=" + guest + "&hasCar=0&estatecode=" + account.estatecode
				+ "&housecode=" + account.housecode + "&isQRorTemPass=" + type + "&CarNumber=&identityCard=");
	}

	/** The building number the user's locks advertise: the first 4 characters of the housecode. */
	String building() {
		return account.housecode.substring(0, 4);
	}

	/** Lets the clock run in 50 ms steps (timers, the BLE thread, the lock's radio) until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of the latest toast, also of one that shows its own view. */
	static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** The text of the QR code an image view shows. */
	static String qrText(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
