/*
 * Checks the two main screens reached by logging in, MyMainActivity in normal mode and
 * MyHighMainActivity when the highMode preference is set, against accounts on the backend whose
 * fields the tests change between steps. The cases cover the advert banner and its timer, door
 * entries gated on isCdoor, the double back press that closes both main and login, the high mode's
 * tabs, its user info reload and its mode switch, and a call intent that must start the keep-alive
 * service only once. Server-driven changes are made on the backend account first and then pulled
 * in by a refresh, a result or a tab switch, with idleUntil waiting for them to show.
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
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.Request;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.smarthome.main.QRCodeActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.usercenter.UpdateInfoActivity;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void normalMainShowsTheHouseAndTheAdvertsFromTheServer() {
		String phone = newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "secret1");
		MyMainActivity main = (MyMainActivity) login(start(), phone, "secret1");
		ViewPager banner = main.findViewById(R.id.vp_banner);
		// The banner has one page per advert the server returns, 2 here, and the dot row below
		// must have the same count.
		TestSupport.idleUntil(() -> banner.getAdapter().getCount() == 2);
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.layout_dot)).getChildCount());
		for (int i = 0; i < 2; i++) {
			ImageView page = main.getBannerView(i);
			// Glide stores the running request in the view's tag under
			// glide_custom_view_target_tag, so waiting on isComplete makes each page's image load
			// finish before the test ends.
			Request load = (Request) page.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
			TestSupport.idleUntil(load::isComplete);
		}
		// tv_monitor shows estatename and buildName joined with nothing between them.
		assertEquals(account.estatename + account.buildName, text(main, R.id.tv_monitor));
		assertTrue(main.findViewById(R.id.opendoor_click_open).isSelected());
	}

	@Test
	public void leavingTheNormalMainStopsItsBannerTimer() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		MloginActivity login = start();
		// Threads are captured before login so the filter below keeps only threads started
		// afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		type(login, R.id.et_username, phone);
		type(login, R.id.et_pwd, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		ActivityController<? extends Activity> main = ShellSteps.controllerOfNext(login);
		ViewPager banner = main.get().findViewById(R.id.vp_banner);
		TestSupport.idleUntil(() -> banner.getAdapter().getCount() == 2);
		TestSupport.requestsLand();
		// java.util.Timer names its thread "Timer-" plus a number, so new threads with that prefix
		// are the ones the main screen's timers started.
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
		// At least one timer must have started, otherwise the check after destroy would pass
		// without proving anything.
		assertFalse(timers.isEmpty());
		main.pause().stop().destroy();
		TestSupport.idleUntil(() -> timers.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void doorButtonsWorkOnlyWhileTheServerAllowsTheDoor() throws Exception {
		String phone = newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "secret1");
		// isCdoor is set to 0 before login, so the session starts without the door right and the
		// QR entry is drawn unselected.
		account.isCdoor = 0;
		MyMainActivity main = (MyMainActivity) login(start(), phone, "secret1");
		assertFalse(main.findViewById(R.id.opendoor_qrcode_open).isSelected());
		main.findViewById(R.id.opendoor_qrcode_open).performClick();
		toast(R.string.permission);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Turning the right back on changes only the backend account; the screen sees it once a
		// refresh has reloaded the user info.
		account.isCdoor = 1;
		pullToRefresh(main);
		// The refresh toast marks that the reload has finished, so the selected state can be read.
		toast(R.string.refresh);
		assertTrue(main.findViewById(R.id.opendoor_qrcode_open).isSelected());
		main.findViewById(R.id.opendoor_qrcode_open).performClick();
		assertEquals(QRCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinASecondLeavesMainAndLogin() {
		String phone = newPhone();
		ShellSteps.account(phone, "secret1");
		MloginActivity login = start();
		MyMainActivity main = (MyMainActivity) login(login, phone, "secret1");
		// The first back press only shows press_exit and keeps the screen open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		toast(R.string.press_exit);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// A second press within the time window finishes the screen with result code 2.
		assertEquals(2, shadowOf(main).getResultCode());
		// Delivering that code 2 to the login screen makes it finish as well, so the whole app
		// closes.
		shadowOf(login).receiveResult(main.getIntent(), 2, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void highModeMainHasFourTabsAndReloadsTheUserInfo() {
		String phone = newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "secret1");
		PrefsUtils.putPrefBoolean(MyApp.getInstance(), "highMode", true);
		MyHighMainActivity main = (MyHighMainActivity) login(start(), phone, "secret1");
		ViewPager pager = main.findViewById(R.id.viewpager);
		// The high mode's pager has four pages, and btn_user moves it to index 3.
		assertEquals(4, pager.getAdapter().getCount());
		main.findViewById(R.id.btn_user).performClick();
		TestSupport.idleUntil(() -> pager.getCurrentItem() == 3);
		assertTrue(main.findViewById(R.id.btn_user).isSelected());
		assertFalse(main.findViewById(R.id.btn_opendoor).isSelected());
		assertEquals(account.estatename + account.buildName, text(main, R.id.tv_ydj));

		// a child screen returning 1 reloads the user info (returnUserMess)
		account.nickName = "Ann_" + phone;
		main.findViewById(R.id.layout_update_info).performClick();
		Intent child = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UpdateInfoActivity.class.getName(), child.getComponent().getClassName());
		// Result code 1 from the child screen triggers the user info reload, which must bring in
		// the nickname changed on the backend.
		shadowOf(main).receiveResult(child, 1, null);
		TestSupport.idleUntil(() -> account.nickName.equals(MyApp.getInstance().currentData.getUserMsg().getNickName()));
		// Leaving the user tab and coming back redraws tv_username from the reloaded session.
		main.findViewById(R.id.btn_opendoor).performClick();
		main.findViewById(R.id.btn_user).performClick();
		TestSupport.idleUntil(() -> account.nickName.equals(text(main, R.id.tv_username)));

		// the mode switch in the user tab goes back to normal mode through the welcome screen
		main.findViewById(R.id.iv_mode).performClick();
		// Confirming the mode dialog clears highMode and restarts the app from FirstLoadActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
		assertFalse(PrefsUtils.getPrefBoolean(main, "highMode"));
		assertEquals("com.welbefen.smarthome.activity.FirstLoadActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		TestSupport.requestsLand();
	}

	@Test
	public void aCallThatOpenedAMainScreenIsNotDispatchedAgainOnResume() {
		ShellSteps.signIn(newPhone(), "secret1");
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Activity> type : Arrays.asList(MyMainActivity.class, MyHighMainActivity.class)) {
			Intent call = new Intent(app, type).putExtra("notificationContent", "Calling")
					.putExtra("notificationExtras", "{\"targetHouseNo\":\"8" + System.nanoTime() % 1000000000L + "\"}");
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, call).setup();
			TestSupport.requestsLand();
			// Creating a main screen from a call intent dispatches the call, which asks for the
			// keep-alive service.
			assertTrue(keepAliveStarted(app));
			// A pause and resume of the same screen must not dispatch the same call again.
			screen.pause().resume();
			assertFalse(keepAliveStarted(app));
		}
	}

	/** Whether the keep-alive service was asked to start since the last look. */
	private static boolean keepAliveStarted(Application app) {
		// Drains every started-service intent queued since the last look, so the answer covers all
		// of them and the next call starts from an empty queue.
		boolean started = false;
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
			started |= "com.welbefen.call.keepalive.START_REQUEST_SERVER".equals(service.getAction());
		}
		return started;
	}

	private static void pullToRefresh(Activity main) throws Exception {
		SwipeRefreshLayout swipe = main.findViewById(R.id.swip);
		// SwipeRefreshLayout keeps its listener in the private field mListener; calling its
		// onRefresh directly runs the app's refresh without a swipe gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}
}
