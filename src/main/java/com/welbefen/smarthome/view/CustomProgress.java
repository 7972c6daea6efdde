/*
 * A centered loading dialog with an animated spinner image and an optional message. create builds,
 * configures and shows it in one call, the spinner animation starts when the window's focus
 * changes, and setMessage can change the text afterwards.
 */
package com.welbefen.smarthome.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;

public class CustomProgress extends Dialog {

    public CustomProgress(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Starts the spinner background's frame animation on each focus change whatever hasFocus is;
     * the background has to be an AnimationDrawable or the cast throws.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        ImageView imageView = findViewById(R.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }

    public void setMessage(CharSequence message) {
        // A null or empty message leaves text and visibility as they are; otherwise the view that
        // create may have hidden is made visible again.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    public static CustomProgress create(Context context, CharSequence message,
                                        boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        CustomProgress dialog = new CustomProgress(context, R.style.Custom_Progress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_custom);
        // With no message the text view is hidden so the spinner stands alone.
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Dims the content behind by a fifth, where 0 means no dimming and 1 fully dark; the
        // attributes are written back so the window applies them.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }
}
