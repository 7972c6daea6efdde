/*
 * Checks AddSceneActivity against the HousesApi store, with HouseFixtures setting up a family that
 * owns one lamp and loading it as the user's house. The screen's intent carries the house index
 * and isCreat, and editing also passes group 0 and scene 0, the first scene. Devices load after a
 * group is selected on the spinner and requests land, so tests idle until the list fills. How far
 * the activity is driven changes how often the spinner's listener fires, which scene and saved
 * keep to one load per selection.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.AddSceneActivity;
import com.welbefen.smarthome.adapter.DeviceSetAdapter;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scenes of a house: create, edit and delete (AddSceneActivity). */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

	/**
	 * Created but not laid out: Robolectric's Spinner.setSelection calls the listener itself and the first layout calls it
	 * again, which a device does once; without a layout each selection loads the devices once.
	 */
	private static AddSceneActivity scene(Intent intent) {
		// Only create() runs, with no start, resume or layout.
		return Robolectric.buildActivity(AddSceneActivity.class, intent).create().get();
	}

	/** Opens a saved scene as the scene list does, once its loads have landed: its devices, then its saved states ticked. */
	private static AddSceneActivity saved(Intent intent) {
		AddSceneActivity activity = scene(intent);
		ListView list = activity.findViewById(R.id.lv_scene_device);
		// The saved states land after the devices, so the wait covers both the single row and its
		// ticked checkbox.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1
				&& ((DeviceSetAdapter.DeviceViewHolder) row(activity).getTag()).checkBox.isChecked());
		return activity;
	}

	private static View row(AddSceneActivity activity) {
		ListView list = activity.findViewById(R.id.lv_scene_device);
		// With no convertView, getView builds a fresh row on each call, so its holder belongs to
		// that view only.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void createEditAndDeleteAWholeHouseScene() throws Exception {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Sc"));
		f.addLamp(family);
		// The family's index in the app's families, used as the house extra and as the key into
		// f.app.families below.
		int house = f.myFamily(family);

		AddSceneActivity create = scene(new Intent().putExtra("house", house).putExtra("isCreat", true));
		((Spinner) create.findViewById(R.id.sp_group_select)).setSelection(1);
		ListView list = create.findViewById(R.id.lv_scene_device);
		// Selecting spinner row 1 loads the devices, which is the single lamp.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		View row = row(create);
		// The row click and then the holder's button give the lamp the saved state 1 checked
		// below.
		list.performItemClick(row, 0, 0);
		((DeviceSetAdapter.DeviceViewHolder) row.getTag()).button.performClick();
		create.findViewById(R.id.sp_image_select).performClick();
		GridView pictures = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// Grid position 3 in the picture dialog becomes saved.picture 3.
		pictures.performItemClick(null, 3, 3);
		((EditText) create.findViewById(R.id.et_scene_name)).setText("Evening");
		HouseFixtures.click(create, R.id.btn_scene_submit);
		TestSupport.idleUntil(create::isFinishing);
		HousesApi.Scene saved = family.scenes.get(0);
		assertEquals("Evening", saved.nameScene);
		assertEquals(3, saved.picture);
		// Spinner row 1 is saved as group id 0.
		assertEquals(0, saved.idGroup);
		assertEquals(Integer.valueOf(1), saved.states.values().iterator().next());
		// The app's copy of the family must hold the same scene id as the store.
		assertEquals(saved.idScene, f.app.families.get(house).sceneGroupList.get(0).getScenes().get(0).getIdScene());

		// Group 0 and scene 0 are indexes of the first group and its first scene.
		Intent editing = new Intent().putExtra("house", house).putExtra("isCreat", false).putExtra("group", 0).putExtra("scene", 0);
		AddSceneActivity edit = saved(editing);
		EditText name = edit.findViewById(R.id.et_scene_name);
		assertEquals("Evening", name.getText().toString());
		name.setText("Late");
		HouseFixtures.click(edit, R.id.btn_scene_submit);
		TestSupport.idleUntil(edit::isFinishing);
		// Editing replaces the scene rather than adding one: the name changes and the picture
		// stays 3.
		assertEquals(1, family.scenes.size());
		assertEquals("Late", family.scenes.get(0).nameScene);
		assertEquals(3, family.scenes.get(0).picture);

		AddSceneActivity delete = saved(editing);
		// The right header button asks to delete, and the positive button confirms.
		HouseFixtures.clickHeaderRight(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(delete::isFinishing);
		assertTrue(family.scenes.isEmpty());
		// Removing the only scene also empties the app's group list.
		assertTrue(f.app.families.get(house).sceneGroupList.isEmpty());
	}

	@Test
	public void aSceneNeedsAGroupANameAndADevice() throws Exception {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Sc"));
		f.addLamp(family);
		int house = f.myFamily(family);
		// laid out, so that the spinner reports its first row; a selection then loads the devices twice
		AddSceneActivity create = Robolectric.buildActivity(AddSceneActivity.class,
				new Intent().putExtra("house", house).putExtra("isCreat", true)).setup().get();
		// With no group chosen, submit toasts R.string.qxzwfzsb; each later step fills one more
		// field to reach the next message.
		HouseFixtures.click(create, R.id.btn_scene_submit);
		assertEquals(create.getString(R.string.qxzwfzsb), ShadowToast.getTextOfLatestToast());
		((Spinner) create.findViewById(R.id.sp_group_select)).setSelection(1);
		// Waits for the device request to land before counting rows.
		TestSupport.requestsLand();
		assertEquals(1, ((ListView) create.findViewById(R.id.lv_scene_device)).getAdapter().getCount());
		HouseFixtures.click(create, R.id.btn_scene_submit);
		assertEquals(create.getString(R.string.qsrqjmc), ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.et_scene_name)).setText("Empty");
		HouseFixtures.click(create, R.id.btn_scene_submit);
		// A named scene with no device ticked is refused, and the store stays empty.
		assertEquals(create.getString(R.string.myxzsb), ShadowToast.getTextOfLatestToast());
		assertTrue(family.scenes.isEmpty());
	}
}
