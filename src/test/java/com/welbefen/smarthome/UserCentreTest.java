/*
 * Covers the user centre reached from the main screen's header: the account details shown, the
 * normal/high mode switch in both directions, the about page, logout and the nickname change. Each
 * test signs in a new phone number through ShellSteps and follows screens with ShellSteps.next.
 * Server-side effects are checked in AccountsApi and the test backend, and local effects through
 * PrefsUtils and the shadowed system services.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.ShellSteps.header;
import static com.welbefen.smarthome.ShellSteps.newPhone;
import static com.welbefen.smarthome.ShellSteps.text;
import static com.welbefen.smarthome.ShellSteps.toast;
import static com.welbefen.smarthome.ShellSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welbefen.TestSupport;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.util.CallConfig;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.AboutActivity;
import com.welbefen.smarthome.main.MuserActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.usercenter.UpdateInfoActivity;
import com.welbefen.smarthome.usercenter.UpdateUserInfoActivity;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

	@Test
	public void userCentreShowsTheAccountAndSwitchesTheModeBothWays() {
		String phone = newPhone();
		MyMainActivity main = (MyMainActivity) ShellSteps.signIn(phone, "secret1");
		header(main, false);
		MuserActivity user = (MuserActivity) ShellSteps.next(main);
		// Accounts are keyed by "44" followed by the phone number.
		AccountsApi.Account account = AccountsApi.accounts.get("44" + phone);
		// The account line is the st_zh text plus the phone, and the username line shows the phone
		// itself.
		assertEquals(user.getString(R.string.st_zh) + phone, text(user, R.id.tv_account));
		assertEquals(phone, text(user, R.id.tv_username));
		assertEquals(account.estatename + account.buildName, text(user, R.id.tv_ydj));
		assertEquals(account.estatecode + account.housecode + user.getString(R.string.grzx_fh), text(user, R.id.tv_ydj_fh));

		user.findViewById(R.id.iv_mode).performClick();
		// Confirming the dialog saves highMode as true and restarts the app through
		// FirstLoadActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
		assertTrue(PrefsUtils.getPrefBoolean(user, "highMode"));
		assertEquals("com.welbefen.smarthome.activity.FirstLoadActivity",
				shadowOf(user).getNextStartedActivity().getComponent().getClassName());

		// back on the normal main screen, which stays below, the switch turns high mode off again
		header(main, false);
		// A new user centre is opened from the same main screen, since the first one has started
		// the first-load screen.
		MuserActivity again = (MuserActivity) ShellSteps.next(main);
		again.findViewById(R.id.iv_mode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
		assertFalse(PrefsUtils.getPrefBoolean(again, "highMode"));
	}

	@Test
	public void theHighModeUserTabTurnsHighModeOnWhenTheSavedModeIsOff() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		// Setting the mode on before the login screen starts makes the login lead to
		// MyHighMainActivity.
		PrefsUtils.putPrefBoolean(MyApp.getInstance(), "highMode", true);
		MloginActivity login = ShellSteps.start();
		// the saved mode is turned off after the login screen has read it
		PrefsUtils.putPrefBoolean(login, "highMode", false);
		MyHighMainActivity main = (MyHighMainActivity) ShellSteps.login(login, phone, "secret1");
		// The high-mode main screen's user tab has its own mode switch. Confirming it must turn
		// highMode on, because the saved value is off at that point.
		main.findViewById(R.id.btn_user).performClick();
		main.findViewById(R.id.iv_mode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
		assertTrue(PrefsUtils.getPrefBoolean(main, "highMode"));
		// Lets outstanding requests finish before the test ends.
		TestSupport.requestsLand();
	}

	@Test
	public void aboutOpensFromTheUserCentre() {
		MuserActivity user = userCentre(newPhone());
		user.findViewById(R.id.layout_about).performClick();
		AboutActivity about = (AboutActivity) ShellSteps.next(user);
		// The about text is the app name followed by the version string.
		assertEquals(about.getString(R.string.app_name) + " 1.2.3.4", text(about, R.id.tv_about));
	}

	@Test
	public void logoutTellsTheServerStopsTheKeepAliveAndReturnsToLogin() {
		String phone = newPhone();
		MuserActivity user = userCentre(phone);
		String token = MyApp.getInstance().currentData.getToken();
		// A running-service entry for the keep-alive service, so that logout finds the service
		// running.
		ActivityManager.RunningServiceInfo keepAlive = new ActivityManager.RunningServiceInfo();
		keepAlive.service = new ComponentName(user, KeepAliveService.SERVICE_CLASS_NAME);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(keepAlive));

		user.findViewById(R.id.layout_update_info).performClick();
		UpdateInfoActivity info = (UpdateInfoActivity) ShellSteps.next(user);
		info.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The activity started after confirming logout is the login screen, and its intent is
		// checked.
		Intent login = ShellSteps.next(info).getIntent();

		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The server forgets the session token, and the local token and the saved password
		// preference are both blanked.
		assertFalse(TestSupport.backend().tokens.containsKey(token));
		assertEquals("", MyApp.getInstance().currentData.getToken());
		assertEquals("", PrefsUtils.getPrefString(app, "passworld"));
		assertTrue(CallConfig.isServiceDisabled(app));
		Intent stop;
		// Skips any other services started along the way until it reaches the keep-alive one,
		// whose action asks it to stop.
		do {
			stop = shadowOf((Application) app).getNextStartedService();
		} while (!KeepAliveService.class.getName().equals(stop.getComponent().getClassName()));
		assertEquals("com.welbefen.call.keepalive.STOP_REQUEST_SERVER", stop.getAction());
	}

	@Test
	public void nicknameIsCheckedThenChangedOnTheServer() {
		String phone = newPhone();
		MuserActivity user = userCentre(phone);
		user.findViewById(R.id.layout_update_info).performClick();
		// The test keeps the controller, not just the activity, so the info screen can be paused
		// and resumed later.
		ActivityController<UpdateInfoActivity> infoScreen = (ActivityController<UpdateInfoActivity>) ShellSteps.controllerOfNext(user);
		UpdateInfoActivity info = infoScreen.get();
		info.findViewById(R.id.change_name).performClick();
		UpdateUserInfoActivity name = (UpdateUserInfoActivity) ShellSteps.next(info);

		header(name, true);
		// Saving with no name typed shows the empty-name toast.
		toast(R.string.xgmc_name_isnull);
		type(name, R.id.et_new_name, "Ann Lee");
		header(name, true);
		// A space is not accepted, so the limit toast shows and nothing is saved.
		toast(R.string.xgmc_name_limit);
		type(name, R.id.et_new_name, "Ann_Lee");
		header(name, true);
		// An underscore passes, so the server stores the name and the screen finishes.
		toast(R.string.xgmc_name_msg);
		assertTrue(name.isFinishing());
		assertEquals("Ann_Lee", AccountsApi.accounts.get("44" + phone).nickName);

		// Resuming the info screen makes it show the new name.
		infoScreen.pause().resume();
		assertEquals("Ann_Lee", text(info, R.id.tv_username));
	}

	/** A new account signed in in normal mode, then the user centre from the main screen's header. */
	private static MuserActivity userCentre(String phone) {
		MyMainActivity main = (MyMainActivity) ShellSteps.signIn(phone, "secret1");
		header(main, false);
		return (MuserActivity) ShellSteps.next(main);
	}
}
