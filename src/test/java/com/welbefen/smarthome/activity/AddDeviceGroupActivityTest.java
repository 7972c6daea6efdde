/*
 * Tests the group editor and the screen that adds channels to a group or removes them. newGroup
 * creates a group directly on the server and mirrors it into the family's cached deviceGroupList,
 * because the editor opens a group by its index there. After each action, groups() reads every
 * single-control group of the family back from the server and flattens them into one string. A
 * single comparison therefore checks both the group names and which channels belong to each group.
 * The list helpers wait for asynchronous loads and tick rows through the list's item click
 * handler.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.DeviceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceGroupActivityTest {

	/**
	 * Waits until the list has an adapter with exactly rows entries; the adapter is set only after
	 * loading, so the null check keeps the wait from throwing.
	 */
	private static ListView loaded(Activity a, int listId, int rows) {
		ListView list = a.findViewById(listId);
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static void tick(ListView list, int position) {
		// Builds the row view from the adapter so the click listener gets a real row view, with
		// position and id both set to position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The single-control groups of the user's family on the stand-in, by name -> channel names. */
	private static String groups(DevicesFixture f) {
		// Each group becomes its name, a colon, each channel name followed by a space, then a
		// semicolon; the entry with an empty name holds channels in no group, so ":L ;Lights:R ;"
		// means only R is grouped.
		StringBuilder s = new StringBuilder();
		for (JsonElement g : f.call("showOneFamilySingCtrlMess", "x=").getAsJsonArray("data")) {
			s.append(g.getAsJsonObject().get("nameGroup").getAsString()).append(':');
			for (JsonElement d : g.getAsJsonObject().getAsJsonArray("appGetDevNewAndOldFromGroup")) {
				s.append(d.getAsJsonObject().get("nameChannel").getAsString()).append(' ');
			}
			s.append(';');
		}
		return s.toString();
	}

	private int newGroup(DevicesFixture f, String lamp) {
		// Creates a group named Lights on the server holding channel 1 of the given device, and
		// takes the id the server assigns.
		int id = DevicesFixture.post("addDeviceGroup", "{\"req_token\":\"" + f.token + "\",\"username\":\"" + f.user
				+ "\",\"idFamily\":" + f.idFamily + ",\"nameGroup\":\"Lights\",\"deviceList\":[{\"idDevice\":\"" + lamp
				+ "\",\"idChannel\":\"1\"}]}").get("data").getAsInt();
		// Mirrors it into the cached list so an editor opened with group index 0 finds it.
		f.app.families.get(0).deviceGroupList.add(new DeviceGroup("Lights", id));
		return id;
	}

	@Test
	public void createsAGroupOfTheTickedChannels() {
		DevicesFixture f = new DevicesFixture();
		f.addDevice("0112", "Hall", "L", "R");
		// isCreat with no group index opens an empty editor.
		Intent intent = new Intent(f.app, AddDeviceGroupActivity.class).putExtra("house", 0).putExtra("isCreat", true);
		AddDeviceGroupActivity a = Robolectric.buildActivity(AddDeviceGroupActivity.class, intent).setup().get();
		// Two rows, one for each channel of the Hall switch.
		ListView list = loaded(a, R.id.lv_device, 2);
		a.findViewById(R.id.btn_submit_group).performClick();
		// Submitting without a name is refused locally with the qsrfzmc toast.
		assertEquals(a.getString(R.string.qsrfzmc), ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.et_group_name)).setText("Lights");
		a.findViewById(R.id.btn_submit_group).performClick();
		TestSupport.requestsLand();
		// With a name but no ticked channel, the myxzsb toast shows once pending requests land,
		// and the screen stays open.
		assertEquals(a.getString(R.string.myxzsb), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Ticks row 1, the R channel, as the flattened groups below confirm.
		tick(list, 1);
		a.findViewById(R.id.btn_submit_group).performClick();
		assertEquals(4, DevicesFixture.resultOf(a));
		// The new group is also added to the family's cached list.
		assertEquals("Lights", f.app.families.get(0).deviceGroupList.get(0).getName());
		assertEquals(":L ;Lights:R ;", groups(f));
	}

	@Test
	public void renamesAndDeletesAGroup() {
		DevicesFixture f = new DevicesFixture();
		String lamp = f.addDevice("0112", "Hall", "L", "R");
		newGroup(f, lamp);
		Intent intent = new Intent(f.app, AddDeviceGroupActivity.class).putExtra("house", 0).putExtra("group", 0);
		AddDeviceGroupActivity a = Robolectric.buildActivity(AddDeviceGroupActivity.class, intent).setup().get();
		// In edit mode the list holds one row, the single channel already in the group.
		loaded(a, R.id.lv_device, 1);
		((EditText) a.findViewById(R.id.et_group_name)).setText("Lamps");
		a.findViewById(R.id.btn_submit_group).performClick();
		assertEquals(4, DevicesFixture.resultOf(a));
		assertEquals("Lamps", f.app.families.get(0).deviceGroupList.get(0).getName());
		// The rename reaches both the cached list and the server, and membership is unchanged.
		assertEquals(":R ;Lamps:L ;", groups(f));

		// A second editor built from the same intent deletes the group; its channel goes back to
		// the unnamed entry.
		AddDeviceGroupActivity b = Robolectric.buildActivity(AddDeviceGroupActivity.class, intent).setup().get();
		DevicesFixture.clickHeaderRight(b);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(4, DevicesFixture.resultOf(b));
		assertTrue(f.app.families.get(0).deviceGroupList.isEmpty());
		assertEquals(":L R ;", groups(f));
	}

	@Test
	public void aRenameOrDeleteTheServerRefusesFreesTheScreen() {
		DevicesFixture f = new DevicesFixture();
		// Creates the group and its cached entry, then deletes it on the server only, so the
		// screen opens on a group the server no longer has.
		f.call("deleteGroup", "idGroup=" + newGroup(f, f.addDevice("0111", "Hall", "L")));
		Intent intent = new Intent(f.app, AddDeviceGroupActivity.class).putExtra("house", 0).putExtra("group", 0);
		AddDeviceGroupActivity a = Robolectric.buildActivity(AddDeviceGroupActivity.class, intent).setup().get();
		// Lets the opening requests finish before submitting.
		TestSupport.requestsLand();
		a.findViewById(R.id.btn_submit_group).performClick();
		TestSupport.requestsLand();
		assertEquals("no such group", ShadowToast.getTextOfLatestToast());
		// After the refusal the progress dialog is closed, leaving the screen usable.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		DevicesFixture.clickHeaderRight(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.requestsLand();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A refused delete keeps the screen open as well.
		assertFalse(a.isFinishing());
	}

	@Test
	public void addsAndRemovesDevicesOfAGroup() {
		DevicesFixture f = new DevicesFixture();
		String lamp = f.addDevice("0112", "Hall", "L", "R");
		newGroup(f, lamp);
		Intent intent = new Intent(f.app, AddDeviceGroupActivity.class).putExtra("house", 0).putExtra("group", 0);
		AddDeviceGroupActivity group = Robolectric.buildActivity(AddDeviceGroupActivity.class, intent).setup().get();
		// tv_add_device starts AddDeviceToGroupActivity with isAdd set.
		group.findViewById(R.id.tv_add_device).performClick();
		Intent add = shadowOf(group).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("isAdd", false));
		AddDeviceToGroupActivity a = Robolectric.buildActivity(AddDeviceToGroupActivity.class, add).setup().get();
		// The add screen lists one row, R, the only channel outside the group; ticking it and
		// confirming puts both channels in Lights.
		tick(loaded(a, R.id.lv_device2, 1), 0);
		DevicesFixture.clickHeaderRight(a);
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals(":;Lights:L R ;", groups(f));

		// Delivering result 1 makes the editor reload its list, which now holds both channels.
		shadowOf(group).receiveResult(add, 1, null);
		loaded(group, R.id.lv_device, 2);
		group.findViewById(R.id.tv_del_device).performClick();
		AddDeviceToGroupActivity r = Robolectric.buildActivity(AddDeviceToGroupActivity.class,
				shadowOf(group).getNextStartedActivity()).setup().get();
		// The removal screen lists both members; ticking row 0 removes L, which the groups string
		// shows as ungrouped again.
		tick(loaded(r, R.id.lv_device2, 2), 0);
		DevicesFixture.clickHeaderRight(r);
		assertEquals(1, DevicesFixture.resultOf(r));
		assertEquals(":L ;Lights:R ;", groups(f));
	}
}
