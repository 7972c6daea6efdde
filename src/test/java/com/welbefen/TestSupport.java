package com.welbefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbefen.stubs.Backend;

import java.util.function.BooleanSupplier;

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
}
