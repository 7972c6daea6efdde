/*
 * Shows either a web page or a block of text, chosen from the intent extras. A "url" loads into
 * the WebView behind a progress bar; otherwise "text" and "time" fill plain text views. "title",
 * "back", "enableJs" and "hideTitleBar" adjust the header and the WebView. With no extras, or with
 * neither url nor text, the activity finishes at once.
 */
package com.welbefen.smarthome.login;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.smarthome.R;

public class WebOrTextActivity extends Activity {

	private TextView titleView;// page title
	private ProgressBar progressBar;

	protected TextView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_or_text);

		// Slides in from the right on open; the back button plays the mirrored slide out.
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		LinearLayout llContent = findViewById(R.id.llContent);
		WebView webView = findViewById(R.id.wvContent);
		progressBar = findViewById(R.id.pbLoading);
		titleView = findViewById(R.id.top_title);
		backButton = findViewById(R.id.top_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
		});

		// Images load at once from KitKat on; before, only when the page has finished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			webView.getSettings().setLoadsImagesAutomatically(false);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Turns image loading back on where it was held off until the page finished, i.e.
				// before KitKat.
				if (!view.getSettings().getLoadsImagesAutomatically()) {
					view.getSettings().setLoadsImagesAutomatically(true);
				}

				// The web view was made INVISIBLE before loadUrl, so it appears only now, in place
				// of the progress bar.
				view.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String title = (String) bundle.get("title");
			String back = (String) bundle.get("back");
			String url = (String) bundle.get("url");
			String text = (String) bundle.get("text");
			// Both flags default to false when absent.
			boolean enableJs = bundle.getBoolean("enableJs", false);
			boolean hideTitleBar = bundle.getBoolean("hideTitleBar", false);

			if (hideTitleBar) {
				findViewById(R.id.main_view_top_layout).setVisibility(
						View.GONE);
			}

			if (enableJs) {
				WebSettings webSettings = webView.getSettings();
				// JavaScript and no-cache loading are enabled only on request; otherwise the
				// WebView keeps its defaults.
				webSettings.setJavaScriptEnabled(true);
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			}

			if (title != null) {
				titleView.setText(title);
			}

			if (back != null) {
				backButton.setText(back);
			}

			// url wins when both url and text are given.
			if (url != null) {// a page, in the web view
				llContent.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);

				webView.loadUrl(url);

				Log.e("debug", "WebOrTextActivity loadUrl " + url);
			} else if (text != null) {//plain text with its time

				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				llContent.setVisibility(View.VISIBLE);

				String time = (String) bundle.get("time");

				TextView tvTitle = findViewById(R.id.tvContentTitle);
				TextView tvTime = findViewById(R.id.tvContentTime);
				TextView tvContent = findViewById(R.id.tvContent);

				// The separate content title is hidden; the "title" extra appears only in the
				// header.
				tvTitle.setVisibility(View.GONE);
				tvTime.setText(time);
				tvContent.setText(text);

			} else {
				finish();
			}
		} else {
			finish();
		}
	}
}
