/*
 * Shows and changes a home's alarm mode through four mode buttons and a confirm button. When the
 * fragment becomes visible or resumes, it asks the server for the current mode and marks the
 * matching button. Tapping a mode button only changes the local selection. The confirm button then
 * sends that mode to the server, and disarming needs a password check first. Every request goes
 * through HttpPoster with an integer tag, and one Handler routes each reply by that tag.
 */
package com.welbefen.smarthome.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PasswordEncoder;
import com.welbefen.smarthome.view.CustomProgress;

/**
 * Implements OnClickListener so that the single onClick method serves all five buttons.
 */
public class SecureZoneFragment extends BaseLazyFragment implements View.OnClickListener {

	private FragmentActivity activity;

	private Button btnLeave;
	private Button btnHome;

	private Button btnRest;

	private Button btnNo;

	private LinearLayout progressLayout;

	private Button btnChange;

	/**
	 * Set once onCreateView has inflated the layout; onVisibleLoad does nothing until then.
	 */
	private boolean viewCreated;
	private String houseCode ="";
	private String estateCode = "";
	private String TAG = "SecureZoneFragment";

	private MyApp app;
	/**
	 * Holds the mode picked locally, which the confirm button sends. The value 5 means no mode is
	 * picked: updateSelection clears every button for it, and it is also the reply tag of the
	 * state query.
	 */
	private int state = 5; // 0 away, 1 at home, 2 out overnight, 3 disarmed
	private CustomProgress progress;
	
