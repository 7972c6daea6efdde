/*
 * Tests the wired panel editor, whose rows are panel buttons that can be bound to a channel of
 * another device in the family. Binding passes through a second screen. Clicking a row's channel
 * text starts SelectChannelActivity for a result, and the test builds that activity from the
 * captured intent and picks a channel. It then feeds the picker's result intent back into the
 * editor with receiveResult. The server's binding record, read through listWiredSwitchChoosed, is
 * checked after binding and again after unbinding. The other tests cover create mode and an editor
 * opened on a panel that already has a binding stored.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDevice2Activity5Test {

	/**
	 * Finds the view with id view inside row i; callers cast it to TextView when they need its
	 * text.
	 */
	private static View row(AddDevice2Activity5 a, int i, int view) {
		return ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildAt(i).findViewById(view);
	}

	@Test
	public void bindsAPanelButtonToAModuleChannelThenUnbindsIt() {
		DevicesFixture f = new DevicesFixture();
		// A four-channel module named Relay gives the picker channels to offer; a bound channel is
		// later shown as the device name and channel name joined by a dash, such as "Relay-b".
		f.addDevice("4312", "Relay", "a", "b", "c", "d");
		String panel = f.addDevice("4112", "Panel");
		f.gateway.deviceList.add(new Device(panel, "Panel", "二位有线智能开关", -1));
		// Device index 0 points at the Panel entry just added to the cached list, and deviceId
		// names the same panel.
		Intent intent = new Intent(f.app, AddDevice2Activity5.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("device", 0).putExtra("deviceId", panel).putExtra("channel", 2);
		AddDevice2Activity5 a = Robolectric.buildActivity(AddDevice2Activity5.class, intent).setup().get();
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildCount());

		row(a, 0, R.id.tv_channel).performClick();
		// Clicking a row's channel text starts the picker for a result; the captured intent is
		// used both to build the picker and as the request that receiveResult answers.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SelectChannelActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is scoped to the family, whose id is passed as a string extra.
		assertEquals("" + f.idFamily, pick.intent.getStringExtra("familyId"));
		SelectChannelActivity select = Robolectric.buildActivity(SelectChannelActivity.class, pick.intent).setup().get();
		ListView channels = select.findViewById(R.id.lv_channel);
		// The picker loads channels asynchronously; four rows are expected, one per Relay channel,
		// and submit stays disabled until one is chosen.
		TestSupport.idleUntil(() -> channels.getAdapter().getCount() == 4);
		assertFalse(select.findViewById(R.id.btn_submit).isEnabled());
		// Picks position 1, the Relay's second channel, which the editor then shows as "Relay-b".
		channels.performItemClick(null, 1, 1);
		select.findViewById(R.id.btn_submit).performClick();
		// The picker finishes with result code 2 and an intent describing the chosen channel.
		assertEquals(2, DevicesFixture.resultOf(select));

		// Hands the picker's result to the editor as the system would deliver it; the editor then
		// saves the binding on the server.
		shadowOf(a).receiveResult(pick.intent, 2, shadowOf(select).getResultIntent());
		assertEquals("Relay-b", ((TextView) row(a, 0, R.id.tv_channel)).getText().toString());
		// The server records the binding under the row's button number, and the first row is
		// stored as "1".
		assertEquals("1", f.call("listWiredSwitchChoosed", "idDevice=" + panel).getAsJsonArray("data").get(0)
				.getAsJsonObject().get("number").getAsString());

		// Once the unbind request succeeds, the row's unbind control is disabled, which the test
		// uses as its completion signal.
		row(a, 0, R.id.tv_un_bind).performClick();
		TestSupport.idleUntil(() -> !row(a, 0, R.id.tv_un_bind).isEnabled());
		assertEquals(0, f.call("listWiredSwitchChoosed", "idDevice=" + panel).getAsJsonArray("data").size());
	}

	@Test
	public void addsAPanelThenShowsItsButtons() {
		DevicesFixture f = new DevicesFixture();
		// An id the server does not know yet, used for create mode.
		String panel = DevicesFixture.newId("4112");
		// Channel 82 is the value AddDeviceActivity passes for a panel id (see its test); here it
		// yields two button rows.
		Intent intent = new Intent(f.app, AddDevice2Activity5.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("deviceId", panel).putExtra("deviceType", "二位有线智能开关").putExtra("isCreat", true).putExtra("channel", 82);
		AddDevice2Activity5 a = Robolectric.buildActivity(AddDevice2Activity5.class, intent).setup().get();
		((EditText) a.findViewById(R.id.et_device_name)).setText("Panel");
		a.findViewById(R.id.btn_submit_device).performClick();
		// The button rows appear only after the add request succeeds.
		TestSupport.idleUntil(() -> ((LinearLayout) a.findViewById(R.id.lv_channel)).getChildCount() == 2);
		assertEquals(panel, f.gateway.deviceList.get(0).getIdDevice());
		assertEquals("Panel", f.call("getOneDevMsg", "idDevice=" + panel).getAsJsonObject("data").get("nameDevice").getAsString());
	}

	@Test
	public void showsTheBoundButtonsAndOffersToReplaceThePanel() {
		DevicesFixture f = new DevicesFixture();
		f.addDevice("4312", "Relay", "a", "b", "c", "d");
		String panel = f.addDevice("4112", "Panel");
		// Takes the fourth entry the server lists as bindable for this panel; the editor later
		// shows it as "Relay-d".
		String idCtrl = f.call("listWiredSwitchDevice", "idDevice=" + panel + "&idFamily=" + f.idFamily).getAsJsonArray("data")
				.get(3).getAsJsonObject().get("idCtrl").getAsString();
		// Binds that channel to button number 2 directly on the server, so the editor must show
		// the stored binding on its second row.
		DevicesFixture.post("UpdateWiredpanel", "{\"username\":\"" + f.user + "\",\"reqToken\":\"" + f.token
				+ "\",\"PanneldeviceId\":\"" + panel + "\",\"idCtrl\":\"" + idCtrl + "\",\"number\":\"2\"}");
		f.gateway.deviceList.add(new Device(panel, "Panel", "二位有线智能开关", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity5.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("device", 0).putExtra("deviceId", panel).putExtra("channel", 2);
		AddDevice2Activity5 a = Robolectric.buildActivity(AddDevice2Activity5.class, intent).setup().get();
		// The second row's unbind control becomes enabled once the stored binding has loaded.
		TestSupport.idleUntil(() -> row(a, 1, R.id.tv_un_bind).isEnabled());
		assertEquals("Relay-d", ((TextView) row(a, 1, R.id.tv_channel)).getText().toString());
		// Clicking a row that is already bound starts no picker.
		row(a, 1, R.id.tv_channel).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// Replacing starts AddDeviceActivity with isChange set, reusing the id entry screen to
		// take a new id for this panel.
		a.findViewById(R.id.btn_change_device).performClick();
		Intent replace = shadowOf(a).getNextStartedActivity();
		assertEquals(AddDeviceActivity.class.getName(), replace.getComponent().getClassName());
		assertTrue(replace.getBooleanExtra("isChange", false));
	}
}
