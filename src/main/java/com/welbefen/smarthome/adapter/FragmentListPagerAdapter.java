package com.welbefen.smarthome.adapter;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Fragment 列表的 ViewPager 适配器
 */
public class FragmentListPagerAdapter extends androidx.fragment.app.i {

	private List<Fragment> fragments;

	/**
	 * Pages come from the given list in order. The list reference is kept, not copied.
	 */
	public FragmentListPagerAdapter(androidx.fragment.app.f fragmentManager,
			List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public int a(Object object) {
		return super.a(object);
	}

	@Override
	public Fragment c(int position) {
		// The position must be inside the fragment list.
		return fragments.get(position);
	}

	@Override
	public int a() {
		return fragments.size();
	}
}
