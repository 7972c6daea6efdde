/*
 * Exercises the Bluetooth unlock screen end to end. Each test signs in through DoorSteps, installs
 * DoorLock fakes with distinct addresses, taps the open-door button and reads the toast the screen
 * finishes with. Server behaviour is steered through DoorApi's static fields (keyHeld, keyReply,
 * ageKey) and the account's isCdoor flag. Tests that set a static field reset it in finally, so
 * later tests see the defaults. tapToOpenBeforeTheKeyArrives orders events so that the lock
 * answers the stored key before a fresh key can arrive.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.DoorSteps.latestToast;
import static com.welbefen.smarthome.DoorSteps.string;
import static com.welbefen.smarthome.DoorSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.opendoor.DoorUnlockUtil;
import com.welbefen.smarthome.opendoor.UnlockActivity;
import com.welbefen.smarthome.usercenter.OpenDoorSelectorActivity;
import com.welbefen.smarthome.utlis.CryptoUtil;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.stubs.Backend;
import com.welbefen.stubs.DoorApi;
import com.welbefen.stubs.DoorLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The BLE unlock: "tap to open" on the open-door tab, the door key from the server, the lock's answer. */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

	/**
	 * This counter is static, so lock addresses stay distinct across all tests in one run.
	 */
	private static final AtomicInteger locks = new AtomicInteger();
	private final Context app = RuntimeEnvironment.getApplication();
	private DoorSteps user;

	@Before
	public void setUp() {
		// Every test gets location permission, BLE support and an enabled GPS provider before the
		// tap.
		user = new DoorSteps(false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the key fetched after login
		waitFor(() -> DoorUnlockUtil.getPassValue(app) != null);
	}

	/** The screen's key fetch can still be out when the lock has answered. */
	@After
	public void requestsLand() {
		TestSupport.requestsLand();
	}

	private DoorLock lock(String building) {
		// The first lock gets 00:11:22:33:44:01 and the second ...:02. The counter mod 256 wraps
		// the last byte back to 00 on the 256th lock.
		return DoorLock.install(String.format("00:11:22:33:44:%02X", locks.incrementAndGet() % 256), building, -50);
	}

	/** Taps "tap to open" on the open-door tab. */
	private UnlockActivity tap() {
		user.main.findViewById(R.id.opendoor_click_open).performClick();
		// ShellSteps.next returns the activity the main screen started, here the unlock screen.
		return (UnlockActivity) ShellSteps.next(user.main);
	}

	/** The toast the unlock screen ends with. */
	private static String outcome(UnlockActivity unlock) {
		// Waiting for finishing ensures the toast read is the one the screen ended with.
		waitFor(unlock::isFinishing);
		return latestToast();
	}

	private String tapToOpen() {
		return outcome(tap());
	}

	/** Taps "tap to open" while the server holds the fresh key back until the lock has answered once. */
	private String tapToOpenBeforeTheKeyArrives(DoorLock lock) {
		CountDownLatch held = new CountDownLatch(1);
		// While keyHeld is set, DoorApi's key reply waits on this latch.
		DoorApi.keyHeld = held;
		try {
			UnlockActivity unlock = tap();
			// The latch is released only after the lock has answered once, so the first attempt
			// always uses the stored key.
			waitFor(() -> !lock.answers.isEmpty());
			held.countDown();
			return outcome(unlock);
		} finally {
			DoorApi.keyHeld = null;
			// A second countDown does nothing once the count is zero. It still unblocks the server
			// if the wait above threw first.
			held.countDown();
		}
	}

	@Test
	public void loginKeepsTheHouseKeyForTheLock() {
		String key = DoorApi.keyOf(user.account.estatecode, user.account.housecode).token;
		assertEquals(key, DoorUnlockUtil.getPassValue(app));
		// The preference does not hold the token as is; only getPassValue gives it back.
		assertNotEquals(key, PrefsUtils.getPrefString(app, "passValue"));
		assertEquals(null, CryptoUtil.decode(""));
	}

	@Test
	public void tapToOpenOpensTheLock() {
		DoorLock lock = lock(user.building());
		assertEquals(string(R.string.toast_open_success), tapToOpen());
		assertEquals(Collections.singletonList(DoorApi.KEY_OPENS), lock.answers);
	}

	@Test
	public void expiredKeyIsFetchedAgainAndTriedOnce() {
		// Makes the stored key one the lock answers as expired, so the screen must fetch a new key
		// and retry exactly once.
		DoorApi.ageKey(user.account.estatecode, user.account.housecode);
		DoorLock lock = lock(user.building());
		assertEquals(string(R.string.toast_open_success), tapToOpenBeforeTheKeyArrives(lock));
		assertEquals(Arrays.asList(DoorApi.KEY_EXPIRED, DoorApi.KEY_OPENS), lock.answers);
		// The fetched key replaces the stored one.
		assertEquals(DoorApi.keyOf(user.account.estatecode, user.account.housecode).token, DoorUnlockUtil.getPassValue(app));
	}

	@Test
	public void refusedKeyShowsFailure() {
		// a key the server never issued, tried before the fresh one arrives
		DoorUnlockUtil.setPassValue(app, "AAAAAAAAAAAAAAAAAAAAAAA");
		DoorLock lock = lock(user.building());
		assertEquals(string(R.string.toast_open_failure), tapToOpenBeforeTheKeyArrives(lock));
		// A refused key gets no retry, so the lock sees exactly one attempt.
		assertEquals(Collections.singletonList(DoorApi.KEY_BAD), lock.answers);
	}

	@Test
	public void expiredKeyWithoutAFreshOneSaysSo() {
		DoorApi.ageKey(user.account.estatecode, user.account.housecode);
		// the door right was taken away, so the server hands out no key
		user.account.isCdoor = 0;
		DoorLock lock = lock(user.building());
		// Without a fresh key there is no retry, so the lock sees one expired attempt and the
		// toast says the key is overdue.
		assertEquals(string(R.string.key_overdue), tapToOpen());
		assertEquals(Collections.singletonList(DoorApi.KEY_EXPIRED), lock.answers);
	}

	@Test
	public void noLockInRangeSaysSo() {
		assertEquals(string(R.string.no_device), tapToOpen());
	}

	@Test
	public void lockOfAnotherBuildingIsNotUsed() {
		// Uses 0999 unless that is the user's building, in which case it uses 0998. The lock is
		// therefore always in another building and must get no attempt.
		DoorLock lock = lock(user.building().equals("0999") ? "0998" : "0999");
		assertEquals(string(R.string.toast_open_failure), tapToOpen());
		assertEquals(Collections.emptyList(), lock.answers);
	}

	@Test
	public void serverErrorWithoutKeyIsShown() {
		PrefsUtils.putPrefString(app, "passValue", "");
		// With the door right removed the key request fails, and the screen shows the
		// not-in-family message.
		user.account.isCdoor = 0;
		lock(user.building());
		assertEquals(string(R.string.user_not_in_fam), tapToOpen());
	}

	@Test
	public void keyReplyWithoutDataEndsTheScreen() {
		PrefsUtils.putPrefString(app, "passValue", "");
		// Forces a success reply with empty data for the key request. The finally block restores
		// the default so later tests get real keys.
		DoorApi.keyReply = Backend.Reply.ok("");
		try {
			lock(user.building());
			assertEquals(string(R.string.net_error), tapToOpen());
		} finally {
			DoorApi.keyReply = null;
		}
	}

	@Test
	public void lockMissingTheFirstConnectIsFoundAgain() {
		// The lock ignores one connect attempt, so the screen must find it again and still open.
		lock(user.building()).missedConnects = 1;
		assertEquals(string(R.string.toast_open_success), tapToOpen());
	}

	@Test
	public void shakeModeChosenInTheChooserOpensOnAShake() throws InterruptedException {
		OpenDoorSelectorActivity chooser = Robolectric.buildActivity(OpenDoorSelectorActivity.class).setup().get();
		// Picks click-and-shake mode, and the choice has to outlive the chooser, which is closed
		// before the main screen is used.
		chooser.findViewById(R.id.layout_clickandshake).performClick();
		chooser.finish();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer for the unlock screen to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		DoorLock lock = lock(user.building());

		user.main.findViewById(R.id.opendoor_click_open).performClick();
		UnlockActivity unlock = (UnlockActivity) ShellSteps.next(user.main);
		// After two seconds with no motion, the screen must still be open and the lock untouched.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(unlock.isFinishing());
		assertEquals(Collections.emptyList(), lock.answers);

		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The first reading is at rest, with gravity on z. After 100 ms of both looper time and
		// real time, a second reading has x jumped to 30, which should count as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[]{0, 0, 9.8f}).build());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(100);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[]{30, 0, 9.8f}).build());
		waitFor(unlock::isFinishing);
		assertEquals(string(R.string.toast_open_success), latestToast());
	}
}
