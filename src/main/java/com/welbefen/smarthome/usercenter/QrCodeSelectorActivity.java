/*
 * Offers two rows and saves the tapped one straight away as the boolean preference "qrtype": false
 * for the first row, true for the second. The check icon follows the saved value when the screen
 * opens and follows every tap after that, so only one icon shows. restoreSelection depends on
 * initViews having found the views, so onCreate keeps that order.
 */
package com.welbefen.smarthome.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.utlis.PrefsUtils;
import com.welbefen.smarthome.view.HeaderLayout;

public class QrCodeSelectorActivity extends Activity implements View.OnClickListener{
	
	private HeaderLayout titleBar;
	private RelativeLayout clickLayout;
	private ImageView clickIcon;
	private RelativeLayout shakeLayout;
	private ImageView shakeIcon;
	
	private void initTitleBar () {
		titleBar = findViewById(R.id.common_actionbar);
		titleBar.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		titleBar.setDefaultTitle(getString(R.string.device_type));			
		titleBar.setLeftButton(R.drawable.base_action_bar_back_bg_selector,null, new HeaderLayout.LeftClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});	
	}
    
    private void initViews () {
    	clickLayout = findViewById(R.id.layout_click);
    	clickIcon = findViewById(R.id.iv_click);
    	shakeLayout = findViewById(R.id.layout_clickandshake);
    	shakeIcon = findViewById(R.id.iv_clickandshake);
    }
    private void restoreSelection () {
    	clickLayout.setOnClickListener(this);
    	shakeLayout.setOnClickListener(this);
    	// The saved value picks which icon is visible, true meaning the second row.
    	boolean flag=PrefsUtils.getPrefBoolean(this, "qrtype");
    	if(flag){
    		clickIcon.setVisibility(View.INVISIBLE);
    		shakeIcon.setVisibility(View.VISIBLE);
    	}else{
    		clickIcon.setVisibility(View.VISIBLE);
    		shakeIcon.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.layout_click:
    		// The value is written before the icons change, so the stored choice and the visible
    		// check agree.
    		PrefsUtils.putPrefBoolean(getApplicationContext(), "qrtype", false);
    		clickIcon.setVisibility(View.VISIBLE);
    		shakeIcon.setVisibility(View.INVISIBLE);
    		break;
    	case R.id.layout_clickandshake:
    		PrefsUtils.putPrefBoolean(getApplicationContext(), "qrtype", true);
    		clickIcon.setVisibility(View.INVISIBLE);
    		shakeIcon.setVisibility(View.VISIBLE);
    		break;
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrselect);
		initTitleBar ();
		initViews();
		// Runs last, because it needs the views that initViews has already found.
		restoreSelection();
	}
}
