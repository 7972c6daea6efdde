/*
 * Shows the system messages of the user held in the app's current data: it loads them when
 * created, marks a message read when an unread row is tapped, and deletes one after a confirmed
 * long press. Each action builds a form-style parameter string from the username, the request
 * token and, for single-message actions, the id at selectedPosition. It hands that string to
 * HttpPoster with the handler and a code that comes back as msg.what (3 load, 1 mark read, 0
 * delete). The handler closes the progress dialog, updates the shared messages list and
 * unreadCount, and refreshes the adapter. unreadCount is returned as the result code when the user
 * leaves by the back key or the header button.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.SystemMessageAdapter;
import com.welbefen.smarthome.entity.SystemMessger;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System messages: lists them, marks one read on a tap and deletes one on a long press.
 */
public class SystemMessageActivity extends Activity {

	private HeaderLayout headerLayout;
	private SystemMessageActivity activity;
    private MyApp app;
    CustomProgress progressDialog;
    private SystemMessageAdapter adapter;
    /**
     * Passed to the adapter at creation and only changed in place (clear, add, remove), never
     * reassigned, so notifyDataSetChanged is enough to refresh the list.
     */
    List<SystemMessger> messages = new ArrayList<SystemMessger>();
    private ListView listView;
    /**
     * Row last tapped or long-pressed; deleteMessage, markAsRead and the handler's cases 0 and 1
     * all read it to find their message.
     */
    int selectedPosition = 0;
    /**
     * Stays -1 until a message list is parsed, so the caller gets -1 as the result code if no list
     * arrived; after that it holds the number of rows with isRead 0.
     */
    protected int unreadCount = -1;
    
	@Override
	public void onBackPressed() {
		// The unread count is passed back as the result code itself rather than in an Intent.
		setResult(unreadCount);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplication();
		activity = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_system_message);
		
		setupHeader(getResources().getString(R.string.xtxx_title));
		
		app.currentData.getToken();
		app.currentData.getUsername();
		
