/*
 * Exercises SectorActivity and ChangeSectorNameActivity against the HousesApi panel for the
 * HouseFixtures account. The panel is keyed as estate code, a slash, then house code. Zones added
 * in a dialog or removed with the header's delete are checked both by the list's row count and in
 * panel.zones, which is keyed by zone number. A rename goes through an activity result: the rename
 * screen is built from the intent the list started, and its result is fed back to update the row.
 * The second test empties the session's housecode to check that zones need it.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.ChangeSectorNameActivity;
import com.welbefen.smarthome.activity.SectorActivity;
import com.welbefen.smarthome.entity.FangQu;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Defence zones of the signed-in user's estate and house (SectorActivity, ChangeSectorNameActivity). */
@RunWith(RobolectricTestRunner.class)
public class SectorTest {

	@Test
	public void listAddDeleteAndRenameZones() {
		HouseFixtures f = new HouseFixtures();
		ActivityController<SectorActivity> controller = Robolectric.buildActivity(SectorActivity.class).setup();
		SectorActivity sectors = controller.get();
		ListView list = sectors.findViewById(R.id.mylistview);
		// The panel starts with 8 zones; adding one makes 9 rows, and the new zone takes number 9.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 8);
		HousesApi.Panel panel = HousesApi.panels.get(f.account.estatecode + "/" + f.account.housecode);

		HouseFixtures.click(sectors, R.id.btn_add);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.et_sector_name)).setText("Garage");
		add.findViewById(R.id.btn_sector_confirm).performClick();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 9);
		assertEquals("Garage", panel.zones.get(9));

		// Row 8 is the ninth, the zone just added; ticking it marks it for the header's delete.
		CheckBox tick = list.getAdapter().getView(8, null, list).findViewById(R.id.tv_ck);
		tick.setChecked(true);
		HouseFixtures.clickHeaderRight(sectors);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 8);
		assertFalse(panel.zones.containsKey(9));

		// Tapping the first row's name starts the rename screen with zone number 1.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_sector).performClick();
		Intent rename = shadowOf(sectors).getNextStartedActivity();
		assertEquals(1, ((FangQu) rename.getSerializableExtra("FangQu")).getNumDefence().intValue());
		ChangeSectorNameActivity change = Robolectric.buildActivity(ChangeSectorNameActivity.class, rename).setup().get();
		((EditText) change.findViewById(R.id.et_name)).setText("Front door");
		HouseFixtures.clickHeaderRight(change);
		TestSupport.idleUntil(change::isFinishing);
		assertEquals("Front door", panel.zones.get(1));
		// Result code 1 with the renamed zone, passed back to the list, updates row 0 in place.
		assertEquals(1, shadowOf(change).getResultCode());
		shadowOf(sectors).receiveResult(rename, 1, shadowOf(change).getResultIntent());
		assertEquals("Front door", ((FangQu) list.getAdapter().getItem(0)).getNameDefence());
	}

	@Test
	public void zonesNeedTheEstateAndHouseOfTheSession() {
		HouseFixtures f = new HouseFixtures();
		// With an empty housecode the screen toasts R.string.xzydjzz on open, and an added zone
		// never reaches the list.
		f.app.currentData.getUserMsg().setHousecode("");
		SectorActivity sectors = Robolectric.buildActivity(SectorActivity.class).setup().get();
		assertEquals(sectors.getString(R.string.xzydjzz), ShadowToast.getTextOfLatestToast());
		HouseFixtures.click(sectors, R.id.btn_add);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.et_sector_name)).setText("Garage");
		add.findViewById(R.id.btn_sector_confirm).performClick();
		TestSupport.requestsLand();
		assertTrue(((ListView) sectors.findViewById(R.id.mylistview)).getAdapter().isEmpty());
	}
}
