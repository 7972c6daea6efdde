/*
 * Lists the user's families and lets the user switch the current one. loadFamilies fetches them
 * with message code 0, and the handler fills the adapter, marking the family that matches the
 * session's current id. Tapping a row records it as pending, and updateFamily sends the switch
 * with code 1. Only when the server confirms does the pending index become the selected one. The
 * new id and name are then written to app.currentData and saved through SessionStore.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.FamilyAdapter;
import com.welbefen.smarthome.entity.T_Family;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.myapp.SessionStore;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.HeaderLayout.HeaderStyle;
import com.welbefen.smarthome.view.HeaderLayout.LeftClickListener;

import java.util.ArrayList;
import java.util.List;

public class FamilyElectrinicActivity extends Activity implements
		OnItemClickListener {
	private FamilyElectrinicActivity self;

	private HeaderLayout headerLayout;
	private ListView listView;
	private FamilyAdapter adapter;

	List<T_Family> families = new ArrayList<T_Family>();

	private MyApp app;
	private CustomProgress progressDialog;

	/**
	 * currentFamilyId is the session's family when the screen opened; selectedIndex is the
	 * highlighted row and pendingIndex the row whose switch request was last sent.
	 */
	private int currentFamilyId, selectedIndex = 0, pendingIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_familyelectronic);

		app = MyApp.getInstance();
		self = this;
		currentFamilyId = app.currentData.getUserMsg().getIdFamily();
		initHeader();

		listView = findViewById(R.id.listView);
		adapter = new FamilyAdapter(this, families);
		listView.setAdapter(adapter);
		loadFamilies();
	}


	@Override
	protected void onDestroy() {
		finish();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both message codes come from requests that opened a progress dialog, so it is closed
			// first.
			dismissProgress();
			switch (msg.what) {
			// the user's families
			case 0:
				Respones<T_Family[]> response = app.jsonParser.parseResponse(
						(String) msg.obj, T_Family[].class);
				if (response.getStatus()) {
					T_Family[] loaded = response.getData();
					if (loaded != null && loaded.length > 0) {
						// A single family is adopted as current at once and saved in the session.
						// It is also sent to the server through updateFamily, which uses
						// pendingIndex 0, the position of that one family.
						if (loaded.length == 1) {
							app.currentData.getUserMsg().setIdFamily(
									loaded[0].getIdFamily());
							app.currentData.getUserMsg().setFamilyName(
									loaded[0].getFamilyName());
							families.add(loaded[0]);
							SessionStore.saveCurrentData(self,
									app.currentData);
							updateFamily();
						} else {
							for (int i = 0; i < loaded.length; i++) {
								// If no family matches the current id, selectedIndex keeps its
								// initial 0 and the first row is highlighted.
								if (currentFamilyId == loaded[i].getIdFamily()) {
									selectedIndex = i;
								}
								families.add(loaded[i]);
							}
						}
						adapter.setSelectedIndex(selectedIndex);
						adapter.notifyDataSetChanged();
					} else {
						// With no families, the session's current family is reset to id 0 and an
						// empty name.
						app.currentData.getUserMsg().setIdFamily(0);
						app.currentData.getUserMsg().setFamilyName("");
						SessionStore.saveCurrentData(self,
								app.currentData);
						Toast.makeText(self,
								getResources().getString(R.string.nodata),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(self, response.getMsg(), Toast.LENGTH_SHORT)
							.show();
					families.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			// current family switched
			case 1:
				Respones<String> switchResponse = app.jsonParser.parseResponse(
						(String) msg.obj, String.class);
				if (switchResponse.getStatus()) {
					// The pending choice is committed only after success; on failure the highlight
					// stays on the previous family. For example, tapping row 2 while row 0 is
					// selected keeps row 0 highlighted until code 1 reports success.
					selectedIndex = pendingIndex;
					adapter.setSelectedIndex(selectedIndex);
					adapter.notifyDataSetChanged();
					// saved in the session
					app.currentData.getUserMsg().setIdFamily(
							families.get(selectedIndex).getIdFamily());
					app.currentData.getUserMsg().setFamilyName(
							families.get(selectedIndex).getFamilyName());
					SessionStore.saveCurrentData(self,
							app.currentData);

				} else {
					Toast.makeText(self, switchResponse.getMsg(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		pendingIndex = position;
		updateFamily();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The click listener is attached here rather than in onCreate, so taps are accepted only
		// once the activity is resumed.
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes any dialog left open when the screen leaves view; the request may still finish
		// and reach the handler later.
		dismissProgress();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void initHeader() {
		headerLayout = findViewById(R.id.main_family_electronic_id);
		headerLayout.setStyle(HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setDefaultTitle(getString(R.string.st_dqxq));
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector,
				null, new LeftClickListener() {
					@Override
					public void onClick() {
						FamilyElectrinicActivity.this.finish();
					}
				});
	}

	public void updateFamily() {
		progressDialog = CustomProgress.create(self, getResources()
				.getString(R.string.qsh), false, null);
		final String param1 = "username=" + app.currentData.getUsername();
		final String param2 = "&reqToken=" + app.currentData.getToken();
		// pendingIndex must index a loaded row; both callers set it from an existing position.
		final String param3 = "&idFamily="
				+ families.get(pendingIndex).getIdFamily();
		new HttpPoster().enqueue(handler, "updateUserFamilyMsg",
				param1 + param2 + param3, 1);
	}

	/**
	 * Loads all the user's families.
	 */
	public void loadFamilies() {
		progressDialog = CustomProgress.create(self, getResources()
				.getString(R.string.qsh), false, null);
		final String param1 = "username=" + app.currentData.getUsername();
		final String param2 = "&reqToken=" + app.currentData.getToken();
		new HttpPoster().enqueue(handler, "showUserAllFamily", param1 + param2,
				0);
	}
}
