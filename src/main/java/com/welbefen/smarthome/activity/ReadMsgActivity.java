/*
 * Shows one message passed in by the caller. For unread messages of type 1 or 3, it also tells the
 * server that the message has been read. onCreate reads the T_TalkMsg, list position and MsgType
 * extras, sets the header title from MsgType, and fills the title, time and content views.
 * isReadData posts the read request through HttpPoster, and the handler only closes the progress
 * dialog when the reply arrives. Leaving by the back key or the header button returns the original
 * list position with MsgType as the result code, so the list screen can find the row.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_TalkMsg;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

public class ReadMsgActivity extends Activity {
	private ReadMsgActivity self;
	/**
	 * Stays -1 when the extra is missing. In that case no read request is sent and the header
	 * takes its last title branch.
	 */
	private int MsgType = -1;
	private MyApp myApp;
	int position;
	T_TalkMsg item;
	private TextView title;
	private TextView time;
	private TextView text;
	private CustomProgress pDialog;
	private HeaderLayout mheaderLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_msg);
		self = this;
		myApp = (MyApp) getApplication();
		title = this.findViewById(R.id.tv_read_msg_title);
		time = this.findViewById(R.id.tv_read_msg_time);
		text = this.findViewById(R.id.tv_read_msg_text);
		item = (T_TalkMsg) getIntent().getSerializableExtra("T_TalkMsg");
		position = getIntent().getIntExtra("position", -1);
		MsgType = getIntent().getIntExtra("MsgType", -1);
		initHeader();
		// A missing T_TalkMsg extra leaves the three text views showing whatever the layout gives
		// them.
		if(item != null){
			// Only items with isRead 0 are marked. Type 2 messages never get a read request here.
			if(MsgType==1&&item.getIsRead()==0){
				isReadData("setNoticeReadState", 1, item.get_id(),true);
			}
			if(MsgType==3&&item.getIsRead()==0){
				isReadData("setAlarmingRecordReadState", 3, item.get_id(),true);

			}
			title.setText(item.getTitle());
			time.setText(item.getTime());
			text.setText(item.getContent());
		}
	}

	/**
	 * The reply in msg is not read: every message that arrives just closes the progress dialog if
	 * it is showing.
	 */
	Handler handler = new Handler() {// replies of isReadData
		@Override
		public void handleMessage(Message msg) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	};
	// on back: hands the position back to the list, with the message type as result code
	private void finishWithResult(int Msgtype) {
		Intent i = new Intent();
		i.putExtra("position", position);
		setResult(Msgtype, i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first press; repeats from a held key go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finishWithResult(MsgType);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void isReadData(String type,int ActionType,int id,Boolean isshow ) {
		StringBuilder sb = new StringBuilder();
		// Builds a form-encoded body such as username=U&reqToken=T&id=42, where 42 is the item's
		// _id.
		sb.append("username=" + myApp.currentData.getUsername());
		sb.append("&reqToken=" + myApp.currentData.getToken());
		sb.append("&id=" + id);
		// isshow is a Boolean, and the only caller passes true, so a dialog is always created
		// before the request.
		if (isshow) {
			pDialog = CustomProgress.create(self, "" + getResources().getString(R.string.qsh), false,
					null);
		}
		new HttpPoster().enqueue(handler, type, sb.toString(), ActionType);
			
	}


	public void initHeader() {
		mheaderLayout = findViewById(R.id.common_actionbar);
		mheaderLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		if (MsgType == 1) {
			mheaderLayout.setDefaultTitle("" + getResources().getString(R.string.gg));
		} else if (MsgType == 2) {
			mheaderLayout.setDefaultTitle("" + getResources().getString(R.string.bcf));
		} else {
			mheaderLayout.setDefaultTitle("" + getResources().getString(R.string.bj));
		}
		mheaderLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,"" + getResources().getString(R.string.xtxx_back) , new HeaderLayout.LeftClickListener() {

			@Override
			public void onClick() {
				finishWithResult(MsgType);
				finish();
			}
		});
	}

}
