/*
 * Lets the user pick one wired panel from a list and submit it, with WiredPanelListPresenter doing
 * the loading, selection and update work. onCreate hands the launching intent to the presenter,
 * binds the presenter's adapter to the list, then asks the presenter to load the panels. Item
 * clicks and the submit button are forwarded to the presenter. The activity implements LaunchView,
 * so the presenter can show or hide progress, toast a message, or finish with a result.
 */
package com.welbefen.smarthome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.banner.LaunchView;
import com.welbefen.smarthome.login.MVPBaseActivity;
import com.welbefen.smarthome.presenter.WiredPanelListPresenter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

public class SelectChannelActivity extends MVPBaseActivity<LaunchView, WiredPanelListPresenter> implements LaunchView {
    private SelectChannelActivity activity;
    private HeaderLayout headerLayout;
    private ListView listView;
    private Button submitButton;
    CustomProgress progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_selectchannel);
        initHeader(getResources().getString(R.string.yxmktd));
        // The extras go to the presenter before its adapter is bound and before its load starts.
        presenter.readIntentExtras(getIntent());
        initViews();
        presenter.loadWiredPanels();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed by returning true. Only back does anything, and it finishes
        // without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    private void initViews() {
        submitButton = findViewById(R.id.btn_submit);
        // Submit stays disabled until the first list item is clicked, so updateWiredPanel cannot
        // run before a selection.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.updateWiredPanel();
            }
        });
        listView = findViewById(R.id.lv_channel);
        listView.setAdapter(presenter.getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!submitButton.isEnabled()) {
                    submitButton.setEnabled(true);
                }
                presenter.onPanelItemClick(parent, view, position, id);
            }
        });
    }

    @Override
    public void showProgress(String text) {
        if (progressDialog == null) {
            // The dialog is created only once; later calls change its text and show it again.
            progressDialog = CustomProgress.create(this, text, true, null);
        } else {
            progressDialog.setMessage(text);
            progressDialog.show();
        }
    }

    @Override
    public void finishWithResult(Intent intent) {
        // Result code 2 carries the presenter's intent back to the caller.
        setResult(2, intent);
        finish();
    }

    public void initHeader(String desc) {
        headerLayout = findViewById(R.id.common_actionbar);
        headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
        headerLayout.setDefaultTitle(desc);
        headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "", new BackClickListener());
    }

    class BackClickListener implements HeaderLayout.LeftClickListener {
        @Override
        public void onClick() {
            finish();
        }
    }

    @Override
    protected WiredPanelListPresenter createPresenter() {
        return new WiredPanelListPresenter(this);
    }

    @Override
    public void dismissProgress() {
        if (progressDialog!=null&& progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showInfo(String info) {
        Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
    }
}
