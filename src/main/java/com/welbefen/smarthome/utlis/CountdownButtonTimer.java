/*
 * Turns a button into a one-minute countdown. Starting disables the button, each one-second tick
 * shows the remaining seconds through a formatted string resource, and finishing restores the text
 * captured at construction and re-enables the button.
 */
package com.welbefen.smarthome.utlis;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.welbefen.smarthome.R;

public class CountdownButtonTimer extends CountDownTimer {
	private Button button;
	String originalText;
	Context context;

	public CountdownButtonTimer(Button button, Context context) {
		// Counts down 60000 ms in 1000 ms steps, and integer division turns the time left into
		// whole seconds, so a tick with 42000 ms left shows 42.
		super(60000, 1000);
		this.button = button;
		originalText = button.getText().toString();
		this.context = context;
	}

	public CountDownTimer startCountdown() {
		button.setEnabled(false);
		return super.start();
	}

	@Override
	public void onFinish() {
		button.setText(originalText);
		button.setEnabled(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setText(String.format(context.getResources().getString(R.string.xgmc_pwd_vc),
				millisUntilFinished / 1000));
	}
}
