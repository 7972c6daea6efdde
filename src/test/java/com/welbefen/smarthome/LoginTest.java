/*
 * Tests the login screen MloginActivity under Robolectric against the accounts backend, using the
 * ShellSteps helpers to register accounts, start the screen, type into fields and wait for toasts.
 * The cases cover a restart that goes straight to the saved mode's main screen, login with a
 * picked country code, server and parse failures, the checks made before any request is sent, and
 * recovery when the server stops knowing the session token. Failure cases end by asserting that no
 * activity was started, so a refused login leaves the user on this screen.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.ShellSteps.login;
import static com.welbefen.smarthome.ShellSteps.newPhone;
import static com.welbefen.smarthome.ShellSteps.start;
import static com.welbefen.smarthome.ShellSteps.text;
import static com.welbefen.smarthome.ShellSteps.toast;
import static com.welbefen.smarthome.ShellSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.NetworkHelper;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void welcomeOpensLoginAndASavedSessionOpensTheSavedMode() {
		// signIn leaves a saved session behind, which the restarted app below picks up.
		String phone = newPhone();
		ShellSteps.signIn(phone, "secret1");
		// a new start of the app with the session saved, in high mode
		PrefsUtils.putPrefBoolean(RuntimeEnvironment.getApplication(), "highMode", true);
		// Calling MyApp.onCreate again replays the app start, so it reads the saved session and
		// the highMode flag set just before.
		MyApp.getInstance().onCreate();
		MloginActivity login = start();
		Activity main = ShellSteps.next(login);
		TestSupport.requestsLand();
		assertTrue(main instanceof MyHighMainActivity);
		// islogined is false on this path, unlike a login from the form, which sets it to true.
		assertFalse(main.getIntent().getBooleanExtra("islogined", false));
	}

	@Test
	public void loginWithThePickedCountryOpensTheMainScreen() {
		String phone = newPhone();
		AccountsApi.register("86", phone, PasswordEncoder.encode("secret1"));
		MloginActivity login = start();
		login.findViewById(R.id.tv_country).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView countries = picker.getListView();
		// Item 1 of the country list sets the code shown as "+86", which matches the country the
		// account was registered under.
		shadowOf(countries).performItemClick(1);
		assertEquals("+86", text(login, R.id.tv_code));

		Activity main = login(login, phone, "secret1");
		assertTrue(main instanceof MyMainActivity);
		assertTrue(main.getIntent().getBooleanExtra("islogined", false));
		// The username sent is the country code without its plus followed by the phone, here "86"
		// + phone.
		assertEquals("86" + phone, MyApp.getInstance().currentData.getUsername());
		// The session token must be one the backend issued and still maps to a user.
		assertTrue(TestSupport.backend().tokens.containsKey(MyApp.getInstance().currentData.getToken()));
	}

	@Test
	public void loginShowsTheServersFailure() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		MloginActivity login = start();
		type(login, R.id.et_username, phone);
		// The account exists, so the failure shown comes from the server's reply to a wrong
		// password.
		type(login, R.id.et_pwd, "wrong1");
		login.findViewById(R.id.btn_login).performClick();
		toast(R.string.log_name_iserr);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aLoginReplyThatIsNotJsonIsAFailure() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		MloginActivity login = start();
		HttpServer http = TestSupport.backend().http;
		// Replaces the appLogin handler on the backend's HttpServer with an HTML page sent with
		// status 200, so only the failed parsing of the body can turn the login into
		// unknown_error.
		http.createContext("/smarthome/appLogin", exchange -> {
			byte[] page = "<html>Bad gateway</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		try {
			type(login, R.id.et_username, phone);
			type(login, R.id.et_pwd, "secret1");
			login.findViewById(R.id.btn_login).performClick();
			TestSupport.requestsLand();
		} finally {
			// Removing the context in finally keeps the HTML handler from staying on the shared
			// server when an assert above throws.
			http.removeContext("/smarthome/appLogin");
		}
		toast(R.string.unknown_error);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginChecksItsInputAndTheNetworkBeforeAsking() throws Exception {
		// Each click fails at the first unmet check, in this order: empty username, then "0770
		// 090" as not a phone number, then the missing password.
		MloginActivity login = start();
		login.findViewById(R.id.btn_login).performClick();
		toast(R.string.username);
		type(login, R.id.et_username, "0770 090");
		login.findViewById(R.id.btn_login).performClick();
		toast(R.string.phone_is_not);
		type(login, R.id.et_username, newPhone());
		login.findViewById(R.id.btn_login).performClick();
		toast(R.string.pwd);

		// NetworkHelper keeps its own private context; reading it by reflection gives the
		// ConnectivityManager the helper itself queries, so shadowing that instance controls what
		// it sees.
		Field field = NetworkHelper.class.getDeclaredField("context");
		field.setAccessible(true);
		Context context = (Context) field.get(NetworkHelper.getInstance(login));
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the valid form stop at the isConnected toast instead of
		// sending the request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			type(login, R.id.et_pwd, "secret1");
			login.findViewById(R.id.btn_login).performClick();
			toast(R.string.isConnected);
		} finally {
			// The saved NetworkInfo is restored even when the toast check fails.
			shadowOf(connectivity).setActiveNetworkInfo(network);
		}
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anUnknownTokenBringsLoginBackAndItsButtonLogsInAgain() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		// startLogin returns the controller so a new intent can later be delivered to this same
		// login screen.
		ActivityController<MloginActivity> loginScreen = ShellSteps.startLogin();
		MloginActivity login = loginScreen.get();
		MyMainActivity main = (MyMainActivity) login(login, phone, "secret1");
		// A successful login leaves the "passworld" preference empty.
		assertEquals("", PrefsUtils.getPrefString(login, "passworld"));
		String oldToken = MyApp.getInstance().currentData.getToken();

		// With all sessions dropped, the next authenticated request is answered as an unknown
		// token.
		TestSupport.backend().dropSessions();
		main.requestUserInfo();
		// The login screen is started from the application context, so the wait and the check use
		// the application's shadow rather than the main screen's.
		TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MloginActivity.class.getName(), again.getComponent().getClassName());
		// The app clears its token when the server rejects it.
		assertEquals("", MyApp.getInstance().currentData.getToken());
		// singleTask: the running login screen receives the intent
		loginScreen.newIntent(again);
		assertEquals(phone, text(login, R.id.et_username));
		assertEquals("secret1", text(login, R.id.et_pwd));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog shown after the new intent, with the form already filled, logs in again from
		// its positive button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(ShellSteps.next(login) instanceof MyMainActivity);
		TestSupport.requestsLand();
		String token = MyApp.getInstance().currentData.getToken();
		assertFalse(token.equals(oldToken));
		// The new token differs from the dropped one and maps to "44" + phone on the backend.
		assertEquals("44" + phone, TestSupport.backend().tokens.get(token));
	}
}
