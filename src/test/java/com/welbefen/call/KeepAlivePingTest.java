/*
 * Checks when a running KeepAliveService sends KEEP_ALIVE to CallIntercom. A ping is expected on a
 * connectivity-change broadcast and when the repeating alarm the service scheduled fires. On the
 * loop broadcast it pings only when lastPingTime is old enough: one minute back gives no ping, six
 * minutes back gives one. With the service disabled, the loop broadcast requests a stop instead,
 * and after the server drops the line the service registers a new one.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welbefen.TestSupport;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.PrefHelper;
import com.welbefen.stubs.CallIntercom;
import com.welbefen.stubs.CallPushSender;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;

/** StaticAlarm's broadcasts make the running service ping the server. */
@RunWith(RobolectricTestRunner.class)
public class KeepAlivePingTest {

	@BeforeClass
	public static void servers() {
		TestSupport.backend();
		CallIntercom.get();
	}

	/**
	 * Counts only KEEP_ALIVE entries, so registration and other traffic on the line do not affect
	 * the count.
	 */
	private static int pings(CallIntercom.Line line) {
		return Collections.frequency(line.received, CallIntercom.KEEP_ALIVE);
	}

	@Test
	public void networkChangePingsTheServer() {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		KeepAliveService.startServer(f.app, house, CallFixtures.address());
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);
		// ActivityManager is made to report the service as running only after registration, before
		// any ping trigger is sent.
		f.serviceRunning();
		f.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		TestSupport.idleUntil(() -> pings(line) == 1);
		service.destroy();
	}

	@Test
	public void startedServiceSchedulesTheLoopAlarmThatPings() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		CallPushSender.notification(f.app, null, "Calling",
				"{\"targetHouseNo\":\"" + house + "\",\"address\":\"" + CallFixtures.address() + "\"}");
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedService() != null);
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);
		f.serviceRunning();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) f.app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm the service schedules repeats every 5 minutes, that is 300000 ms.
		assertEquals(5 * 60000, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent triggers the same path as the system firing the alarm.
		alarm.operation.send();
		TestSupport.idleUntil(() -> pings(line) == 1);
		service.destroy();
	}

	@Test
	public void loopAlarmPingsOnlyAfterFiveMinutesAndStopsADisabledService() {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		KeepAliveService.startServer(f.app, house, CallFixtures.address());
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);
		f.serviceRunning();
		PrefHelper prefs = new PrefHelper(f.app);
		prefs.putLong("lastPingTime", System.currentTimeMillis() - 60000);
		f.app.sendBroadcast(new Intent("com.welbefen.call.alarm.loogloop"));
		// The condition is true at once, so this is a single idle that lets the broadcast be
		// handled. One minute since the last ping is too recent, and the later count of exactly 1
		// confirms no ping was sent here.
		TestSupport.idleUntil(() -> true);
		prefs.putLong("lastPingTime", System.currentTimeMillis() - 6 * 60000);
		f.app.sendBroadcast(new Intent("com.welbefen.call.alarm.loogloop"));
		TestSupport.idleUntil(() -> pings(line) == 1);
		// The ping resets lastPingTime to about now.
		assertTrue(System.currentTimeMillis() - prefs.getLong("lastPingTime") < 60000);

		// Once the service is disabled, the next loop broadcast produces the stop request and no
		// further ping, so the count stays 1.
		CallConfig.setServiceDisabled(f.app, true);
		f.app.sendBroadcast(new Intent("com.welbefen.call.alarm.loogloop"));
		TestSupport.idleUntil(() -> shadowOf(f.app).peekNextStartedService() != null);
		assertEquals("com.welbefen.call.keepalive.STOP_REQUEST_SERVER", shadowOf(f.app).getNextStartedService().getAction());
		assertEquals(1, pings(line));
		service.destroy();
	}

	@Test
	public void serviceReconnectsWhenTheServerClosesTheLine() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = CallFixtures.digits(12);
		KeepAliveService.startServer(f.app, house, CallFixtures.address());
		ServiceController<KeepAliveService> service = f.runService();
		CallIntercom.Line line = CallFixtures.registered(house);
		// drop closes the server side of the house's line and returns whether the line existed.
		assertTrue(CallIntercom.get().drop(house));
		TestSupport.idleUntil(() -> {
			// Each check advances the looper clock by 100 ms so that delayed reconnect work can
			// run. The wait ends when a different line object is registered for the house.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			CallIntercom.Line next = CallIntercom.get().line(house, false);
			return next != null && next != line;
		});
		service.destroy();
	}
}
