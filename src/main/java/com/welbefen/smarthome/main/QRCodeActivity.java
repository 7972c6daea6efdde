/*
 * Shows the host's QR code for the door reader and counts down how long it stays valid. onCreate
 * sets up the views and calls loadQrCode, which picks one of two image layouts from the saved
 * qrtype preference and posts findQRCodeForHost. The handler turns the returned pass string into a
 * bitmap and puts it in the image view that matches the same preference. It then starts a
 * QrCountDownTimer from the returned validity in minutes. onDestroy cancels the timer, so it stops
 * updating the views once the screen closes.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.QrCodeHelper;
import com.welbefen.smarthome.entity.QrRespon;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's QR code for the door's QR reader, with its countdown.
 *
 */
public class QRCodeActivity extends Activity {

    /**
     * This activity, as context.
     */
    private QRCodeActivity context;
    /**
     * QR image for the infrared reader.
     */
    private ImageView qrCodeImageView;
    /**
     * Tip text.
     */
    private TextView timeTipTextView;
    /**
     * Makes the QR bitmaps.
     */
    QrCodeHelper qrCodeGenerator;

    /**
     * Valid or expired label.
     */
    private TextView validTextView;
    /**
     * Time left.
     */
    private TextView timeTextView;
    /**
     * Counts down the code's validity.
     */
    private QrCountDownTimer countDownTimer;
    /**
     * Shown only in the qrtype layout, together with qrCodeImageView2.
     */
    private TextView commentTextView;
    private RelativeLayout showLayout;
    private ImageView qrCodeImageView2;
    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide the navigation bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.qr_code_activity);
        this.context = this;
        this.app = MyApp.getInstance();
        this.qrCodeGenerator = new QrCodeHelper(this.getApplicationContext());
        this.initViews();
        this.loadQrCode();

    }

    /**
     * Ticks once a second and rewrites the valid label and the remaining time; onFinish marks the
     * code as expired.
     */
    class QrCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    total time in ms
         * @param countDownInterval ms between ticks
         */
        public QrCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            validTextView.setText(getString(R.string.tv_noeff));
            timeTextView.setText(getString(R.string.djs) + "00:00");
            validTextView.setTextColor(getResources().getColor(R.color.red));
        }

        public void onTick(long millisUntilFinished) {
            // A tick with under one second left, but not zero, is treated as the end, so the
            // display shows expired and 00:00 rather than 0.
            if (millisUntilFinished != 0 && ((millisUntilFinished / 1000) == 0 || (millisUntilFinished / 1000) < 0)) {
                onFinish();
            } else {
                String timeString = "";
                // Above one minute the time shows as minutes and seconds without zero padding,
                // e.g. 125000 ms gives "2:5"; one minute or less shows whole seconds only, so
                // exactly 60000 ms shows "60".
                if (millisUntilFinished > 60000) {
                    long minute = millisUntilFinished / 60000;
                    millisUntilFinished = millisUntilFinished % 60000;
                    timeString += (minute + ":" + (millisUntilFinished / 1000));
                } else {
                    timeString += "" + (millisUntilFinished / 1000);
                }
                validTextView.setText(getString(R.string.tv_eff));
                timeTextView.setText(getString(R.string.djs) + timeString);
                validTextView.setTextColor(getResources().getColor(R.color.green));
            }
        }
    }

    private void initViews() {
        this.qrCodeImageView = findViewById(R.id.qr_code_image);
        this.timeTipTextView = findViewById(R.id.qr_code_time_tip_text);
        timeTipTextView.setText(getResources().getString(R.string.zzhqss_qsh));

        validTextView = findViewById(R.id.tv_valid);
        timeTextView = findViewById(R.id.tv_time);
        findViewById(R.id.qr_code_exit_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QRCodeActivity.this.finish();
            }
        });
        showLayout = findViewById(R.id.qr_code_show_layout);
        commentTextView = findViewById(R.id.tv_comment);

        qrCodeImageView2 = findViewById(R.id.qr_code_image2);
    }

    private void loadQrCode() {

        // When the qrtype preference is true, the second image is centered with the comment shown.
        // Otherwise the first image is used, the screen brightness is forced to full and the
        // layout aligns to the top.
        boolean qrtype = PrefsUtils.getPrefBoolean(context, "qrtype");
        if (qrtype) {
            showLayout.setGravity(Gravity.CENTER_VERTICAL);
            commentTextView.setVisibility(View.VISIBLE);

            qrCodeImageView.setVisibility(View.GONE);
            findViewById(R.id.qr_code_tip1_text).setVisibility(View.GONE);

            qrCodeImageView2.setVisibility(View.VISIBLE);

        } else {
            // full brightness
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Full brightness applies only to this window, and only in the layout used when qrtype
            // is false.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(lp);

            qrCodeImageView2.setVisibility(View.GONE);
            qrCodeImageView.setVisibility(View.VISIBLE);
            showLayout.setGravity(Gravity.TOP);
            commentTextView.setVisibility(View.GONE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", app.currentData.getUsername());
        params.put("reqToken", app.currentData.getToken());
        params.put("estatecode", app.currentData.getUserMsg().getEstatecode());
        params.put("housecode", app.currentData.getUserMsg().getHousecode());
        // Parameters go as a map, and the handler reads the reply under what 0.
        new HttpPoster().sendWithParams(handler, "findQRCodeForHost", params);
    }

    @Override
    protected void onDestroy() {
        // The timer exists only after a reply with a validity time arrived, hence the null check.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // On a failed status the server's message is shown and the tip text changes,
                    // and no code is drawn.
                    Respones res = app.jsonParser.parseResponse((String) msg.obj, QrRespon.class);
                    if (res.getStatus()) {
                        Bitmap bitmap = qrCodeGenerator.createQrCode(((QrRespon) res.getData()).getTempass());
                        if (bitmap != null) {
                            // The preference is read again, so the bitmap goes to whichever image
                            // view loadQrCode made visible.
                            boolean qrtype = PrefsUtils.getPrefBoolean(
                                    context, "qrtype");
                            if (qrtype) {
                                qrCodeImageView2.setImageBitmap(bitmap);
                            } else {
                                qrCodeImageView.setImageBitmap(bitmap);
                            }
                            timeTipTextView.setText(String.format(getString(R.string.ewmsxts), ((QrRespon) res.getData()).getValiateTime()));
                            String timeString = ((QrRespon) res.getData()).getValiateTime();
                            if (timeString != null && !"".equals(timeString)) {
                                // The validity is read as whole minutes, e.g. "5" gives 300000 ms
                                // counted down in 1000 ms ticks; an empty or null value starts no
                                // timer.
                                int ms = (Integer.valueOf(timeString) * 60000);
                                countDownTimer = new QrCountDownTimer(ms, 1000);
                                countDownTimer.start();
                            }
                        }
                    } else {
                        Toast.makeText(context, res.getMsg(), Toast.LENGTH_SHORT).show();
                        timeTipTextView.setText(getString(R.string.scsb));

                    }
                    break;

                default:
                    break;
            }
        }
    };


}
