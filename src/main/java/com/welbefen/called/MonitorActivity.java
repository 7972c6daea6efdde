/*
 * Shows a full-screen monitoring view whose CallSession starts with the address and houseNo from
 * the intent. The session gets this activity as its CallCallback, draws into videoArea through
 * getVideoArea, and reports onRemoteCancel. Every way out stops the session and finishes the
 * activity: the back arrow, hang-up, system back, pausing, or a remote cancel.
 */
package com.welbefen.called;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.call.session.CallCallback;
import com.welbefen.call.session.CallSession;

public class MonitorActivity extends Activity implements CallCallback {
    private String houseNo;
    private TextView backButton;
    private TextView hangUpButton;
    private CallSession session;

    private RelativeLayout videoArea;

    @Override
    public RelativeLayout getVideoArea(){
        return videoArea;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // immersive full screen, status and navigation bars hidden
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_monitor);

        houseNo = getIntent().getStringExtra("houseNo");
        String address = getIntent().getStringExtra("address");


        String title = getIntent().getStringExtra("title");

        TextView titleView = findViewById(R.id.top_title);
        titleView.setText(title);
        backButton = findViewById(R.id.top_back_btn);

        // Looked up before the session is created and started, so getVideoArea already returns the
        // layout once the session runs.
        videoArea = findViewById(R.id.rlyt_video_area);

        session = new CallSession(this, this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.stop();
                finish();
            }
        });

        hangUpButton = findViewById(R.id.btn_hang_off);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.stop();
                finish();
            }
        });
        // Started last, after both buttons are wired, so a tap during startup already stops the
        // session.
        session.start(address, houseNo);
    }

    @Override
    public void onBackPressed(){
        session.stop();
        super.onBackPressed();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the screen ends the monitor. After a back press or a button tap, stop runs again
        // here, so it can be called twice for one exit.
        session.stop();
        Log.d("MonitorActivity", "onPause");
    }

    @Override
    protected void onStop(){
        Log.d("MonitorActivity", "onStop");
        // Finishing in onStop keeps a hidden monitor from staying in the back stack.
        finish();
        super.onStop();
    }

    @Override
    public void onRemoteCancel(){
        Log.e("MonitorActivity", "remote cancel");
        session.stop();
        finish();
    }
}
