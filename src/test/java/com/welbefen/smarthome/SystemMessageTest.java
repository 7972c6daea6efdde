/*
 * Drives the system-message list and the notice reader under Robolectric against the HousesApi and
 * CallApi fakes. Each test seeds messages for a new HouseFixtures user before the screen is built.
 * The list tests wait on the main looper until the adapter has loaded, then check that taps,
 * long-press deletes and a failed delete reach HousesApi.messages as expected. The reader test
 * builds its intent by hand from a stored notice and checks the result the reader returns on back.
 */
package com.welbefen.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.activity.ReadMsgActivity;
import com.welbefen.smarthome.activity.SystemMessageActivity;
import com.welbefen.smarthome.entity.SystemMessger;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.stubs.CallApi;
import com.welbefen.stubs.HousesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** System messages: list (newest first), mark read, delete; reading one notice. */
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
		// Two messages were added, "first" and then "second", and the newer one is expected at
		// position 0.
		assertEquals("second", ((SystemMessger) list.getAdapter().getItem(0)).getContext());

		shadowOf(list).performItemClick(0);
		TestSupport.idleUntil(() -> ((SystemMessger) list.getAdapter().getItem(0)).getIsRead() == 1);
		// Row 0 on screen is "second", which is index 1 in the stored list, so storage keeps
		// insertion order while the screen shows it reversed.
		assertEquals(1, HousesApi.messages.get(f.user).get(1).isRead);

		// Position 1 is "first". After the confirm button, only "second" should remain, both on
		// screen and in storage.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, HousesApi.messages.get(f.user).size());
		assertEquals("second", HousesApi.messages.get(f.user).get(0).context);

		messages.onBackPressed();
		// Leaving by back reports result code 0.
		assertEquals(0, shadowOf(messages).getResultCode());
	}

	@Test
	public void aFailedDeleteKeepsTheMessage() {
		HouseFixtures f = new HouseFixtures();
		HousesApi.inform(f.user, "stale");
		SystemMessageActivity messages = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		ListView list = messages.findViewById(R.id.listview_system);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		// Emptying the stored list after the screen has loaded makes the delete request fail for a
		// message that is still shown.
		HousesApi.messages.get(f.user).clear();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String failed = messages.getString(R.string.xtxx_del_faile);
		TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(HousesApi.messages.get(f.user).isEmpty());
	}

	@Test
	public void readingAnUnreadNoticeMarksItRead() {
		HouseFixtures f = new HouseFixtures();
		CallApi.Msg notice = CallApi.add(CallApi.NOTICES, f.user, "Water off", "1");
		T_TalkMsg item = new T_TalkMsg();
		item.set_id(notice.id);
		item.setTitle(notice.title);
		item.setTime(notice.createTime);
		item.setContent(notice.content);
		// Position 4 carries no meaning of its own; it only has to come back unchanged in the
		// result intent.
		Intent intent = new Intent().putExtra("T_TalkMsg", item).putExtra("position", 4).putExtra("MsgType", 1);
		ReadMsgActivity read = Robolectric.buildActivity(ReadMsgActivity.class, intent).setup().get();
		assertEquals("Water off", ((TextView) read.findViewById(R.id.tv_read_msg_title)).getText().toString());
		// The stored notice's isRead flips to 1 once the reader's mark-read request lands.
		TestSupport.idleUntil(() -> notice.isRead == 1);
		read.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(read).getResultCode());
		assertEquals(4, shadowOf(read).getResultIntent().getIntExtra("position", -1));
	}
}
