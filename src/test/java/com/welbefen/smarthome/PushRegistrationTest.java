/*
 * Runs the app from its welcome screen to check push registration through JPush and the CallApi
 * and CallPushSender helpers. The first test logs in and waits until the device's registration id
 * matches the one CallApi recorded for the account. It checks the tags, then walks from the main
 * screen to the user screen, the info screen and logout to see the tags cleared and push stopped.
 * The second test hands the welcome screen a notification payload, logs in and scans started
 * services for KeepAliveService. ShellSteps creates each account and builds each next screen.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.welbefen.TestSupport;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.util.CallConfig;
import com.welbefen.smarthome.activity.FirstLoadActivity;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.MuserActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.usercenter.UpdateInfoActivity;
import com.welbefen.stubs.AccountsApi;
import com.welbefen.stubs.CallApi;
import com.welbefen.stubs.CallPushSender;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** From the app's start: login tags the device for push, logout untags it; a call
 * push that opened the app starts the keep-alive service once the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void loginTagsTheDeviceAndLogoutUntagsIt() {
		String phone = ShellSteps.newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "secret1");
		MyMainActivity main = (MyMainActivity) ShellSteps.login(ShellSteps.start(), phone, "secret1");
		MyApp app = MyApp.getInstance();
		// Registration finishes asynchronously after login, so the test idles until JPush's id
		// equals the one CallApi stored under the username; the tag check that follows depends on
		// it.
		TestSupport.idleUntil(() -> JPushInterface.getRegistrationID(app).equals(CallApi.regIds.get(account.username)));
		// Three tags are expected: the username, the estate code, and the estate code with the
		// house code appended, e.g. estate E1 and house 0101 give E1 and E10101.
		assertTrue(CallPushSender.tags(app).containsAll(Arrays.asList(account.username, account.estatecode,
				account.estatecode + account.housecode)));
		// A message sent to the combined estate-and-house tag must be accepted, returning true.
		assertTrue(CallPushSender.message(app, account.estatecode + account.housecode, "x", "{\"title\":\"系统通知\"}"));

		// The left header button opens the user screen; each next call then builds the screen the
		// previous tap started.
		ShellSteps.header(main, false);
		MuserActivity user = (MuserActivity) ShellSteps.next(main);
		user.findViewById(R.id.layout_update_info).performClick();
		UpdateInfoActivity info = (UpdateInfoActivity) ShellSteps.next(user);
		info.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Builds the screen the logout confirmation opened before the push state is checked.
		ShellSteps.next(info);
		assertTrue(CallPushSender.tags(app).isEmpty());
		assertTrue(JPushInterface.isPushStopped(app));
		// With the tags cleared, a message with no tag must be refused.
		assertFalse(CallPushSender.message(app, null, "x", "{\"title\":\"系统通知\"}"));
	}

	@Test
	public void welcomeScreenCallPayloadStartsTheKeepAliveAfterLogin() {
		String phone = ShellSteps.newPhone();
		ShellSteps.account(phone, "secret1");
		// Granted here as ShellSteps.startLogin does, since this test builds the welcome screen
		// itself in order to pass it the push intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The digit 8 followed by up to 11 digits of the clock, so repeated runs use distinct
		// house numbers.
		String house = "8" + (System.currentTimeMillis() % 100000000000L);
		// n_extras is itself a JSON string inside the JSON payload, hence the double escaping; its
		// targetHouseNo is what CallConfig must hold afterwards.
		Intent push = new Intent().putExtra("JMessageExtra", "{\"msg_id\":\"7\",\"rom_type\":1,\"n_title\":\"Call\","
				+ "\"n_content\":\"Calling\",\"n_extras\":\"{\\\"targetHouseNo\\\":\\\"" + house + "\\\"}\"}");
		FirstLoadActivity welcome = Robolectric.buildActivity(FirstLoadActivity.class, push).setup().get();
		ShellSteps.login((MloginActivity) ShellSteps.next(welcome), phone, "secret1");
		// Other services start during login, so started services are taken in order until one
		// names KeepAliveService.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!KeepAliveService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// The keep-alive must have been started with this action, and the house number from the
		// payload must have been saved.
		assertEquals("com.welbefen.call.keepalive.START_REQUEST_SERVER", start.getAction());
		assertEquals(house, CallConfig.getHouseNo(RuntimeEnvironment.getApplication()));
	}
}
