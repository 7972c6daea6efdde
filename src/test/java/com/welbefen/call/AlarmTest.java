/*
 * Drives AlarmActivity under Robolectric with a T_TalkMsg passed as a serializable extra. It
 * checks that the title shows the message title and toggles its selected state over time. A tap on
 * the title starts ReadMsgActivity with the same message and finishes the pop-up, and once the
 * screen is destroyed the toggling stops. Each test builds CallFixtures first, so a signed-in
 * session exists before the activity is created.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welbefen.TestSupport;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.AlarmActivity;
import com.welbefen.smarthome.activity.ReadMsgActivity;
import com.welbefen.smarthome.entity.T_TalkMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** The alarm pop-up blinks its title and opens the message. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void alarmBlinksAndOpensTheMessage() {
		// The fixture is built only for the session it saves; the object itself is not used
		// afterwards.
		new CallFixtures();
		T_TalkMsg msg = new T_TalkMsg();
		msg.setTitle("Smoke in kitchen");
		msg.setContent("zone 2");
		msg.setType("1");
		AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra("T_TalkMsg", msg).putExtra("MsgType", 1)).setup().get();
		TextView title = screen.findViewById(R.id.tv_alarm);
		assertEquals("Smoke in kitchen", title.getText().toString());
		// The two waits together prove a blink: selected must first turn on and then turn off
		// again, each within idleUntil's 10 s limit.
		TestSupport.idleUntil(title::isSelected);
		TestSupport.idleUntil(() -> !title.isSelected());

		title.performClick();
		Intent read = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReadMsgActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("zone 2", ((T_TalkMsg) read.getSerializableExtra("T_TalkMsg")).getContent());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void closedAlarmStopsBlinking() throws Exception {
		new CallFixtures();
		T_TalkMsg msg = new T_TalkMsg();
		msg.setTitle("Door forced");
		ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra("T_TalkMsg", msg)).setup();
		TextView title = screen.get().findViewById(R.id.tv_alarm);
		TestSupport.idleUntil(title::isSelected);
		// The screen is torn down in lifecycle order, and the looper is idled once so that work
		// posted during teardown runs before the state is sampled.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		boolean selected = title.isSelected();
		// The state is sampled over eight 100 ms sleeps, each followed by an idle, so about 0.8 s
		// in all; any change means a scheduled toggle survived the destroyed screen.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(selected, title.isSelected());
		}
	}
}
