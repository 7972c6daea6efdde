/*
 * Main home screen that shows the user's door-access buttons, an auto-scrolling ad banner and the
 * estate name, all driven by the current data held on the app object. Its HTTP requests and its
 * banner timer report back through one Handler keyed by message code: 0 parses user info, 1 parses
 * the ad list, 2 moves the banner pager. The door buttons are only usable when the user's isCdoor
 * flag equals 1. On each resume it looks for a pending "Calling" push payload or notification
 * extra and hands it to the call service when no call is active. Back must be pressed twice within
 * one second to finish.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.welbefen.call.util.CallStateHelper;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.called.MonitorActivity;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Advertisement;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.login.MloginActivity;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.push.PushPayload;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.JsonUtils;
import com.welbefen.smarthome.utlis.DebugLog;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.utlis.RequestLocationUtils;
import com.welbefen.smarthome.view.HeaderLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyMainActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and used as the Context for intents, prefs and new views, including from
	 * anonymous inner classes.
	 */
	private static MyMainActivity instance;
	private MyApp app;
	/**
	 * Banner pages, one per ad or a single default page; the adapter shows this list, so pages are
	 * only added before a notifyDataSetChanged call.
	 */
	List<View> bannerViews = new ArrayList<View>();
	private TextView passCardButton, qrCodeButton, clickOpenButton, qrCodeOpenButton, estateNameView;

	private SwipeRefreshLayout refreshLayout;
	private ViewPager bannerPager;
	private LinearLayout dotLayout;
	ViewListPagerAdapter bannerAdapter;
	List<T_Advertisement> advertisements = new ArrayList<T_Advertisement>();
	/**
	 * One Timer for banner auto-scroll; it is cancelled in onDestroy, and a cancelled Timer
	 * rejects further schedule calls.
	 */
	Timer bannerTimer = new Timer();
	/**
	 * Page last shown by auto-scroll; the timer task sets it to -1 at the last page so the next
	 * tick sends 0.
	 */
	int currentBannerIndex = 0;
	/**
	 * Set only by pull-to-refresh, so the success toast appears after a user refresh but not after
	 * the startup request.
	 */
	private boolean refreshRequested = false;
	private HeaderLayout headerLayout;
	List<ImageView> dotViews = new ArrayList<ImageView>();
	/**
	 * Milliseconds of the last Back press; starting at 0 makes the first press always fall outside
	 * the one-second window.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Single reused Toast, so quick messages replace its text instead of queueing behind each
	 * other.
	 */
	private Toast toast = null;

	/**
	 * Built on the main thread, so every message, including ticks posted from the Timer thread, is
	 * handled on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Respones res;
			switch (msg.what) {
				case 0:
					// Code 0 carries the user-info reply JSON, parsed into T_CurrentData.
					res = app.jsonParser.parseResponse((String) msg.obj, T_CurrentData.class);
					if (res.getStatus()) {
						if (res.getData() != null) {
							if (res.getData() != null)
								app.currentData.setUserMsg((T_CurrentData) res.getData());
							// Buttons are refreshed only after the new user data has been set.
							updateDoorButtons();
							// Persists the updated current data as JSON through SessionStore.
							SessionStore.setCurrentDataJson(instance,
									app.jsonParser.toJson(app.currentData));
							if (refreshRequested)
								showToast(getResources().getString(R.string.refresh));
						}
					} else {
						showToast(res.getMsg());
					}
					// Runs on success and on failure, so the refresh spinner always stops.
					refreshLayout.setRefreshing(false);
					break;
				case 1:
					//banner ads, or the saved ones when the request fails
					Respones advertRes = app.jsonParser.parseResponse((String) msg.obj, T_Advertisement[].class);
					T_Advertisement[] advs = null;
					if (advertRes.getStatus()) {
						advs = (T_Advertisement[]) advertRes.getData();
					} else {
						// On a failed request the list cached under the "banner" pref is parsed
						// instead.
						advs = (T_Advertisement[]) app.jsonParser.parseJson(PrefsUtils.getPrefString(instance, "banner"), T_Advertisement[].class);
					}
					// Example: three ads give three pages and three dots, and Glide loads each URL
					// into its page with ydj_top shown until it arrives.
					if (advs != null && advs.length > 0) {
						advertisements = Arrays.asList(advs);
						// Writes the list back to the "banner" pref so a later failed request can
						// fall back to it.
						PrefsUtils.putPrefString(instance, "banner", app.jsonParser.toJson(advertisements));
						createBannerViews(advertisements.size(), advertisements);
						createDots(advertisements.size());
						for (int i = 0; i < advertisements.size(); i++) {
							RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext()).load(advertisements.get(i).getUrl());
							requestBuilder.placeholder(R.mipmap.ydj_top);
							requestBuilder.into(getBannerView(i));
						}
					} else {
						// No ads from either source: one page showing the bundled ydj_top image.
						createBannerViews(1, null);
						createDots(1);
						RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext()).load(R.mipmap.ydj_top);
						requestBuilder.placeholder(R.mipmap.ydj_top);
						requestBuilder.into(getBannerView(0));
					}
					updateDotIndicator(0);
					// Auto-scroll only runs with two or more ads and a live activity; it first
					// fires after 3 s and then every 3 s.
					if (advertisements.size() > 1 && !isDestroyed()) {
						bannerTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Example with three ads: index 0 sends 1, then 2, then 2 is reset
								// to -1 and 0 is sent, so the pager wraps round.
								Message msg = new Message();
								msg.what = 2;
								if (currentBannerIndex == advertisements.size() - 1)
									currentBannerIndex = -1;
								msg.obj = currentBannerIndex + 1;
								handler.sendMessage(msg);
							}
						}, 3000, 3000);
					}
					break;
				case 2:
					// Saved so the next tick continues from this page.
					currentBannerIndex = (int) msg.obj;
					setBannerPage(currentBannerIndex, true);
					break;

			}
		}
	};

	/**
	 * Forwards an incoming "Calling" push to the call service, skipping everything when a call is
	 * already active.
	 */
	private void handleCallIntent() {
		DebugLog.log("MyMainActivity主界面一");
		DebugLog.log("MyMainActivity主界面一：" + PushPayload.alert);
		DebugLog.log("MyMainActivity主界面一：" + PushPayload.extra);
		boolean inCall = CallStateHelper.isInCall(getApplicationContext());
		if (!inCall) {
			DebugLog.log("云对讲开始");
			// The static push payload is checked first and needs both alert and extra non-empty.
			if (!PushPayload.alert.equals("") && !PushPayload.extra.equals("")) {
				DebugLog.log("云对讲开始===数据非空：" + PushPayload.alert);
				if (PushPayload.alert.equals("Calling")) {
					// A stopped service is started from the raw JSON; a running one is given the
					// extras parsed into a Map.
					boolean serviceRunning = KeepAliveService.isServiceRunning(getApplicationContext(), KeepAliveService.SERVICE_CLASS_NAME);
					if (!serviceRunning) {
						KeepAliveService.startServerFromJson(getApplicationContext(), PushPayload.alert, PushPayload.extra);
					} else {
						Map extra = JsonUtils.parseMap(PushPayload.extra);
						KeepAliveService.startServerFromMap(getApplicationContext(), extra);
					}
				}
				// Cleared so the next onResume does not restart the same call.
				PushPayload.alert = "";
				PushPayload.extra = "";
			} else {
				try {
					// Otherwise the call may arrive as the launching intent's notification extras.
					Intent intent = getIntent();
					String alert = intent.getStringExtra("notificationContent");
					if (alert != null && alert.equals("Calling")) {
						DebugLog.log("云对讲");
						boolean serviceRunning = KeepAliveService.isServiceRunning(getApplicationContext(), KeepAliveService.SERVICE_CLASS_NAME);
						if (!serviceRunning) {
							KeepAliveService.startServerFromJson(getApplicationContext(), intent.getStringExtra("notificationContent"), intent.getStringExtra("notificationExtras"));
						} else {
							Map extra = JsonUtils.parseMap(intent.getStringExtra("notificationExtras"));
							KeepAliveService.startServerFromMap(getApplicationContext(), extra);
						}
						// Removing the content extra stops the next onResume from repeating the
						// call.
						intent.removeExtra("notificationContent");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initViews() {
		passCardButton = findViewById(R.id.opendoor_fk_passcard);
		qrCodeButton = findViewById(R.id.tv_fk_qrcode);
		clickOpenButton = findViewById(R.id.opendoor_click_open);
		qrCodeOpenButton = findViewById(R.id.opendoor_qrcode_open);
		estateNameView = findViewById(R.id.tv_monitor);
		LinearLayout wlycLayout = findViewById(R.id.layout_wlyc);

		passCardButton.setOnClickListener(this);
		qrCodeButton.setOnClickListener(this);
		clickOpenButton.setOnClickListener(this);
		qrCodeOpenButton.setOnClickListener(this);
		estateNameView.setOnClickListener(this);

		bannerPager = findViewById(R.id.vp_banner);
		dotLayout = findViewById(R.id.layout_dot);
		bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the dot indicator on the page the user swiped to.
				if (position >= 0)
					updateDotIndicator(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		refreshLayout = findViewById(R.id.swip);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Makes the reply handler show the refresh toast.
				refreshRequested = true;
				requestUserInfo();
				// Buttons and estate name are redrawn from the data already held; the reply
				// redraws the buttons again when it arrives.
				updateDoorButtons();
				updateEstateName();
			}
		});

	}

	private void setWindowFlags() {
		// 5.0 and above get only a translucent navigation bar; 4.4 also gets a translucent status
		// bar and low-profile mode; older versions get no flags.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {//5.0
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {//4.4
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Paired with stopTimeService in onDestroy.
	 */
	private void startTimeService() {
		Intent intent = new Intent(MyMainActivity.this, TimeService.class);
		startService(intent);
	}

	private void stopTimeService() {
		Intent intent = new Intent(MyMainActivity.this, TimeService.class);
		stopService(intent);
	}

	/**
	 * All four door buttons take the selected state together, true only when isCdoor equals 1.
	 */
	public void updateDoorButtons() {
		if (app.currentData.getUserMsg().getIsCdoor() == 1) {
			passCardButton.setSelected(true);
			qrCodeButton.setSelected(true);
			clickOpenButton.setSelected(true);
			qrCodeOpenButton.setSelected(true);
		} else {
			passCardButton.setSelected(false);
			qrCodeButton.setSelected(false);
			clickOpenButton.setSelected(false);
			qrCodeOpenButton.setSelected(false);
		}
	}


	@Override
	public void onClick(View v) {
		// Every click handled here needs isCdoor equal to 1; any other value only shows the
		// permission toast.
		if (app.currentData.getUserMsg().getIsCdoor() != 1) {
			showToast(getResources().getString(R.string.permission));
			return;
		}
		switch (v.getId()) {
			case R.id.opendoor_fk_passcard://make a temporary pass code
				Intent intent = new Intent(instance, QrCodeProduceActivity.class);
				// Same target activity as the QR button below; the isQRorTemPass extra, 1 here and
				// 2 there, selects the code type.
				intent.putExtra("isQRorTemPass", 1);
				startActivity(intent);
				break;
			case R.id.tv_fk_qrcode://make a QR pass code
				Intent intent2 = new Intent(instance, QrCodeProduceActivity.class);
				intent2.putExtra("isQRorTemPass", 2);
				startActivity(intent2);
				break;
			case R.id.opendoor_click_open://open the door
				// Opening the door goes through RequestLocationUtils with this activity.
				RequestLocationUtils.getUserLocation(instance);
				break;
			case R.id.opendoor_qrcode_open://open the door with this phone's QR code
				Intent intent3 = new Intent(instance, QRCodeActivity.class);
				startActivity(intent3);
				break;
			case R.id.tv_monitor:
				Intent intent4 = new Intent(instance, MonitorActivity.class);
				//door monitor; a 14-digit house number gets its last four digits zeroed
				String houseNo = app.currentData.getUserMsg().getEstatecode() + app.currentData.getUserMsg().getHousecode();
				// Example: "12345678901234" becomes "12345678900000"; strings of any other length
				// pass unchanged.
				if(houseNo.length()==14) {
					houseNo = houseNo.substring(0, 10) + "0000";
				}
				intent4.putExtra("houseNo", houseNo);
				// The host comes from the welbefen.host system property, with a built-in default
				// when unset.
				intent4.putExtra("address", "http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8086/proxyserver/ProxyServlet");
				intent4.putExtra("title", getString(R.string.monitor));
				startActivity(intent4);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Call configuration is set up first, with the same proxy URL the monitor screen receives.
		com.welbefen.call.util.CallConfig.init(getApplicationContext(), false,"http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8086/proxyserver/ProxyServlet");

		// instance and app must be set before any helper below, since they all read them.
		instance = MyMainActivity.this;
		app = MyApp.getInstance();
		// Loads the saved current data into the app object so the buttons and requests below have
		// it.
		app.currentData = SessionStore.getCurrentData(instance);
		app.isInitialized = true;

		Intent intent = getIntent();
		// Without an islogined true extra, the app's requestOpenDoor is called after the user-info
		// request.
		Boolean isLogined = intent.getBooleanExtra("islogined", false);

		initHeader(getResources().getString(R.string.sy_tab_talk));

		setWindowFlags();
		initViews();
		startTimeService();
		requestUserInfo();
		if (!isLogined)
			app.requestOpenDoor();
		// The adapter must exist before loadAdvertisements, because createBannerViews calls
		// notifyDataSetChanged on it.
		bannerAdapter = new ViewListPagerAdapter(bannerViews);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setCurrentItem(0, true);

		updateDoorButtons();
		loadAdvertisements();
		updateEstateName();
	}

	@Override
	protected void onDestroy() {
		DebugLog.log("极光==云对讲开始onDestroy");
		stopTimeService();
		// Stops auto-scroll ticks once the activity is destroyed.
		bannerTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press 800 ms after the previous one finishes with result code 2; a press
			// after 1500 ms shows the hint again and restarts the window.
			if ((System.currentTimeMillis() - lastBackPressTime) > 1000) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.press_exit), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				setResult(2);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.log("MyMainActivity云对讲开始onNewIntent");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("云对讲开始onResume");
		this.handleCallIntent();
		updateEstateName();
		updateDoorButtons();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops queued messages, so replies and banner ticks still pending at stop are discarded.
		handler.removeCallbacksAndMessages(null);
	}

	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(),
					text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Shows dot2 at the given position and dot1 everywhere else; with no dots it does nothing.
	 */
	public void updateDotIndicator(int position) {
		if (dotViews.size() <= 0)
			return;
		if (position > dotViews.size())
			return;
		for (int i = 0; i < dotViews.size(); i++)
			if (i == position)
				dotViews.get(position).setImageResource(R.mipmap.dot2);
			else
				dotViews.get(i).setImageResource(R.mipmap.dot1);
	}

	/**
	 * The trailing 1 is the message code case 1 of the handler handles.
	 */
	public void loadAdvertisements() {
		new HttpPoster().enqueue(handler, "getAdvertis", "", 1);
	}


	/**
	 * The right header button opens the pass record list and the left one opens the user settings
	 * screen.
	 */
	public void initHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setRightButton(R.mipmap.ykm_title_left, "", new HeaderLayout.RightClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, PassCardRecord.class);
				startActivity(intent);
			}
		});
		headerLayout.setLeftButton(R.mipmap.ico_setting, "", new HeaderLayout.LeftClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(instance, MuserActivity.class);
				startActivity(intent);
			}
		});
	}


	/**
	 * The index must be below bannerViews.size(); each page is inflated from viewpager_item_banner
	 * with an iv_banner image.
	 */
	public ImageView getBannerView(int index) {
		return bannerViews.get(index).findViewById(R.id.iv_banner);
	}

	/**
	 * With a token the form body reads, for example,
	 * "username=u&reqToken=t&version=1.0&phonetype=2"; with a null or empty token the login screen
	 * opens instead, flagged as a re-login.
	 */
	public void requestUserInfo() {
		String token = app.currentData.getToken();
		if (token != null && !"".equals(token)) {
			String usernamePara = "username=" + app.currentData.getUsername();
			String tokenPara = "&reqToken=" + token;
			String vesionPara = "&version=" + app.getVersionName();
			new HttpPoster().sendWithBody(handler, "returnUserMsg", usernamePara + tokenPara + vesionPara + "&phonetype=2");
		} else {
			Intent intent = new Intent(getApplicationContext(), MloginActivity.class);
				intent.putExtra("isReLogin", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			instance.startActivity(intent);
		}
	}

	/**
	 * Hides the view when the estate name is null or empty; otherwise shows the estate name
	 * followed directly by the building name.
	 */
	void updateEstateName() {
		if (null != app.currentData) {
			String estateName = app.currentData.getUserMsg().getEstatename();
			if (estateName == null || "".equals(estateName)) {
				estateNameView.setVisibility(View.GONE);
			} else {
				String buildName = app.currentData.getUserMsg().getBuildName();
				estateNameView.setText(estateName + buildName);
			}
		}
	}

	public void setBannerPage(int index, boolean smoothScroll) {
		bannerPager.setCurrentItem(index, smoothScroll);
	}

	/**
	 * Appends size dots after any already present; a size of 0 adds none.
	 */
	public void createDots(int size) {
		if (size < 0)
			return;
		for (int i = 0; i < size; i++) {
			ImageView dot = new ImageView(instance);
			dot.setPadding(2, 0, 2, 0);
			dot.setImageResource(R.mipmap.dot1);
			dotLayout.addView(dot);
			dotViews.add(dot);
		}
	}

	/**
	 * Appends size inflated pages to bannerViews; the ad list only decides which click listener
	 * each page gets.
	 */
	public void createBannerViews(int size, final List<T_Advertisement> advertisements) {
		if (size < 0)
			return;
		for (int i = 0; i < size; i++) {
			final View pageView = getLayoutInflater().inflate(R.layout.viewpager_item_banner, null);
			if (advertisements != null && advertisements.size() > 0) {
				pageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				pageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}

			bannerViews.add(pageView);
		}
		// Tells the pager that pages were added so it can show them.
		bannerAdapter.notifyDataSetChanged();
	}

}
