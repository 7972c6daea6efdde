/*
 * Tests the high mode's open-door tab under Robolectric: where each of its four entries and the
 * header button lead, that without the door right an entry only shows a permission toast, that
 * destroying the main screen ends its timer, and that the network banner follows a status
 * broadcast. Most tests get a logged-in high-mode screen from DoorSteps and read the intent each
 * tap starts.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.main.PassCardRecord;
import com.welbefen.smarthome.main.QRCodeActivity;
import com.welbefen.smarthome.main.QrCodeProduceActivity;
import com.welbefen.smarthome.opendoor.UnlockActivity;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.AccountsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The open-door tab of the high mode: its four entries, gated on the door right, and the network banner. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorFragmentTest {

	/**
	 * Returns null when the tap started nothing, which is how the no-right test shows that the
	 * entry was refused.
	 */
	private static Intent tap(Activity main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void entriesOpenTheDoorScreens() {
		Activity main = new DoorSteps(true).main;
		Intent pass = tap(main, R.id.opendoor_fk_passcard);
		assertEquals(QrCodeProduceActivity.class.getName(), pass.getComponent().getClassName());
		// Both code entries open QrCodeProduceActivity and differ only in isQRorTemPass, 1 for the
		// pass card and 2 for the QR code.
		assertEquals(1, pass.getIntExtra("isQRorTemPass", 0));
		assertEquals(2, tap(main, R.id.tv_fk_qrcode).getIntExtra("isQRorTemPass", 0));
		assertEquals(UnlockActivity.class.getName(), tap(main, R.id.opendoor_click_open).getComponent().getClassName());
		assertEquals(QRCodeActivity.class.getName(), tap(main, R.id.opendoor_qrcode_open).getComponent().getClassName());
		ShellSteps.header(main, true);
		assertEquals(PassCardRecord.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutDoorRightEntriesOnlySaySo() {
		String phone = ShellSteps.newPhone();
		AccountsApi.Account account = ShellSteps.account(phone, "door1234");
		// isCdoor is 0 before login, so the session starts without the door right.
		account.isCdoor = 0;
		PrefsUtils.putPrefBoolean(RuntimeEnvironment.getApplication(), "highMode", true);
		Activity main = ShellSteps.login(ShellSteps.start(), phone, "door1234");
		assertNull(tap(main, R.id.opendoor_click_open));
		assertEquals(DoorSteps.string(R.string.permission), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * java.util.TimerThread is not public, so timer threads are matched by class name rather than
	 * by type.
	 */
	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().equals("java.util.TimerThread")).count();
	}

	@Test
	public void leavingTheMainScreenEndsTheAdvertTimer() {
		new DoorSteps(true);
		ActivityController<MyHighMainActivity> main = Robolectric.buildActivity(MyHighMainActivity.class).setup();
		TestSupport.requestsLand();
		// Counted after the screen's requests land, so the count includes the timer the screen
		// started.
		long running = timerThreads();
		main.pause().stop().destroy();
		// Destroying the screen must end at least one timer thread, so the count drops below the
		// one taken while it ran.
		DoorSteps.waitFor(() -> timerThreads() < running);
	}

	@Test
	public void networkBannerFollowsTheStatusBroadcast() {
		Activity main = new DoorSteps(true).main;
		View banner = main.findViewById(R.id.layout_wlyc);
		// A status broadcast with type 2 shows the layout_wlyc banner and one with type 1 hides it
		// again as GONE.
		main.sendBroadcast(new Intent("com.welbefen.homefragmet.bro").putExtra("type", 2));
		DoorSteps.waitFor(() -> banner.getVisibility() == View.VISIBLE);
		main.sendBroadcast(new Intent("com.welbefen.homefragmet.bro").putExtra("type", 1));
		DoorSteps.waitFor(() -> banner.getVisibility() == View.GONE);
	}
}
