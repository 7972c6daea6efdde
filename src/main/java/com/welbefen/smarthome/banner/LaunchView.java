package com.welbefen.smarthome.banner;

import android.content.Intent;

/**
 * Launch screen callbacks. openIntent carries navigation, and showText and showInfo carry
 * displayed strings.
 */
public interface LaunchView  {
    public void showText(String text);

    public void onBack();

    /**
     * 页面跳转
     * @param it
     */
    public void openIntent(Intent it);

    public void showInfo(String info);
}
