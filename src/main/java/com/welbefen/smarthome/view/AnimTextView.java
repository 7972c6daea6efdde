package com.welbefen.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title text with a ripple: a white highlight runs along it, two characters wide.
 */
public class AnimTextView extends TextView implements Runnable {
	private int alpha = 255;
	private boolean running = true; // whether the highlight moves
	private int index = 0;
	private String text = "";// the text from the layout
	private volatile Thread thread; // the animation thread; it ends when the view leaves its window
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AnimTextView.this.invalidate();
		}
	};
	/**
	 * Read once, after the TextView constructor has applied the XML text; later text changes
	 * update neither this nor text.
	 */
	private int textLength = getText().toString().length();// length of the text

	public int getTextAlpha() {
		return alpha;
	}

	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.text = getText().toString();
		thread = new Thread(this);
		thread.start();

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// draws the text itself, at the set alpha
		paint.setAlpha(alpha);
		canvas.drawText(text, 0, 30, paint);
		// then two characters from index in white
		if (running && index + 2 <= text.length()) {
			paint.setColor(Color.WHITE);
			canvas.drawText(text, index, index + 2, index * getTextSize(), 30,
					paint);
		}
	}

	@Override
	public void run() {
		while (thread == Thread.currentThread()) {
			if (running) {
				// Advances one step every 300 ms, wrapping to 0 after the last character.
				index++;

				if (index > textLength - 1) {
					index = 0;
				}

				// Posts to the handler so invalidate runs on the thread that built the view, not
				// this worker thread.
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Also stops the highlight cycle; setRun(true) restarts it.
	 */
	public void setTextAlpha(int alpha) {
		this.alpha = alpha;
		running = false;
		invalidate();
	}

	public void setRun(boolean flag) {
		this.running = flag;
	}
}
