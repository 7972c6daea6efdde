package com.welbefen.smarthome.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.activity.HouseInfoActivity;
import com.welbefen.smarthome.activity.HouseSetActivity;
import com.welbefen.smarthome.activity.JoinFamilyActivity;
import com.welbefen.smarthome.activity.SystemMessageActivity;
import com.welbefen.smarthome.adapter.FragmentListPagerAdapter;
import com.welbefen.smarthome.entity.FamilyStore;
import com.welbefen.smarthome.entity.T_CurrentData;
import com.welbefen.smarthome.myapp.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The house tab (house electric). Its pages are scenes, single control and arming; above them the current
 * family's name and the entries to house settings, create family, join family and system messages.
 */
public class HouseEleFragment extends Fragment implements View.OnClickListener {

	private MyApp app;
	private TextView familyNameText;
	private Button[] tabButtons;
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_house_ele, container, false);
		app = (MyApp) getActivity().getApplication();
		// The house screens index app.families; it is the list FamilyStore fills from showFamilyMess.
		app.families = FamilyStore.getInstance(app).getFamilyList();

		familyNameText = view.findViewById(R.id.tv_family_name);
		view.findViewById(R.id.btn_house_set).setOnClickListener(this);
		view.findViewById(R.id.btn_create_family).setOnClickListener(this);
		view.findViewById(R.id.btn_join_family).setOnClickListener(this);
		view.findViewById(R.id.btn_system_message).setOnClickListener(this);

		tabButtons = new Button[3];
		tabButtons[0] = view.findViewById(R.id.btn_scene_control);
		tabButtons[1] = view.findViewById(R.id.btn_single_control);
		tabButtons[2] = view.findViewById(R.id.btn_secure_zone);
		for (Button b : tabButtons) {
			b.setOnClickListener(this);
		}
		tabButtons[0].setSelected(true);

		// Pages are created in order and each of the first two takes app.resultHandler; the device
		// state pushes sent there are meant for SingleControlFragment, so it comes after the scenes.
		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(new SceneFragment());
		pages.add(new SingleControlFragment());
		pages.add(new SecureZoneFragment());
		viewPager = view.findViewById(R.id.vp_house_ele);
		viewPager.setOffscreenPageLimit(pages.size());
		viewPager.setAdapter(new FragmentListPagerAdapter(getChildFragmentManager(), pages));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabButtons.length; i++) {
					tabButtons[i].setSelected(i == position);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showFamilyName();
	}

	/**
	 * Reloads the family list (showFamilyMess) into FamilyStore, and so into app.families.
	 */
	public void loadMessages() {
		app.fetchFamilyMessages();
		showFamilyName();
	}

	private void showFamilyName() {
		T_CurrentData user = app.currentData.getUserMsg();
		familyNameText.setText(user == null ? "" : user.getFamilyName());
	}

	/**
	 * Index in app.families of the session's family; the first family when it is not there.
	 */
	private int currentFamilyIndex() {
		T_CurrentData user = app.currentData.getUserMsg();
		for (int i = 0; i < app.families.size(); i++) {
			if (user != null && app.families.get(i).getId() == user.getIdFamily()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_house_set:
			intent = new Intent(getActivity(), HouseSetActivity.class);
			intent.putExtra("house", currentFamilyIndex());
			startActivity(intent);
			break;
		case R.id.btn_create_family:
			intent = new Intent(getActivity(), HouseInfoActivity.class);
			intent.putExtra("isCreat", true);
			intent.putExtra("infoType", 0);
			startActivity(intent);
			break;
		case R.id.btn_join_family:
			startActivity(new Intent(getActivity(), JoinFamilyActivity.class));
			break;
		case R.id.btn_system_message:
			startActivity(new Intent(getActivity(), SystemMessageActivity.class));
			break;
		case R.id.btn_scene_control:
			viewPager.setCurrentItem(0);
			break;
		case R.id.btn_single_control:
			viewPager.setCurrentItem(1);
			break;
		case R.id.btn_secure_zone:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}
}
