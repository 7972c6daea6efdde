/*
 * Base activity whose onCreate runs the subclass hooks initViews, initData and initListeners, in
 * that order, after the platform's onCreate.
 */
package com.welbefen.smarthome.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class MbaseActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		initListeners();
	}
	public abstract void initViews(); 
	public abstract void initData();
	public abstract void initListeners();
}
