/*
 * Serves a fixed, ordered list of fragments as ViewPager pages, with the page position used as the
 * list index.
 */
package com.welbefen.smarthome.adapter;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * ViewPager adapter over a list of fragments.
 */
public class FragmentListPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	private List<Fragment> fragments;

	public FragmentListPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager,
			List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	/**
	 * Keeps the base behaviour, which reports every page as unchanged, so notifyDataSetChanged
	 * does not replace pages already created.
	 */
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