	/**
	 * One toast is reused by showToast, so a new message replaces the shown one instead of
	 * queueing behind it.
	 */
	private Toast toast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_cloudintercom, container, false);
		viewCreated = true;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Log.e(TAG, "onActivityCreated");
		activity = getActivity();
		app = (MyApp) activity.getApplication();

		// Both codes are read again in onVisibleLoad, so a change in the user data takes effect on
		// the next visible load.
		houseCode = app.currentData.getUserMsg().getHousecode();
		estateCode = app.currentData.getUserMsg().getEstatecode();

		initViews();
	}

	@Override
	protected void onVisibleLoad() {
		Log.e(TAG, "lazyLoad");
		if (!viewCreated || !isVisibleToUser) {
			return;
		}
		houseCode = app.currentData.getUserMsg().getHousecode();
		estateCode = app.currentData.getUserMsg().getEstatecode();
		// Clears every button first, because the query reply (case 5) only marks one button and
		// never unmarks the others.
		updateSelection(5);
		// Without a house code no query is sent, and all buttons stay unmarked.
		if (houseCode != null && !"".equals(houseCode)) {
			queryAlarmState();
		}
	}

	@Override
	protected void onVisible() {
		super.onVisible();
	}

	@Override
	protected void onInvisibleLoad() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			Log.e(TAG, "onHiddenChanged");
		}
		
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		// Queries again on every resume, but does not clear the selection first as onVisibleLoad
		// does.
		if (houseCode != null && !"".equals(houseCode)) {
			queryAlarmState();
		}
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Closes the "setting" progress dialog so it does not stay open while the fragment is
		// stopped.
		dismissProgress();
	}

	/**
	 * The mode is sent as a form parameter and also passed as the request tag. For example, state
	 * 2 sends "&state=2", and its reply reaches the handler with msg.what 2.
	 */
	private void sendAlarmControl(int state) {
		StringBuffer sbParams = new StringBuffer();
		sbParams.append("username=").append(app.currentData.getUsername());
		sbParams.append("&reqToken=").append(app.currentData.getToken());
		sbParams.append("&estatecode=").append(estateCode);
		sbParams.append("&housecode=").append(houseCode);
		sbParams.append("&state=").append(state);
		// Created before the request is queued; the handler dismisses it when any reply arrives.
		progress = CustomProgress.create(activity, getString(R.string.setting),
				false, null);
		HttpPoster httpPoster = new HttpPoster();
		httpPoster.enqueue(handler, "alarmControl", sbParams.toString() , state);
	}

	/**
	 * For 0 to 3, marks exactly that one button; any other value, such as 5, unmarks all four.
	 */
	private void updateSelection(int state) {

		if (state == 0 ) {

			btnLeave.setSelected(true);
			btnHome.setSelected(false);
			btnRest.setSelected(false);
			btnNo.setSelected(false);

		}else if (state == 1 ) {

			btnLeave.setSelected(false);
			btnHome.setSelected(true);
			btnRest.setSelected(false);
			btnNo.setSelected(false);

		} else if (state == 2 ) {

			btnLeave.setSelected(false);
			btnHome.setSelected(false);
			btnRest.setSelected(true);
			btnNo.setSelected(false);

		} else if (state == 3 ) {

			btnLeave.setSelected(false);
			btnHome.setSelected(false);
			btnRest.setSelected(false);
			btnNo.setSelected(true);

		}else{
			btnLeave.setSelected(false);
			btnHome.setSelected(false);
			btnRest.setSelected(false);
			btnNo.setSelected(false);
		}
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Uses the inline progressLayout rather than a dialog; the handler hides it on any reply that
	 * arrives while the fragment is added.
	 */
	private void queryAlarmState() {
		progressLayout.setVisibility(View.VISIBLE);
		StringBuffer sbParams = new StringBuffer();
		sbParams.append("username=").append(app.currentData.getUsername());
		sbParams.append("&reqToken=").append(app.currentData.getToken());
		sbParams.append("&estatecode=").append(estateCode);
		sbParams.append("&housecode=").append(houseCode);
		HttpPoster httpPoster = new HttpPoster();
		httpPoster.enqueue(handler, "getAlarmState", sbParams.toString() , 5);
	}

	/**
	 * Replies to the requests, by tag.
	 */
	Handler handler = new Handler() {
		// Dismisses the dialog even when detached, then parses msg.obj as a JSON string into an
		// Integer response. A failed status shows the server message and returns for every tag, so
		// the cases below only ever see successful replies.
		@Override
		public void handleMessage(Message msg) {

			dismissProgress();
			// A reply that lands after the fragment has left its activity has no screen to show on.
			if (!isAdded()) {
				return;
			}
			
			Respones<Integer> respones = app.jsonParser.parseResponse((String) msg.obj, Integer.class);
			if (progressLayout.getVisibility() == View.VISIBLE) {
				progressLayout.setVisibility(View.GONE);
			}
			if (!respones.getStatus()) {
				showToast(respones.getMsg());
				return;
			}

			// Tags 0 to 3 are alarmControl replies, 4 is the password check and 5 is the state
			// query.
			switch (msg.what) {

			case 0:// away
				showToast(getResources().getString(R.string.bfcg));
				break;
			case 1:// at home
				showToast(getResources().getString(R.string.bfcg));
				break;
			case 2:// out overnight
				showToast(getResources().getString(R.string.bfcg));
				break;
			case 3:// disarmed
				if(respones.getStatus()){
					Toast.makeText(activity, getString(R.string.cfcg), Toast.LENGTH_SHORT).show();
				}
				break;
			// After a correct password, the disarm selection is forced and sent; its reply then
			// arrives as tag 3.
			case 4:// disarm password checked
				if(respones.getStatus()){
					state = 3;
					updateSelection(3);

					sendAlarmControl(state);
				} else {

					Toast toast = Toast.makeText(activity,
							getString(R.string.mmcw), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 5:// arming state
				if(respones.getStatus()){
					if (respones.getData() == null) {
						Toast.makeText(activity, respones.getMsg(), Toast.LENGTH_SHORT).show();
					} else {
						// Only the matching button is marked, and the state field is left
						// unchanged. A value outside 0 to 3 marks nothing.
						int currentState = respones.getData();
						if (currentState == 0) {
							btnLeave.setSelected(true);
						} else if (currentState == 1) {
							btnHome.setSelected(true);
						} else if (currentState == 2) {
							btnRest.setSelected(true);
						} else if (currentState == 3) {
							btnNo.setSelected(true);
						}
					}
				}

				break; 
			default:
				break;
			}
		}

	};

	/**
	 * The views are looked up in the activity rather than in the fragment's own view, so the
	 * activity must already contain them when onActivityCreated runs.
	 */
	private void initViews() {
		btnLeave = activity.findViewById(R.id.btn_leave_secu);
		btnHome = activity.findViewById(R.id.btn_home_secu);
		btnRest = activity.findViewById(R.id.btn_rest_secu);
		btnNo = activity.findViewById(R.id.btn_no_secu);
		
		btnLeave.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnRest.setOnClickListener(this);
		btnNo.setOnClickListener(this);

		progressLayout = activity.findViewById(R.id.layout_progress);

		btnChange  = activity.findViewById(R.id.btn_change);
		btnChange.setOnClickListener(this);
	}

	/**
	 * Asks for the disarm password. The text is passed through PasswordEncoder before it is sent,
	 * and Cancel sends nothing.
	 */
	private void showPasswordDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.srcfmm));
		View view = LayoutInflater.from(activity).inflate(R.layout.activity_dialog_item, null);
		builder.setView(view);
		final EditText input = view.findViewById(R.id.et_fqmc);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setPositiveButton(getString(R.string.qr),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				StringBuffer sbParams = new StringBuffer();
				sbParams.append("username=").append(app.currentData.getUsername());
				String md5Password = PasswordEncoder.encode(input.getText().toString());
				sbParams.append("&password=").append(md5Password);
				sbParams.append("&reqToken=").append(app.currentData.getToken());
				HttpPoster httpPoster = new HttpPoster();
				// Tag 4 routes the verification reply to case 4 of the handler.
				httpPoster.enqueue(handler, "verifyDelAlarmPassword", sbParams.toString() , 4);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancle,null);
		builder.create().show();

	}

	/**
	 * Any tap, mode buttons included, is blocked unless the user's isCtalk value is 1.
	 */
	@Override
	public void onClick(View v) {

		if(app.currentData.getUserMsg().getIsCtalk() != 1){
			showToast(getString(R.string.permission));
			return;
		}

		switch (v.getId()) {
		case R.id.btn_change:

			// Example: tapping btn_no_secu sets 3, so confirm opens the dialog, then verification,
			// then alarmControl with 3. Tapping btn_home_secu sets 1, so confirm sends state=1
			// directly.
			if (state == 3) {
				showPasswordDialog();
			} else {
				sendAlarmControl(state);
			}
			break;

		case R.id.btn_home_secu:

			state = 1;
			updateSelection(1);
			break;

		case R.id.btn_leave_secu:

			state = 0;
			updateSelection(0);
			break;

		case R.id.btn_no_secu:

			state = 3;
			updateSelection(3);
			break;

		case R.id.btn_rest_secu:

			state = 2;
			updateSelection(2);
			break;

		default:
			break;
		}

	}
	/**
	 * The toast is only created while the fragment is added; later calls just swap the text and
	 * show it again. If it was never created, nothing is shown.
	 */
	private void showToast(String message) {
		if(toast == null && isAdded()){
			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}
