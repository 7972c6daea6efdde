package com.welbefen.smarthome.banner;

import android.content.Intent;

/**
 * Callbacks of the wired panel channel list. finishWithResult hands the chosen channel back, and
 * showProgress and showInfo carry displayed strings.
 */
public interface LaunchView  {
    public void showProgress(String text);

    public void dismissProgress();

    /**
     * Closes the screen with the intent as its result.
     */
    public void finishWithResult(Intent it);

    public void showInfo(String info);
}
