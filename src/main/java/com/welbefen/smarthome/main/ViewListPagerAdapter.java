/*
 * Pages a fixed list of prebuilt views. Each page's key object is the view itself, so
 * isViewFromObject compares identity, instantiateItem adds the view to the container and
 * destroyItem removes it. The list is held by reference, not copied.
 */
package com.welbefen.smarthome.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * view list data adapter
 * 
 */
public class ViewListPagerAdapter extends PagerAdapter {

	private List<View> pages;

	public ViewListPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup container,
			int position){
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position,
			Object object) 
	{
		container.removeView(pages.get(position));
	}

}
