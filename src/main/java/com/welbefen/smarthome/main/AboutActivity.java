/*
 * Shows a header whose back button finishes the screen, and a line with the app name followed by
 * the installed version name.
 */
package com.welbefen.smarthome.main;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.view.HeaderLayout;

/**
 * About: the app name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		HeaderLayout header = findViewById(R.id.common_actionbar);
		header.setStyle(HeaderLayout.HeaderStyle.TITLE_LEFT_BUTTON);
		header.setTitleAndLeftButton(getString(R.string.about_title),
				R.drawable.base_action_bar_back_bg_selector, getString(R.string.grxx_back),
				new HeaderLayout.LeftClickListener() {
					@Override
					public void onClick() {
						finish();
					}
				});
		// If the package lookup fails, version stays empty and the line is the app name plus a
		// trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_about)).setText(getString(R.string.app_name) + " " + version);
	}
}
