package com.welbefen.call.session;

import android.widget.RelativeLayout;

/**
 * The screen a CallSession plays into.
 */
public interface CallCallback {
    /** Where the door's pictures are shown. */
    RelativeLayout getVideoArea();

    /** The door station ended the session. */
    void onRemoteCancel();
}
