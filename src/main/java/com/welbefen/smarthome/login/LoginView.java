/*
 * Callbacks LoginPresenter's response handler invokes to report a login result.
 */
package com.welbefen.smarthome.login;

public interface LoginView {
    void hideProgress();

    void onLoginSuccess();

    void onLoginFailure();

    void showMessage(String m);
}
