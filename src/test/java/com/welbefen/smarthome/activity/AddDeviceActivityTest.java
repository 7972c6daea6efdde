/*
 * Tests the device id entry screen, which takes a typed or scanned id and asks the server about
 * it. Depending on the answer it starts the editor for that kind of device in create mode or
 * refuses with a toast. When opened with isChange, it instead moves the cached device to the new
 * id. submit types an id, presses the header's right button, and waits for the progress dialog to
 * close. It then returns the next started activity, or null when none was started.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.scan.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

	/**
	 * change sets isChange; the house, gateway and device indices point at the fixture's first
	 * entries.
	 */
	private static AddDeviceActivity open(DevicesFixture f, boolean change) {
		Intent intent = new Intent(f.app, AddDeviceActivity.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("device", 0).putExtra("isChange", change);
		return Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
	}

	private static Intent submit(AddDeviceActivity a, String typed) {
		((EditText) a.findViewById(R.id.et_device_id)).setText(typed);
		DevicesFixture.clickHeaderRight(a);
		// The server check runs while the progress dialog shows, so its closing marks that the
		// answer has been handled.
		TestSupport.idleUntil(() -> !a.progressDialog.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aTypedIdOpensTheEditorOfItsTypeInCreateMode() {
		DevicesFixture f = new DevicesFixture();
		AddDeviceActivity a = open(f, false);
		// Builds an id whose last four characters include lower-case letters, then types it with a
		// space after the eighth character, checking that the screen strips spaces and
		// upper-cases.
		String id = DevicesFixture.newId("0112").substring(0, 12) + "ab1c";
		Intent editor = submit(a, id.substring(0, 8) + " " + id.substring(8));
		assertEquals(AddDevice2Activity.class.getName(), editor.getComponent().getClassName());
		assertEquals(id.toUpperCase(), editor.getStringExtra("deviceId"));
		assertEquals("二位智能开关", editor.getStringExtra("deviceType"));
		// 12 is the channel value passed along for this kind of device.
		assertEquals(12, editor.getIntExtra("channel", -1));
		assertTrue(editor.getBooleanExtra("isCreat", false));

		Intent panel = submit(a, DevicesFixture.newId("4112"));
		assertEquals(AddDevice2Activity5.class.getName(), panel.getComponent().getClassName());
		// A panel id opens AddDevice2Activity5 with channel 82 instead.
		assertEquals(82, panel.getIntExtra("channel", -1));

		// An editor finishing with result 1 makes this screen finish with result 3.
		shadowOf(a).receiveResult(editor, 1, null);
		assertEquals(3, DevicesFixture.resultOf(a));
	}

	@Test
	public void badIdsUnknownTypesAndAddedDevicesAreRefused() {
		DevicesFixture f = new DevicesFixture();
		AddDeviceActivity a = open(f, false);
		((EditText) a.findViewById(R.id.et_device_id)).setText("01011200000001");
		// This 14-character id is refused locally: the wgmxztwo toast appears and no progress
		// dialog is ever created.
		DevicesFixture.clickHeaderRight(a);
		assertEquals(a.getString(R.string.wgmxztwo), ShadowToast.getTextOfLatestToast());
		assertNull(a.progressDialog);

		// A well-formed id of a type the server does not know, and an id that is already added,
		// each show the server's message and start nothing.
		assertNull(submit(a, DevicesFixture.newId("9999")));
		assertEquals("unknown device type", ShadowToast.getTextOfLatestToast());
		assertNull(submit(a, f.addDevice("0111", "Lamp", "1")));
		assertEquals("the device is already added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScannedIdIsTakenUppercased() {
		DevicesFixture f = new DevicesFixture();
		AddDeviceActivity a = open(f, false);
		a.findViewById(R.id.btn_scan_device).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner answers under idScan with result code 2; the field may group the id with
		// spaces, so spaces are removed before comparing.
		shadowOf(a).receiveResult(scan.intent, 2, new Intent().putExtra("idScan", "010112abcd000001"));
		assertEquals("010112ABCD000001", ((EditText) a.findViewById(R.id.et_device_id)).getText().toString().replace(" ", ""));
	}

	@Test
	public void replacingADeviceChangesItsIdOnTheServerAndInTheList() {
		DevicesFixture f = new DevicesFixture();
		String old = f.addDevice("0111", "Lamp", "1");
		f.gateway.deviceList.add(new Device(old, "Lamp", "一位智能开关", -1));
		// In change mode the cached device at index 0 is the one being replaced.
		AddDeviceActivity a = open(f, true);
		String fresh = DevicesFixture.newId("0111");
		// The started activity is ignored; only the result code and the id swap are checked.
		submit(a, fresh);
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals(fresh, f.gateway.deviceList.get(0).getIdDevice());
		// The old id no longer exists on the server, while the new id keeps the device's name
		// "Lamp".
		assertFalse(DevicesFixture.post("getOneDevMsg", "username=" + f.user + "&reqToken=" + f.token + "&idDevice=" + old)
				.get("status").getAsBoolean());
		assertEquals("Lamp", f.call("getOneDevMsg", "idDevice=" + fresh).getAsJsonObject("data").get("nameDevice").getAsString());
	}
}
