/*
 * Drives the transponder editor activity under Robolectric against the fixture's backend. Each
 * test builds the screen from an Intent carrying house and gateway indices plus either a fresh id
 * with a type or a device index. It then types into the views, clicks submit, and checks the
 * gateway's cached device list alongside what the server returns through f.call. The tests cover
 * create mode, where the first submit adds the device and later submits need all six key names,
 * then edit mode loading stored names, then a save and a delete the server refuses.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDevice2Activity4Test {

	/**
	 * Returns the name field of row i of lv_channel; rows are plain LinearLayout children, so an
	 * index past the last row makes getChildAt return null and the chained findViewById throw.
	 */
	private static EditText row(AddDevice2Activity4 a, int i) {
		return ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildAt(i).findViewById(R.id.tv_channel_name);
	}

	@Test
	public void addsATransponderThenItsSixKeyNames() {
		DevicesFixture f = new DevicesFixture();
		String id = DevicesFixture.newId("0421");
		// Create-mode intent: a fresh id and a type string take the place of a device index, with
		// isCreat set.
		Intent intent = new Intent(f.app, AddDevice2Activity4.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("deviceId", id).putExtra("deviceType", "无线红外转发器").putExtra("isCreat", true);
		AddDevice2Activity4 a = Robolectric.buildActivity(AddDevice2Activity4.class, intent).setup().get();
		View rows = a.findViewById(R.id.lv_channel);
		((EditText) a.findViewById(R.id.et_device_name)).setText("TV");
		a.findViewById(R.id.btn_submit_device).performClick();
		// The key rows only turn visible after the add request has come back, so the test waits
		// for that before reading them.
		TestSupport.idleUntil(() -> rows.getVisibility() == View.VISIBLE);
		assertEquals(id, f.gateway.deviceList.get(0).getIdDevice());
		assertEquals(a.getString(R.string.on), row(a, 0).getText().toString());

		// A second submit with rows 2 to 5 still empty must be refused: the last row gets an error
		// and the activity stays open.
		a.findViewById(R.id.btn_submit_device).performClick();
		assertNotNull(row(a, 5).getError());
		assertFalse(a.isFinishing());
		// Fills rows 2 to 5 only; rows 0 and 1 keep their prefilled names, giving
		// ["On","Off","K2","K3","K4","K5"] on the server.
		for (int i = 2; i < 6; i++) {
			row(a, i).setText("K" + i);
		}
		a.findViewById(R.id.btn_submit_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		// The server returns the key names as a JSON array, so the whole list is compared through
		// its string form.
		assertEquals("[\"On\",\"Off\",\"K2\",\"K3\",\"K4\",\"K5\"]",
				f.call("getMsgForWIRMessAge", "idDevice=" + id).get("data").toString());
	}

	@Test
	public void editShowsAndSavesTheKeyNames() {
		DevicesFixture f = new DevicesFixture();
		String id = f.addDevice("0421", "TV");
		// Stores six custom key names on the server before the screen opens, so the editor has to
		// load them instead of showing defaults.
		DevicesFixture.post("updateWIRMessAge", "{\"reqToken\":\"" + f.token + "\",\"username\":\"" + f.user + "\",\"idDevice\":\""
				+ id + "\",\"keyNames\":[\"Power\",\"Mute\",\"Vol+\",\"Vol-\",\"Ch+\",\"Ch-\"],\"DeviceName\":\"TV\"}");
		// The screen is opened by index 0 into the gateway's cached list, so the device must be
		// put there as well as on the server.
		f.gateway.deviceList.add(new Device(id, "TV", "无线红外转发器", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity4.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity4 a = Robolectric.buildActivity(AddDevice2Activity4.class, intent).setup().get();
		// Names load asynchronously; "Ch-" in the last row means all six have arrived.
		TestSupport.idleUntil(() -> "Ch-".equals(row(a, 5).getText().toString()));
		row(a, 1).setText("Quiet");
		a.findViewById(R.id.btn_submit_device).performClick();
		// Edit mode finishes with result code 3, where the create flow above finished with 1.
		assertEquals(3, DevicesFixture.resultOf(a));
		assertEquals("Quiet", f.call("getMsgForWIRMessAge", "idDevice=" + id).get("data").getAsJsonArray().get(1).getAsString());
	}

	@Test
	public void aSaveOrDeleteTheServerRefusesChangesNothing() {
		DevicesFixture f = new DevicesFixture();
		String id = f.addDevice("0421", "TV");
		f.gateway.deviceList.add(new Device(id, "TV", "无线红外转发器", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity4.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity4 a = Robolectric.buildActivity(AddDevice2Activity4.class, intent).setup().get();
		// Lets the screen's opening requests finish first, so only the save and delete below meet
		// the missing device.
		TestSupport.requestsLand();
		// Deletes the device on the server only; the cached list still holds it.
		f.call("deleteDevice", "idDevice=" + id);
		((EditText) a.findViewById(R.id.et_device_name)).setText("Telly");
		for (int i = 2; i < 6; i++) {
			row(a, i).setText("K" + i);
		}
		a.findViewById(R.id.btn_submit_device).performClick();
		TestSupport.requestsLand();
		// The server's refusal text shows as a toast, and the cached name stays "TV" even though
		// "Telly" was typed.
		assertEquals("no such IR transponder", ShadowToast.getTextOfLatestToast());
		assertEquals("TV", f.gateway.deviceList.get(0).getNameDevice());

		// The header's right button opens a delete confirmation; confirming sends a delete that
		// the server also refuses.
		DevicesFixture.clickHeaderRight(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.requestsLand();
		assertEquals("no such device", ShadowToast.getTextOfLatestToast());
		// A refused delete neither closes the screen nor removes the device from the cached list.
		assertFalse(a.isFinishing());
		assertEquals(1, f.gateway.deviceList.size());
	}
}
