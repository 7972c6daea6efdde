/*
 * Lists the house's zones and lets the user add, rename and delete them on the server. The estate
 * and house codes of the current user pick the house. requestDefenceList, addDefence and the
 * delete dialog each post a request through HttpPoster, and the shared handler switches on
 * msg.what 0, 1 or 2 to apply the reply to fangQuList, the SectorAdapter and the addDialog number
 * picker. fangQuList is the single list shared by the adapter, the delete dialog and the handler,
 * so every change goes through it and is followed by an adapter refresh. Renaming happens in
 * ChangeSectorNameActivity and comes back through onActivityResult.
 */
package com.welbefen.smarthome.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.adapter.SectorAdapter;
import com.welbefen.smarthome.entity.FangQu;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.MyDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SectorActivity extends MbaseActivity {
	private MyApp myApp;
	private SectorActivity activity;
	private ListView listView;
	private SectorAdapter adapter;
	private HeaderLayout headerLayout;
	List<FangQu> fangQuList = new ArrayList<FangQu>();
	private CustomProgress progressDialog;
	private Button addButton;
	private MyDialog addDialog;
	/* row whose name is being changed */
	private int clickedPosition;
	String houseCode = "";
	String estateCode = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 with a "name" extra renames the row at clickedPosition. The request code
		// is not checked, and any other result code leaves the list alone.
		if (resultCode == 1) {
			String defenceName = data.getStringExtra("name");
			fangQuList.get(clickedPosition).setNameDefence(defenceName);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and the estate and house codes are set before super.onCreate. Nothing in this
		// class calls initViews, initData or initListeners, which override MbaseActivity.
		setContentView(R.layout.activity_sector);
		activity = this;
		myApp = (MyApp) getApplication();
		estateCode = myApp.currentData.getUserMsg().getEstatecode();
		houseCode = myApp.currentData.getUserMsg().getHousecode();
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void initViews() {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(getString(R.string.fqsz));
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "", new HeaderLayout.LeftClickListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
		// The right header button deletes, after a confirm dialog, every row whose isSelect flag
		// is set.
		headerLayout.setRightButton(R.mipmap.ico_delect, "", new HeaderLayout.RightClickListener() {

			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);
				alertDialog.setTitle("" + getResources().getString(R.string.deletfq));
				alertDialog.setMessage("" + getResources().getString(R.string.deletfqmsg));
				alertDialog.setPositiveButton("" + getResources().getString(R.string.xtxx_del_yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuilder sb = new StringBuilder();
						// Unlike the add and list requests, this body is JSON, for example
						// {"req_token":"T","username":"U","numDefences":…,"estatecode":"E","housecode":"H"}.
						// numDefences holds the selected numbers unquoted, and the codes are read
						// fresh from currentData rather than from the cached fields.
						sb.append("{\"req_token\":\"" + myApp.currentData.getToken());
						sb.append("\",\"username\":\"" + myApp.currentData.getUsername());
						List<Integer> numbers = new ArrayList<Integer>();
						// When no row is selected, the request still goes out with an empty
						// numbers list.
						for (int i = 0; i < fangQuList.size(); i++) {
							if (fangQuList.get(i).getIsSelect()) {
								numbers.add(fangQuList.get(i).getNumDefence());
							}
						}
						sb.append("\",\"numDefences\":" + myApp.jsonParser.toJson(numbers));
						sb.append(",\"estatecode\":\"" + myApp.currentData.getUserMsg().getEstatecode());
						sb.append("\",\"housecode\":\"" + myApp.currentData.getUserMsg().getHousecode() + "\"}");
						progressDialog = CustomProgress.create(activity, getString(R.string.qsh), false, null);
						// Code 1 is the same number as the handler case that applies the delete
						// reply.
						new HttpPoster().enqueue(handler, "deleteDefences", sb.toString(), 1);
					}
				});
				alertDialog.setNegativeButton("" + getResources().getString(R.string.xtxx_del_no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();

			}
		});
	}

	/**
	 * Adds a zone on the server.
	 * 
	 * @param number
	 *            zone number
	 * @param name
	 *            zone name
	 */
	private void addDefence(int number, String name) {
		StringBuilder sb = new StringBuilder();
		// Form-encoded, with the name appended exactly as typed, for example
		// ...&defenceName=Hall&numDefence=9.
		sb.append("username=" + myApp.currentData.getUsername());
		sb.append("&reqToken=" + myApp.currentData.getToken());
		sb.append("&estatecode=" + estateCode);
		sb.append("&housecode=" + houseCode);
		sb.append("&defenceName=" + name);
		sb.append("&numDefence=" + number);
		// A dialog of its own: requestDefenceList creates none when the estate or house code is missing.
		progressDialog = CustomProgress.create(activity, getString(R.string.qsh), false, null);
		new HttpPoster().enqueue(handler, "addDefence", sb.toString(), 2);
	}

	/**
	 * Loads the zone list.
	 */
	private void requestDefenceList(int reqCode) {
		// A null or empty code stops here with a toast, so no dialog opens and the list stays
		// empty.
		if (estateCode == null || "".equals(estateCode) || houseCode == null || "".equals(houseCode)) {
			Toast.makeText(activity, getResources().getString(R.string.xzydjzz), Toast.LENGTH_SHORT).show();
			return;
		}
		StringBuilder sb1 = new StringBuilder();
		sb1.append("username=" + myApp.currentData.getUsername());
		sb1.append("&reqToken=" + myApp.currentData.getToken());
		StringBuilder sb2 = new StringBuilder();
		sb2.append("&estatecode=" + estateCode);
		sb2.append("&housecode=" + houseCode);
		StringBuilder sb3 = new StringBuilder();
		// reqCode serves both as the state field and as the code passed to enqueue. initListeners
		// passes 0, which the handler's case 0 reads.
		sb3.append("&state=" + reqCode);
		progressDialog = CustomProgress.create(activity, getString(R.string.qsh), false, null);
		new HttpPoster().enqueue(handler, "getDefenceList", sb1.toString() + sb2.toString() + sb3.toString(), reqCode);
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// zone list
			case 0:
				dismissProgress();
				Respones<FangQu[]> listResponse = myApp.jsonParser.parseResponse((String) msg.obj, FangQu[].class);
				if (listResponse.getStatus()) {
					// Clearing first makes a reload replace the rows rather than append to them.
					// Each loaded zone's number is passed to removeNumber on the add dialog.
					fangQuList.clear();
					FangQu[] zones = listResponse.getData();
					if (zones != null && zones.length > 0) {
						for (int i = 0; i < zones.length; i++) {
							fangQuList.add(zones[i]);
							addDialog.removeNumber(zones[i].getNumDefence());
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(activity, listResponse.getMsg(), Toast.LENGTH_SHORT).show();
				}

				break;
			// zones deleted
			case 1:
				dismissProgress();
				Respones<String> deleteResponse = myApp.jsonParser.parseResponse((String) msg.obj, String.class);
				Toast.makeText(activity, deleteResponse.getMsg(), Toast.LENGTH_SHORT).show();
				if (deleteResponse.getStatus()) {
					// The selected zones leave the list, and their numbers can be added again.
					Iterator<FangQu> fqIterator = fangQuList.iterator();
					while (fqIterator.hasNext()) {
						FangQu item = fqIterator.next();
						if (item.getIsSelect()) {
							addDialog.addNumber(item.getNumDefence());
							fqIterator.remove();
						}
					}
				}
				// The dialog refresh and the adapter reset run even when the delete reply reports
				// failure; in that case fangQuList is unchanged.
				addDialog.refresh();
				adapter.setSectors(fangQuList);
				break;
			// zone added
			case 2:
				// This is the only case that shows the toast before dismissing the progress
				// dialog. The name and number are read back from addDialog when the reply arrives,
				// after the confirm listener has already cancelled the dialog.
				Respones<Integer> addResponse = myApp.jsonParser.parseResponse((String) msg.obj, Integer.class);
				Toast.makeText(activity, addResponse.getMsg(), Toast.LENGTH_SHORT).show();
				if (addResponse.getStatus()) {
					// The new zone is added locally instead of reloading the list.
					String name = addDialog.getName();
					int number = addDialog.getSelectedNumber();
					fangQuList.add(new FangQu(0, name, number));
					addDialog.removeNumber(addDialog.getSelectedNumber());
					addDialog.refresh();
				}
				dismissProgress();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;

			}
		};
	};

	@Override
	public void initData() {
		listView = findViewById(R.id.mylistview);
		adapter = new SectorAdapter(activity, fangQuList, new SectorNameClickListener());
		listView.setAdapter(adapter);

		addButton = findViewById(R.id.btn_add);
		/* dialog for adding a zone */
		addDialog = MyDialog.create(activity);
		addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The offered numbers run from 9 through 32, 24 in all. Loaded and added zones remove
		// their numbers from the choices, and deleted zones add theirs back.
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 9; i < 33; i++) {
			numbers.add(i);
		}
		addDialog.setNumbers(numbers);
		addDialog.setOnConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null or empty name is refused with a toast and the dialog stays open.
				// Otherwise the request goes out and the dialog closes before any reply arrives.
				if (addDialog.getName() == null || addDialog.getName().equals("")) {
					Toast.makeText(activity, R.string.srfqsj, Toast.LENGTH_SHORT).show();
				} else {
					addDefence(addDialog.getSelectedNumber(), addDialog.getName());
					addDialog.cancel();
				}

			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the count is 0, the button shows a toast instead of opening the dialog.
				if (addDialog.getAvailableCount() == 0) {
					Toast.makeText(activity, R.string.zdfq, Toast.LENGTH_SHORT).show();
				} else {
					addDialog.show();
				}
			}
		});

	}

	@Override
	public void initListeners() {
		requestDefenceList(0);
	}

	class SectorNameClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The view's tag is cast to the row index used for both the FangQu extra and
			// clickedPosition.
			int position = (Integer) v.getTag();
			clickedPosition = position;
			Intent it = new Intent(SectorActivity.this.activity, ChangeSectorNameActivity.class);
			it.putExtra("FangQu", fangQuList.get(position));
			startActivityForResult(it, 1);
		}
	}

	/**
	 * Does nothing when no dialog was created or it is already hidden; onStop uses the same check.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
