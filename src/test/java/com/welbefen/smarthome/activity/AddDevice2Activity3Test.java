package com.welbefen.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.DevicesFixture;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddDevice2Activity3Test {

	/** Two whole-house scenes, Movie and Dinner, on the stand-in; returns their ids. */
	private static int[] scenes(DevicesFixture f) {
		f.addDevice("0111", "Lamp", "1");
		int idCtrl = f.call("listNoGroupDevice", "idFamily=" + f.idFamily).getAsJsonArray("data").get(0).getAsJsonObject()
				.get("idCtrl").getAsInt();
		int[] ids = new int[2];
		String[] names = {"Movie", "Dinner"};
		for (int i = 0; i < 2; i++) {
			ids[i] = DevicesFixture.post("AddSceneControl", "{\"req_token\":\"" + f.token + "\",\"username\":\"" + f.user
					+ "\",\"id_family\":" + f.idFamily + ",\"info_id\":0,\"info_name\":\"" + names[i] + "\",\"picture\":1,"
					+ "\"scene_content\":[{\"id_group\":0,\"info_content\":[{\"id_channel\":" + idCtrl + ",\"state\":" + i + "}]}]}")
					.get("data").getAsInt();
		}
		return ids;
	}

	/** The scene button (the list's first row) of the given position. */
	private static View sceneButton(AddDevice2Activity3 a, int position) {
		ExpandableListView list = a.findViewById(R.id.elv_content);
		TestSupport.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		ViewGroup row = (ViewGroup) adapter.getChildView(0, 0, true, null, list);
		int[] buttons = {R.id.button1, R.id.button2};
		return row.findViewById(buttons[position]);
	}

	@Test
	public void addsAPanelThenBindsItsScenes() {
		DevicesFixture f = new DevicesFixture();
		int[] ids = scenes(f);
		String id = DevicesFixture.newId("0441");
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0)
				.putExtra("deviceId", id).putExtra("deviceType", "无线情景面板").putExtra("isCreat", true);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		View list = a.findViewById(R.id.elv_content);
		((EditText) a.findViewById(R.id.et_device_name)).setText("Door");
		a.findViewById(R.id.btn_del_device).performClick();
		TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(id, f.gateway.deviceList.get(0).getIdDevice());

		sceneButton(a, 1).performClick();
		a.findViewById(R.id.btn_del_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals("[" + ids[1] + "]", f.call("getMsgForScenePannel", "idDevice=" + id).get("data").toString());
	}

	@Test
	public void editShowsTheBoundScenesAndSavesTheChoice() {
		DevicesFixture f = new DevicesFixture();
		int[] ids = scenes(f);
		String id = f.addDevice("0441", "Door");
		DevicesFixture.post("updateScenePanelMsg", "{\"req_token\":\"" + f.token + "\",\"username\":\"" + f.user
				+ "\",\"idDevice\":\"" + id + "\",\"info_id\":[" + ids[1] + "],\"DeviceName\":\"Door\"}");
		f.gateway.deviceList.add(new Device(id, "Door", "无线情景面板", -1));
		Intent intent = new Intent(f.app, AddDevice2Activity3.class).putExtra("house", 0).putExtra("gateway", 0).putExtra("device", 0);
		AddDevice2Activity3 a = Robolectric.buildActivity(AddDevice2Activity3.class, intent).setup().get();
		TestSupport.idleUntil(() -> sceneButton(a, 1).isSelected());
		sceneButton(a, 0).performClick();
		((EditText) a.findViewById(R.id.et_device_name)).setText("Front");
		a.findViewById(R.id.btn_del_device).performClick();
		assertEquals(1, DevicesFixture.resultOf(a));
		assertEquals("[" + ids[0] + "," + ids[1] + "]", f.call("getMsgForScenePannel", "idDevice=" + id).get("data").toString());
		assertTrue(f.call("getOneDevMsg", "idDevice=" + id).toString().contains("Front"));
	}
}
