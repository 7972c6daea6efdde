/*
 * Drives the message screen under Robolectric against a local backend: each test seeds alarm
 * records, notices or active alarms through CallApi, builds TalkMsgActivity, and waits with
 * TestSupport.idleUntil until its lists hold the expected rows. The rows and more helpers reach
 * into a ListView's adapter: rows counts only the message rows, and more finds the load-more
 * button in the footer. The tests cover paging by tens, switching tabs, opening a notice and
 * passing the reader's result back, a delete that stays on the phone, an expired token sending the
 * user to login, and loading more after the screen is restarted.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.ReadMsgActivity;
import com.welbefen.smarthome.activity.TalkMsgActivity;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.stubs.CallApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The three message lists, paging, and a message read and marked read. */
@RunWith(RobolectricTestRunner.class)
public class TalkMsgTest {

	@BeforeClass
	public static void servers() {
		// Called once before any test, so the backend that the screens' requests reach exists
		// before the first activity is built.
		TestSupport.backend();
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter, so the wrapped adapter is taken to count and
	 * read the message rows alone, without the footer. The cast fails if the list has no header or
	 * footer view.
	 */
	private static ListAdapter rows(TalkMsgActivity screen, int id) {
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(id)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * The footer sits at the last position of the full adapter. HeaderViewListAdapter returns the
	 * footer view itself for that position, so the button found is the one attached to the list,
	 * and clicking it acts on the screen.
	 */
	private static Button more(TalkMsgActivity screen, int id) {
		ListView list = screen.findViewById(id);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_loadMore);
	}

	@Test
	public void listsPageAndAReadNoticeIsMarked() {
		CallFixtures f = new CallFixtures();
		// Twelve of each, so a first page of ten leaves two for the next load: 10 rows, then 12.
		for (int i = 0; i < 12; i++) {
			CallApi.add(CallApi.ALARM_RECORDS, f.user, "Armed " + i, "armed");
			CallApi.add(CallApi.NOTICES, f.user, "Notice " + i, "notice");
		}
		CallApi.add(CallApi.ALARMING, f.user, "Door open", "alarm");
		TalkMsgActivity screen = Robolectric.buildActivity(TalkMsgActivity.class).setup().get();
		// The records list shows its first page of ten, and the alarm list its single alarm. One
		// row is fewer than a page, so the alarm list's button already shows the jzwb text.
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_bcf).getCount() == 10 && rows(screen, R.id.lv_bj).getCount() == 1);
		assertEquals(f.app.getString(R.string.jzwb), more(screen, R.id.lv_bj).getText().toString());
		// The second page brings the two remaining records, 10 + 2 = 12. The page came back short,
		// so the records button then shows the same end text.
		more(screen, R.id.lv_bcf).performClick();
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_bcf).getCount() == 12);
		assertEquals(f.app.getString(R.string.jzwb), more(screen, R.id.lv_bcf).getText().toString());

		// The notices tab replaces the records list. Its rows load only once its load-more button
		// is clicked, which is why the test clicks it before waiting for ten rows.
		screen.findViewById(R.id.tv_gg).performClick();
		ListView notices = screen.findViewById(R.id.lv_gg);
		assertEquals(View.VISIBLE, notices.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.lv_bcf).getVisibility());
		more(screen, R.id.lv_gg).performClick();
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_gg).getCount() == 10);
		// The newest notice, the last of the twelve added, comes first, and it starts unread.
		T_TalkMsg first = (T_TalkMsg) rows(screen, R.id.lv_gg).getItem(0);
		assertEquals("Notice 11", first.getTitle());
		assertEquals(0, first.getIsRead());

		// Clicking the row starts ReadMsgActivity for a result. The test builds the reader from
		// that same intent, waits until the backend has stored a read flag, presses back, and
		// hands the reader's result to the list screen. The screen then sets the read flag on the
		// same T_TalkMsg object the list holds.
		notices.performItemClick(null, 0, 0);
		Intent read = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ReadMsgActivity.class.getName(), read.getComponent().getClassName());
		ReadMsgActivity reader = Robolectric.buildActivity(ReadMsgActivity.class, read).setup().get();
		TestSupport.idleUntil(() -> CallApi.list(CallApi.NOTICES, f.user).get(0).isRead == 1);
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(screen).receiveResult(read, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		assertEquals(1, first.getIsRead());
	}

	@Test
	public void fromAnAlarmTheAlarmingTabOpensAndEmptyListsSayNoData() {
		CallFixtures f = new CallFixtures();
		CallApi.add(CallApi.ALARMING, f.user, "Gas", "alarm");
		// The baojing extra opens the screen on the active-alarms list instead of the records
		// list.
		TalkMsgActivity screen = Robolectric.buildActivity(TalkMsgActivity.class, new Intent().putExtra("baojing", true)).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lv_bj).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.lv_bcf).getVisibility());
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_bj).getCount() == 1);
		// The progress layout is hidden once the alarm has loaded.
		assertEquals(View.GONE, screen.findViewById(R.id.layout_progress).getVisibility());
		// The records list has no data, so its footer button ends up showing the nodata text
		// instead of a load-more prompt.
		TestSupport.idleUntil(() -> f.app.getString(R.string.nodata).equals(more(screen, R.id.lv_bcf).getText().toString()));
	}

	@Test
	public void noticeDeletedOnlyFromTheListAndExpiredSessionLogsIn() {
		CallFixtures f = new CallFixtures();
		CallApi.add(CallApi.NOTICES, f.user, "Lift repair", "notice");
		TalkMsgActivity screen = Robolectric.buildActivity(TalkMsgActivity.class).setup().get();
		screen.findViewById(R.id.tv_gg).performClick();
		more(screen, R.id.lv_gg).performClick();
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_gg).getCount() == 1);
		ListView notices = screen.findViewById(R.id.lv_gg);
		// A long press opens a confirm dialog, and its positive button removes the row.
		notices.getOnItemLongClickListener().onItemLongClick(notices, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The list is empty, but the backend still holds the notice, so the delete only affected
		// the list on the phone.
		assertEquals(0, rows(screen, R.id.lv_gg).getCount());
		assertEquals(1, CallApi.list(CallApi.NOTICES, f.user).size());

		// Dropping the token from the backend's map makes the session expire for the next
		// requests.
		TestSupport.backend().tokens.remove(f.token);
		Robolectric.buildActivity(TalkMsgActivity.class).setup();
		int[] logins = {0};
		// getNextStartedActivity consumes each intent it returns, so matches have to be added up
		// across polls. The count lives in an array because the lambda cannot assign a local
		// variable. The wait ends once two login screens have been started.
		TestSupport.idleUntil(() -> {
			Intent next = shadowOf(f.app).getNextStartedActivity();
			logins[0] += next != null && MloginActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
			return logins[0] == 2;
		});
	}

	@Test
	public void loadMoreAfterReturningToTheScreenAppendsTheNextPage() {
		CallFixtures f = new CallFixtures();
		for (int i = 0; i < 12; i++) {
			CallApi.add(CallApi.ALARM_RECORDS, f.user, "Armed " + i, "armed");
		}
		ActivityController<TalkMsgActivity> controller = Robolectric.buildActivity(TalkMsgActivity.class).setup();
		TalkMsgActivity screen = controller.get();
		TestSupport.idleUntil(() -> rows(screen, R.id.lv_bcf).getCount() == 10);
		// Lets the pending first-page request complete before the screen goes through a full
		// pause, stop, restart and resume cycle.
		TestSupport.requestsLand();
		controller.pause().stop().restart().start().resume();
		more(screen, R.id.lv_bcf).performClick();
		TestSupport.requestsLand();
		// Twelve means the two rows of the second page were appended to the ten already shown.
		assertEquals(12, rows(screen, R.id.lv_bcf).getCount());
	}
}
