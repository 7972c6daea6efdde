/*
 * Tests the scene panel screen, both when adding a new panel and when editing one already on the
 * gateway. scenes creates whole-house scenes on the server through DevicesFixture, each switching
 * one lamp channel on. sceneButton finds a scene's toggle among the expandable list's child rows.
 * Each test then toggles scenes, presses the screen's save button and reads the binding back with
 * getMsgForScenePannel.
 */
package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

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
public class AddDevice2Activity3Test {

	/** Whole-house scenes S0, S1, ... on the stand-in; returns their ids. */
	private static int[] scenes(DevicesFixture f, int count) {
		f.addDevice("0111", "Lamp", "1");
		// The lamp is the first ungrouped device, and its idCtrl is the channel every scene turns
		// on.
		int idCtrl = f.call("listNoGroupDevice", "idFamily=" + f.idFamily).getAsJsonArray("data").get(0).getAsJsonObject()
				.get("idCtrl").getAsInt();
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			// Each request uses info_id 0 and the name S0, S1 and so on, and the reply's data is
			// the new scene's id.
			ids[i] = DevicesFixture.post("AddSceneControl", "{\"req_token\":\"" + f.token + "\",\"username\":\"" + f.user
					+ "\",\"id_family\":" + f.idFamily + ",\"info_id\":0,\"info_name\":\"S" + i + "\",\"picture\":1,"
					+ "\"scene_content\":[{\"id_group\":0,\"info_content\":[{\"id_channel\":" + idCtrl + ",\"state\":1}]}]}")
					.get("data").getAsInt();
		}
		return ids;
	}

	/** The button of the scene (its id is the scene's) in the list's rows of four. */
	private static View sceneButton(AddDevice2Activity3 a, int idScene) {
		ExpandableListView list = a.findViewById(R.id.elv_content);
		// Waits until the list has its single group before reading any rows.
		TestSupport.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		int rows = list.getExpandableListAdapter().getChildrenCount(0);
		for (int row = 0; row < rows; row++) {
			// A fresh child view is built for each row, and row == rows - 1 marks the final row as
			// the last child.
			View button = list.getExpandableListAdapter().getChildView(0, row, row == rows - 1, null, list).findViewById(idScene);
			if (button != null) {
				return button;
			}
		}
		// The test fails when no row holds a view with that id.
		throw new AssertionError("no scene " + idScene);
	}

	@Test
	public void addsAPanelThenBindsItsScenes() {
		DevicesFixture f = new DevicesFixture();
		int[] ids = scenes(f, 2);
		String id = DevicesFixture.newId("0441");
		// isCreat with a new deviceId starts the screen in add mode for device type 0441.
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("deviceId", id).putExtra("deviceType", "无线情景面板").putExtra("isCreat", true);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		View list = a.findViewById(R.id.elv_content);
		((EditText) a.findViewById(R.id.et_device_name)).setText("Door");
		// In add mode, the first press of this button adds the panel. The scene list appears only
		// after that, and the gateway's first device is then the new panel.
		a.findViewById(R.id.btn_del_device).performClick();
		TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(id, f.gateway.deviceList.get(0).getIdDevice());

		sceneButton(a, ids[1]).performClick();
		// The second press saves the chosen scene and finishes with result code 1.
		a.findViewById(R.id.btn_del_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals("[" + ids[1] + "]", f.call("getMsgForScenePannel", "idDevice=" + id).get("data").toString());
	}

	@Test
	public void editShowsTheBoundScenesAndSavesTheChoice() {
		DevicesFixture f = new DevicesFixture();
		int[] ids = scenes(f, 2);
		String id = f.addDevice("0441", "Door");
		// Binds ids[1] on the server before the screen opens, so the screen must show that scene
		// already selected.
		DevicesFixture.post("updateScenePanelMsg", "{\"req_token\":\"" + f.token + "\",\"username\":\"" + f.user
				+ "\",\"idDevice\":\"" + id + "\",\"info_id\":[" + ids[1] + "],\"DeviceName\":\"Door\"}");
		f.gateway.deviceList.add(new Device(id, "Door", "无线情景面板", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		TestSupport.idleUntil(() -> sceneButton(a, ids[1]).isSelected());
		sceneButton(a, ids[0]).performClick();
		((EditText) a.findViewById(R.id.et_device_name)).setText("Front");
		a.findViewById(R.id.btn_del_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		// The saved list holds both scenes with ids[0] first, and the device record carries the
		// new name Front.
		assertEquals("[" + ids[0] + "," + ids[1] + "]", f.call("getMsgForScenePannel", "idDevice=" + id).get("data").toString());
		assertTrue(f.call("getOneDevMsg", "idDevice=" + id).toString().contains("Front"));
	}

	@Test
	public void aDeleteTheServerRefusesKeepsThePanel() {
		DevicesFixture f = new DevicesFixture();
		String id = f.addDevice("0441", "Door");
		f.gateway.deviceList.add(new Device(id, "Door", "无线情景面板", -1));
		// Deleting the device on the server first makes the screen's own delete request fail.
		f.call("deleteDevice", "idDevice=" + id);
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		TestSupport.requestsLand();
		DevicesFixture.clickHeaderRight(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.requestsLand();
		// The server's error text shows as a toast, the screen stays open and the gateway keeps
		// the panel.
		assertEquals("no such device", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(id, f.gateway.deviceList.get(0).getIdDevice());
	}

	@Test
	public void atMost32ScenesCanBeBound() {
		DevicesFixture f = new DevicesFixture();
		// Creates one scene more than the limit.
		int[] ids = scenes(f, 33);
		String id = f.addDevice("0441", "Door");
		f.gateway.deviceList.add(new Device(id, "Door", "无线情景面板", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		for (int idScene : ids) {
			sceneButton(a, idScene).performClick();
		}
		// Clicking the 33rd scene shows the limit toast, and the save then stores only 32.
		assertEquals(a.getString(R.string.qjmbzd), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_del_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals(32, f.call("getMsgForScenePannel", "idDevice=" + id).getAsJsonArray("data").size());
	}
}
