/*
 * A Dialog subclass whose protected constructor limits creation to subclasses and same-package
 * code.
 */
package com.welbefen.smarthome.view;

import android.app.Dialog;
import android.content.Context;

public class ListDialog extends Dialog {

    protected ListDialog(Context context) {
        super(context);
    }

    public void dismiss() {
        super.dismiss();
    }
}
