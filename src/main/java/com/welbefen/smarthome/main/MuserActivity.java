/*
 * Shows the signed-in user's profile: nickname, account phone, registered estate and house, and
 * the current door-opening, QR-code and high-mode choices. onCreate builds the header and views
 * and wires the clicks, and onResume calls refreshUserInfo so the fields are re-read from
 * MyApp.currentData and shared preferences each time the screen returns. Rows open other setting
 * screens; the mode switch flips the "highMode" preference and restarts through FirstLoadActivity.
 * onActivityResult reacts to the result code from child screens.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.FirstLoadActivity;
import com.welbefen.smarthome.entity.Estate;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.usercenter.HouseTalkActivity;
import com.welbefen.smarthome.usercenter.OpenDoorSelectorActivity;
import com.welbefen.smarthome.usercenter.QrCodeSelectorActivity;
import com.welbefen.smarthome.usercenter.UpdateInfoActivity;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.Mdialog;

/**
 * User info screen.
 */
public class MuserActivity extends Activity implements
		android.view.View.OnClickListener {
	private HeaderLayout headerLayout;
	private MuserActivity self;
	private RelativeLayout estateLayout;
	private RelativeLayout updateInfoLayout;
	MyApp app;
	private TextView accountText;
	private TextView usernameText;
	private TextView ydjText;
	private RelativeLayout aboutLayout;
	private RelativeLayout kmLayout;
	private TextView shakeText;
	private TextView ydjFhText;
	private RelativeLayout ertypeLayout;
	private TextView ertypeText;
	private ImageView modeImage;
	/**
	 * Snapshot of the "highMode" preference taken in initViews; the dialog text and the toggled
	 * value both come from it.
	 */
	private boolean highMode;

	/**
	 * Confirming writes the negated preference, starts FirstLoadActivity and finishes this screen;
	 * cancelling changes nothing.
	 */
	private void showModeDialog() {
		String content = getString(highMode ? R.string.close_high_mode
				: R.string.open_high_mode);

		Mdialog.showWithTitle(this, getString(R.string.mode_change), content,
				new Mdialog.DialogButtonListener() {

					@Override
					public void onConfirm() {
						PrefsUtils.putPrefBoolean(self, "highMode", !highMode);
						startActivity(new Intent(self, FirstLoadActivity.class));
						finish();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Reads app.userPhone, so app must be assigned before this runs, as onCreate does.
	 */
	private void initViews() {
		estateLayout = findViewById(R.id.layout_estate);
		updateInfoLayout = findViewById(R.id.layout_update_info);
		accountText = findViewById(R.id.tv_account);
		usernameText = findViewById(R.id.tv_username);
		ydjText = findViewById(R.id.tv_ydj);
		aboutLayout = findViewById(R.id.layout_about);
		kmLayout = findViewById(R.id.layout_km);
		shakeText = findViewById(R.id.tv_shake);
		ydjFhText = findViewById(R.id.tv_ydj_fh);
		accountText.setText(getResources().getString(R.string.st_zh)
				+ app.userPhone);
		ertypeLayout = findViewById(R.id.layout_ertype);
		ertypeText = findViewById(R.id.tv_ertype);
		modeImage = findViewById(R.id.iv_mode);
		// The switch image is set from the preference once here; it is not redrawn in place,
		// because a change goes through the restart in showModeDialog.
		highMode = PrefsUtils.getPrefBoolean(this, "highMode");
		modeImage.setImageResource(highMode ? R.drawable.ico_switch_on
				: R.drawable.ico_switch_off);
		modeImage.setOnClickListener(this);

	}

	private void bindClicks() {
		estateLayout.setOnClickListener(this);
		updateInfoLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		kmLayout.setOnClickListener(this);
		ertypeLayout.setOnClickListener(this);

	}

	/**
	 * Branches on resultCode, not requestCode: 1 reloads the nickname from currentData, 2 closes
	 * this screen; the account line is reset in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			usernameText.setText(app.currentData.getUserMsg().getNickName());
			break;

		case 2:
			self.finish();
			break;

		default:
			break;
		}
		accountText.setText(getResources().getString(R.string.st_zh)
				+ app.userPhone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_estate:
			startActivity(new Intent(self, HouseTalkActivity.class));
			break;
		case R.id.layout_update_info:
			// Request code 1 is the only one used here, and onActivityResult does not check it.
			startActivityForResult(new Intent(self, UpdateInfoActivity.class),
					1);
			break;
		case R.id.layout_about:
			startActivity(new Intent(self, AboutActivity.class));
			break;
		case R.id.layout_km:
			startActivity(new Intent(self, OpenDoorSelectorActivity.class));
			break;
		case R.id.layout_ertype:
			startActivity(new Intent(self, QrCodeSelectorActivity.class));
			break;
		case R.id.iv_mode:
			showModeDialog();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		self = this;
		// Runs before app is assigned; initHeader only touches the header view, so this order is
		// fine.
		initHeader(getResources().getString(R.string.st_title));

		app = MyApp.getInstance();
		initViews();
		bindClicks();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate picks up changes made on the screens this one
		// opens, such as the door and QR selectors.
		refreshUserInfo();

	}

	/**
	 * Does nothing while currentData is null, leaving the previous texts in place.
	 */
	public void refreshUserInfo() {
		T_CurrentData2 currentData = app.currentData;
		if (currentData != null) {
			usernameText.setText(currentData.getUserMsg().getNickName());
			String estatename = app.currentData.getUserMsg().getEstatename();
			// A null or empty estate name shows a placeholder message; otherwise the estate and
			// building names are joined with no separator.
			if (estatename != null && !"".equals(estatename)) {
				String buildName = app.currentData.getUserMsg().getBuildName();
				ydjText.setText(estatename + buildName);
			} else {
				ydjText.setText(getResources().getString(R.string.zwydjzz));
			}

			// The house line is only built when a house code exists, as estate code, house code
			// and a suffix string; otherwise it is cleared.
			if (app.currentData.getUserMsg().getHousecode() != null
					&& !"".equals(app.currentData.getUserMsg().getHousecode())) {
				Estate estate = app.currentData.getUserMsg();

				String fhstring = estate.getEstatecode()
						+ estate.getHousecode()
						+ getResources().getString(R.string.grzx_fh);
				ydjFhText.setText(fhstring);
			} else {

				ydjFhText.setText("");
			}

			// A true "openDoorWay" preference shows the shake label, false or unset shows the
			// click label; "qrtype" chooses between the two QR labels the same way.
			if (PrefsUtils.getPrefBoolean(self, "openDoorWay")) {
				shakeText.setText(getString(R.string.shake_open));
			} else {
				shakeText.setText(getString(R.string.click_open));
			}

			if (PrefsUtils.getPrefBoolean(self, "qrtype")) {
				ertypeText.setText(getString(R.string.er_sxj));
			} else {
				ertypeText.setText(getString(R.string.er_hw));
			}
		}
	}

	public void initHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				"", new HeaderLayout.LeftClickListener() {

					@Override
					public void onClick() {
						finish();
					}
				});
	}
}
