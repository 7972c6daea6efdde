/*
 * Interface through which the keep-alive client reports the result of each connect attempt.
 */
package com.welbefen.call.service;

import com.welbefen.call.util.CallParams;

import java.net.Socket;

public interface ConnectListener {
    public void onConnected(Socket socket, CallParams config);
}
