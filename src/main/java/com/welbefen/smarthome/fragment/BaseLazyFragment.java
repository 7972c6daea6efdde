package com.welbefen.smarthome.fragment;

import androidx.fragment.app.Fragment;

/**
 * A pager page that loads when the user sees it: the pager's visibility hint calls onVisible
 * (which calls onVisibleLoad) or onInvisibleLoad.
 */
public class BaseLazyFragment extends Fragment {

	protected boolean isVisibleToUser;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			onVisible();
		} else {
			onInvisibleLoad();
		}
	}

	protected void onVisible() {
		onVisibleLoad();
	}

	protected void onVisibleLoad() {
	}

	protected void onInvisibleLoad() {
	}
}
