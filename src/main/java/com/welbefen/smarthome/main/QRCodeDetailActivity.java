/*
 * Shows one visitor passcard received in the "TempPassRecode" intent extra: its guest name and
 * validity date, and its temp pass string drawn as a QR bitmap. The send and save buttons appear
 * only when the passcard's state is 1. Sending first screenshots the layout_top view under the
 * fixed key defaultKey, then opens a bottom popup grid whose position picks QQ, WeChat or a
 * generic image share of that file. Saving asks for a file name and screenshots under it. Deleting
 * posts "deleteTempPassRecode" with the session username, token and passcard id; resultHandler
 * toasts the reply and, on success, returns result code 1 and finishes.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.QrCodeHelper;
import com.welbefen.smarthome.entity.T_Passcard;
import com.welbefen.smarthome.http.Respones;
import com.welbefen.smarthome.myapp.MyApp;
import com.welbefen.smarthome.utlis.HttpPoster;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.utlis.ShareUtils;
import com.welbefen.smarthome.view.CMCPSystemDialog;
import com.welbefen.smarthome.view.CustomProgress;
import com.welbefen.smarthome.view.HeaderLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A visitor QR code: shows, shares, saves and deletes it.
 */
public class QRCodeDetailActivity extends Activity {
	private TextView nameText;
	private TextView validText;
	private ImageView qrImageView;
	private HeaderLayout headerLayout;
	private Button sendButton;
	private Button saveButton;
	private MyApp app;
	private QRCodeDetailActivity activity;
	private CMCPSystemDialog saveDialog;
	private CustomProgress progressDialog;
	private T_Passcard passcard = new T_Passcard();
	private RelativeLayout rootLayout;
	private PopupWindow sharePopup; 
	private View popupView;
	private GridView shareGrid ;
	ArrayList<HashMap<String,Object>> shareItems = new ArrayList<HashMap<String,Object>>();
	private Bitmap qrBitmap;
	private String defaultKey = "123";
	QrCodeHelper qrHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Sets this window to full brightness before the layout is attached, for as long as this
    	// activity's window is shown.
    	Window window = this.getWindow();
        LayoutParams lp =window.getAttributes();  
     // brightness of this window from 0 to 1; unset, the system's applies
        lp.screenBrightness=1.0f ;  
        window.setAttributes(lp); 
		setContentView(R.layout.qrcode_detail_activity);
		activity = this;
		app = MyApp.getInstance();
		// The passcard must be read before initViews and bindPassInfo, which both test its state;
		// if the extra is missing it is null, and those two methods then leave the views at their
		// layout defaults.
		passcard = (T_Passcard) getIntent().getSerializableExtra("TempPassRecode");
		qrHelper = new QrCodeHelper(getApplicationContext());
		// initViews must run before bindPassInfo, because bindPassInfo writes to sendButton,
		// saveButton and the text views that initViews looks up.
		initViews();
		setupHeader(getResources().getString(R.string.tv_qr_code));
		bindPassInfo();
	}

	public class BackClickListener implements HeaderLayout.LeftClickListener {
		@Override
		public void onClick() {
			QRCodeDetailActivity.this.finish();
		}
	}

	/**
	 * Shows the passcard's name, validity and QR code.
	 */
	private void bindPassInfo() {
		if (passcard != null) {
			nameText.setText(getResources().getString(R.string.fkxm) + passcard.getGuestName());
			validText.setText(getResources().getString(R.string.yxqz) + passcard.getValiateTime());
			// Only state 1 shows the send and save buttons. Any other state hides both, so that
			// passcard can only be viewed or deleted.
			if (passcard.getState() != 1) {
				sendButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
			}else{
				sendButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);
			}

			if(passcard.getTempPass()==null){
				qrBitmap = qrHelper.createQrCode(passcard.getTempPass());
			}else{
				qrBitmap = qrHelper.createQrCode(passcard.getTempPass());
			}
			// A null bitmap from the helper leaves the image view empty and shows a failure toast
			// instead.
			if (qrBitmap != null) {
				qrImageView.setImageBitmap(qrBitmap);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.scsb), Toast.LENGTH_LONG).show();
			}
		}

	}

	private void initViews() {
		nameText = findViewById(R.id.tv_name);
		validText = findViewById(R.id.tv_valid);
		qrImageView = findViewById(R.id.qr_code_image);
		rootLayout=findViewById(R.id.lin_layout);
		// The popup content is inflated once here and reused by showSharePopup each time the popup
		// opens.
		popupView = LayoutInflater.from(activity).inflate(R.layout.pop_bottom, null);
		shareGrid =popupView.findViewById(R.id.gridview);
		TextView qrtext =findViewById(R.id.qr_code_tip1_text);
		// the camera reader (qrtype) gets a larger code
		if (PrefsUtils.getPrefBoolean(activity, "qrtype")) {
			qrtext.setText(R.string.er_comment);
			
			// Converts 283 dp to pixels for a square image; at a density of 2.0 this gives 566 x
			// 566 px.
			int width =(int)( 283 * getResources().getDisplayMetrics().density);
			qrImageView.getLayoutParams().width = width;
			qrImageView.getLayoutParams().height = width;}
		
		// The order of shareItems fixes grid positions 0 = QQ, 1 = WeChat and 2 = SMS. onItemClick
		// dispatches by position, so reordering these entries means changing that dispatch too.
		HashMap<String,Object> hashmap=new HashMap<String, Object>();
		hashmap.put("ItemImage", R.mipmap.ssdk_oks_logo_qq);
		hashmap.put("ItemText", "QQ");
		shareItems.add(hashmap);
		
		hashmap=new HashMap<String, Object>();
		hashmap.put("ItemImage", R.mipmap.ssdk_oks_logo_wechat);
		hashmap.put("ItemText", ""+getResources().getString(R.string.weixin));;
		shareItems.add(hashmap);
		
		hashmap=new HashMap<String, Object>();
		hashmap.put("ItemImage", R.mipmap.ssdk_oks_logo_email);
		hashmap.put("ItemText",""+getResources().getString(R.string.duanxin));
		shareItems.add(hashmap);
		// SimpleAdapter binds the "ItemImage" and "ItemText" keys of each map to the ItemImage and
		// ItemText views in griad_item, pairing the two arrays in order.
		SimpleAdapter saItems = new SimpleAdapter(activity, shareItems,
				R.layout.griad_item, new String[] {"ItemImage","ItemText"}, new int[] {R.id.ItemImage,R.id.ItemText});
		shareGrid.setAdapter(saItems);
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The screenshot is written under defaultKey before sharing, so
				// getPicturePath(defaultKey) below resolves to the image just taken. Every share
				// uses this same key.
				qrHelper.saveScreenshot(findViewById(R.id.layout_top), defaultKey,getApplicationContext());
				
				HashMap<String,Object> item=(HashMap<String,Object>)arg0.getItemAtPosition(position);
				
				 if(position==0){
					 // Positions 0 and 1 target the QQ and WeChat packages by name. Any other
					 // position falls back to a generic image share with no target package.
					 ShareUtils.shareToApp(activity,"com.tencent.mobileqq",null, position,"image/*", qrHelper.getPicturePath(defaultKey));
				 }else if(position==1){
					 ShareUtils.shareToApp(activity,"com.tencent.mm",null, position,"image/*", qrHelper.getPicturePath(defaultKey));
				 }else{
					 ShareUtils.shareImage(activity, qrHelper.getPicturePath(defaultKey));
				 }
				
				Log.e("test", (String) item.get("ItemText"));
			}
		});
		sendButton = findViewById(R.id.btn_send);
		// Hides send early for a non-active passcard. bindPassInfo later sets both buttons again
		// from the same state.
		if (passcard != null && passcard.getState() != 1) {
			sendButton.setVisibility(View.GONE);
		}
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				showSharePopup(rootLayout);
			}
		});
		saveButton = findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				saveQrCode();
				 
			}
		});
	}
	
	/**
	 * 
	 * @param title
	 */
	public void setupHeader(String title) {
		headerLayout = findViewById(R.id.common_actionbar);
		headerLayout.setStyle(HeaderLayout.HeaderStyle.TITLE_DOUBLE_BUTTON);
		headerLayout.setDefaultTitle(title);
		// The header's right button deletes the passcard, but only after the user confirms in an
		// AlertDialog.
		headerLayout.setRightButton(R.mipmap.ico_delect,null, new HeaderLayout.RightClickListener() {

			@Override
			public void onClick(View v) {
				// delete the QR code
				AlertDialog.Builder builder = new AlertDialog.Builder(
						QRCodeDetailActivity.this.activity);
				builder.setTitle("" + getResources().getString(R.string.deletMsg));
				builder.setMessage("" + getResources().getString(R.string.scztjl));
				builder.setPositiveButton(
						"" + getResources().getString(R.string.xtxx_del_yes),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Form-encoded body: the session username and token, plus the
								// passcard id added as a separate parameter.
								String params = "username="
										+ app.currentData.getUsername()
										+ "&" + "reqToken="
										+ app.currentData.getToken();
								String idParam = "&id="
										+ passcard.getId();
								
								// The progress dialog is created before the request is queued, and
								// resultHandler cancels it when the reply arrives.
								progressDialog = CustomProgress.create(
										activity,
										getString(R.string.qsh), false,
										null);
								// resultHandler handles only msg.what 0, the same value passed as
								// the last argument here.
								new HttpPoster().enqueue(resultHandler, "deleteTempPassRecode", params
										+ idParam, 0);
							}
						});
				builder.setNegativeButton(
						"" + getResources().getString(R.string.xtxx_del_no),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		headerLayout.setLeftButton(R.drawable.base_action_bar_back_bg_selector, "",
				new BackClickListener());
	}

	/**
	 * Asks for a file name and saves the screenshot under it.
	 * 
	 */
	private void saveQrCode() {
		saveDialog = CMCPSystemDialog.create(activity, true);
		saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		saveDialog.setTitleText(getResources().getString(R.string.save_picture));
		// Shows the pictures directory in the dialog so the user can see where the file will be
		// written.
		saveDialog.setUrl(qrHelper.getPicturesDirectory());
		saveDialog.setRightClickListener(getResources().getString(R.string.res_can),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveDialog.dismiss();
					}
				});
		saveDialog.setLeftClickListener(getResources().getString(R.string.qr),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = saveDialog.getContent();
						// An empty name shows a toast and returns without dismissing, so the
						// dialog stays open for another try.
						if (content == null || "".equals(content)) {
							Toast.makeText(activity, getResources().getString(R.string.input_filename),
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							// The same layout_top view used for sharing is captured, here under
							// the name the user typed.
							qrHelper.saveScreenshot(findViewById(R.id.layout_top), content,getApplicationContext());
							saveDialog.dismiss();
							Toast.makeText(activity, getResources().getString(R.string.save_success),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		saveDialog.show();
	}
	
	private void showSharePopup(View view) {
		// The popup is created on the first call and reused afterwards; the last constructor
		// argument makes it focusable.
		if(sharePopup==null){
			sharePopup = new PopupWindow(popupView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		}
		sharePopup.setTouchable(true);
		sharePopup.setFocusable(true);
		// PopupWindow needs a background drawable for outside touches and the back key to dismiss
		// it.
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setOutsideTouchable(true);
		// The popup is anchored to the window of rootLayout and placed at the bottom edge with no
		// offset.
		sharePopup.showAtLocation(view, Gravity.BOTTOM, 0,
				0);
       
	}

	
	Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The progress dialog is cancelled before the reply is parsed, so it closes whatever
			// the parse result.
			progressDialog.cancel();
			// The reply's data field is parsed as a String; only its status and message are used.
			Respones response = app.jsonParser.parseResponse((String) msg.obj, String.class);
			switch (msg.what) {
			case 0:
				Toast.makeText(activity, ""+response.getMsg(), Toast.LENGTH_SHORT).show();
					if (response.getStatus()) {
						// Result code 1 tells the activity that started this one that the passcard
						// was deleted.
						setResult(1);
						finish();
					}
				
				break;
			}
		};
	};
}
