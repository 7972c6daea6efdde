/*
 * Screen for renaming the FangQu object passed in by the caller. Save checks that a name was
 * typed, shows a progress dialog and hands the sector, the new name and the handler to
 * DefenceNamePresenter. The handler then closes the dialog and shows the server message. On
 * success it returns result code 1 with the new name in the "name" extra.
 */
package com.welbefen.smarthome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.FangQu;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.MVPBaseActivity;
import com.welbefen.smarthome.presenter.DefenceNamePresenter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.HeaderLayout.HeaderStyle;
import com.welbefen.smarthome.view.HeaderLayout.LeftClickListener;
import com.welbefen.smarthome.view.HeaderLayout.RightClickListener;

public class ChangeSectorNameActivity  extends MVPBaseActivity<Object, DefenceNamePresenter> {

	private HeaderLayout headerLayout;
	private ChangeSectorNameActivity self;

	private TextView nameView;
	private CustomProgress progressDialog;

	private void initViews() {
		nameView = findViewById(R.id.et_name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changesecter_name);
		self = this;
		// Must be present in the intent; Save passes it unchanged to the presenter together with
		// the new name.
		sector  = (FangQu) getIntent().getSerializableExtra("FangQu");
		setupHeader(getResources().getString(R.string.xgfqmc));
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void setupHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setRightButton(0, getString(R.string.save),
				new SaveClickListener());
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				null, new LeftClickListener() {
					@Override
					public void onClick() {
						ChangeSectorNameActivity.this.finish();
					}
				});
	}
  FangQu sector;
	class SaveClickListener implements RightClickListener {

		@Override
		public void onClick(View v) {
			
			String name = nameView.getText().toString();
			// An empty name is rejected before any dialog or request is created.
			if (name == null || "".equals(name)) {
				Toast.makeText(self, getString(R.string.pre_input_nick), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			progressDialog = CustomProgress.create(
					ChangeSectorNameActivity.this,
					getResources().getString(R.string.zzbc), false, null);
			presenter.updateDefenceName(sector,name,handler);
		}
	}
	 Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The response is parsed before the message code is checked, so every message
				// reaching this handler must carry a response string.
				Respones<String> response = presenter.getResponseParser().parseResponse((String) msg.obj,
						String.class);
				switch (msg.what) {
				case 0:
					Toast.makeText(self, response.getMsg(), Toast.LENGTH_SHORT).show();
					if (response.getStatus()) {
						
						Intent intent = new Intent();
						// The caller receives the field's current text under "name" along with
						// result code 1.
						setResult(1, intent.putExtra("name", nameView.getText().toString()));
						
						finish();
					}
					break;
				}
			};
		};
	@Override
	protected DefenceNamePresenter createPresenter() {
		 return new DefenceNamePresenter(this);
	}
}
