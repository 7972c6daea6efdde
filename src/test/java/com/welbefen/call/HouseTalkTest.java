/*
 * Exercises HouseTalkActivity's house list against CallApi's per-user house lists. The current
 * house is marked by a visible check image. Tapping another row saves that house on the server and
 * in the session, then refreshes the push tags, the push registration id and the door key. A
 * single house becomes current without a server call, an empty list clears the current house, and
 * a refused change leaves the session and the check mark as they were.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.opendoor.DoorUnlockUtil;
import com.welbefen.smarthome.usercenter.HouseTalkActivity;
import com.welbefen.stubs.CallApi;
import com.welbefen.stubs.CallPushSender;
import com.welbefen.stubs.DoorApi;

import cn.jpush.android.api.JPushInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Choosing the current house saves it on the server and refreshes the door key and the push tags. */
@RunWith(RobolectricTestRunner.class)
public class HouseTalkTest {

	@BeforeClass
	public static void servers() {
		TestSupport.backend();
	}

	private static ListView open() {
		HouseTalkActivity screen = Robolectric.buildActivity(HouseTalkActivity.class).setup().visible().get();
		return screen.findViewById(R.id.listView);
	}

	/**
	 * Each call measures and lays out again, so the rows reflect any adapter change. Rows are read
	 * by child index, which matches the adapter position only while every row fits in 1000 px.
	 */
	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list.getChildAt(position);
	}

	@Test
	public void choosingAHouseMakesItCurrentAndRetagsPush() {
		CallFixtures f = new CallFixtures();
		// House arguments are name, estatecode, building, housecode and two flags. The assertions
		// show the fifth flag is stored as isCdoor and the sixth as isCtalk. The second house
		// equals the fixture's current house, so row 1 starts out checked.
		CallApi.housesOf(f.user).add(new CallApi.House("Garden", "4401000001", " Block 2", "0101", 1, 1));
		CallApi.housesOf(f.user).add(new CallApi.House("Lake", f.estatecode, " Block 5", f.housecode, 0, 1));
		ListView list = open();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imageView).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imageView).getVisibility());
		// The row text is the name followed directly by the building, so the building's leading
		// space yields "Garden Block 2".
		assertEquals("Garden Block 2", ((TextView) row(list, 0).findViewById(R.id.district_name)).getText().toString());

		list.performItemClick(row(list, 0), 0, 0);
		TestSupport.idleUntil(() -> "4401000001".equals(f.app.currentData.getUserMsg().getEstatecode()));
		T_CurrentData saved = SessionStore.getCurrentData(f.app).getUserMsg();
		assertEquals("0101", saved.getHousecode());
		assertEquals(1, saved.getIsCdoor());
		assertEquals(" Block 2", saved.getBuildName());
		// The server records the choice as "estatecode,housecode".
		assertEquals("4401000001,0101", CallApi.currentHouse.get(f.user));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageView).getVisibility());
		// The tags must include the username, the estatecode, and estatecode plus housecode with
		// no separator: "4401000001" + "0101" = "44010000010101".
		assertTrue(CallPushSender.tags(f.app).containsAll(java.util.Arrays.asList(f.user, "4401000001", "44010000010101")));
		TestSupport.idleUntil(() -> JPushInterface.getRegistrationID(f.app).equals(CallApi.regIds.get(f.user)));
		// The stored pass value must equal the door key token the server holds for the new house,
		// which shows the key was fetched again after the change.
		TestSupport.idleUntil(() -> DoorApi.keyOf("4401000001", "0101").token.equals(DoorUnlockUtil.getPassValue(f.app)));
	}

	@Test
	public void singleHouseBecomesCurrentAtOnce() {
		CallFixtures f = new CallFixtures();
		CallApi.housesOf(f.user).add(new CallApi.House("Only", "4401000002", "", "0202", 1, 0));
		ListView list = open();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("4401000002", SessionStore.getCurrentData(f.app).getUserMsg().getEstatecode());
		assertEquals(0, SessionStore.getCurrentData(f.app).getUserMsg().getIsCtalk());
		// With only one house, nothing reaches CallApi's currentHouse map, yet the house's flags
		// (isCtalk 0) are still stored locally.
		assertNull(CallApi.currentHouse.get(f.user));
	}

	@Test
	public void noHouseClearsTheCurrentOne() {
		CallFixtures f = new CallFixtures();
		open();
		TestSupport.idleUntil(() -> f.app.getString(R.string.nodata).equals(ShadowToast.getTextOfLatestToast()));
		// With no houses, the nodata toast appears and the saved session is left with an empty
		// housecode.
		assertEquals("", SessionStore.getCurrentData(f.app).getUserMsg().getHousecode());
	}

	@Test
	public void refusedChangeKeepsTheHouse() {
		CallFixtures f = new CallFixtures();
		CallApi.housesOf(f.user).add(new CallApi.House("Garden", f.estatecode, "", f.housecode, 1, 1));
		CallApi.housesOf(f.user).add(new CallApi.House("Sold", "4401000003", "", "0303", 1, 1));
		ListView list = open();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		// The house is removed on the server only after the list has loaded, so the tap on it is
		// refused. The server's "house not found" text is shown as a toast, and both the session
		// and the check mark stay on row 0.
		CallApi.housesOf(f.user).remove(1);
		list.performItemClick(row(list, 1), 1, 1);
		TestSupport.idleUntil(() -> "house not found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(f.estatecode, f.app.currentData.getUserMsg().getEstatecode());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageView).getVisibility());
	}
}
