package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.SystemMessageActivity;
import com.welbefen.smarthome.entity.SystemMessger;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** System messages: list (newest first), mark read, delete. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest {

	@Test
	public void listMarkReadAndDeleteMessages() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.inform(f.user, "first");
		HousesApi.inform(f.user, "second");
		SystemMessageActivity messages = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		ListView list = messages.findViewById(R.id.listview_system);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("second", ((SystemMessger) list.getAdapter().getItem(0)).getContext());

		shadowOf(list).performItemClick(0);
		TestSupport.idleUntil(() -> ((SystemMessger) list.getAdapter().getItem(0)).getIsRead() == 1);
		assertEquals(1, HousesApi.messages.get(f.user).get(1).isRead);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, HousesApi.messages.get(f.user).size());
		assertEquals("second", HousesApi.messages.get(f.user).get(0).context);

		messages.onBackPressed();
		assertEquals(1, shadowOf(messages).getResultCode());
	}

	@Test
	public void aFailedDeleteKeepsTheMessage() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.inform(f.user, "stale");
		SystemMessageActivity messages = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		ListView list = messages.findViewById(R.id.listview_system);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		HousesApi.messages.get(f.user).clear();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String failed = messages.getString(R.string.xtxx_del_faile);
		TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(HousesApi.messages.get(f.user).isEmpty());
	}
}
