/*
 * Shows a list of items of any type, each row with the item's name and the same subtitle string.
 * Names are read only from DeviceGroup and Gateway items, using instanceof checks each time a row
 * is bound. SceneListAdapter reuses SettingViewHolder for its own rows.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.DeviceGroup;
import com.welbefen.smarthome.entity.Gateway;

import java.util.ArrayList;

/**
 * Setting rows: the name of each item and one subtitle for all.
 *
 */
public class SettingAdapter<T> extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<T> items;
	/**
	 * One subtitle string, set in the constructor and shown on every row.
	 */
	String subtitle;

	public SettingAdapter(Context context, ArrayList<T> items, String subtitle) {
		super();
		this.items = items;
		this.subtitle = subtitle;
		this.inflater = LayoutInflater.from(context);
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
		if (convertView == null) {
			SettingViewHolder holder = new SettingViewHolder();
			convertView = inflater.inflate(R.layout.item_setting, parent,
					false);
			holder.nameView = convertView
					.findViewById(R.id.tv_name_item);
			holder.optionView = convertView
					.findViewById(R.id.tv_option_item);
			
			// Only DeviceGroup and Gateway names are read. An item of any other type leaves the
			// name view as it was inflated or, on reuse, with the text of the row it last showed.
			if (items.get(position) instanceof DeviceGroup) {
				holder.nameView.setText(((DeviceGroup) items.get(position))
						.getName());
			} else if (items.get(position) instanceof Gateway) {
				holder.nameView.setText(((Gateway) items.get(position))
						.getName());
			}
			holder.optionView.setText(subtitle);
			convertView.setTag(holder);
		} else {
			// The recycled branch repeats the whole binding because a reused row still shows the
			// previous item's name.
			SettingViewHolder holder = (SettingViewHolder) convertView.getTag();
			if (items.get(position) instanceof DeviceGroup) {
				holder.nameView.setText(((DeviceGroup) items.get(position))
						.getName());
			} else if (items.get(position) instanceof Gateway) {
				holder.nameView.setText(((Gateway) items.get(position))
						.getName());
			}
			holder.optionView.setText(subtitle);
		}

		return convertView;
	}

	/**
	 * The class is static, so SceneListAdapter can create it without an instance of this adapter.
	 */
	static class SettingViewHolder {
		public TextView nameView;// item name
		public TextView optionView;// the subtitle
	}

}
