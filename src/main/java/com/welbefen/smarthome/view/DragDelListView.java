package com.welbefen.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Every visible child must be a DragDelItem, because touched rows are cast to it.
 */
public class DragDelListView extends ListView {

    private DragDelItem currentItem;
    private DragDelItem previousItem;

    /**
     * Whether this touch may swipe; off by default.
     */
    private boolean isSwiping = false;

    /**
     * Whether a swipe may open a menu: not while a menu is open, only once it is closed.
     */
    private boolean canStartSwipe = true;

    /**
     * Position touched last.
     */
    private int lastPosition = -1;

    private float downX, downY;

    private int downPosition;

    private int touchStartX = 0;

    public DragDelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DragDelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDelListView(Context context) {
        super(context);
    }

    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Log.e("onTouchEvent", "ACTION_DOWN");

                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

                // Child index is the adapter position minus the first visible one. With no row
                // under the finger this gives null, and later move and up events are turned into
                // cancel.
                currentItem = ((DragDelItem) this.getChildAt(downPosition - this.getFirstVisiblePosition()));

                downX = ev.getX();
                downY = ev.getY();

                touchStartX = (int) downX;

                /**
                 *  A different row than last time while the last menu is still open:
                 *  no swipe starts.
                 */

                if (lastPosition != downPosition && !canStartSwipe){
                    // Touching another row while a menu is open only closes the open row; no swipe
                    // starts, but the next touch may swipe again.
                    isSwiping = false;

                    if (previousItem!=null)previousItem.close();
                    canStartSwipe = true;
                }
                else {
                    isSwiping = true;
                    touchStartX = (int) downX;
                }
                lastPosition = downPosition;
                previousItem = currentItem;

                break;

            case MotionEvent.ACTION_MOVE:

                Log.e("onTouchEvent", "ACTION_MOVE");

                if (currentItem == null) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);

                } else if (Math.abs(downX - ev.getX()) < Math.abs(downY - ev.getY())*2) {
                    // mostly vertical: left to the list
                } else if (isSwiping) {

                    // Positive when the finger moves left. For an open row the menu width is added
                    // so the drag continues from the open position; e.g. menu 200, finger 40 px
                    // right gives 160.
                    int dragOffset = (int) (touchStartX - ev.getX());

                    if (currentItem.getState() == 1)
                        dragOffset += currentItem.menuView.getWidth();

                    currentItem.setOffset(dragOffset);
                }
                break;
            case MotionEvent.ACTION_UP:

                Log.e("onTouchEvent", "ACTION_UP");

                if (currentItem == null) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);

                } else if (isSwiping) {

                    // Opens when the finger ends more than half the menu width left of its start,
                    // e.g. over 100 px for a 200 px menu. The release becomes a cancel so the list
                    // does not treat it as a click.
                    if (touchStartX - ev.getX() > currentItem.menuView.getWidth() / 2) {
                        // open
                        currentItem.open();
                        canStartSwipe = false;
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        // close
                        currentItem.close();
                        // Any shorter swipe, including a tap on the same row, closes it and allows
                        // swiping again.
                        canStartSwipe = true;

                    }
                }
                break;
        }

        return super.onTouchEvent(ev);
    }
}
