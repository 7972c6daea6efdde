package com.welbefen.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welbefen.smarthome.R;

/**
 * Header bar. setStyle decides which buttons exist; button setters only take effect after setStyle
 * has added those buttons.
 */
public class HeaderLayout extends LinearLayout {

    private View headerView;
    private LinearLayout leftButtonLayout, rightButtonLayout, leftContainer, rightContainer, middleContainer;
    private Button leftButton, rightButton, titleButton;
    private LeftClickListener leftListener;
    private RightClickListener rightListener;
    private LayoutInflater inflater;

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * Sets the listener of the right button.
     *
     * @param listener the click listener
     */
    public void setOnRightButtonClickListener(RightClickListener listener) {
        // The listener is read at click time, so it can be replaced after the button exists.
        rightListener = listener;
    }

    /**
     * Sets the listener of the left button.
     *
     * @param listener the click listener
     */
    public void setOnLeftButtonClickListener(LeftClickListener listener) {
        leftListener = listener;
    }

    /**
     * Finds the containers and the title.
     */
    private void initViews() {
        leftContainer = findViewById(R.id.header_layout_leftview_container);
        titleButton = findViewById(R.id.header_title);
        middleContainer = findViewById(R.id.header_layout_middleview_container);
        rightContainer = findViewById(R.id.header_layout_rightview_container);
    }

    /**
     * Adds a left button.
     */
    private void addLeftButton() {
        // Inflated with no parent, so the XML root's layout params are dropped and the container's
        // defaults apply.
        View v = inflater.inflate(R.layout.common_header_button, null);
        leftContainer.addView(v);
        leftButtonLayout = v.findViewById(R.id.header_layout_buttonlayout);
        leftButton = v.findViewById(R.id.header_ib_button);
        // Clicks are taken on the wrapping layout, not the button. A null listener makes the click
        // do nothing.
        leftButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (leftListener != null) {
                    leftListener.onClick();
                }
            }
        });
    }

    /**
     * Adds a right button.
     */
    private void addRightButton() {
        View v = inflater.inflate(R.layout.common_header_button, null);
        rightContainer.addView(v);
        rightButtonLayout = v.findViewById(R.id.header_layout_buttonlayout);
        rightButton = v.findViewById(R.id.header_ib_button);
        rightButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rightListener != null) {
                    // The listener receives the wrapping layout view, not the button.
                    rightListener.onClick(v);
                }
            }
        });
    }

    /**
     * Sets the title; null hides it.
     *
     * @param title the title text
     */
    public void setDefaultTitle(CharSequence title) {
        // Null hides the title. A later non-null title sets the text but does not make it visible
        // again.
        if (title != null) {
            titleButton.setText(title);
        } else {
            titleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a view in place of the title.
     *
     * @param v the view
     */
    public void setTitle(View v) {
        // Removes any earlier replacement first, so only one view is kept.
        middleContainer.removeAllViews();
        middleContainer.addView(v);
    }

    /**
     * Inflates the header layout.
     */
    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added, so the XML root's layout params are not used.
        headerView = inflater.inflate(R.layout.common_header, null);
        this.addView(headerView);
        // Must follow addView so findViewById on this layout reaches the inflated ids.
        initViews();
    }

    /**
     * Removes all buttons.
     */
    private void clearButtons() {
        // leftButton and rightButton are not reset here and still point at the removed buttons.
        leftContainer.removeAllViews();
        rightContainer.removeAllViews();
    }

    /**
     * Sets the style, which decides the buttons.
     *
     * @param style the style
     */
    public void setStyle(HeaderStyle style) {
        // Every style starts from no buttons, so repeated calls do not stack buttons. Listeners
        // are kept, since they live in fields.
        switch (style) {
            case DEFAULT_TITLE:
                clearButtons();
                break;
            case TITLE_LEFT_BUTTON:
                clearButtons();
                addLeftButton();
                break;
            case TITLE_RIGHT_BUTTON:
                clearButtons();
                addRightButton();
                break;
            case TITLE_DOUBLE_BUTTON:
                clearButtons();
                addLeftButton();
                addRightButton();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates a view for setTitle.
     *
     * @param layoutId layout id
     * @return the view
     */
    public View inflateView(int layoutId) {
        // Uses this as parent without attaching, so the XML root's layout params are kept for use
        // with setTitle.
        return inflater.inflate(layoutId, this, false);
    }

    /**
     * Header styles: which buttons there are.
     */
    public enum HeaderStyle {
        DEFAULT_TITLE, TITLE_LEFT_BUTTON, TITLE_RIGHT_BUTTON, TITLE_DOUBLE_BUTTON
    }


    /**
     * Click listener of the left button.
     */
    public interface LeftClickListener {
        void onClick();
    }

    /**
     * Click listener of the right button.
     */
    public interface RightClickListener {
        void onClick(View v);
    }

    /**
     * Adds another right button without clearing; after TITLE_RIGHT_BUTTON there are two, and
     * rightButton refers to the newest.
     */
    public void addRightButtonLayout() {
        View v = inflater.inflate(R.layout.common_header_button, null);
        rightContainer.addView(v);
        rightButtonLayout = v.findViewById(R.id.header_layout_buttonlayout);
        rightButton = v.findViewById(R.id.header_ib_button);
        rightButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
            }
        });
    }

    /**
     * Sets the left button.
     *
     * @param resourceId the icon, on the left
     * @param text       the button text
     */
    public void setLeftButton(int resourceId, CharSequence text, final LeftClickListener listener) {
        // Does nothing until a style has added a left button. The icon goes on the left, and 0
        // removes it.
        if (leftButton != null) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
            leftButton.setText(text);
            setOnLeftButtonClickListener(listener);
        }
    }

    /**
     * Sets the right button.
     *
     * @param resourceId the icon, on the right
     * @param text       the button text
     */
    public void setRightButton(int resourceId, CharSequence text, final RightClickListener listener) {
        if (rightButton != null) {
            // Does nothing until a right button exists. The icon goes on the right side.
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
            rightButton.setText(text);
            setOnRightButtonClickListener(listener);
        }
    }

    /**
     * Sets the image of the right button.
     *
     * @param resourceId the drawable
     * @param arg        0 as background
     *                   1 to 4 as icon left, top, right or bottom
     */
    public void setRightButtonIcon(int resourceId, int arg) {
        if (rightButton != null) {
            // 0 replaces the background. 1 to 4 put the icon left, top, right or bottom and clear
            // the other compound drawables. Other values are ignored.
            switch (arg) {
                case 0:
                    rightButton.setBackgroundResource(resourceId);
                    break;
                case 1:
                    rightButton.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
                    break;
                case 2:
                    rightButton.setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
                    break;
                case 3:
                    rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
                    break;
                case 4:
                    rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resourceId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the title and the left button.
     *
     * @param title      the title text
     * @param resourceId the icon, on the left
     * @param text       the button text
     * @param listener   the click listener
     */
    public void setTitleAndLeftButton(CharSequence title, int resourceId, CharSequence text,
                                      final HeaderLayout.LeftClickListener listener) {
        // The title is set even when no left button exists.
        setDefaultTitle(title);
        setLeftButton(resourceId, text, listener);
    }
}
