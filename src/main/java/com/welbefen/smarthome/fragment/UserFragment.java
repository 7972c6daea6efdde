/*
 * Shows the signed-in user's account, estate, house, family and preference settings, and opens a
 * settings activity for each row. Profile data comes from UserInfoPresenter.getCurrentData and is
 * redrawn on every resume and after the edit screen returns result 1. Result 2 finishes the host
 * activity. Door-opening and QR labels are read from the openDoorWay and qrtype preferences, and
 * the mode switch writes highMode and then starts FirstLoadActivity.
 */
package com.welbefen.smarthome.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.FamilyElectrinicActivity;
import com.welbefen.smarthome.activity.FirstLoadActivity;
import com.welbefen.smarthome.activity.SectorActivity;
import com.welbefen.smarthome.entity.T_CurrentData2;
import com.welbefen.smarthome.main.AboutActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.presenter.UserInfoPresenter;
import com.welbefen.smarthome.usercenter.HouseTalkActivity;
import com.welbefen.smarthome.usercenter.OpenDoorSelectorActivity;
import com.welbefen.smarthome.usercenter.QrCodeSelectorActivity;
import com.welbefen.smarthome.usercenter.UpdateInfoActivity;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.Mdialog;

/**
 * User centre: account, estate, family and settings rows.
 */
