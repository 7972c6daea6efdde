/*
 * Shows a full-screen alert for an incoming message: it wakes the device, appears over the lock
 * screen and blinks the message title. Tapping the title opens the message in ReadMsgActivity and
 * closes this screen. A Timer fires every 500 ms and posts to a main-thread handler, because the
 * blink changes a view and must not run on the timer thread.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_TalkMsg;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends Activity {

	TextView alarmView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		final int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		final Window window = getWindow();
		window.addFlags(flags);

		alarmView = findViewById(R.id.tv_alarm);

		// The caller must supply the T_TalkMsg extra; its title is the text that blinks.
		message = (T_TalkMsg) getIntent().getSerializableExtra("T_TalkMsg");

		alarmView.setText(message.title);

		alarmView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlarmActivity.this,
						ReadMsgActivity.class);
				intent.putExtra("T_TalkMsg", message);
				startActivityForResult(intent, 1);
				finish();
			}
		});
		timer = new Timer();
		TimerTask blinkTask = new TimerTask() {

			@Override
			public void run() {
				blinkHandler.sendEmptyMessage(0);
			}
		};
		timer.schedule(blinkTask, 0, 500);
	}

	private int blinkCount;
	private T_TalkMsg message;
	private Timer timer;

	@Override
	protected void onDestroy() {
		// Stops the timer thread so it no longer posts to the handler after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	Handler blinkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				alarmView.setSelected(!alarmView.isSelected());
				blinkCount++;
				// 200 toggles at 500 ms each is 100 seconds; after that the screen may turn off
				// again while the blinking itself continues.
				if (blinkCount == 200) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			}
		}
	};

}
