/*
 * Drives the house tab of the high-mode main screen under Robolectric and checks both what the app
 * shows and what the HousesApi records hold afterwards. Each test builds its own HouseFixtures,
 * which gives it a newly registered, signed-in user with an empty app.families list, then seeds
 * families, devices or scenes before the screen opens, because the tab reads them when it loads.
 * Replies arrive asynchronously, so every assert on loaded data comes after a
 * TestSupport.idleUntil on the matching condition, or after TestSupport.requestsLand once the
 * requests are known to be in flight.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.HouseInfoActivity;
import com.welbefen.smarthome.activity.HouseSetActivity;
import com.welbefen.smarthome.activity.JoinFamilyActivity;
import com.welbefen.smarthome.activity.SystemMessageActivity;
import com.welbefen.smarthome.adapter.SceneControlAdapter;
import com.welbefen.smarthome.entity.T_SceneContrl;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The house tab of the main screen: families, its entries, running scenes and arming. */
@RunWith(RobolectricTestRunner.class)
public class HouseTabTest {

	/**
	 * Builds the main screen through setup and visible, switches to the house tab with btn_ele,
	 * then waits in requestsLand so the requests the tab sends on opening have been answered
	 * before the caller looks at any state.
	 */
	private static MyHighMainActivity openHouseTab() {
		MyHighMainActivity main = Robolectric.buildActivity(MyHighMainActivity.class).setup().visible().get();
		HouseFixtures.click(main, R.id.btn_ele);
		TestSupport.requestsLand();
		return main;
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so each call reports
	 * only the activity started by this click; a click that starts nothing would throw on
	 * getComponent.
	 */
	private static String started(MyHighMainActivity main, int button) {
		HouseFixtures.click(main, button);
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theTabLoadsTheFamiliesAndOpensTheHouseScreens() {
		// The fixture cleared app.families, so reaching a size of 2 below can only come from the
		// tab loading both families seeded here.
		HouseFixtures f = new HouseFixtures();
		HouseFixtures.family(f.user, HouseFixtures.name("Old"));
		HousesApi.Family current = HouseFixtures.family(f.user, HouseFixtures.name("Now"));
		f.current(current);
		MyHighMainActivity main = openHouseTab();
		TestSupport.idleUntil(() -> f.app.families.size() == 2);
		assertEquals(current.familyName, ((TextView) main.findViewById(R.id.tv_family_name)).getText().toString());

		HouseFixtures.click(main, R.id.btn_house_set);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(HouseSetActivity.class.getName(), settings.getComponent().getClassName());
		// The "house" extra is an index into app.families rather than a family id, so looking it
		// up must land on the current family whatever order the list loaded in; the default of -1
		// would throw instead of passing.
		assertEquals(current.idFamily, f.app.families.get(settings.getIntExtra("house", -1)).getId());
		HouseFixtures.click(main, R.id.btn_create_family);
		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals(HouseInfoActivity.class.getName(), create.getComponent().getClassName());
		// The defaults false and -1 make a missing extra fail the asserts rather than match them.
		assertTrue(create.getBooleanExtra("isCreat", false));
		assertEquals(0, create.getIntExtra("infoType", -1));
		assertEquals(JoinFamilyActivity.class.getName(), started(main, R.id.btn_join_family));
		assertEquals(SystemMessageActivity.class.getName(), started(main, R.id.btn_system_message));
	}

	@Test
	public void runAScene() throws Exception {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Run"));
		// addLamp registers a gateway and a one-channel switch through the addDevice endpoint, so
		// the first device of the family is that switch.
		f.addLamp(family);
		// The scene's target states are keyed by the device's idCtrl, read back from the device
		// record because the backend assigns it.
		int idCtrl = ((Number) ((Map<?, ?>) HousesApi.devices.ofFamily(family).get(0)).get("idCtrl")).intValue();
		HousesApi.Scene scene = new HousesApi.Scene(HousesApi.ids.incrementAndGet());
		scene.nameScene = "All on";
		scene.states.put(idCtrl, 1);
		family.scenes.add(scene);
		// The family is made current only after its scene exists, so the tab's load already
		// contains the scene.
		f.current(family);

		MyHighMainActivity main = openHouseTab();
		HouseFixtures.click(main, R.id.btn_scene_control);
		ExpandableListView list = main.findViewById(R.id.ev_control);
		// Waits for an adapter with exactly one group, which is this family's scene group.
		TestSupport.idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
		SceneControlAdapter adapter = (SceneControlAdapter) list.getExpandableListAdapter();
		// The scene button is found by a view id equal to the scene id, so a row with a different
		// id would give null here and throw.
		adapter.getChildView(0, 0, true, null, list).findViewById(scene.idScene).performClick();
		// Running the scene must reach the backend: the switch's stored state changes to the value
		// 1 the scene holds for its idCtrl.
		TestSupport.idleUntil(() -> ((Number) ((Map<?, ?>) HousesApi.devices.ofFamily(family).get(0)).get("state")).intValue() == 1);
		T_SceneContrl group = (T_SceneContrl) adapter.getGroup(0);
		assertEquals(1, group.getScenes().get(0).getState());
		// After the reply, the local scene state is 1 and a freshly built child row shows the
		// button selected.
		assertTrue(adapter.getChildView(0, 0, true, null, list).findViewById(scene.idScene).isSelected());
	}

	@Test
	public void armAndDisarmWithThePassword() {
		HouseFixtures f = new HouseFixtures();
		MyHighMainActivity main = openHouseTab();
		HouseFixtures.click(main, R.id.btn_secure_zone);
		// The panel key joins estatecode and housecode with a slash, and the panel entry only
		// appears once the secure-zone view has made its request.
		String panel = f.account.estatecode + "/" + f.account.housecode;
		TestSupport.idleUntil(() -> HousesApi.panels.containsKey(panel));

		HouseFixtures.click(main, R.id.btn_leave_secu);
		HouseFixtures.click(main, R.id.btn_change);
		// The wait ends on the success toast, so the state check below reads the panel after the
		// change was applied.
		TestSupport.idleUntil(() -> main.getString(R.string.bfcg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, HousesApi.panels.get(panel).state);

		HouseFixtures.click(main, R.id.btn_no_secu);
		HouseFixtures.click(main, R.id.btn_change);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_fqmc)).setText("wrong");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wrong password is refused with a "wrong password" toast and the panel keeps the
		// state 0 set by the previous step.
		TestSupport.idleUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, HousesApi.panels.get(panel).state);

		HouseFixtures.click(main, R.id.btn_change);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_fqmc)).setText(HouseFixtures.PASSWORD);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With the account's password the change goes through and the panel reaches state 3.
		TestSupport.idleUntil(() -> HousesApi.panels.get(panel).state == 3);
		// Lets any remaining reply land before the test ends.
		TestSupport.requestsLand();
	}

	@Test
	public void anArmingReplyAfterTheMainScreenIsGoneIsDropped() {
		HouseFixtures f = new HouseFixtures();
		// The controller is kept so the screen can be destroyed while its arming request is still
		// out.
		ActivityController<MyHighMainActivity> controller = Robolectric.buildActivity(MyHighMainActivity.class).setup().visible();
		HouseFixtures.click(controller.get(), R.id.btn_ele);
		HouseFixtures.click(controller.get(), R.id.btn_secure_zone);
		// The secure-zone view's panel request must land first, so btn_change has a panel to act
		// on.
		TestSupport.requestsLand();
		HouseFixtures.click(controller.get(), R.id.btn_leave_secu);
		HouseFixtures.click(controller.get(), R.id.btn_change);
		// The screen is destroyed before the arming reply comes back; requestsLand then delivers
		// that reply to a dead screen, which must not fail the test.
		controller.pause().stop().destroy();
		TestSupport.requestsLand();
		// The request itself still reached the backend, which now holds state 0 for the panel.
		assertEquals(0, HousesApi.panels.get(f.account.estatecode + "/" + f.account.housecode).state);
	}

	@Test
	public void armingNeedsTheTalkRight() {
		HouseFixtures f = new HouseFixtures();
		// Only the backend account loses isCtalk; the fixture's session still holds 1 until the
		// tab reloads the user info.
		f.account.isCtalk = 0;
		MyHighMainActivity main = openHouseTab();
		// Waits until that reload has copied isCtalk 0 into the session, since the check on
		// btn_home_secu reads the session.
		TestSupport.idleUntil(() -> f.app.currentData.getUserMsg().getIsCtalk() == 0);
		HouseFixtures.click(main, R.id.btn_secure_zone);
		String panel = f.account.estatecode + "/" + f.account.housecode;
		TestSupport.idleUntil(() -> HousesApi.panels.containsKey(panel));
		HouseFixtures.click(main, R.id.btn_home_secu);
		assertEquals(main.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
		HouseFixtures.click(main, R.id.btn_change);
		// Pressing btn_change after the refused mode leaves the panel state at 3.
		assertEquals(3, HousesApi.panels.get(panel).state);
	}
}