public class UserFragment extends BaseMvpFragment<Object, UserInfoPresenter>
		  implements View.OnClickListener {

	private RelativeLayout layoutEstate;// estate service
	private RelativeLayout layoutElectric;// smart appliances
	private RelativeLayout layoutUpdateInfo;// edit personal info
	private RelativeLayout layoutFq;// sectors
	private TextView tvAccount;// account
	private TextView tvUsername;// user name
	private TextView tvYdj;// estate and building
	private TextView tvYjd;// family
	private TextView tvFq;// sectors row, also estate and building
	private RelativeLayout layoutAbout;// about
	private RelativeLayout layoutKm;// door opening method setting
	private TextView tvShake;// door opening method
	private HeaderLayout header;
	/**
	 * Set in onAttach and cleared in onDestroy. updateUserInfo does nothing while it is null.
	 */
	private Context context;
	private TextView tvYdjFh;
	private TextView tvFqFh;
	private RelativeLayout layoutErtype;
	private TextView tvErtype;

	private ImageView imageMode;
	/**
	 * Read from preferences once in initViews. The mode dialog saves its negation.
	 */
	private boolean highMode;

	/**
	 * Besides finding the views, this sets the account line to st_zh followed by the app's
	 * userPhone and draws the mode switch from highMode. Only the switch gets its click listener
	 * here; the rows get theirs in bindClickListeners.
	 */
	private void initViews(View view) {
		layoutEstate = view.findViewById(R.id.layout_estate);
		layoutElectric = view
				  .findViewById(R.id.layout_electric);
		layoutUpdateInfo = view
				  .findViewById(R.id.layout_update_info);
		layoutFq = view.findViewById(R.id.layout_fq);
		tvAccount =  view.findViewById(R.id.tv_account);
		tvUsername = 	 view.findViewById(R.id.tv_username);
		tvYdj =  view.findViewById(R.id.tv_ydj);
		tvYjd =  view.findViewById(R.id.tv_yjd);
		tvFq =  view.findViewById(R.id.tv_fq);
		layoutAbout = view.findViewById(R.id.layout_about);
		layoutKm = view.findViewById(R.id.layout_km);
		tvShake =  view.findViewById(R.id.tv_shake);
		tvYdjFh =  view.findViewById(R.id.tv_ydj_fh);
		tvFqFh =  view.findViewById(R.id.tv_fq_fh);

		setAccountText(getResources().getString(R.string.st_zh)
				  + MyApp.getInstance().userPhone);

		layoutErtype = view.findViewById(R.id.layout_ertype);
		tvErtype =  view.findViewById(R.id.tv_ertype);

		imageMode = view.findViewById(R.id.iv_mode);
		highMode = PrefsUtils.getPrefBoolean(getActivity(), "highMode");
		imageMode.setImageResource(
				  highMode ? R.drawable.ico_switch_on : R.drawable.ico_switch_off);
		imageMode.setOnClickListener(this);

	}

	/**
	 * The message depends on the current mode: close_high_mode when it is on, open_high_mode when
	 * it is off. Confirming saves the opposite value and starts FirstLoadActivity. The highMode
	 * field and its icon are not changed here.
	 */
	private void showModeDialog() {
		String message = getString(
				  highMode ? R.string.close_high_mode : R.string.open_high_mode);

		Mdialog.showWithTitle(getActivity(), getString(R.string.mode_change),
				  message, new Mdialog.DialogButtonListener() {
					  @Override
					  public void onConfirm() {
						  PrefsUtils.putPrefBoolean(getActivity(), "highMode", !highMode);
						  startActivity(new Intent(getActivity(), FirstLoadActivity.class));
					  }

					  @Override
					  public void onCancel() {
					  }
				  });
	}

	private void ensureContext() {
		if (this.context == null)
			this.context = getActivity();
	}

	/**
	 * Attaches this fragment's onClick to the seven rows. It runs from onActivityCreated, after
	 * onCreateView has found them.
	 */
	private void bindClickListeners() {
		layoutEstate.setOnClickListener(this);
		layoutElectric.setOnClickListener(this);
		layoutUpdateInfo.setOnClickListener(this);
		layoutFq.setOnClickListener(this);
		layoutAbout.setOnClickListener(this);
		layoutKm.setOnClickListener(this);
		layoutErtype.setOnClickListener(this);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindClickListeners();
	}

	/**
	 * The result codes are custom. 1 redraws the profile, 2 finishes the host activity, and
	 * anything else, such as RESULT_OK (-1) or RESULT_CANCELED (0), only redraws the account line,
	 * as every path does.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 1) {
			updateUserInfo(presenter.getCurrentData());
		} else if (resultCode == 2) {
			getActivity().finish();
		}
		setAccountText(getResources().getString(R.string.st_zh)
				  + MyApp.getInstance().userPhone);
	}

	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.layout_estate:
				intent = new Intent(getActivity(), HouseTalkActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_electric:
				intent = new Intent(getActivity(), FamilyElectrinicActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_update_info:
				intent = new Intent(getActivity(), UpdateInfoActivity.class);
				// Only the edit-info screen is started for a result, with request code 1.
				// onActivityResult branches on resultCode alone.
				startActivityForResult(intent, 1);
				break;
			case R.id.layout_fq:
				intent = new Intent(getActivity(), SectorActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_about:
				intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_km:
				intent = new Intent(getActivity(), OpenDoorSelectorActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_ertype:
				intent = new Intent(getActivity(), QrCodeSelectorActivity.class);
				startActivity(intent);
				break;
			// Listener for the mode switch, set in initViews rather than bindClickListeners.
			case R.id.iv_mode:
				showModeDialog();
				break;
		}
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			  Bundle savedInstanceState) {
		ensureContext();
		View view = inflater.inflate(R.layout.mfragment_user, container, false);
		// The header is set up from the same inflated view before the rest of the views are bound.
		initHeader(getResources().getString(R.string.st_title), view);
		initViews(view);
		return view;
	}

	public void onDestroy() {
		super.onDestroy();
		// After this, any call to updateUserInfo returns without touching the views.
		context = null;
	}

	public void onResume() {
		super.onResume();
		// Redraws on every resume, so changes made in the row activities show when the user
		// returns.
		updateUserInfo(presenter.getCurrentData());
	}

	@Override
	protected UserInfoPresenter createPresenter() {
		return new UserInfoPresenter(getActivity());
	}

	public void setAccountText(String account) {
		tvAccount.setText(account);
	}

	/**
	 * Returns early on null data or a null context. Otherwise estate and building names are joined
	 * without a separator, for example "A" and "3" give "A3", and shown in both tvYdj and tvFq. An
	 * empty or null estate name shows zwydjzz instead.
	 */
	public void updateUserInfo(T_CurrentData2 currentData) {
		if (currentData == null)
			return;
		if (null == this.context)
			return;
		setUsernameText(currentData.getUserMsg().getNickName());

		String estateName = currentData.getUserMsg().getEstatename();

		if (estateName != null && !"".equals(estateName)) {
			String buildName = currentData.getUserMsg().getBuildName();
			tvYdj.setText(estateName + buildName);
			tvFq.setText(estateName + buildName);
		} else {
			tvYdj.setText(getResources().getString(R.string.zwydjzz));
			tvFq.setText(getResources().getString(R.string.zwydjzz));
		}
		// The room line is estatecode, housecode and the grzx_fh text joined together. Both room
		// fields are blanked when there is no house code.
		if (currentData.getUserMsg().getHousecode() == null ||
				  "".equals(currentData.getUserMsg().getHousecode())) {
			tvYdjFh.setText("");
			tvFqFh.setText("");
		} else {
			String s = currentData.getUserMsg().getEstatecode() + currentData
					  .getUserMsg().getHousecode() + getResources().getString(R.string.grzx_fh);
			tvYdjFh.setText(s);
			tvFqFh.setText(s);
		}
		if (currentData.getUserMsg().getFamilyName() == null ||
				  "".equals(currentData.getUserMsg().getFamilyName())) {
			tvYjd.setText(getResources().getString(R.string.zwjtxx));
		} else {
			tvYjd.setText(currentData.getUserMsg().getFamilyName());
		}
		// The same openDoorWay preference drives OpenDoorFragment's button label. Here true shows
		// shake_open and false shows click_open.
		if (PrefsUtils.getPrefBoolean(getActivity(), "openDoorWay")) {
			tvShake.setText(getString(R.string.shake_open));
		} else {
			tvShake.setText(getString(R.string.click_open));
		}

		// The qrtype preference chooses the QR label: true shows er_sxj, false shows er_hw.
		if (PrefsUtils.getPrefBoolean(context, "qrtype")) {
			tvErtype.setText(getString(R.string.er_sxj));
		} else {
			tvErtype.setText(getString(R.string.er_hw));
		}
	}

	/**
	 * This header shows only a default title, with no right button.
	 */
	public void initHeader(String title, View view) {
		header =  view.findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.DEFAULT_TITLE);
		header.setDefaultTitle(title);
	}

	public void setUsernameText(String userName) {
		tvUsername.setText(userName);
	}

}
