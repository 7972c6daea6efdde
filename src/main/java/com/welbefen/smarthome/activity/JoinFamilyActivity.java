/*
 * Lets the signed-in user ask to join a family by id, with a message. onSubmit checks both inputs
 * locally, posts a requestToFamily body and shows a progress dialog. handler dismisses it, shows
 * the server's message near the top of the screen and closes the screen when status is true.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinFamilyActivity extends Activity {

	public MyApp app;
	private EditText houseIdInput;
	private EditText messageInput;
	private HeaderLayout header;
	public CustomProgress progress;
	private Toast toast;
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			progress.dismiss();
			super.handleMessage(msg);
			try {
				Log.d("response", (String) msg.obj);
				JSONObject reply = new JSONObject((String) msg.obj);
				Toast toast = Toast.makeText(JoinFamilyActivity.this, reply.getString("msg"), Toast.LENGTH_LONG);
				// 180 dp converted to pixels, so with density 2.0 the toast sits 360 px below the
				// top.
				int yOffset = (int) (180 * getResources().getDisplayMetrics().density);
				toast.setGravity(Gravity.TOP, 0, yOffset);
				toast.show();
				if(reply.getBoolean("status")){					
					finish();
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	public void initHeader(String title){
		header = findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		header.setDefaultTitle(title);
		header.setLeftButton(R.drawable.base_action_bar_back_bg_selector,null, new JoinBackListener());
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (MyApp) getApplication();
		setContentView(R.layout.activity_join);
		initHeader(getResources().getString(R.string.sqjrjt1));
		houseIdInput = findViewById(R.id.house_id);
		messageInput = findViewById(R.id.request_msg);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	public void onSubmit(View v){
		// The body is built before the checks; only the message is URL-encoded, while the id and
		// credentials are added as typed.
		String body = "username="+app.currentData.getUsername();
		String houseId = houseIdInput.getText().toString();
		body += "&idFamily="+houseId;
		body += "&msg="+Uri.encode(messageInput.getText().toString());
		body += "&reqToken="+app.currentData.getToken();

		if(houseId == null || "".equals(houseId)){
			toast.setText(getString(R.string.fam_id_not_null));
			toast.show();
			return;
		}
		if(messageInput.getText().toString() == null || "".equals(messageInput.getText().toString())){
			toast.setText(getString(R.string.msg_not_null));
			toast.show();
			return;
		}
		
		// Family id 0, or one that is no number, is treated as nonexistent without asking the server.
		long id;
		try {
			id = Long.valueOf(houseId);
		} catch (NumberFormatException e) {
			id = 0;
		}
		if(id == 0){
			toast.setText(getString(R.string.fam_id_not_exist));
			toast.show();
			return;
		}
		new HttpPoster().sendWithBody(handler, "requestToFamily", body);
		// Created after the request is queued; handler dismisses it when the reply arrives.
		progress = CustomProgress.create(this, getString(R.string.qsh), false, null);
	}
	
	public class JoinBackListener implements HeaderLayout.LeftClickListener{
		@Override
		public void onClick() {					
			JoinFamilyActivity.this.finish();
		}			
		
	}
}
