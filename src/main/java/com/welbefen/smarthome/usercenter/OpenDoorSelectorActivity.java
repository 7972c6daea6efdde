/*
 * Lets the user choose between two options and stores the choice at once as the boolean preference
 * "openDoorWay": false for the first row, true for the second. Exactly one of the two check icons
 * is visible at a time, both when the saved value is restored and after each tap. onCreate calls
 * initTitleBar, initViews and restoreSelection in that order, because restoreSelection uses the
 * views that initViews finds.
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

public class OpenDoorSelectorActivity extends Activity implements View.OnClickListener{
	
	private HeaderLayout titleBar;
	private RelativeLayout clickLayout;
	private ImageView clickIcon;
	private RelativeLayout shakeLayout;
	private ImageView shakeIcon;
  
    private void initTitleBar () {
		titleBar = findViewById(R.id.common_actionbar);
		titleBar.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		titleBar.setDefaultTitle(getString(R.string.btn_opendoor));			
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
    	// true shows the check on the second row; any other value shows it on the first row.
    	boolean flag=PrefsUtils.getPrefBoolean(this, "openDoorWay");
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
    		// The choice is saved on the tap itself, so leaving the screen needs no confirm step.
    		PrefsUtils.putPrefBoolean(getApplicationContext(), "openDoorWay", false);
    		clickIcon.setVisibility(View.VISIBLE);
    		shakeIcon.setVisibility(View.INVISIBLE);
    		break;
    	case R.id.layout_clickandshake:
    		PrefsUtils.putPrefBoolean(getApplicationContext(), "openDoorWay", true);
    		clickIcon.setVisibility(View.INVISIBLE);
    		shakeIcon.setVisibility(View.VISIBLE);
    		break;
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door_way);
		initTitleBar ();
		initViews();
		// Must run after initViews, or the layouts and icons it uses are still null.
		restoreSelection();
	}
}
