/*
 * Shows one row per map, with a house title and its labelled id; inflated rows are reused through
 * a holder kept in the view's tag.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.smarthome.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * @see com.welbefen.smarthome.R.layout#item_house_info
 */
public class HouseInfoAdapter extends BaseAdapter {

	/**
	 * Each map needs non-null values under "title" and "text"; getView calls toString on both, so
	 * a missing key throws NullPointerException.
	 */
	ArrayList<Map<String, Object>> items;
	Context context;
	LayoutInflater inflater;

	static class HouseViewHolder {
		public TextView titleView, idView;
	}

	public HouseInfoAdapter(Context context, ArrayList<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HouseViewHolder viewHolder;
		View view;

		if (convertView == null) {
			viewHolder = new HouseViewHolder();
			view = inflater.inflate(R.layout.item_house_info, null);
			viewHolder.titleView = view
					.findViewById(R.id.house_info);
			viewHolder.idView = view.findViewById(R.id.tv_house_id);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (HouseViewHolder) view.getTag();
		}

		viewHolder.titleView.setText(items.get(position).get("title").toString());
		// The id line reads as the id label, a colon and the "text" value.
		viewHolder.idView.setText(context.getResources().getString(R.string.sqjrjt_jtid)+":"+items.get(position).get("text").toString());
		return view;
	}

}
