/*
 * Tests the gateway's device list screen. On load it fetches the gateway's devices from the server
 * and replaces the cached deviceList with them. A click on a row starts the editor matching that
 * device's kind. The second test checks that the add button is refused with a toast for a gateway
 * built with 0 as its third argument.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayManagerActivityTest {

	private static Intent open(DevicesFixture f) {
		// Indices 0 address the fixture's first family and that family's first gateway.
		return new Intent(f.app, GatewayManagerActivity.class).putExtra("house", 0).putExtra("gateway", 0);
	}

	@Test
	public void replacesTheCachedListByTheServersAndOpensTheEditorOfTheirType() {
		DevicesFixture f = new DevicesFixture();
		String lamp = f.addDevice("0112", "Hall", "Left", "Right");
		String tv = f.addDevice("0421", "TV");
		// An entry the server does not know, which must vanish once the server's list replaces the
		// cache.
		f.gateway.deviceList.add(new Device("0101110000000000", "Old", "x", -1));
		GatewayManagerActivity a = Robolectric.buildActivity(GatewayManagerActivity.class, open(f)).setup().get();
		ListView list = a.findViewById(R.id.lv_content);
		// Two rows: the entry above is dropped and the server's two devices remain, in the
		// server's order.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("Hall", ((Device) list.getAdapter().getItem(0)).getNameDevice());
		assertEquals(tv, f.gateway.deviceList.get(1).getIdDevice());

		list.performItemClick(null, 0, 0);
		Intent editor = shadowOf(a).getNextStartedActivity();
		assertEquals(AddDevice2Activity.class.getName(), editor.getComponent().getClassName());
		assertEquals(lamp, editor.getStringExtra("deviceId"));
		// The two-channel switch opens AddDevice2Activity with channel 2, and the TV row opens the
		// transponder editor.
		assertEquals(2, editor.getIntExtra("channel", -1));
		list.performItemClick(null, 1, 1);
		assertEquals(AddDevice2Activity4.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addingIsRefusedWhileTheGatewayIsOffline() {
		DevicesFixture f = new DevicesFixture();
		// Replaces the fixture's gateway with one built with 0 as its third argument; the add
		// button then only shows the wgbzx toast and starts nothing.
		f.app.families.get(0).gatewayList.set(0, new Gateway("Gw", f.idGateway, 0, null));
		GatewayManagerActivity a = Robolectric.buildActivity(GatewayManagerActivity.class, open(f)).setup().get();
		a.findViewById(R.id.iv_add).performClick();
		assertEquals(a.getString(R.string.wgbzx), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
