/*
 * Shows the incoming-call screen over the lock screen and turns the display on. Each button
 * broadcasts a header-only command packet as the "cmd" extra of com.welbefen.call.SENDCMD, and
 * another receiver writes it to the server. A receiver registered in onCreate and removed in
 * onDestroy shows the unlock result as a toast and closes the screen when the call ends. A local
 * hang-up clears the call flags itself and finishes without waiting for that broadcast.
 */
package com.welbefen.called;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.call.util.CallConfig;
import com.welbefen.call.util.CommandConstants;
import com.welbefen.call.util.PrefHelper;

/**
 * The incoming-call screen AjbCallReceiver opens (extras HOST_IP, PORT, UDP_PORT, ssrc): answer,
 * open the door, hang up. Commands go to the server through the keep-alive service; the door's
 * answer to an unlock comes back as the "called.unlock" broadcast, a remote hang-up as the end
 * of the call.
 */
public class CalledActivity extends Activity implements View.OnClickListener {
    private TextView stateView;
    private Button answerButton;

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("called.unlock".equals(intent.getAction())) {
                // Status 1 means the door opened; any other value, or a missing extra that
                // defaults to 0, is shown as a failure.
                boolean opened = intent.getIntExtra("status", 0) == 1;
                Toast.makeText(context, opened ? R.string.called_unlock_ok : R.string.called_unlock_failed, Toast.LENGTH_SHORT).show();
            } else {
                new PrefHelper(context).putBoolean("isCallIn", false);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear and stay on when a call arrives while the device is locked or
        // asleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_called);
        stateView = findViewById(R.id.tv_call_state);
        answerButton = findViewById(R.id.btn_answer);
        answerButton.setOnClickListener(this);
        findViewById(R.id.btn_unlock).setOnClickListener(this);
        findViewById(R.id.btn_hang_up).setOnClickListener(this);
        IntentFilter filter = new IntentFilter("called.unlock");
        filter.addAction(CallConfig.ACTION_CALL_END);
        registerReceiver(callReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_answer:
            sendCommand(CommandConstants.ANSWER_CMD);
            // The answer button is hidden after use so the answer is not sent twice; unlock and
            // hang-up stay available.
            stateView.setText(R.string.called_talking);
            answerButton.setVisibility(View.GONE);
            break;
        case R.id.btn_unlock:
            sendCommand(CommandConstants.UNLOCK_CMD);
            break;
        case R.id.btn_hang_up:
            sendCommand(CommandConstants.HANG_UP_CMD);
            // Both flags are cleared here because finish removes the receiver that would otherwise
            // clear them on ACTION_CALL_END.
            new PrefHelper(this).putBoolean("isCallIn", false);
            CallConfig.setCallActive(this, false);
            finish();
            break;
        }
    }

    private void sendCommand(byte[] cmd) {
        Intent intent = new Intent("com.welbefen.call.SENDCMD");
        intent.putExtra("cmd", cmd);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(callReceiver);
        super.onDestroy();
    }
}
