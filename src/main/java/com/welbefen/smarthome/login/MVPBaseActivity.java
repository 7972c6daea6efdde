/*
 * Gives each subclass a presenter: createPresenter runs in onCreate after super, the activity
 * becomes its target, and onDestroy clears it.
 */
package com.welbefen.smarthome.login;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity that creates and binds its presenter.
 */
public abstract class MVPBaseActivity<V,T extends WeakReferenceHolder<V>> extends Activity{
	protected T presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = createPresenter();
		presenter.setTarget((V) this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.clear();
	}
	protected abstract T createPresenter();
}
