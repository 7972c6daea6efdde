/*
 * Tests the single-control page of the main screen, which lists the family's channels in one
 * expandable group. The page sends switch and dialog commands for those channels and keeps polling
 * the server for their states. Each test creates devices on the fixture's server and opens the
 * page with open(). It then either clicks a row's switch and waits for the server state to change,
 * or changes the state on the server and waits for the page to follow. The controller and fixture
 * live in fields so close() can stop the screen after each test, ending the poll before the next
 * test begins.
 */
package com.welbefen.smarthome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Device;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.stubs.DevicesApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleControlFragmentTest {

	/**
	 * Set by each test and read by state().
	 */
	private DevicesFixture f;
	/**
	 * Set by open() once the nested page's list exists.
	 */
	private ExpandableListView list;
	private ActivityController<MyHighMainActivity> screen;

	/** Stops the screen, and so the poll thread, and lets the requests that are out land. */
	@After
	public void close() {
		screen.pause().stop();
		TestSupport.requestsLand();
	}

	/** The main screen's house tab turned to its single-control page, showing the family's channels (one group). */
	private void open(int channels) {
		// Kept in a field so close() can pause and stop the same activity.
		screen = Robolectric.buildActivity(MyHighMainActivity.class).setup().visible();
		MyHighMainActivity main = screen.get();
		main.findViewById(R.id.btn_ele).performClick();
		main.findViewById(R.id.btn_single_control).performClick();
		// Fragments are created asynchronously, so the lookup repeats until the nested
		// SingleControlFragment exists and its adapter shows one group with the expected number of
		// children.
		TestSupport.idleUntil(() -> {
			for (Fragment page : main.getSupportFragmentManager().getFragments()) {
				if (page instanceof HouseEleFragment) {
					for (Fragment child : page.getChildFragmentManager().getFragments()) {
						if (child instanceof SingleControlFragment) {
							list = child.getView().findViewById(R.id.ev_control);
						}
					}
				}
			}
			return list != null && list.getExpandableListAdapter().getGroupCount() == 1
					&& list.getExpandableListAdapter().getChildrenCount(0) == channels;
		});
	}

	private Button button(int child) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Builds a fresh child view from the adapter each time, so the button reflects the
		// adapter's current data.
		return adapter.getChildView(0, child, false, null, list).findViewById(R.id.btn_device_switch);
	}

	private int state(String id) {
		// Scans the family's state list for the entry whose idCtrl matches the device's first
		// channel; if none matches, the test fails with the device id.
		for (JsonElement e : f.call("listFamilyDeviceStateV2", "x=").getAsJsonArray("data")) {
			if (e.getAsJsonObject().get("idCtrl").getAsInt() == DevicesApi.devices.get(id).channels.get(0).idCtrl) {
				return e.getAsJsonObject().get("state").getAsInt();
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void switchesAndFollowsThePolledStates() {
		f = new DevicesFixture();
		String lamp = f.addDevice("0111", "Lamp", "1");
		open(1);
		// Clicking the switch sends a command; once the server reports state 1, the button shows
		// as selected.
		button(0).performClick();
		TestSupport.idleUntil(() -> state(lamp) == 1);
		assertTrue(button(0).isSelected());

		// Switching off on the server, not through the page, must reach the button through the
		// poll.
		f.call("singleControl", "idCtrl=" + DevicesApi.devices.get(lamp).channels.get(0).idCtrl + "&state=0");
		TestSupport.idleUntil(() -> !button(0).isSelected());
	}

	@Test
	public void dimmerCurtainAndInfraredDialogsSendTheirStates() {
		f = new DevicesFixture();
		String dimmer = f.addDevice("0131", "Dim", "1");
		String tv = f.addDevice("0421", "TV");
		String blind = f.addDevice("0141", "Blind", "1");
		// Gives the transponder six key names so the infrared dialog's buttons show them.
		DevicesFixture.post("updateWIRMessAge", "{\"reqToken\":\"" + f.token + "\",\"username\":\"" + f.user + "\",\"idDevice\":\""
				+ tv + "\",\"keyNames\":[\"Power\",\"Mute\",\"Vol+\",\"Vol-\",\"Ch+\",\"Ch-\"],\"DeviceName\":\"TV\"}");
		// Three children in the order dimmer, TV, blind, which the button indices below follow.
		open(3);
		button(0).performClick();
		Dialog dimmerDialog = ShadowDialog.getLatestDialog();
		dimmerDialog.findViewById(R.id.btn_dimmer_switch).performClick();
		TestSupport.idleUntil(() -> state(dimmer) == 1);

		button(1).performClick();
		// btn2 carries the fourth key name, "Vol-"; clicking it sets the TV's server state to 3.
		Button volumeDown = ShadowDialog.getLatestDialog().findViewById(R.id.btn2);
		assertEquals("Vol-", volumeDown.getText().toString());
		volumeDown.performClick();
		TestSupport.idleUntil(() -> state(tv) == 3);

		button(2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_curtain_stop).performClick();
		TestSupport.idleUntil(() -> state(blind) == 1);
	}

	@Test
	public void aDialogClosedWithoutACommandLetsThePollGoOn() {
		f = new DevicesFixture();
		String dimmer = f.addDevice("0131", "Dim", "1");
		open(1);
		button(0).performClick();
		// Cancelling the dialog without sending anything must leave the poll still updating the
		// shown state.
		ShadowDialog.getLatestDialog().cancel();
		f.call("singleControl", "idCtrl=" + DevicesApi.devices.get(dimmer).channels.get(0).idCtrl + "&state=6");
		// Reads the adapter's item directly, since the polled state lives on it.
		T_Device device = (T_Device) list.getExpandableListAdapter().getChild(0, 0);
		TestSupport.idleUntil(() -> device.getState() == 6);
	}

	@Test
	public void theTokenOfALaterLoginIsPolledWith() {
		f = new DevicesFixture();
		String lamp = f.addDevice("0111", "Lamp", "1");
		open(1);
		// Lets the first poll finish with the old token before the token is replaced.
		TestSupport.requestsLand();
		String token = f.token + "b";
		// Moves the session to a new token on the backend and in the app's current data; the old
		// token stops working, so the button can turn selected only if the poll uses the new one.
		TestSupport.backend().tokens.put(token, f.user);
		TestSupport.backend().tokens.remove(f.token);
		f.app.currentData.setToken(token);
		DevicesFixture.post("singleControl", "username=" + f.user + "&reqToken=" + token + "&idCtrl="
				+ DevicesApi.devices.get(lamp).channels.get(0).idCtrl + "&state=1");
		TestSupport.idleUntil(() -> button(0).isSelected());
	}

	@Test
	public void anExpiredSessionFoundByThePollAsksToLogInAgain() {
		f = new DevicesFixture();
		f.addDevice("0111", "Lamp", "1");
		open(1);
		// Dropping the token on the backend leaves the next poll without a valid session.
		TestSupport.backend().tokens.remove(f.token);
		TestSupport.idleUntil(() -> {
			// Drains every activity started from the application and passes once one of them
			// carries isReLogin.
			for (Intent i; (i = shadowOf(f.app).getNextStartedActivity()) != null; ) {
				if (i.getBooleanExtra("isReLogin", false)) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void anOfflineDeviceIsShownAsOffline() {
		f = new DevicesFixture();
		String lamp = f.addDevice("0111", "Lamp", "1");
		open(1);
		// Marks the device unreachable on the server; a click is then answered with "Lamp-1:"
		// followed by the dev_outline text.
		DevicesApi.devices.get(lamp).reachable = false;
		button(0).performClick();
		String offline = f.app.getString(R.string.dev_outline);
		TestSupport.idleUntil(() -> ("Lamp-1:" + offline).equals(ShadowToast.getTextOfLatestToast()));

		T_Device device = (T_Device) list.getExpandableListAdapter().getChild(0, 0);
		assertNotEquals(254, device.getStateNotOnCtol());
		// Waits until the poll stores 255 for the device; after that, a click shows "Lamp"
		// directly followed by the dev_outline text, without the channel or colon.
		TestSupport.idleUntil(() -> device.getState() == 255);
		button(0).performClick();
		assertEquals("Lamp" + offline, ShadowToast.getTextOfLatestToast());
	}
}
