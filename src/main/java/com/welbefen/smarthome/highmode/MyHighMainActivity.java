/*
 * Hosts the main screen as a four-page ViewPager tied to four tab buttons, keeping the tab
 * highlight, the pager position and per-page refreshes in step. On creation it loads the stored
 * session into the app singleton, starts TimeService (stopped again in onDestroy) and requests the
 * user's details, or opens the login screen when the session has no token. The server reply
 * arrives on handler, which stores the returned user data, refreshes the door page when it is
 * showing and saves the session back. Each resume looks for a pending incoming call in the static
 * push payload or the launching intent and hands it to KeepAliveService when CallStateHelper
 * reports no call in progress.
 */
package com.welbefen.smarthome.highmode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.welbefen.call.util.CallStateHelper;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.FragmentListPagerAdapter;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.fragment.CloudTalkFragment;
import com.welbefen.smarthome.fragment.HouseEleFragment;
import com.welbefen.smarthome.fragment.OpenDoorFragment;
import com.welbefen.smarthome.fragment.UserFragment;
import com.welbefen.smarthome.http.JsonResponseParser;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.main.TimeService;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.push.PushPayload;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyHighMainActivity extends FragmentActivity {

	private ViewPager viewPager;
	private FragmentManager fragmentManager ;
	/**
	 * Set in onCreate and used as the context for the login jump and the session write in handler;
	 * it holds the most recently created instance.
	 */
	private static MyHighMainActivity instance;
	private Button[] tabButtons;
	private List<Fragment> fragments;
	private FragmentListPagerAdapter pagerAdapter;
	/**
	 * Index of the highlighted tab; it starts at 0 to match the button selected in initViews and
	 * is changed only by the page listener.
	 */
	private int currentTab;
	/**
	 * Written only by onTabSelect; a click on a view with none of the four ids leaves the previous
	 * value in place.
	 */
	private int targetTab;
	private OpenDoorFragment openDoorFragment;
	private CloudTalkFragment talkFragment;
	private HouseEleFragment electricityFragment;
	private UserFragment userFragment;
	private MyApp myApp;
	/**
	 * Time of the last back press that showed the exit hint; a second press within 1000 ms of it
	 * finishes the activity.
	 */
	private long lastBackPressedTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myhighmain);
		instance = this;
		myApp = MyApp.getInstance();
		// The session must be in place before loadUserInfo below, which reads the token and
		// username from it.
		myApp.currentData = SessionStore.getCurrentData(instance);
		myApp.isInitialized = true;

		// True only when the login screen opens this after a successful login; in every other
		// case, such as a stored token letting login skip ahead, a door-open request is made.
		Boolean islogined = getIntent().getBooleanExtra("islogined",false);

		initViews();
		startTimeService();

		loadUserInfo();
		if (!islogined){
			myApp.requestOpenDoor();
		}
	}

	private void initViews() {
		openDoorFragment = new OpenDoorFragment();
		talkFragment = new CloudTalkFragment();
		electricityFragment = new HouseEleFragment();
		userFragment = new UserFragment();
		
		// The list order fixes each page's index, OpenDoorFragment 0, CloudTalkFragment 1,
		// HouseEleFragment 2, UserFragment 3, and tabButtons and onTabSelect use the same indices.
		fragments = new ArrayList<Fragment>();
		fragments.add(openDoorFragment);
		fragments.add(talkFragment);
		fragments.add(electricityFragment);
		fragments.add(userFragment);

		tabButtons = new Button[4];

		tabButtons[0] = findViewById(R.id.btn_opendoor);
		tabButtons[1] = findViewById(R.id.btn_talk);
		tabButtons[2] = findViewById(R.id.btn_ele);
		tabButtons[3] = findViewById(R.id.btn_user);

		// Matches currentTab's initial value 0 so the first tab is highlighted before any page
		// change.
		tabButtons[0].setSelected(true);

		viewPager = findViewById(R.id.viewpager);
		fragmentManager= getSupportFragmentManager();
		
		pagerAdapter = new FragmentListPagerAdapter(fragmentManager, fragments);
		
		// A limit of 4 is more than the 3 other pages, so every page is kept alive while the user
		// moves between tabs.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The old highlight is cleared before currentTab moves; e.g. going from page 1 to
				// 2 deselects tabButtons[1], selects tabButtons[2] and asks the electricity page
				// to reload its messages.
				tabButtons[currentTab].setSelected(false);
				tabButtons[position].setSelected(true);
				currentTab = position;
				
				if (position == 2){
					electricityFragment.loadMessages();
				}
				if (position == 3){
                    userFragment.updateUserInfo(myApp.currentData);
                }
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
		});
	}


	private void startTimeService() {
		Intent service = new Intent(this, TimeService.class);
		startService(service);
	}

	private void stopTimeService() {
		Intent service = new Intent(this, TimeService.class);
		stopService(service);
	}
	
	 /**
	  * Back is handled in two presses and always consumed: a press more than 1000 ms after the
	  * recorded one only shows a hint and records its time, e.g. presses at 5000 and 5600 ms
	  * finish with result 2, which makes the login screen finish too.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastBackPressedTime) > 1000) {
                Toast toast = Toast.makeText(MyHighMainActivity.this, getResources().getString(R.string.press_exit), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                lastBackPressedTime = System.currentTimeMillis();
            } else {
                setResult(2);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onDestroy() {
		DebugLog.log("极光==MyHighMainActivity云对讲开始onDestroy");
		stopTimeService();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // A result code of 1 from any child screen triggers a fresh user-info request.
		 if(resultCode == 1) {
			 loadUserInfo();
         }
	}



	/**
	 * Maps the clicked button's id to a page index and only moves the pager; the page listener
	 * then updates the highlight and currentTab.
	 */
	public void onTabSelect(View view) {
		switch (view.getId()) {
		case R.id.btn_opendoor:
			targetTab = 0;
			break;
		case R.id.btn_talk:
			targetTab = 1;
			break;
		case R.id.btn_ele:
			targetTab = 2;
			break;
		case R.id.btn_user:
			targetTab = 3;
			break;
		}
		// Skips setCurrentItem when the requested tab is already shown.
		if (currentTab != targetTab) {
			viewPager.setCurrentItem(targetTab, true);
		}

	}

	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("云对讲开始onResume");
		// Runs on every resume, not only on creation, so a call waiting in the payload or the
		// intent is handled whenever the screen returns to the front.
		handleCloudCall();
	}

	// Starts an incoming intercom call from a pending push payload or from the launching intent.
	private void handleCloudCall() {
		DebugLog.log("MyMainActivity主界面二");
		// While a call is in progress nothing is dispatched and neither the payload nor the intent
		// is cleared, so a later resume can still pick them up.
		if (!CallStateHelper.isInCall(getApplicationContext())) {
			DebugLog.log("云对讲开始");
			
				// The static push payload takes priority over the launching intent. The intent's
				// call is removed once dispatched, so a later resume does not dispatch it again.
				if (!PushPayload.alert.equals("") && !PushPayload.extra.equals("")) {
					DebugLog.log("云对讲开始===数据非空："+PushPayload.alert);
					// Only the alert value "Calling" starts a call; any other non-empty payload is
					// simply cleared below.
					if (PushPayload.alert.equals("Calling")) {
						// If the keep-alive service is not running it is started with the raw JSON
						// extras; if it is, the extras are parsed into a map and passed on
						// instead.
						if (!KeepAliveService.isServiceRunning(getApplicationContext(), KeepAliveService.SERVICE_CLASS_NAME)) {
							KeepAliveService.startServerFromJson(getApplicationContext(), PushPayload.alert, PushPayload.extra);
						} else {
							Map<String, String> extras = JsonUtils.parseMap(PushPayload.extra);
							KeepAliveService.startServerFromMap(getApplicationContext(), extras);
						}
					}
					PushPayload.alert = "";
					PushPayload.extra = "";
				}else{
					// Any exception while reading or dispatching the intent's call is printed and
					// otherwise ignored.
					try {
					Intent intent = getIntent();
					String notificationContent = intent.getStringExtra("notificationContent");
					DebugLog.log("云对讲开始==="+notificationContent);
					if (notificationContent != null) {
						if (notificationContent.equals("Calling")) {
							DebugLog.log("云对讲");
							if (!KeepAliveService.isServiceRunning(getApplicationContext(), KeepAliveService.SERVICE_CLASS_NAME)) {
								KeepAliveService.startServerFromJson(getApplicationContext(), intent.getStringExtra("notificationContent"),
										intent.getStringExtra("notificationExtras"));
							} else {
								Map<String, String> extra = JsonUtils.parseMap(intent.getStringExtra("notificationExtras"));
								KeepAliveService.startServerFromMap(getApplicationContext(), extra);
							}
						}
						// Only notificationContent is removed, and for any non-null value, not
						// just "Calling"; notificationExtras stays on the intent.
						intent.removeExtra("notificationContent");
					}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
		}
	}

	/**
	 * With a null or empty token it opens the login screen with isReLogin set, which
	 * MloginActivity reads in onNewIntent to offer a re-login dialog.
	 */
	public void loadUserInfo(){
		String token = myApp.currentData.getToken();
		if (token==null||"".equals(token)){
			Intent intent = new Intent(getApplicationContext(), MloginActivity.class);
			intent.putExtra("isReLogin", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			instance.startActivity(intent);
		}else{
			// E.g. user 123 with token abc gives username=123&reqToken=abc&version=<version
			// name>&phonetype=2, posted to returnUserMess with the reply delivered to handler.
			String params = "username="+myApp.currentData.getUsername();
			String token_s = "&reqToken="+token;
			String version = "&version="+myApp.getVersionName();
			String phoneStyle = "&phonetype=2";
			params = params+token_s+version+phoneStyle;
			HttpPoster p=new HttpPoster();
			p.sendWithBody(handler, "returnUserMess", params);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops replies already queued on handler when the screen stops; replies posted after this
		// are still handled.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * For what 0 with a true status and data, it copies the returned user fields into the session,
	 * fetches family messages, refreshes the door page if it is the current tab and saves the
	 * session JSON; a false status shows the server's message, and other what values are ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			JsonResponseParser jsonParser = myApp.jsonParser;

			Respones res = jsonParser.decodeResponse((String) msg.obj,T_CurrentData.class);
			if (msg.what == 0) {
				if (res.getStatus()) {
					if (res.getData() != null) {
						if ( res.getData() != null) {
							myApp.currentData.setUserMsg((T_CurrentData) res.getData());
							myApp.fetchFamilyMessages();
						}
						if (currentTab==0){
							openDoorFragment.updateSelectedState();
						}
						SessionStore.setCurrentDataJson(instance,jsonParser.toJson(myApp.currentData));
					}
				} else {
					showToast(res.getMsg());
				}
			}
		}
	};

	/**
	 * Created on first use and then reused, so later calls only change its text and show it again.
	 */
	private Toast toast ;
	private void showToast(String text)
	{
		if(toast == null)
		{
			toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else
		{
			toast.setText(text);
		}
		toast.show();
	}
}
