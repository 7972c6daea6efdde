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
 * 文字标题动画类 仿水波
 */
public class AnimTextView extends TextView implements Runnable {
	private int alpha = 255;
	private boolean running = true; // 判断文字是否闪烁；
	private int index = 0;
	private String text = "";// 文字文本;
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
	private int textLength = getText().toString().length();// 文字的长度

	public int getTextAlpha() {
		return alpha;
	}

	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.text = getText().toString();
		thread = new Thread(this);
		thread.start();// 开启线程调用run()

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
		// 覆盖原有字体
		paint.setAlpha(alpha);
		canvas.drawText(text, 0, 30, paint);
		// 让一个字文字依次高亮效果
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
