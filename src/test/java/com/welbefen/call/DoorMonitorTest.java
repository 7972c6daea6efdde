/*
 * Covers the door monitor. MonitorActivity can be opened from the high mode's cloud-talk list or
 * from the main screen's monitor entry, and the test checks the extras it receives. While
 * CallIntercom sends frames, the video area shows a picture, and the screen ends either through
 * its own hang-up button or when the door station cancels. The house number the monitor uses is
 * the fixture's estatecode followed by "0000". A house whose door right is cleared gets a
 * permission toast and no monitor.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.called.MonitorActivity;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.highmode.MyHighMainActivity;
import com.welbefen.smarthome.main.MyMainActivity;
import com.welbefen.stubs.Backend;
import com.welbefen.stubs.CallIntercom;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The cloud-talk tab opens the door monitor, which shows the door's pictures until hung up. */
@RunWith(RobolectricTestRunner.class)
public class DoorMonitorTest {

	/**
	 * Touching both servers once per class starts them before any test builds an activity that
	 * connects.
	 */
	@BeforeClass
	public static void servers() {
		TestSupport.backend();
		CallIntercom.get();
	}

	/** Taps the door row of the high mode's cloud-talk tab; returns the intent it started. */
	private static Intent tapDoor(CallFixtures f) {
		MyHighMainActivity main = Robolectric.buildActivity(MyHighMainActivity.class).setup().visible().get();
		ExpandableListView list = main.findViewById(R.id.elv_monitor);
		// Measuring and laying out the list at a fixed 720 by 1000 makes its rows exist as child
		// views, so getChildAt can return them.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		// Child 1 is the door row. Its label is the estate name joined directly to the building
		// name; for fixture 3 that gives "Garden 3" + "B3" = "Garden 3B3".
		View door = list.getChildAt(1);
		assertEquals(f.app.currentData.getUserMsg().getEstatename() + f.app.currentData.getUserMsg().getBuildName(),
				((TextView) door.findViewById(R.id.monitor_name)).getText().toString());
		list.performItemClick(door, 1, 1);
		// Idling runs any work the click posted before the started activity is read. The result
		// can be null when nothing started, which houseWithoutDoorRightGetsNoMonitor accepts.
		shadowOf(main.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void cloudTalkTabShowsTheDoorUntilHangUp() {
		CallFixtures f = new CallFixtures();
		Intent monitor = tapDoor(f);
		assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
		String house = f.estatecode + "0000";
		assertEquals(house, monitor.getStringExtra("houseNo"));

		ActivityController<MonitorActivity> screen = Robolectric.buildActivity(MonitorActivity.class, monitor).setup();
		RelativeLayout video = screen.get().findViewById(R.id.rlyt_video_area);
		// Passing true selects the house's monitor line. The wait ends only once the video area
		// holds exactly one child and more than two frames went out, so the drawable check sees a
		// picture that was actually shown.
		TestSupport.idleUntil(() -> video.getChildCount() == 1 && CallIntercom.get().line(house, true).framesSent > 2);
		assertNotNull(((ImageView) video.getChildAt(0)).getDrawable());
		// The line is kept before the hang-up so that the final wait reads this same line object
		// after the monitor ends.
		CallIntercom.Line line = CallIntercom.get().line(house, true);

		screen.get().findViewById(R.id.btn_hang_off).performClick();
		assertTrue(screen.get().isFinishing());
		// Both conditions must hold: the server received HANG_UP, and the line's monitor flag is
		// cleared.
		TestSupport.idleUntil(() -> line.received.contains(CallIntercom.HANG_UP) && !line.monitor);
	}

	@Test
	public void mainScreenMonitorEntryOpensTheMonitor() {
		CallFixtures f = new CallFixtures();
		MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		main.findViewById(R.id.tv_monitor).performClick();
		Intent monitor = shadowOf(main).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
		assertEquals(f.estatecode + "0000", monitor.getStringExtra("houseNo"));
		// The address extra is the proxy servlet URL on port 8086 of the backend host.
		assertEquals("http://" + Backend.HOST + ":8086/proxyserver/ProxyServlet", monitor.getStringExtra("address"));
	}

	@Test
	public void doorStationCancelEndsTheMonitor() throws Exception {
		CallFixtures f = new CallFixtures();
		String house = f.estatecode + "0000";
		Intent monitor = new Intent().putExtra("houseNo", house).putExtra("title", "Door")
				.putExtra("address", "http://" + Backend.HOST + ":8086/proxyserver/ProxyServlet");
		ActivityController<MonitorActivity> screen = Robolectric.buildActivity(MonitorActivity.class, monitor).setup();
		assertEquals("Door", ((TextView) screen.get().findViewById(R.id.top_title)).getText().toString());
		TestSupport.idleUntil(() -> CallIntercom.get().line(house, true) != null);
		// Here the cancel comes from the door-station side on the monitor line; it returns whether
		// that line existed. The screen must then finish on its own, with no tap.
		assertTrue(CallIntercom.get().hangUp(house, true));
		TestSupport.idleUntil(() -> screen.get().isFinishing());
	}

	@Test
	public void houseWithoutDoorRightGetsNoMonitor() {
		CallFixtures f = new CallFixtures();
		// The door right is cleared both in memory and in the saved session, so the tab sees it
		// whichever copy it reads.
		f.app.currentData.getUserMsg().setIsCdoor(0);
		com.welbefen.smarthome.myapp.SessionStore.saveCurrentData(f.app, f.app.currentData);
		Intent next = tapDoor(f);
		assertEquals(f.app.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
		// Passes when nothing started or when something other than the monitor started.
		assertTrue(next == null || !MonitorActivity.class.getName().equals(next.getComponent().getClassName()));
	}
}
