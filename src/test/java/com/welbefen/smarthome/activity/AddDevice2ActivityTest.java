/*
 * Covers the switch editor in four uses: creating a device whose channel names must all be filled,
 * renaming an existing device and its channels, offering replacement, and deleting. Existing
 * devices are first created on the fixture's server, then added to the gateway's cached list by
 * openExisting, since the screen is addressed by house, gateway and device index. After each
 * submit the tests compare the result code the activity set, the cached Device entry, and the
 * server's record read back through getOneDevMsg.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDevice2ActivityTest {

	/**
	 * Returns the channel-name field of row i of lv_channel.
	 */
	private static EditText row(AddDevice2Activity a, int i) {
		return ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildAt(i).findViewById(R.id.tv_channel_name);
	}

	/**
	 * Appends a cached entry for id and opens the editor on index 0, so callers must start from an
	 * empty cached list; it returns only once the channel rows have been built from the server's
	 * data.
	 */
	private static AddDevice2Activity openExisting(DevicesFixture f, String id) {
		f.gateway.deviceList.add(new Device(id, "Hall", "x", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("device", 0).putExtra("deviceId", id).putExtra("channel", 2);
		AddDevice2Activity a = Robolectric.buildActivity(AddDevice2Activity.class, intent).setup().get();
		TestSupport.idleUntil(() -> ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildCount() > 0);
		return a;
	}

	@Test
	public void createsADeviceWithNamedChannels() {
		DevicesFixture f = new DevicesFixture();
		String id = DevicesFixture.newId("0112");
		// Channel 12 with this type string gives two name rows, and the test fills rows 0 and 1.
		Intent intent = new Intent(f.app, AddDevice2Activity.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("deviceId", id).putExtra("deviceType", "二位智能开关").putExtra("isCreat", true).putExtra("channel", 12);
		AddDevice2Activity a = Robolectric.buildActivity(AddDevice2Activity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.et_device_name)).setText("Hall");
		row(a, 0).setText("Left");
		a.findViewById(R.id.btn_submit_device).performClick();
		// With row 1 empty, submit puts an error on that row and keeps the screen open.
		assertNotNull(row(a, 1).getError());
		assertFalse(a.isFinishing());

		row(a, 1).setText("Right");
		a.findViewById(R.id.btn_submit_device).performClick();
		// Create mode finishes with result code 1, and the new device is placed in the cached
		// list.
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals(id, f.gateway.deviceList.get(0).getIdDevice());
		JsonArray channels = f.call("getOneDevMsg", "idDevice=" + id).getAsJsonObject("data").getAsJsonArray("listChannel");
		assertEquals("Left", channels.get(0).getAsJsonObject().get("nameChannel").getAsString());
		assertEquals("Right", channels.get(1).getAsJsonObject().get("nameChannel").getAsString());
	}

	@Test
	public void editsTheNamesOfADevice() {
		DevicesFixture f = new DevicesFixture();
		String id = f.addDevice("0112", "Hall", "Left", "Right");
		AddDevice2Activity a = openExisting(f, id);
		// The rows show the names stored on the server, not anything from the cached entry.
		assertEquals("Right", row(a, 1).getText().toString());
		((EditText) a.findViewById(R.id.et_device_name)).setText("Kitchen lights");
		a.findViewById(R.id.btn_submit_device).performClick();
		// "Kitchen lights" is rejected with an error on the name field; the shorter "Kitchen"
		// below is accepted.
		assertNotNull(((EditText) a.findViewById(R.id.et_device_name)).getError());

		((EditText) a.findViewById(R.id.et_device_name)).setText("Kitchen");
		row(a, 1).setText("Sink");
		a.findViewById(R.id.btn_submit_device).performClick();
		// Edit mode finishes with result code 3, and the new names reach both the cached list and
		// the server.
		assertEquals(3, DevicesFixture.resultOf(a));
		assertEquals("Kitchen", f.gateway.deviceList.get(0).getNameDevice());
		JsonObject data = f.call("getOneDevMsg", "idDevice=" + id).getAsJsonObject("data");
		assertEquals("Kitchen", data.get("nameDevice").getAsString());
		assertEquals("Sink", data.getAsJsonArray("listChannel").get(1).getAsJsonObject().get("nameChannel").getAsString());
	}

	@Test
	public void replacingIsOfferedForWirelessDevicesOnAnOnlineGatewayOnly() {
		DevicesFixture f = new DevicesFixture();
		AddDevice2Activity a = openExisting(f, f.addDevice("0112", "Hall", "Left", "Right"));
		a.findViewById(R.id.btn_change_device).performClick();
		// With the fixture's default gateway, replacing starts the next screen with isChange set.
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isChange", false));

		// Swaps in a gateway built with 0 as its third argument and the same device list; the
		// editor then answers replace with the wgbzx_wfth toast and starts nothing.
		f.app.families.get(0).gatewayList.set(0, new Gateway("Gw", f.idGateway, 0, f.gateway.deviceList));
		// Reopens the editor with the same intent so that it reads the swapped gateway.
		a = Robolectric.buildActivity(AddDevice2Activity.class, a.getIntent()).setup().get();
		a.findViewById(R.id.btn_change_device).performClick();
		assertEquals(a.getString(R.string.wgbzx_wfth), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// openExisting always opens index 0, so the list is cleared before it adds the next
		// device.
		f.gateway.deviceList.clear();
		a = openExisting(f, f.addDevice("4312", "Relay", "a", "b", "c", "d"));
		// For a device made with this id prefix the replace button is hidden as INVISIBLE, not
		// GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_change_device).getVisibility());
	}

	@Test
	public void deletesTheDevice() {
		DevicesFixture f = new DevicesFixture();
		String id = f.addDevice("0112", "Hall", "Left", "Right");
		AddDevice2Activity a = openExisting(f, id);
		// Confirming the header's delete dialog sets result code 4 and removes the device from
		// both the cached list and the server.
		DevicesFixture.clickHeaderRight(a);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(4, DevicesFixture.resultOf(a));
		assertTrue(f.gateway.deviceList.isEmpty());
		// Reads the raw status field: for the deleted id the server answers false.
		assertFalse(DevicesFixture.post("getOneDevMsg", "username=" + f.user + "&reqToken=" + f.token + "&idDevice=" + id)
				.get("status").getAsBoolean());
	}
}
