/*
 * Sends pushes through CallPushSender and checks where the app's push receiver routes them. Type 1
 * alarm notifications that carry time and content start AlarmActivity. Opened notifications start
 * the message list or the notice record screen, and pushes without a payload open the main screen
 * or nothing. Custom messages are routed by the title in their extras: one reloads the families,
 * one toasts scene failures, one updates a device's state, and one logs the user out when it
 * carries a newer login token. Most tests read the next started activity after idling the main
 * looper.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.ShellSteps;
import com.welbefen.smarthome.activity.AlarmActivity;
import com.welbefen.smarthome.activity.TalkMsgActivity;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.FamilyDetail;
import com.welbefen.smarthome.entity.FamilyStore;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.main.PassCardRecord;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.stubs.AccountsApi;
import com.welbefen.stubs.CallPushSender;

import cn.jpush.android.api.JPushInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The push receiver routes notifications and custom messages. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

	@BeforeClass
	public static void servers() {
		TestSupport.backend();
	}

	/**
	 * Idles first so the routing work runs. Returns null when nothing was started, and consumes
	 * the intent it returns.
	 */
	private static Intent next(MyApp app) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void alarmNotificationPopsUpTheAlarm() {
		CallFixtures f = new CallFixtures();
		CallPushSender.notification(f.app, null, "Smoke in kitchen", "{\"type\":\"1\",\"time\":\"2026-12-16 10:00\",\"content\":\"zone 2\"}");
		Intent alarm = next(f.app);
		assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
		T_TalkMsg msg = (T_TalkMsg) alarm.getSerializableExtra("T_TalkMsg");
		assertEquals("Smoke in kitchen", msg.getTitle());
		assertEquals("zone 2", msg.getContent());

		// Neither a type 2 notification nor a type 1 notification lacking time and content starts
		// any screen.
		CallPushSender.notification(f.app, null, "Disarmed", "{\"type\":\"2\",\"time\":\"2026-12-16 10:01\"}");
		CallPushSender.notification(f.app, null, "Notice", "{\"type\":\"1\"}");
		assertNull(next(f.app));
	}

	@Test
	public void openedNotificationsOpenTheirLists() {
		CallFixtures f = new CallFixtures();
		CallPushSender.open(f.app, null, "Alarm", "{\"type\":\"2\",\"time\":\"t\"}");
		Intent list = next(f.app);
		assertEquals(TalkMsgActivity.class.getName(), list.getComponent().getClassName());
		// An opened type 2 push goes to TalkMsgActivity with the baojing flag set and the alert
		// text passed on.
		assertTrue(list.getBooleanExtra("baojing", false));
		assertEquals("Alarm", list.getStringExtra(JPushInterface.EXTRA_ALERT));

		CallPushSender.open(f.app, null, "Water cut tomorrow", "{\"type\":\"0\"}");
		Intent notice = next(f.app);
		// An opened type 0 push goes to PassCardRecord with flag "note".
		assertEquals(PassCardRecord.class.getName(), notice.getComponent().getClassName());
		assertEquals("note", notice.getStringExtra("flag"));
	}

	@Test
	public void pushesWithoutPayloadOpenTheMainScreenOrAreIgnored() {
		CallFixtures f = new CallFixtures();
		// An opened "Calling" push with empty extras still opens the main screen.
		CallPushSender.open(f.app, null, "Calling", "");
		assertEquals(MyMainActivity.class.getName(), next(f.app).getComponent().getClassName());
		CallPushSender.message(f.app, null, "hello", null);
		assertNull(next(f.app));
		// Even with the service reported running, a "Calling" message without a payload starts no
		// activity.
		f.serviceRunning();
		CallPushSender.message(f.app, null, "Calling", null);
		assertNull(next(f.app));
	}

	@Test
	public void systemNoticeReloadsTheFamilies() {
		CallFixtures f = new CallFixtures();
		// messageState starts at 0, and a message with this title must drive it to 2, the value
		// the wait looks for.
		f.app.messageState = 0;
		CallPushSender.message(f.app, null, "changed", "{\"title\":\"系统通知\"}");
		TestSupport.idleUntil(() -> f.app.messageState == 2);
	}

	@Test
	public void sceneResultToastsOnlyFailures() {
		CallFixtures f = new CallFixtures();
		f.app.hasListener = true;
		// The scene counts travel in the message body. Five successes out of five gateways produce
		// no toast.
		CallPushSender.message(f.app, null, "{\"countForGateway\":5,\"countSuccess\":5,\"sceneName\":\"Home\",\"nameGateway\":\"GW1\"}",
				"{\"title\":\"情景控制结果返回\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		CallPushSender.message(f.app, null, "{\"countForGateway\":5,\"countSuccess\":3,\"sceneName\":\"Home\",\"nameGateway\":\"GW1\"}",
				"{\"title\":\"情景控制结果返回\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// Out of 5 gateways, 3 succeeded, so 5 - 3 = 2 failed; the toast reads "Home:GW1,2"
		// followed by the failure string.
		assertEquals("Home:GW1,2" + f.app.getString(R.string.sbkzsb), ShadowToast.getTextOfLatestToast());
	}

	/** A login with the same account on another phone: the token the stand-in issues for it. */
	private static String loginElsewhere(String phone) {
		// Posts appLogin with the encoded password and returns data.token from the JSON reply.
		return DevicesFixture.post("appLogin", "countryCode=44&phone=" + phone + "&password=" + PasswordEncoder.encode("secret1"))
				.getAsJsonObject("data").get("token").getAsString();
	}

	@Test
	public void newerLoginElsewhereLogsOut() {
		String phone = ShellSteps.newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "secret1");
		// This token is issued before the phone logs in, so it is older than the session's token.
		String older = loginElsewhere(phone);
		ShellSteps.login(ShellSteps.start(), phone, "secret1");
		MyApp app = MyApp.getInstance();
		String token = app.currentData.getToken();
		// Waits until the username tag is set, so the logout can later be seen clearing the tags.
		TestSupport.idleUntil(() -> CallPushSender.tags(app).contains(account.username));
		// A forced-logout message carrying the older token is ignored: no screen opens and the
		// saved token is kept.
		CallPushSender.message(app, null, older, "{\"title\":\"被迫下线通知\"}");
		assertNull(next(app));
		assertEquals(token, SessionStore.getCurrentData(app).getToken());

		// A token issued after this phone's login causes a logout. MloginActivity opens with
		// isReLogin, the saved token is emptied, the tags are cleared and push is stopped.
		CallPushSender.message(app, null, loginElsewhere(phone), "{\"title\":\"被迫下线通知\"}");
		Intent login = next(app);
		assertEquals(MloginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("isReLogin", false));
		assertEquals("", SessionStore.getCurrentData(app).getToken());
		assertTrue(CallPushSender.tags(app).isEmpty());
		assertTrue(JPushInterface.isPushStopped(app));
		// Once push is stopped, further messages return false.
		assertFalse(CallPushSender.message(app, null, "x", "{\"title\":\"系统通知\"}"));
	}

	@Test
	public void gatewayReportUpdatesTheChannelState() {
		CallFixtures f = new CallFixtures();
		// Device 4711 starts at state 0 and is placed in the only group of the only family, so the
		// report can find it by idCtrl.
		Device device = new Gson().fromJson("{\"idCtrl\":4711,\"state\":0}", Device.class);
		FamilyStore store = FamilyStore.getInstance(f.app);
		store.getFamilyList().clear();
		store.getFamilyList().add(new FamilyDetail("Home", 1, new ArrayList<>(Arrays.asList(
				new DeviceGroup("Hall", 1, new ArrayList<>(Arrays.asList(device)))))));
		int[] updates = new int[1];
		// Counts messages with what 0 on resultHandler; exactly one such update is expected.
		f.app.resultHandler = new Handler(Looper.getMainLooper(), msg -> {
			updates[0] += msg.what == 0 ? 1 : 0;
			return true;
		});
		f.app.hasListener = true;
		CallPushSender.message(f.app, null, "{\"idCtrl\":4711,\"state\":1}", "{\"title\":\"网关主动上报设备状态\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updates[0]);
		// The report changes the stored device object itself, so its JSON now shows state 1.
		assertTrue(new Gson().toJson(device).contains("\"state\":1"));
	}
}
