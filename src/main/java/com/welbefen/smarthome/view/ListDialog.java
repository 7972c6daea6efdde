package com.welbefen.smarthome.view;

import android.app.Dialog;

public class ListDialog extends Dialog {

    /**
     * Protected, so only subclasses and this package can create one.
     */
    protected ListDialog() {
        super(null);
    }

    public void dismiss() {
        super.dismiss();
    }
}
