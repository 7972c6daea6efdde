package com.welbefen.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.FirstLoadActivity;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.stubs.AccountsApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Steps the shell tests share: the app's start, login, and waiting for the next screen. */
public final class ShellSteps {

	private static final AtomicInteger seq = new AtomicInteger();

	private ShellSteps() {
	}

	/** A phone number no other test uses. */
	public static String newPhone() {
		return "7" + (System.currentTimeMillis() % 100000000L) + seq.incrementAndGet();
	}

	/** An account on the stand-in (country code 44), with the password as the app encodes it. */
	public static AccountsApi.Account account(String phone, String password) {
		TestSupport.backend();
		return AccountsApi.register("44", phone, PasswordEncoder.encode(password));
	}

	/** The app's start: the welcome screen with both permissions granted, then the login screen it opens. */
	public static MloginActivity start() {
		return startLogin().get();
	}

	@SuppressWarnings("unchecked")
	static ActivityController<MloginActivity> startLogin() {
		TestSupport.backend();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FirstLoadActivity welcome = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
		return (ActivityController<MloginActivity>) controllerOfNext(welcome);
	}

	/** Waits until the activity starts another one, then creates that one as the system would. */
	static Activity next(Activity from) {
		return controllerOfNext(from).get();
	}

	static ActivityController<? extends Activity> controllerOfNext(Activity from) {
		TestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return build(shadowOf(from).getNextStartedActivity());
	}

	static ActivityController<? extends Activity> build(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Types the phone and password on the login screen and taps login; returns the screen it opens, its loads landed. */
	public static Activity login(MloginActivity login, String phone, String password) {
		type(login, R.id.et_username, phone);
		type(login, R.id.et_pwd, password);
		login.findViewById(R.id.btn_login).performClick();
		Activity main = next(login);
		TestSupport.requestsLand();
		return main;
	}

	/** A new account signed in from the app's start: the main screen of the saved mode. */
	static Activity signIn(String phone, String password) {
		account(phone, password);
		return login(start(), phone, password);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the header's right (or left) button. */
	static void header(Activity activity, boolean right) {
		ViewGroup buttons = activity.findViewById(right ? R.id.header_layout_rightview_container
				: R.id.header_layout_leftview_container);
		buttons.getChildAt(0).performClick();
	}

	/** Waits until a toast shows this text. */
	static void toast(int text) {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		TestSupport.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}
}
