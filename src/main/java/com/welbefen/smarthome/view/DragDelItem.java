/*
 * A list row that places a content view and a menu view side by side and slides the content left
 * to reveal the menu. The menu is laid out just past the right edge; setOffset shifts both by a
 * clamped amount, and open and close animate that offset with a Scroller that computeScroll steps
 * on each redraw. state records the direction of the last animation, which the list reads while
 * dragging.
 */
package com.welbefen.smarthome.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class DragDelItem extends LinearLayout {
	
	  /**
	   * Length of the open and close animations in milliseconds.
	   */
	  private static final int DURATION = 350;
	    private View contentView;
	    public View menuView;
	    private Scroller scroller;
	    /**
	     * Offset at which the close animation began, so computeScroll can count down from it.
	     */
	    private int scrollOffset;

	    private int state = 0; // 0 closed, 1 open

	    public DragDelItem(View content, View menu) {
	        super(content.getContext());

	        scroller = new Scroller(getContext());

	        this.contentView = content;
	        this.menuView = menu;
	        initLayout();
	    }

	    private void initLayout() {

	        // this
	        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT));

	        // content
	        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	        contentView.setLayoutParams(contentParams);

	        // menu
	        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	        menuView.setLayoutParams(menuParams);

	        addView(contentView);
	        addView(menuView);
	    }

	    /**
	     * Clamps to 0 through the menu width: with a 120 px menu, 150 becomes 120, putting the
	     * content at -120 and the menu flush with the right edge, while -20 becomes 0, the closed
	     * layout.
	     */
	    public void setOffset(int offset) {
	        if (offset > menuView.getWidth())
	            offset = menuView.getWidth();
	        if (offset < 0)
	            offset = 0;
	        contentView.layout(-offset, contentView.getTop(), contentView.getWidth()-offset, getMeasuredHeight());
	        menuView.layout(contentView.getWidth()-offset, menuView.getTop(), contentView.getWidth()+menuView.getWidth()-offset, menuView.getBottom());
	    }

	    public void open() {

	        state = 1;
	        // Starts from the current offset, the negated content left, and moves by the full menu
	        // width; setOffset clamps each step, so from 40 with a 120 px menu the scroller ends
	        // at 160 but the row stops at 120.
	        scroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(), 0, DURATION);
	        postInvalidate();
	    }

	    public void close() {
	        state = 0;
	        // Saves the current offset, then scrolls x from 0 up to it; computeScroll subtracts x
	        // from it, so the offset runs for example from 80 down to 0.
	        scrollOffset = -contentView.getLeft();
	        scroller.startScroll(0, 0, scrollOffset, 0, DURATION);
	        postInvalidate();
	    }


	    @Override
	    public void computeScroll() {
	        // Each step applies the scroller's position and posts another redraw, which keeps
	        // computeScroll being called until the animation ends.
	        if (state == 1) {
	            if (scroller.computeScrollOffset()) {
	                setOffset(scroller.getCurrX());
	                postInvalidate();
	            }
	        } else {
	            if (scroller.computeScrollOffset()) {
	                setOffset(scrollOffset - scroller.getCurrX());
	                postInvalidate();
	            }
	        }
	    }

	    public int getState() {
	        return state;
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        // Content fills the row and the menu sits beyond its right edge, so each layout pass
	        // puts the row back in the closed position.
	        this.contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());

	        this.menuView.layout(getMeasuredWidth(), 0, getMeasuredWidth() + menuView.getMeasuredWidth(),
	                contentView.getMeasuredHeight());
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        // Both children get exactly the row's measured height and an unbounded width, so the
	        // menu takes its natural width.
	        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY));
	        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY));
	    }

	    
	    @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	        // Only logs the action; the touch is handed on to LinearLayout unchanged.
	        switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN:

	                Log.e("onTouchEvent_item", "ACTION_DOWN");
	                break;

	            case MotionEvent.ACTION_MOVE:

	                Log.e("onTouchEvent_item", "ACTION_MOVE");
	                break;
	            case MotionEvent.ACTION_UP:

	                Log.e("onTouchEvent_item", "ACTION_UP");

	                break;
	            case MotionEvent.ACTION_CANCEL:

	                Log.e("onTouchEvent_item", "ACTION_CANCEL");

	                break;
	        }

	        return super.onTouchEvent(ev);
	    }



}
