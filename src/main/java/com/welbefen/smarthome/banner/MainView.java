package com.welbefen.smarthome.banner;

import android.content.Intent;

/**
 * Screen operations for the main view. getAccount and getToken are the only methods here that hand
 * data back to the caller; the rest push to the screen.
 */
public interface MainView {
    public void showErrorCode(int errcode);
    public void showMessage(int typeId, String comment);
    public void startActivity(Intent it);
    public void showToast(String text);
    public void setVisibility(int id);
    public void setTitle(String text);
    public String getAccount();
    public void setAccount(String account);
    public void showDialog(String onPostName);

    public String getToken();

    public void dismissDialog();
    public void hideMessage(String MessageID);
    public void finishActivity();
    public void saveValue(String key);
    public void navigateTo(String cls);
    public void openDeviceEditor(Intent intent);

}
