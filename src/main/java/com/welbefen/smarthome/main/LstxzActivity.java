/*
 * Shows one visitor pass, either a pass card (type 0) or a temporary pass record (any other type),
 * both taken from the launching Intent. onCreate builds the views and share grid, then the header,
 * then fillData copies the chosen entity into the fields. The send button composes shareContent
 * from the shown fields and the entity's creation time, then opens a bottom popup whose grid items
 * hand that text to QQ, WeChat or SMS. The header's delete button confirms, posts a
 * deleteTempPassRecode request, and handler closes the screen when the reply reports success.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Passcard;
import com.welbefen.smarthome.entity.T_Sharsdkclass;
import com.welbefen.smarthome.entity.T_TempPassRecode;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.ShareUtils;
import com.welbefen.smarthome.utlis.TextSplitter;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A visitor pass's detail: shows, shares and deletes it.
 */
public class LstxzActivity extends Activity {
	private HeaderLayout headerLayout;
	private TextView guestNameText;
	private TextView passwordText;
	private TextView validDateText;
	private MyApp app;
	private LstxzActivity self;
	private T_Passcard passCard;
	/**
	 * Selects the entity that fillData, the share text and the delete request read: 0 means
	 * passCard, any other value means tempPassRecord; it defaults to 0 when the extra is absent.
	 */
	private int type;
	private T_TempPassRecode tempPassRecord;
	/**
	 * Created just before the delete request is queued and cancelled in handler when the reply
	 * arrives.
	 */
	private CustomProgress progress;
	/**
	 * Built lazily on the first share press and reused afterwards, so the same popupView is never
	 * attached to two windows.
	 */
	private PopupWindow popupWindow;
	private View popupView;
	private LinearLayout rootLayout;
	private GridView shareGrid;
	private Button sendButton;
	private TextView stateText;
	private TextView idCardText;
	private TextView carIdText;
	/**
	 * Grid rows in display order; the click listener branches on position, so index 0 must stay
	 * QQ, 1 WeChat and 2 SMS.
	 */
	ArrayList<HashMap<String, Object>> shareItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Rebuilt by the send button before the popup opens; the grid listener reads it, so a grid
	 * click always shares the text from the latest send press.
	 */
	private String shareContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_open);

		app = MyApp.getInstance();
		self = this;
		// Must be read before fillData and before any button is pressed, because every branch on
		// entity type depends on it.
		type = getIntent().getIntExtra("type", 0);
		passCard = (T_Passcard) getIntent().getSerializableExtra("pascard");
		tempPassRecord = (T_TempPassRecode) getIntent().getSerializableExtra("TempPassRecode");

		initViews();
		initHeader("" + getResources().getString(R.string.fktxz));
		fillData();

	}

	private void initViews() {
		guestNameText = findViewById(R.id.et_fkxm);
		passwordText = findViewById(R.id.et_kmyzm);
		validDateText = findViewById(R.id.et_yxq);
		stateText = findViewById(R.id.tv_state);
		rootLayout = findViewById(R.id.lin_layout);
		idCardText = findViewById(R.id.et_idcard);
		carIdText = findViewById(R.id.et_cardid);

		// Inflated with no parent because it is only ever placed inside popupWindow.
		popupView = LayoutInflater.from(self).inflate(R.layout.pop_bottom, null);
		shareGrid = popupView.findViewById(R.id.gridview);

		HashMap<String, Object> qqItem = new HashMap<String, Object>();
		qqItem.put("ItemImage", R.mipmap.ssdk_oks_logo_qq);
		qqItem.put("ItemText", "QQ");
		shareItems.add(qqItem);

		HashMap<String, Object> wechatItem = new HashMap<String, Object>();
		wechatItem.put("ItemImage", R.mipmap.ssdk_oks_logo_wechat);
		wechatItem.put("ItemText", "" + getResources().getString(R.string.weixin));
		shareItems.add(wechatItem);

		HashMap<String, Object> smsItem = new HashMap<String, Object>();
		smsItem.put("ItemImage", R.mipmap.ssdk_oks_logo_email);
		smsItem.put("ItemText", "" + getResources().getString(R.string.duanxin));
		shareItems.add(smsItem);

		SimpleAdapter adapter = new SimpleAdapter(self, shareItems,
				R.layout.griad_item, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });

		shareGrid.setAdapter(adapter);
		// Position picks the target: 0 sends to the QQ package, 1 to the WeChat package, anything
		// else goes to SMS; the position is also passed through to ShareUtils.
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				if (position == 0) {
					ShareUtils.shareToApp(self, "com.tencent.mobileqq", shareContent, position, "text/plain", null);
				} else if (position == 1) {
					ShareUtils.shareToApp(self, "com.tencent.mm", shareContent, position, "text/plain", null);

				} else {
					ShareUtils.shareSms(self, shareContent);
				}
				Log.e("test", (String) item.get("ItemText"));
			}
		});

		sendButton = findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cleared first so repeated presses do not append a second copy of the message.
				shareContent = "";
				T_Sharsdkclass shareModel = new T_Sharsdkclass();
				String guestName = guestNameText.getText().toString();
				shareModel.setTitle("【" + guestName + getResources().getString(R.string.pass_card) + "】");
				shareContent += "\t\t【" + guestName + getResources().getString(R.string.pass_card) + "】";
				// Name and password are read from the text views, so the password includes the
				// "*#" prefix that fillData adds.
				shareContent += "\n" + getResources().getString(R.string.pass_card_name) + guestName + "\n" + getResources().getString(R.string.pass_card_pwd) + passwordText.getText().toString() + "\n"
						+ getResources().getString(R.string.pass_card_date);
				// Only the date comes from the entity, and the same type switch as fillData
				// decides which one; the guest name and password above come from the screen.
				if (type == 0) {

					// Country "CN" renders the date with toChineseDate, other countries use
					// firstToken; both then add the time label and secondToken of the same
					// creation time.
					if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
						shareContent += TextSplitter.toChineseDate(passCard.getCreateTime()) + "\n" + getResources().getString(R.string.pass_card_time)
								+ TextSplitter.secondToken(passCard.getCreateTime());
					} else {
						shareContent += TextSplitter.firstToken(passCard.getCreateTime()) + "\n" + getResources().getString(R.string.pass_card_time)
								+ TextSplitter.secondToken(passCard.getCreateTime());
					}

				} else {

					if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
						shareContent += TextSplitter.toChineseDate(tempPassRecord.getCreateTime()) + "\n"
								+ getResources().getString(R.string.pass_card_time) + TextSplitter.secondToken(tempPassRecord.getCreateTime());
					} else {
						shareContent += TextSplitter.firstToken(tempPassRecord.getCreateTime()) + "\n"
								+ getResources().getString(R.string.pass_card_time) + TextSplitter.secondToken(tempPassRecord.getCreateTime());
					}

				}
				// The label is appended without a value.
				shareContent += "\n" + getResources().getString(R.string.pass_card_efftime);

				// rootLayout only serves as the anchor window; the popup is placed at the bottom
				// edge with no offset.
				showSharePopup(rootLayout);
			}
		});

	}

	private void showSharePopup(View parent) {
		// Lazy creation; the true argument makes the popup focusable so it takes key and touch
		// input.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		}
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// with a background set, a touch outside the popup closes it
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

	}

	private void initHeader(String title) {
		headerLayout = findViewById(R.id.top_view);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);

		// Delete asks for confirmation first; only the positive button sends a request.
		headerLayout.setRightButton(R.mipmap.ico_delect, null, new HeaderLayout.RightClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder.setTitle(getResources().getString(R.string.deletMsg) + "");
				builder.setMessage(getResources().getString(R.string.scztjl) + "");
				builder.setPositiveButton(getResources().getString(R.string.xtxx_del_yes) + "", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The form body carries the session username and token plus the id of
						// whichever entity type selects.
						StringBuilder params = new StringBuilder();
						params.append("username=" + app.currentData.getUsername());
						params.append("&reqToken=" + app.currentData.getToken());
						if (type == 0) {
							params.append("&id=" + passCard.getId());
						} else {
							params.append("&id=" + tempPassRecord.getId());
						}

						progress = CustomProgress.create(self, getString(R.string.qsh), false, null);
						HttpPoster poster = new HttpPoster();
						// The final 0 is the request tag that handler checks as msg.what to
						// recognise the delete reply.
						poster.enqueue(handler, "deleteTempPassRecode", params.toString(), 0);

					}
				});
				builder.setNegativeButton(getResources().getString(R.string.xtxx_del_no) + "", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
			}
		});

		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "", new HeaderLayout.LeftClickListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
	}

	/**
	 * Runs on the main thread when HttpPoster delivers a reply, with the raw response string in
	 * msg.obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress.cancel();
			Respones resp = app.jsonParser.parseResponse((String) msg.obj, String.class);

			if (msg.what == 0) {
				// The server message is shown whether or not the delete succeeded; the screen
				// stays open on failure.
				Toast.makeText(self, "" + resp.getMsg(), Toast.LENGTH_SHORT).show();
				if (resp.getStatus()) {
					// Result code 1 is only set for temporary pass records, telling the caller the
					// record is gone; pass-card deletes finish without a result.
					if (type != 0) {
						self.setResult(1);
					}
					finish();
				}

			}

		};
	};

	/**
	 * With a null entity of the selected type it returns before any field is filled, leaving the
	 * layout defaults.
	 */
	private void fillData() {
		if (type == 0) {
			if (passCard == null) {
				return;
			}
			guestNameText.setText("" + passCard.getGuestName());
			// The "*#" prefix is added for display and is carried into the shared text.
			passwordText.setText("*#" + passCard.getTempPass());
			validDateText.setText("" + passCard.getValiateTime());
			idCardText.setText(passCard.getIdentityCard());
			carIdText.setText(passCard.getCarNumber());

		} else {
			if (tempPassRecord == null) {
				return;
			} else {

				// State 1 keeps the send button; any other state hides it and shows a status line
				// instead, with state 2 using one message and every other value the second.
				if (tempPassRecord.getState() != 1) {
					sendButton.setVisibility(View.GONE);
					stateText.setVisibility(View.VISIBLE);
					if (tempPassRecord.getState() == 2) {
						stateText.setText("" + getResources().getString(R.string.cssx));
					} else {
						stateText.setText("" + getResources().getString(R.string.sysx));
					}
				}

				guestNameText.setText("" + tempPassRecord.getGuestName());
				passwordText.setText("*#" + tempPassRecord.getTempPass());
				validDateText.setText("" + tempPassRecord.getValiateTime());

				idCardText.setText(tempPassRecord.getIdentityCard());
				carIdText.setText(tempPassRecord.getCarNumber());
			}
		}
	}

}
