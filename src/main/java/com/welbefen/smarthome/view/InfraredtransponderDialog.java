/*
 * A Dialog subclass that adds nothing beyond its constructor.
 */
package com.welbefen.smarthome.view;

import android.app.Dialog;
import android.content.Context;

public class InfraredtransponderDialog extends Dialog {
    public InfraredtransponderDialog(Context context) {
        super(context);
    }

}