		listView = this.findViewById(R.id.listview_system);
		adapter = new SystemMessageAdapter(messages, this.getApplication());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only unread messages trigger a request; tapping a read one just records the
				// position.
				selectedPosition = position;
				SystemMessger sm = messages.get(selectedPosition);
				if(sm.getIsRead() == 0){
					markAsRead();
				}
			}});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SystemMessageActivity.this);
				alertDialog.setTitle(getResources().getString(R.string.xtxx_del_messge));
				alertDialog.setMessage(getResources().getString(R.string.xtxx_del_sure));
				alertDialog.setPositiveButton(getResources().getString(R.string.xtxx_del_yes), new Dialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMessage();
					}
					
				});
				alertDialog.setNegativeButton(getResources().getString(R.string.xtxx_del_no), null);
				alertDialog.show();
				
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
			
		});
		
		// The first load uses response code 3, whose handler checks the status field before
		// replacing the list.
		loadMessages();
	}
	
	/**
	 * Deletes the selected message.
	 */
	public void deleteMessage(){
		progressDialog = CustomProgress.create(activity,getResources().getString(R.string.qsh),false, null);
		String param = "";
		param += "username=" + app.currentData.getUsername();
		param += "&reqToken=" + app.currentData.getToken();
		// The id is taken from the message at selectedPosition when the delete is confirmed.
		param += "&id=" + messages.get(selectedPosition).getId();
		
		HttpPoster poster = new HttpPoster();
		// Code 0 routes the server reply to the delete case of the handler.
		poster.enqueue(handler, "deleteInform", param, 0);
	}
	
	/**
	 * Loads all messages.
	 */
	public void loadMessages(){
		progressDialog = CustomProgress.create(activity,getResources().getString(R.string.qsh),false, null);
		String param = "";
		param += "username=" + app.currentData.getUsername();
		param += "&reqToken=" + app.currentData.getToken();
		
		HttpPoster poster = new HttpPoster();
		poster.enqueue(handler, "getInform", param, 3);
	}
	
	/**
	 * Marks the selected message read.
	 */
	public void markAsRead(){
		progressDialog = CustomProgress.create(activity,getResources().getString(R.string.qsh),false, null);
		String param = "";
		param += "username=" + app.currentData.getUsername();
		param += "&reqToken=" + app.currentData.getToken();
		param += "&id=" + messages.get(selectedPosition).getId();
		
		HttpPoster poster = new HttpPoster();
		// Code 1 routes the reply to the mark-read case of the handler.
		poster.enqueue(handler, "setInformReadState", param, 1);
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Every response, whether it succeeds or fails, first closes the progress dialog
			// opened by the request that produced it.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			switch (msg.what) {

			case 0:// message deleted
				// parseResponse is asked for a String payload only so that getStatus can be read.
				if (app.jsonParser.parseResponse((String) msg.obj, String.class).getStatus()) {
					// A deleted unread message no longer counts as unread.
					if (messages.remove(selectedPosition).getIsRead() == 0) {
						unreadCount--;
					}
					adapter.notifyDataSetChanged();
					Toast toast = Toast.makeText(
							SystemMessageActivity.this.getApplication(), 
							SystemMessageActivity.this.getResources().getString(R.string.xtxx_del_success), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(
							SystemMessageActivity.this.getApplication(), 
							SystemMessageActivity.this.getResources().getString(R.string.xtxx_del_faile), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 1:// message marked read
				if (app.jsonParser.parseResponse((String) msg.obj, String.class).getStatus()) {
					// Only unread rows reach this request (see the tap listener), so one decrement
					// keeps unreadCount equal to the number of unread rows.
					messages.get(selectedPosition).setIsRead(1);
					adapter.notifyDataSetChanged();
					unreadCount--;
				}
				break;
			// Rebuilds the list the same way as case 3 but without checking status; getString
			// throws JSONException when data is absent, which the catch logs, leaving the list
			// unchanged.
			case 2:
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					String data = jsonObject.getString("data");
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<SystemMessger>>(){}.getType();

					if (data != null) {
						messages.clear();
						unreadCount = 0;
						List<SystemMessger> newDatas = gson.fromJson(data, type);
						// Server order is reversed: a reply [a unread, b read, c unread] becomes
						// [c, b, a], and unreadCount ends at 2.
						for(int i = newDatas.size() - 1; i >= 0; i--){
							messages.add(newDatas.get(i));
							if(newDatas.get(i).getIsRead() == 0){
								unreadCount++;
							}
						}

						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:// message list
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					// optString with a null fallback lets a reply without data skip the rebuild
					// instead of throwing.
					String data = jsonObject.optString("data", null);
					 boolean status = jsonObject.getBoolean("status");
					if (status) {						
						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<SystemMessger>>(){}.getType();

						if (data != null) {
							messages.clear();
							// Reset before counting so repeated loads do not add to a previous
							// total.
							unreadCount = 0;
							List<SystemMessger> newDatas = gson.fromJson(data, type);
							// in reverse order, counting the unread ones
							for(int i = newDatas.size() - 1; i >= 0; i--){
								messages.add(newDatas.get(i));
								if(newDatas.get(i).getIsRead() == 0){
									unreadCount++;
								}
							}
							
							adapter.notifyDataSetChanged();
						}
					} else {
						 // A false status is expected to carry a msg text, which is shown as-is;
						 // if msg is missing, getString throws and the catch below only logs it.
						 String msgStr = jsonObject.getString("msg");
						 Toast.makeText(activity, msgStr,Toast.LENGTH_SHORT).show();						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets up the header with a back button.
	 */
	public void setupHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		// The left button uses the back selector drawable and HeaderBackListener as its click
		// handler.
		headerLayout.setTitleAndLeftButton(title, R.drawable.base_action_bar_back_bg_selector,"", new HeaderBackListener());
	}

	public class HeaderBackListener implements HeaderLayout.LeftClickListener {
		@Override
		public void onClick() {
			// Mirrors onBackPressed, so both ways out report the same unread count.
			setResult(unreadCount);
			finish();
		}
	}
}
