/*
 * Follows an incoming call from push to hang-up. A "Calling" push, or a direct KeepAliveService
 * start, stores the house number and asks the system to start the service; runService then creates
 * it. The service registers the house with CallIntercom at the given address. A ring then opens
 * CalledActivity, or posts a full-screen notification when the app is in the background. The tests
 * also cover answering, unlocking, hang-up from either side, server lookup through the proxy
 * servlet, and when a start request is skipped or replaced. Each test destroys the service it
 * started.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.CallStateHelper;
import com.welbefen.call.util.PrefHelper;
import com.welbefen.called.CalledActivity;
import com.welbefen.smarthome.R;
import com.welbefen.stubs.Backend;
import com.welbefen.stubs.CallIntercom;
import com.welbefen.stubs.CallPushSender;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** A "Calling" push starts the keep-alive connection; the server's call opens the answer screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	@BeforeClass
	public static void servers() {
		TestSupport.backend();
		CallIntercom.get();
	}

	@Test
	public void callingPushRingsAnswerScreenOpensDoorAndEnds() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		// The payload names the target house and the "host,tcp,udp" address that
		// CallFixtures.address builds. The call returns whether the receiver accepted the push.
		assertTrue(CallPushSender.notification(f.app, null, "Calling",
				"{\"targetHouseNo\":\"" + house + "\",\"address\":\"" + CallFixtures.address() + "\"}"));
		// The start request shows up only after the main looper has run the receiver's work.
		// Peeking leaves it queued for runService to consume.
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedService() != null);
		assertEquals(house, CallConfig.getHouseNo(f.app));
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);

		assertTrue(CallIntercom.get().ring(house));
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedActivity() != null);
		Intent call = shadowOf(f.app).getNextStartedActivity();
		assertEquals(CalledActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(Backend.HOST, call.getStringExtra("HOST_IP"));
		// The extras carry the server the service registered with: its host, its TCP and UDP
		// ports, and an ssrc above 5000.
		assertEquals(6767, call.getIntExtra("PORT", 0));
		assertEquals(9091, call.getIntExtra("UDP_PORT", 0));
		assertTrue(call.getIntExtra("ssrc", 0) > 5000);
		// isCallIn is already set in the preferences by the time the call screen is started,
		// before any screen exists.
		assertTrue(new PrefHelper(f.app).getBoolean("isCallIn"));
		// The service answers the ring with CALL_REPLY on its own, before the screen is built.
		TestSupport.idleUntil(() -> line.received.contains(CallIntercom.CALL_REPLY));

		ActivityController<CalledActivity> screen = Robolectric.buildActivity(CalledActivity.class, call).setup();
		screen.get().findViewById(R.id.btn_unlock).performClick();
		// The unlock button must send UNLOCK on the line and end with the success toast.
		TestSupport.idleUntil(() -> f.app.getString(R.string.called_unlock_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(line.received.contains(CallIntercom.UNLOCK));

		// Passing false selects the call line rather than a monitor line. The server hanging up
		// must make the open screen finish without a tap.
		assertTrue(CallIntercom.get().hangUp(house, false));
		TestSupport.idleUntil(() -> screen.get().isFinishing());
		service.destroy();
	}

	@Test
	public void answeredCallHungUpHere() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		KeepAliveService.startServer(f.app, house, CallFixtures.address());
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);
		CallIntercom.get().ring(house);
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedActivity() != null);
		CalledActivity screen = Robolectric.buildActivity(CalledActivity.class, shadowOf(f.app).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.btn_answer).performClick();
		assertEquals(f.app.getString(R.string.called_talking), ((TextView) screen.findViewById(R.id.tv_call_state)).getText().toString());
		screen.findViewById(R.id.btn_hang_up).performClick();
		assertTrue(screen.isFinishing());
		// A local hang-up clears both the isCallIn preference and CallStateHelper's in-call state
		// before the click returns. The server's receipt of the messages is awaited afterwards.
		assertTrue(!new PrefHelper(f.app).getBoolean("isCallIn") && !CallStateHelper.isInCall(f.app));
		TestSupport.idleUntil(() -> line.received.contains(CallIntercom.ANSWER) && line.received.contains(CallIntercom.HANG_UP));
		service.destroy();
	}

	@Test
	public void withoutAddressTheProxyServletNamesTheServer() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		// This push gives no address and carries the house under roomcode, so the service has to
		// ask the proxy servlet which server to use.
		CallPushSender.message(f.app, null, "Calling", "{\"roomcode\":\"" + house + "\"}");
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedService() != null);
		ServiceController<KeepAliveService> service = f.runService();
		CallFixtures.registered(house);
		// Exactly one proxy query is recorded for this house.
		assertEquals(Integer.valueOf(1), CallIntercom.get().proxyQueries.get(house));
		service.destroy();
	}

	@Test
	public void runningServiceKeepsItsCallOrHouse() {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		// Stored house entries take the form "houseNo,flag"; here the flag is 0.
		CallConfig.setHouseNos(f.app, new String[]{house + ",0"});
		f.serviceRunning();
		new PrefHelper(f.app).putBoolean("isCallIn", true);
		// With a call in progress and the service reported running, a start for a different house
		// is dropped: nothing is started and the stored house stays.
		KeepAliveService.startServerFromJson(f.app, "Calling", "{\"houseNo\":\"" + CallFixtures.digits(12) + "\"}");
		assertNull(shadowOf(f.app).getNextStartedService());
		assertEquals(house, CallConfig.getHouseNo(f.app));

		new PrefHelper(f.app).putBoolean("isCallIn", false);
		// With no call in progress, a start for the house already stored still starts nothing.
		KeepAliveService.startServerFromJson(f.app, "Calling", "{\"houseNo\":\"" + house + "\"}");
		assertNull(shadowOf(f.app).getNextStartedService());

		String other = CallFixtures.digits(12);
		KeepAliveService.startServerFromJson(f.app, "Calling", "{\"houseNo\":\"" + other + "\"}");
		// A different house with no call in progress gives a stop request and then a start
		// request, in that order, and the new house is stored.
		assertEquals("com.welbefen.call.keepalive.STOP_REQUEST_SERVER", shadowOf(f.app).getNextStartedService().getAction());
		assertEquals("com.welbefen.call.keepalive.START_REQUEST_SERVER", shadowOf(f.app).getNextStartedService().getAction());
		assertEquals(other, CallConfig.getHouseNo(f.app));
	}

	@Test
	public void fourteenDigitHouseRegistersAndBackgroundCallNotifies() throws Exception {
		CallFixtures f = new CallFixtures();
		// The process is marked as cached, so the ring must go through a notification instead of
		// an activity start.
		f.background();
		String house = CallFixtures.digits(14);
		// The house is given under the key houseNu and has 14 digits, and it must still register.
		KeepAliveService.startServerFromJson(f.app, "Calling", "{\"houseNu\":\"" + house + "\",\"address\":\"" + CallFixtures.address() + "\"}");
		ServiceController<KeepAliveService> service = f.runService();
		CallFixtures.registered(house);
		CallIntercom.get().ring(house);
		NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] note = new Notification[1];
		TestSupport.idleUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// Keeps the last notification that has a full-screen intent; any notification
				// without one is ignored.
				note[0] = n.fullScreenIntent != null ? n : note[0];
			}
			return note[0] != null;
		});
		Intent screen = shadowOf(note[0].fullScreenIntent).getSavedIntent();
		assertEquals(CalledActivity.class.getName(), screen.getComponent().getClassName());
		// No activity is started directly while the app is in the background.
		assertNull(shadowOf(f.app).getNextStartedActivity());
		service.destroy();
	}
}
