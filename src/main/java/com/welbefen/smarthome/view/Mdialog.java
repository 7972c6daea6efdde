/*
 * Builds and shows a themed message dialog with either a confirm button alone or confirm and
 * cancel, and reports the choice to a listener. create picks the layout, fills in the message and
 * binds the buttons; showWithTitle then reveals the title. The widgets pass between these static
 * methods through static fields holding the views of the dialog built most recently.
 */
package com.welbefen.smarthome.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.smarthome.R;

/**
 * Message dialog with one or two buttons.
 */
public class Mdialog extends Dialog {	
	/**
	 * Static fields: they hold the widgets of the dialog being built, and are cleared once it
	 * shows.
	 */
	private  static TextView messageView,titleView;
	private static Button  ensureButton,cancelButton;
	
	/**
	 * Called after the matching button has dismissed the dialog.
	 */
	public interface DialogButtonListener{
		public void onCancel();
		public void onConfirm();
	}
	
	public Mdialog(Context context, int theme) {
		super(context, theme);
	}

	public static void showWithTitle(Context context,
			final CharSequence title,
			final CharSequence message, 
			final DialogButtonListener listener){
		// Always uses the two-button layout, cancelable by outside touch and with no cancel
		// listener; create leaves titleView pointing at this dialog's title.
		Mdialog.create(context, message, true, null,false,
				listener);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		// Clears the static references so they stop holding this dialog's views once it is
		// showing.
		messageView = titleView = null;
		ensureButton = cancelButton = null;
	}

	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

	public  static void create(Context context,
			final CharSequence message,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,
			boolean isSingle,
			final DialogButtonListener listener) {
		
		final Mdialog dialog = new Mdialog(context, R.style.Custom_Progress);
		 // bindButtons must receive the same isSingle, since with the single layout no cancel
		 // button is looked up.
		 if (isSingle) {
			dialog.setContentView(R.layout.dialog_custom_single); //one button
		} else {
			dialog.setContentView(R.layout.dialog_custom_double);  //two buttons
		}

		 /**the views*/
		messageView = dialog.findViewById(R.id.msg);
		titleView = dialog.findViewById(R.id.title);
		messageView.setText(message);

		/**
		 * the button listeners
		 */
		bindButtons(isSingle,listener,dialog);

		// cancelable sets only outside-touch cancel; the back key keeps Dialog's default.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}

	/**
	 * Each button dismisses first and then calls the listener, so the listener runs with the
	 * dialog already closed; a null listener just closes it.
	 */
	public static void bindButtons(boolean isSingle,final DialogButtonListener listener, final Mdialog dialog) {
		ensureButton =  dialog.findViewById(R.id.ensure);
		ensureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		if (!isSingle) {
			cancelButton =  dialog.findViewById(R.id.cancer);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}
	}
}
