/*
 * Drives the pass-record screen from the app's main screen and checks what the user sees against
 * the DoorApi store. Each test builds a DoorSteps user and opens the screen with open. It then
 * waits for the list's adapter or child views to fill before it clicks, swipes or pages. Intents
 * the screen starts are read from its shadow. Results go back in through receiveResult, so a test
 * sees both the extras sent out and how the screen handles a returned result.
 */
package com.welbefen.smarthome;

import static com.welbefen.smarthome.DoorSteps.string;
import static com.welbefen.smarthome.DoorSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.welbefen.smarthome.activity.ReadMsgActivity;
import com.welbefen.smarthome.entity.T_Passcard;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.main.LstxzActivity;
import com.welbefen.smarthome.main.PassCardRecord;
import com.welbefen.smarthome.main.QRCodeDetailActivity;
import com.welbefen.smarthome.view.DragDelItem;
import com.welbefen.stubs.CallApi;
import com.welbefen.stubs.DoorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pass records (open, swipe-delete) and the estate's notices in pages of 10. */
@RunWith(RobolectricTestRunner.class)
public class PassCardRecordTest {

	/**
	 * Taps the right header button on the main screen, then builds the activity that tap started;
	 * ShellSteps.next idles until some activity has started, so the cast fails if the tap opens
	 * anything other than PassCardRecord.
	 */
	private static PassCardRecord open(DoorSteps user) {
		ShellSteps.header(user.main, true);
		return (PassCardRecord) ShellSteps.next(user.main);
	}

	@Test
	public void recordsOpenTheirDetailAndAreDeleted() {
		DoorSteps user = new DoorSteps(false);
		user.create("Ann", 1);
		user.create("Bob", 2);
		PassCardRecord records = open(user);
		ListView list = records.findViewById(R.id.lv_list);
		// The records arrive asynchronously, so clicking before the adapter holds both rows would
		// find an empty list.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// newest first: Bob's QR code, then Ann's pass
		list.performItemClick(null, 0, 0);
		Intent qr = shadowOf(records).getNextStartedActivity();
		assertEquals(QRCodeDetailActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("Bob", ((T_Passcard) qr.getSerializableExtra("TempPassRecode")).getGuestName());
		// After the QR detail returns result code 1, the list must drop that record, which leaves
		// Ann's pass alone at position 0.
		shadowOf(records).receiveResult(qr, 1, null);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent pass = shadowOf(records).getNextStartedActivity();
		assertEquals(LstxzActivity.class.getName(), pass.getComponent().getClassName());
		// A pass record opens LstxzActivity instead, with the int extra type set to 1.
		assertEquals(1, pass.getIntExtra("type", 0));

		// The static passes list is shared across tests, so the pass is matched on both guest name
		// and this user's username, and it is captured before the delete so the check below looks
		// for that exact object.
		DoorApi.Pass ann = DoorApi.passes.stream().filter(p -> p.guestName.equals("Ann")
				&& p.username.equals(user.account.username)).findFirst().get();
		// getView builds a fresh view for row 0 outside the list's own children, and its delete
		// button is clicked directly, without the swipe that would reveal it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_del).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertFalse(DoorApi.passes.contains(ann));
	}

	/** A finger put down at y, moved from one x to another, and lifted. */
	private static void gesture(ListView list, float y, float fromX, float toX) {
		// All three events use down time and event time 0 and the same y; only x differs, so fromX
		// greater than toX is a leftward drag and equal values make a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void rowSwipesOpenAfterATapClosedAnother() {
		DoorSteps user = new DoorSteps(false);
		for (String guest : new String[]{"Ann", "Bob", "Cid"}) {
			user.create(guest, 1);
		}
		ListView list = open(user).findViewById(R.id.lv_list);
		waitFor(() -> list.getChildCount() == 3);
		int w = list.getWidth();
		// The drag runs from 10 px inside the right edge to x 10, at 5 px above the first row's
		// bottom so the touch lands inside that row; for a list 480 wide that is x 470 to 10.
		gesture(list, list.getChildAt(0).getBottom() - 5, w - 10, 10);
		// a tap on another row closes the open one
		gesture(list, list.getChildAt(1).getBottom() - 5, w / 2, w / 2);
		gesture(list, list.getChildAt(2).getBottom() - 5, w - 10, 10);
		// The third row must report state 1 after its own swipe, which is only reached if the
		// earlier tap let go of the first row.
		assertEquals(1, ((DragDelItem) list.getChildAt(2)).getState());
	}

	@Test
	public void noticesComeInPagesOfTenAndOpen() {
		DoorSteps user = new DoorSteps(false);
		for (int i = 1; i <= 12; i++) {
			// Twelve notices are added in order 1 to 12 for this username; the list shows the
			// newest first, so Notice 12 ends up at position 0.
			CallApi.add(CallApi.NOTICES, user.account.username, "Notice " + i, "1");
		}
		PassCardRecord records = open(user);
		// Switches to the notices tab; lv_gg fills only after this click.
		records.findViewById(R.id.tv_gg).performClick();
		ListView notices = records.findViewById(R.id.lv_gg);
		// the footer is a row too
		waitFor(() -> notices.getAdapter().getCount() == 11);
		// The first page holds 10 notices plus the footer, 11 rows; load more adds the last 2 for
		// 13, and with none left the footer button's text becomes R.string.jzwb.
		records.findViewById(R.id.btn_loadMore).performClick();
		waitFor(() -> notices.getAdapter().getCount() == 13);
		assertEquals(string(R.string.jzwb), ShellSteps.text(records, R.id.btn_loadMore));

		// Position 0 is Notice 12, which opens ReadMsgActivity carrying the notice as a serialized
		// T_TalkMsg.
		notices.performItemClick(null, 0, 0);
		Intent read = shadowOf(records).getNextStartedActivity();
		assertEquals(ReadMsgActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("Notice 12", ((T_TalkMsg) read.getSerializableExtra("T_TalkMsg")).getTitle());
	}
}
