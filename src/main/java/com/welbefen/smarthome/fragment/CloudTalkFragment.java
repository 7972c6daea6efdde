/*
 * Shows the current house in an expandable list, and tapping any child row opens the monitor
 * screen. openMonitor reads MyApp's current data again when the row is tapped, so it uses the same
 * house the list shows after onResume.
 */
package com.welbefen.smarthome.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welbefen.called.MonitorActivity;
import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.MonitorAdapter;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.myapp.MyApp;

/**
 * Cloud-talk tab of the high mode: the door of the current house, which opens the monitor as the
 * normal main screen's monitor entry does.
 */
public class CloudTalkFragment extends Fragment {
	private ExpandableListView monitorList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_talk, container, false);
		monitorList = view.findViewById(R.id.elv_monitor);
		monitorList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				openMonitor();
				// Returning true marks the click as handled.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// the current house may have changed meanwhile
		MonitorAdapter adapter = new MonitorAdapter(getActivity(), MyApp.getInstance().currentData.getUserMsg());
		monitorList.setAdapter(adapter);
		// Only the first group is expanded, and only when the adapter has one.
		if (adapter.getGroupCount() > 0) {
			monitorList.expandGroup(0);
		}
	}

	private void openMonitor() {
		T_CurrentData house = MyApp.getInstance().currentData.getUserMsg();
		// Only an isCdoor value of exactly 1 opens the monitor; any other value shows the
		// permission message.
		if (house.getIsCdoor() != 1) {
			Toast.makeText(getActivity(), R.string.permission, Toast.LENGTH_SHORT).show();
			return;
		}
		String houseNo = house.getEstatecode() + house.getHousecode();
		// A 14-character number keeps its first 10 characters and ends in four zeros, so
		// 12345678901234 becomes 12345678900000; numbers of any other length pass unchanged.
		if (houseNo.length() == 14) {
			houseNo = houseNo.substring(0, 10) + "0000";
		}
		Intent intent = new Intent(getActivity(), MonitorActivity.class);
		intent.putExtra("houseNo", houseNo);
		intent.putExtra("address", "http://" + System.getProperty("welbefen.host", "203.0.113.10") + ":8086/proxyserver/ProxyServlet");
		intent.putExtra("title", getString(R.string.monitor));
		startActivity(intent);
	}
}
