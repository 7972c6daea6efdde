package com.welbefen.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welbefen.TestSupport;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.stubs.Backend;
import com.welbefen.stubs.CallIntercom;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the call tests: a signed-in user with a unique house, the intercom stand-in, the service as the system runs it. */
final class CallFixtures {
	private static final AtomicInteger seq = new AtomicInteger();

	final MyApp app;
	final String user;
	final String token;
	/** estatecode (10 digits) + housecode (4 digits) of the user's current house. */
	final String estatecode;
	final String housecode;

	CallFixtures() {
		TestSupport.backend();
		CallIntercom.get();
		int n = seq.incrementAndGet();
		user = "c" + System.nanoTime() % 1000000 + "x" + n;
		token = "tok-" + user;
		TestSupport.backend().tokens.put(token, user);
		estatecode = digits(10);
		housecode = String.format("%04d", n % 10000);
		app = MyApp.getInstance();
		T_CurrentData2 session = new T_CurrentData2();
		session.setUsername(user);
		session.setToken(token);
		T_CurrentData info = new T_CurrentData();
		info.setEstatecode(estatecode);
		info.setHousecode(housecode);
		info.setEstatename("Garden " + n);
		info.setBuildName("B" + n);
		info.setIsCdoor(1);
		info.setIsCtalk(1);
		session.setUserMsg(info);
		app.currentData = session;
		SessionStore.saveCurrentData(app, session);
	}

	/** A unique number of the given length (12 for a house number). */
	static String digits(int length) {
		long n = (System.currentTimeMillis() * 1000 + seq.incrementAndGet()) % (long) Math.pow(10, length - 1);
		return "8" + String.format("%0" + (length - 1) + "d", n);
	}

	/** The keep-alive server's address as a push names it. */
	static String address() {
		return Backend.HOST + "," + CallIntercom.TCP_PORT + "," + CallIntercom.UDP_PORT;
	}

	/** Tells the system side (Robolectric) that the app is in the background (by default it is in the foreground). */
	void background() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/** Tells the system side that the keep-alive service runs, as ActivityManager reports it. */
	void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, KeepAliveService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/** Runs the service for the next start request the app made, as the system would. */
	ServiceController<KeepAliveService> runService() {
		Intent start = shadowOf(app).getNextStartedService();
		if (start == null || !KeepAliveService.class.getName().equals(start.getComponent().getClassName())) {
			throw new AssertionError("no start of the keep-alive service: " + start);
		}
		return Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
	}

	/** The intercom line of the house once it has registered. */
	static CallIntercom.Line registered(String house) {
		CallIntercom.Line[] line = new CallIntercom.Line[1];
		TestSupport.idleUntil(() -> (line[0] = CallIntercom.get().line(house, false)) != null);
		return line[0];
	}
}
