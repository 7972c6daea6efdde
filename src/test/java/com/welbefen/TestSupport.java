package com.welbefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbefen.smarthome.entity.T_Device;
import com.welbefen.smarthome.entity.T_Scene;
import com.welbefen.smarthome.opendoor.DoorUnlockUtil;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.stubs.Backend;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared by the tests: the backend stand-in, and waiting for the app's request threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The backend stand-in of this JVM; the app's address setting points at it. */
	public static Backend backend() {
		return Backend.get();
	}

	/** Idles the main looper until the condition holds, at most 10 s; fails otherwise. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			pause(end);
		}
	}

	/**
	 * Waits, as a user behind the progress dialog would, until no request of the app is out and every reply has been
	 * handled, at most 10 s. Checked 20 ms after each idle, so that a request which a reply sends on is seen.
	 */
	public static void requestsLand() {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			pause(end);
		} while (requestOut() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether a thread is in a request of the app: HttpPoster, or one of the runnables that post and hand on its reply. */
	private static boolean requestOut() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(frame ->
					Stream.of(HttpPoster.class, DoorUnlockUtil.class, T_Device.class, T_Scene.class)
							.anyMatch(type -> frame.getClassName().startsWith(type.getName())))) {
				return true;
			}
		}
		return false;
	}

	private static void pause(long end) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out waiting");
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
