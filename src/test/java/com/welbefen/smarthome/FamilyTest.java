/*
 * Exercises the family screens against the HousesApi backend under Robolectric. HouseInfoActivity,
 * configured with the infoType, house, gateway and isCreat extras that info builds, creates,
 * renames and deletes families (type 0), adds, renames and deletes gateways (type 1), and replaces
 * a gateway id (type 2). HouseSetActivity loads a family's members, requests, gateways, groups and
 * scenes and manages the members, JoinFamilyActivity checks and sends a join request, and
 * FamilyElectrinicActivity picks the current family. Each test seeds data through HouseFixtures,
 * drives the views, waits with idleUntil, then checks both the HousesApi records and MyApp's
 * families and currentData.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.FamilyElectrinicActivity;
import com.welbefen.smarthome.activity.GatewayManagerActivity;
import com.welbefen.smarthome.activity.HouseInfoActivity;
import com.welbefen.smarthome.activity.HouseSetActivity;
import com.welbefen.smarthome.activity.JoinFamilyActivity;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.stubs.CallPushSender;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Families, gateways, members and join requests, the current family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	private static HouseInfoActivity houseInfo(Intent intent) {
		// setup() runs create, start and resume, so the screen has already read its extras when it
		// is returned.
		return Robolectric.buildActivity(HouseInfoActivity.class, intent).setup().get();
	}

	/**
	 * house and gateway are indexes into app.families and that family's gatewayList. The tests
	 * pass -1 where no family or gateway applies.
	 */
	private static Intent info(int infoType, int house, int gateway, boolean create) {
		return new Intent().putExtra("infoType", infoType).putExtra("house", house).putExtra("gateway", gateway)
				.putExtra("isCreat", create);
	}

	@Test
	public void createRenameAndDeleteAFamily() {
		HouseFixtures f = new HouseFixtures();
		String name = HouseFixtures.name("Home");
		HouseInfoActivity create = houseInfo(new Intent().putExtra("isCreat", true).putExtra("infoType", 0));
		((EditText) create.findViewById(R.id.house_name)).setText(name);
		HouseFixtures.click(create, R.id.btn_submit_house);
		TestSupport.idleUntil(create::isFinishing);
		// The new family becomes entry 0 of app.families, and its backend record names this user
		// as owner.
		assertEquals(name, f.app.families.get(0).getName());
		int id = f.app.families.get(0).getId();
		assertEquals(f.user, HousesApi.families.get(id).owner);
		// After a create, the screen opens HouseSetActivity for the new family at index 0, and the
		// current family name switches to the new one.
		Intent next = shadowOf(create).getNextStartedActivity();
		assertEquals(HouseSetActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("house", -1));
		assertEquals(name, f.app.currentData.getUserMsg().getFamilyName());

		HouseInfoActivity rename = houseInfo(info(0, 0, -1, false));
		((EditText) rename.findViewById(R.id.house_name)).setText(name + "b");
		HouseFixtures.click(rename, R.id.btn_submit_house);
		TestSupport.idleUntil(rename::isFinishing);
		assertEquals(name + "b", HousesApi.families.get(id).familyName);
		assertEquals(name + "b", f.app.families.get(0).getName());

		// On the family edit screen the header's right button deletes the family after the confirm
		// dialog. The screen finishes with result code 2.
		HouseInfoActivity delete = houseInfo(info(0, 0, -1, false));
		HouseFixtures.clickHeaderRight(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(delete::isFinishing);
		assertNull(HousesApi.families.get(id));
		assertTrue(f.app.families.isEmpty());
		assertEquals(2, shadowOf(delete).getResultCode());
	}

	@Test
	public void aFamilyNameOfMoreThanTenCharactersIsRefused() {
		new HouseFixtures();
		HouseInfoActivity create = houseInfo(new Intent().putExtra("isCreat", true).putExtra("infoType", 0));
		((EditText) create.findViewById(R.id.house_name)).setText("ElevenChars");
		HouseFixtures.click(create, R.id.btn_submit_house);
		assertEquals(create.getString(R.string.bnytszf), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
	}

	@Test
	public void aFamilyNameWithAnAmpersandIsSavedWhole() {
		HouseFixtures f = new HouseFixtures();
		HouseInfoActivity create = houseInfo(info(0, -1, -1, true));
		((EditText) create.findViewById(R.id.house_name)).setText("Tom & Ann");
		HouseFixtures.click(create, R.id.btn_submit_house);
		TestSupport.idleUntil(create::isFinishing);
		// The whole name, ampersand included, reaches the backend instead of being cut at "&".
		assertEquals("Tom & Ann", HousesApi.families.get(f.app.families.get(0).getId()).familyName);
	}

	@Test
	public void addRenameReplaceAndDeleteAGateway() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Gw"));
		int house = f.myFamily(family);

		HouseInfoActivity add = houseInfo(info(1, house, -1, true));
		EditText name = add.findViewById(R.id.house_name);
		EditText id = add.findViewById(R.id.house_id);
		name.setText("Hall");
		id.setText("ABC");
		HouseFixtures.click(add, R.id.btn_submit_house);
		// "ABC" fails the id check, so the error is shown on the id field and nothing is sent.
		assertEquals(add.getString(R.string.wgidxz), id.getError().toString());
		// "gw" plus nanoTime digits, padded with zeros, cut to 16 characters and upper-cased. It
		// is entered in lower case, and the asserts expect the upper-case form to be stored.
		String gatewayId = ("gw" + System.nanoTime() + "00000000000000").substring(0, 16).toUpperCase();
		id.setText(gatewayId.toLowerCase());
		HouseFixtures.click(add, R.id.btn_submit_house);
		TestSupport.idleUntil(add::isFinishing);
		assertEquals(gatewayId, family.gateways.get(0).idGateway);
		assertEquals(gatewayId, f.app.families.get(house).gatewayList.get(0).getId());
		// After a gateway is added, the gateway manager screen is started.
		assertEquals(GatewayManagerActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		HouseInfoActivity rename = houseInfo(info(1, house, 0, false));
		((EditText) rename.findViewById(R.id.house_name)).setText("Kitchen");
		HouseFixtures.click(rename, R.id.btn_submit_house);
		TestSupport.idleUntil(rename::isFinishing);
		assertEquals("Kitchen", family.gateways.get(0).nameGateway);

		// The new id differs from the old one only in its last character: Z, or Y if the id
		// already ends in Z. It keeps 16 characters and never equals the old id.
		String newId = gatewayId.substring(0, 15) + (gatewayId.endsWith("Z") ? "Y" : "Z");
		HouseInfoActivity replace = houseInfo(info(2, house, 0, false));
		((EditText) replace.findViewById(R.id.house_id)).setText(newId);
		HouseFixtures.click(replace, R.id.btn_submit_house);
		TestSupport.idleUntil(replace::isFinishing);
		assertEquals(newId, family.gateways.get(0).idGateway);
		assertEquals(newId, f.app.families.get(house).gatewayList.get(0).getId());

		HouseInfoActivity delete = houseInfo(info(1, house, 0, false));
		HouseFixtures.clickHeaderRight(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(delete::isFinishing);
		assertTrue(family.gateways.isEmpty());
		assertTrue(f.app.families.get(house).gatewayList.isEmpty());
	}

	@Test
	public void houseSettingsLoadsItsTabsAndManagesMembers() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Set"));
		// The first ten characters, "SETGW00000", plus nanoTime modulo 10^6, so the id has at most
		// 16 characters.
		family.gateways.add(new HousesApi.Gateway("SETGW00000000001".substring(0, 10) + System.nanoTime() % 1000000, "Hall"));
		family.groups.add(new HousesApi.Group(HousesApi.ids.incrementAndGet(), "Lights"));
		HousesApi.Scene scene = new HousesApi.Scene(HousesApi.ids.incrementAndGet());
		scene.nameScene = "Night";
		family.scenes.add(scene);
		String bob = "bob-" + f.user;
		String carol = "carol-" + f.user;
		family.members.add(bob);
		family.requests.put(carol, "let me in");
		int house = f.myFamily(family);

		HouseSetActivity set = Robolectric.buildActivity(HouseSetActivity.class, new Intent().putExtra("house", house)).setup().get();
		// The screen's requests fill five lists of the current family. The wait lasts until each
		// list holds its one seeded entry.
		TestSupport.idleUntil(() -> f.app.families.get(house).userList.size() == 1 && f.app.families.get(house).requestUserList.size() == 1
				&& f.app.families.get(house).gatewayList.size() == 1 && f.app.families.get(house).deviceGroupList.size() == 1
				&& f.app.families.get(house).sceneGroupList.size() == 1);
		assertEquals("Night", f.app.families.get(house).sceneGroupList.get(0).getScenes().get(0).getNameScene());

		HouseFixtures.click(set, R.id.btn_user_manager);
		ListView list = set.findViewById(R.id.lv_content);
		// rows: request label, carol's request, member label, bob
		list.getAdapter().getView(1, null, list).findViewById(R.id.bt_name_item).performClick();
		// Accepting carol's request moves her into the members, so userList grows to two and the
		// request map empties.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_new_home).performClick();
		TestSupport.idleUntil(() -> f.app.families.get(house).userList.size() == 2);
		assertTrue(family.members.contains(carol));
		assertTrue(family.requests.isEmpty());

		int count = list.getAdapter().getCount();
		// As the assertion checks, the second-to-last row here is bob's. The delete button in its
		// dialog removes him.
		list.getAdapter().getView(count - 2, null, list).findViewById(R.id.bt_name_item).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_new_home).performClick();
		TestSupport.idleUntil(() -> f.app.families.get(house).userList.size() == 1);
		assertFalse(family.members.contains(bob));

		count = list.getAdapter().getCount();
		// The last row is now carol. Her dialog's add button followed by the confirm dialog hands
		// ownership to her, and the user leaves the family, so the app has no families left and
		// the screen closes.
		list.getAdapter().getView(count - 1, null, list).findViewById(R.id.bt_name_item).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_new_home).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(set::isFinishing);
		assertEquals(carol, family.owner);
		assertFalse(family.members.contains(f.user));
		assertTrue(f.app.families.isEmpty());
	}

	@Test
	public void aFamilyReloadWhileHouseSettingsIsOpenKeepsItsGateways() throws Exception {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family family = HouseFixtures.family(f.user, HouseFixtures.name("Re"));
		f.addLamp(family);
		int house = f.myFamily(family);
		HouseSetActivity set = Robolectric.buildActivity(HouseSetActivity.class, new Intent().putExtra("house", house)).setup().get();
		// Lets the screen's first loads finish before the push.
		TestSupport.requestsLand();
		// messageState is reset, and the wait for 2 marks when the push-triggered family reload
		// has completed.
		f.app.messageState = 0;
		CallPushSender.message(f.app, null, "changed", "{\"title\":\"系统通知\"}");
		TestSupport.idleUntil(() -> f.app.messageState == 2);

		ListView gateways = set.findViewById(R.id.lv_content);
		gateways.performItemClick(null, 0, 0);
		// Clicking the first gateway starts GatewayManagerActivity. The device it lists shows the
		// gateway was still known after the reload.
		GatewayManagerActivity gateway = (GatewayManagerActivity) ShellSteps.build(shadowOf(set).getNextStartedActivity()).get();
		ListView devices = gateway.findViewById(R.id.lv_content);
		TestSupport.requestsLand();
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals("Lamp", ((Device) devices.getAdapter().getItem(0)).getNameDevice());
	}

	@Test
	public void askToJoinAFamily() {
		String owner = "own-" + System.nanoTime();
		// The family belongs to another owner, so the fixture's user can only ask to join it.
		HousesApi.Family family = HouseFixtures.family(owner, HouseFixtures.name("Join"));
		HouseFixtures f = new HouseFixtures();
		JoinFamilyActivity join = Robolectric.buildActivity(JoinFamilyActivity.class).setup().get();
		EditText id = join.findViewById(R.id.house_id);
		EditText msg = join.findViewById(R.id.request_msg);
		HouseFixtures.click(join, R.id.btn_join_submit);
		// Checks run in this order: an empty id, then an empty message, then an unknown id. "0"
		// with no message gets the message error, and only once a message is entered does it get
		// the unknown-id toast.
		assertEquals(join.getString(R.string.fam_id_not_null), ShadowToast.getTextOfLatestToast());
		id.setText("0");
		HouseFixtures.click(join, R.id.btn_join_submit);
		assertEquals(join.getString(R.string.msg_not_null), ShadowToast.getTextOfLatestToast());
		msg.setText("I live here");
		HouseFixtures.click(join, R.id.btn_join_submit);
		assertEquals(join.getString(R.string.fam_id_not_exist), ShadowToast.getTextOfLatestToast());
		// Twenty digits exceed even the long range. The screen stays open instead of failing.
		id.setText("12345678901234567890");
		HouseFixtures.click(join, R.id.btn_join_submit);
		assertFalse(join.isFinishing());
		id.setText("" + family.idFamily);
		HouseFixtures.click(join, R.id.btn_join_submit);
		TestSupport.idleUntil(join::isFinishing);
		// The request is stored under the user's name, with the message entered.
		assertEquals("I live here", family.requests.get(f.user));
	}

	@Test
	public void pickTheCurrentFamily() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.Family first = HouseFixtures.family(f.user, HouseFixtures.name("One"));
		HousesApi.Family second = HouseFixtures.family(f.user, HouseFixtures.name("Two"));
		// The first family is made current, so picking row 1 must switch the current family.
		f.current(first);
		FamilyElectrinicActivity pick = Robolectric.buildActivity(FamilyElectrinicActivity.class).setup().get();
		ListView list = pick.findViewById(R.id.listView);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(1);
		TestSupport.idleUntil(() -> f.app.currentData.getUserMsg().getIdFamily() == second.idFamily);
		assertEquals(second.familyName, f.app.currentData.getUserMsg().getFamilyName());
		// The choice is saved both in the app's session and in the backend's current-family map.
		assertEquals(Integer.valueOf(second.idFamily), HousesApi.currentFamily.get(f.user));
	}
}
