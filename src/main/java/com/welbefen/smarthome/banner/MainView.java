package com.welbefen.smarthome.banner;

import android.content.Intent;

/**
 * Screen operations of the wired switch editor. getDeviceName and getDeviceIdText are the only
 * methods here that hand data back to the caller; the rest push to the screen.
 */
public interface MainView {
    public void showChannelRows(int channelCount);
    public void showChannelBinding(int position, String channelName);
    public void startActivity(Intent it);
    public void showProgress(String text);
    public void finishWithResult(int resultCode);
    public void setEditHeader(String title);
    public String getDeviceName();
    public void setAddHeader(String title);
    public void showDeviceType(String deviceType);

    public String getDeviceIdText();

    public void showChangeButton();
    public void showDeviceName(String name);
    public void dismissProgress();
    public void showDeviceId(String deviceId);
    public void showToast(String text);
    public void openDeviceEditor(Intent intent);

}
