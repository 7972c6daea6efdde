/*
 * Collects a guest name, an optional car number and an optional ID card number, then posts
 * "getTempPassAndQRCode" with the session username and token and the user's estate and house
 * codes. passType, read from the "isQRorTemPass" extra, picks the header and button text, is sent
 * to the server, and chooses the next screen. On a successful reply the data parsed as a
 * T_Passcard opens LstxzActivity when passType is 1, or QRCodeDetailActivity otherwise. A failed
 * reply only shows the server's message.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Passcard;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;
import com.welbefen.smarthome.view.InputLengthFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Creates a visitor pass (type 1) or a visitor QR code (type 2).
 */
public class QrCodeProduceActivity extends Activity {
	private EditText guestNameInput;

	private EditText carNumberInput;

	private EditText idCardInput;

	private Button qrButton;

	private MyApp app;

	private HeaderLayout headerLayout;
	
	private CustomProgress progressDialog;
	
	private QrCodeProduceActivity activity;
	
	/**
	 * Defaults to 1 when the extra is absent. initViews tests this value for 2, while
	 * resultHandler tests it for 1.
	 */
	private int passType = 1;
	 Handler resultHandler = new Handler(){
		 public void handleMessage(android.os.Message msg) {
			 super.handleMessage(msg);
			 progressDialog.cancel();
			 // The reply data is parsed into a T_Passcard, and that object is passed on to the
			 // next activity.
			 Respones response=app.jsonParser.parseResponse((String)msg.obj, T_Passcard.class);
			 switch(msg.what){
			 case 0:
				 if(!response.getStatus()){
						Toast.makeText(activity, ""+response.getMsg(), Toast.LENGTH_SHORT).show();
				 }else{
					 T_Passcard passcard = (T_Passcard) response.getData();
					 if(passType==1){
						 // For a pass (type 1), the passcard goes to LstxzActivity under the
						 // "pascard" key with type 0.
						 Intent intent = new Intent(activity, LstxzActivity.class);
						 intent.putExtra("pascard", passcard);
						 intent.putExtra("type", 0);
						 startActivity(intent);
					 }else {
						 Intent intent= new Intent(activity,QRCodeDetailActivity.class);
						 // For a QR code, the extra key must match the "TempPassRecode" that
						 // QRCodeDetailActivity reads.
						 intent.putExtra("TempPassRecode", passcard);
						 startActivity(intent);
					}
					  
				 }
				 break;
			 }
		 }
	 };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_produce_activity);
		app = MyApp.getInstance();
		// Read before initViews, which uses passType to choose the header title and button text.
		passType = getIntent().getIntExtra("isQRorTemPass", 1);
		// Set before initViews, because the input filters there are built with this activity.
		activity = this;
		initViews();

	}
	public class QrCodeBackClickListener implements HeaderLayout.LeftClickListener{
		@Override
		public void onClick() {
			QrCodeProduceActivity.this.finish();
		}
	}

	/**
	 * The create button's onClick (set in the layout).
	 * @param view
	 */
	public void onCreateQrcode(View view) {
		String guestName = guestNameInput.getText().toString();
		// The guest name is the only required field. Car number and ID card may be left empty.
		if(guestName==null||"".equals(guestName)){
			Toast.makeText(activity, ""+getResources().getString(R.string.qsrfkxm), Toast.LENGTH_SHORT).show();
			return;
		}
		String carNumber = carNumberInput.getText().toString();
		String idCard = idCardInput.getText().toString();

		String encodedName = null;
		
			try {
				// The typed values are URL-encoded for the form body, so "%", "&", "=" and "+"
				// reach the server as typed. On failure an empty name is sent.
				encodedName = URLEncoder.encode(guestName,"utf-8");
				carNumber = URLEncoder.encode(carNumber,"utf-8");
				idCard = URLEncoder.encode(idCard,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				encodedName = "";
			}
		StringBuilder data = new StringBuilder();
		data.append("username=" + app.currentData.getUsername() + "&reqToken="
				+ app.currentData.getToken());
		data.append("&guestName="+encodedName);
		// hasCar is taken from the encoded car number. An empty field encodes to empty and gives
		// hasCar=0, while "A 12" encodes to "A+12" and gives hasCar=1.
		if (carNumber != null && !"".equals(carNumber)) {
			data.append("&hasCar=1");
		} else {
			data.append("&hasCar=0");
		}
		data.append("&estatecode="
				+ app.currentData.getUserMsg().getEstatecode() + "&housecode=" + app.currentData.getUserMsg().getHousecode());
		data.append("&isQRorTemPass=" + passType);
		// CarNumber and identityCard are always sent, even when empty.
		data.append("&CarNumber=" + carNumber);
		data.append("&identityCard=" + idCard);
		
		progressDialog = CustomProgress.create(QrCodeProduceActivity.this, getString(R.string.qsh),
				false, null);
		// resultHandler handles only msg.what 0, the value passed last here; it also cancels the
		// progress dialog created just above.
		new HttpPoster().enqueue(resultHandler, "getTempPassAndQRCode", data.toString(), 0);
	}

	private void initViews() {
		guestNameInput = findViewById(R.id.et_input_fkxm);
		guestNameInput.setHintTextColor(getResources().getColor(R.color.main_text_grey));
		carNumberInput = findViewById(R.id.et_card_id);
		// The car number input is limited with length 16 and the ID card input with length 18.
		InputFilter[] filters = { new InputLengthFilter(activity, 16, 0) };
		carNumberInput.setFilters(filters);
		idCardInput = findViewById(R.id.et_idcard_number);
		InputFilter[] filtersId = { new InputLengthFilter(activity, 18, 1) };
		idCardInput.setFilters(filtersId);
		qrButton = findViewById(R.id.guest_qrcode_btn);
		if(passType ==2){
			setupHeader(getResources().getString(R.string.tv_qr_code));
			qrButton.setText(getResources().getString(R.string.generate_qr));
			}else{
				setupHeader(getResources().getString(R.string.fktxz));
				qrButton.setText(getResources().getString(R.string.generate_tc));
			}
	}
	
	/**
	 * Sets up the header with a back button.
	 * @param title
	 */
	public void setupHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		headerLayout.setDefaultTitle(title);
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "",
				new QrCodeBackClickListener());
	}

}
