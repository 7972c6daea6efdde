/*
 * Loads the user's houses from the server, marks the one saved as current in the list, and on a
 * tap asks the server to switch to that house. Both requests post back to one handler, and what 0
 * or 1 tells the load reply from the switch reply. The tapped row waits in clickedIndex until the
 * switch reply arrives. Only a confirmed switch moves the mark, copies the house into
 * app.currentData, saves it through SessionStore, and then calls requestOpenDoor and
 * registerPushTags.
 */
package com.welbefen.smarthome.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Estate;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.List;

/*
 * Picks the current house. The server keeps the choice; the client keeps only the current one.
 * */
public class HouseTalkActivity extends Activity {
	private HeaderLayout titleBar;
	private ListView listView;
	private EstateListAdapter adapter;
	/**
	 * Set in onCreate before initListView, because the adapter is built with it.
	 */
	private HouseTalkActivity context;
	CustomProgress progressDialog;
	private MyApp app;
	private String housecode, estatecode;
	List<Estate>estates=new ArrayList<Estate>();
	/**
	 * selectedIndex is the row the adapter marks, and its 0 default marks the first row when
	 * nothing matches; clickedIndex holds a tapped row until the server replies.
	 */
	private int selectedIndex=0,clickedIndex=0;
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed first, so it closes whatever the reply holds.
			dismissProgress();
			switch (msg.what) {
			case 0:
				Respones rsp_estates = app.jsonParser.parseResponse((String)msg.obj,
						Estate[].class);
				if (rsp_estates.getStatus()) {
					Estate[] talks = (Estate[]) rsp_estates.getData();
					if (talks != null && talks.length > 0) {
						// With a single house, that house becomes current and is saved without
						// asking the server; selectedIndex stays 0.
						if(talks.length==1){
							estates.add(talks[0]);
							//the only house becomes the current one
							app.currentData.getUserMsg().setEstatecode(talks[0].getEstatecode());
							app.currentData.getUserMsg().setEstatename(talks[0].getEstatename());
							app.currentData.getUserMsg().setHousecode(talks[0].getHousecode());
							app.currentData.getUserMsg().setIsCdoor(talks[0].getIsCdoor());
							app.currentData.getUserMsg().setIsCtalk(talks[0].getIsCtalk());
							app.currentData.getUserMsg().setBuildName(talks[0].getBuildName());
							SessionStore.setCurrentDataJson(context, app.jsonParser.toJson(app.currentData));
						}else{
							for(int i=0;i<talks.length;i++){
								// A row matches only when both saved codes are non-null and equal.
								// For example, a saved estate E1 with house H2 and the rows
								// [E1/H1, E1/H2] give selectedIndex 1; a later match overwrites an
								// earlier one.
								if(estatecode!=null&&housecode!=null){
									if(estatecode.equals(talks[i].getEstatecode())&&housecode.equals(talks[i].getHousecode()))
										selectedIndex=i;
								}
								estates.add(talks[i]);
							}
						}
						selectItem(selectedIndex);
						refreshList();
					} else {
						// An empty list clears the saved codes and name and persists that, so no
						// house stays current.
						app.currentData.getUserMsg().setHousecode("");app.currentData.getUserMsg().setEstatecode("");app.currentData.getUserMsg().setEstatename("");
						SessionStore.setCurrentDataJson(context, app.jsonParser.toJson(app.currentData));
						showToast(getResources().getString(R.string.nodata));
					}

				} else {
					Toast.makeText(context, rsp_estates.getMsg(), Toast.LENGTH_SHORT).show();
					// A failed load empties the list shown.
					estates.clear();refreshList();
				}
				break;
			case 1:
				Respones rsp = app.jsonParser
						.parseResponse((String) msg.obj, String.class);
				if (rsp.getStatus()) {
                       // The mark moves only after the server accepts, so a refused switch leaves
                       // the previous row marked.
                       selectedIndex=clickedIndex;
                       selectItem(selectedIndex);refreshList();
                       //the chosen house goes into the current data, which is saved
                       app.currentData.getUserMsg().setEstatecode(estates.get(selectedIndex).getEstatecode());
                       app.currentData.getUserMsg().setHousecode(estates.get(selectedIndex).getHousecode());
                       app.currentData.getUserMsg().setIsCdoor(estates.get(selectedIndex).getIsCdoor());
                       app.currentData.getUserMsg().setEstatename(estates.get(selectedIndex).getEstatename());
                       app.currentData.getUserMsg().setIsCtalk(estates.get(selectedIndex).getIsCtalk());
                       app.currentData.getUserMsg().setBuildName(estates.get(selectedIndex).getBuildName());
                       SessionStore.setCurrentDataJson(context, app.jsonParser.toJson(app.currentData));
                       // These calls come after the new house has been saved.
                       app.requestOpenDoor();
                       app.registerPushTags();
				} else {
					showToast(rsp.getMsg());

				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_housetalk);
		context=this;
		initHeader();
       initListView();
       app=MyApp.getInstance();
       // The saved codes are read before the request is sent, so case 0 can find the matching row.
       housecode=app.currentData.getUserMsg().getHousecode();
       estatecode=app.currentData.getUserMsg().getEstatecode();
       loadEstates();
	}

	@Override
    protected void onStop() {
        super.onStop();
        // Closes a dialog that is still showing when the screen goes out of view before a reply
        // arrives.
        dismissProgress();
    }
	private void initHeader() {
		titleBar = findViewById(R.id.main_family_electronic_id);
		titleBar.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		titleBar.setDefaultTitle(getString(R.string.sz_dqydjzz));
		titleBar.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				null, new HeaderLayout.LeftClickListener() {
					@Override
					public void onClick() {
						finish();
					}
				});

	}
	
	private void initListView(){
		listView = findViewById(R.id.listView);
		adapter = new EstateListAdapter(context, estates);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				 // Stored before the request because both updateUserEstate and the case 1 reply
				 // read this row.
				 clickedIndex=position;
				updateUserEstate();
			}
		});
	}
	
	public void updateUserEstate() {
		showProgress(getResources().getString(R.string.qsh));
		String params = "username=" + app.currentData.getUsername();
		params += "&reqToken=" + app.currentData.getToken();
		params += "&estatecode=" + estates.get(clickedIndex).getEstatecode();
		params += "&housecode=" + estates.get(clickedIndex).getHousecode();
		// The 1 here pairs with case 1 in the handler, as the 0 in loadEstates pairs with case 0.
		new HttpPoster().enqueue(handler, "updateUserEstateMsg", params, 1);
	}
	
	public void loadEstates() {
		showProgress(getResources().getString(R.string.qsh));
		String params = "username=" + app.currentData.getUsername();
		params += "&reqToken=" + app.currentData.getToken();
		new HttpPoster().enqueue(handler,"showUserEstateMsgs", params, 0);
	}	
	
	/** Shows a progress dialog. **/
	public void showProgress(String msg) {
		// Each call replaces the field, so dismissProgress can close only the most recent dialog.
		progressDialog = CustomProgress.create(context, msg, false, null);
	}
	
	public void showToast(String msg) {
  		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  	}
	/** Closes the progress dialog. **/
	public void dismissProgress() {
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	}
	
	public void refreshList(){
		adapter.notifyDataSetChanged();
	}
	
	public void selectItem(int index){
		// Marks the row only; refreshList must follow so the list is redrawn.
		adapter.setSelectedIndex(index);
	 }
}
