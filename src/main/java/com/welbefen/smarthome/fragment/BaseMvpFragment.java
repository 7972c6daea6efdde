package com.welbefen.smarthome.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.welbefen.smarthome.login.WeakReferenceHolder;

/**
 * Base fragment that creates and binds its presenter, as MVPBaseActivity does.
 */
public abstract class BaseMvpFragment<V, T extends WeakReferenceHolder<V>> extends Fragment {
	/**
	 * Created and bound to this view in onAttach, so subclasses can use it from onCreate on.
	 * It is cleared in onDestroy.
	 */
	protected T presenter;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		presenter = createPresenter();
		presenter.setTarget((V) this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		presenter.clear();
	}

	protected abstract T createPresenter();
}
