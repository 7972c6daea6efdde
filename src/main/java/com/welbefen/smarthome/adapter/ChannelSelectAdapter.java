/*
 * Shows each Wiredpanel as a list row with its channel name and an id line that stays hidden, and
 * marks at most one row as chosen. The caller stores the chosen index with setSelectedPosition and
 * reads it back with getSelectedPosition. getView compares each row's position against that index,
 * and the adapter does not refresh itself, so the caller must refresh the list (for example with
 * notifyDataSetChanged) before the mark moves.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Wiredpanel;

import java.util.List;

public class ChannelSelectAdapter extends BaseAdapter {
	private Context context;
	private List<Wiredpanel> panels;
	/**
	 * -1 means no row is chosen. Any other value is compared directly with row positions, so an
	 * index past the end marks nothing.
	 */
	private int selectedPosition = -1;

	public ChannelSelectAdapter(Context context, List<Wiredpanel> panels) {
		this.context = context;
		this.panels = panels;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return panels.size();
	}

	@Override
	public Object getItem(int position) {
		return panels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelViewHolder holder;
		if (convertView == null) {
			holder = new ChannelViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_select_channel, parent, false);
			holder.nameView = convertView
					.findViewById(R.id.family_name);
			holder.idView = convertView.findViewById(R.id.family_id);
			// The id line is hidden once, at inflation, but still gets its text below. INVISIBLE
			// is used rather than GONE, so the line keeps its space in the layout.
			holder.idView.setVisibility(View.INVISIBLE);
			holder.icon = convertView.findViewById(R.id.imageView);
			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}
		holder.nameView.setText(panels.get(position).getNameChannel());
		holder.idView.setText(context.getString(
				R.string.sqjrjt_jtid)
				+ ":"
				+ panels.get(position).getIdCtrl());
		// The chosen row shows the icon and draws both texts in the family color. Every other row
		// hides the icon and goes back to the yes color, which also resets a recycled row that was
		// once the chosen one.
		if (selectedPosition != -1 && selectedPosition == position) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.family));
			holder.idView.setTextColor(context.getResources().getColor(
					R.color.family));
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.yes));
			holder.idView.setTextColor(context.getResources().getColor(
					R.color.yes));
		}
		return convertView;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	private class ChannelViewHolder {
		private TextView nameView;
		private TextView idView;
		private ImageView icon;
	}

}
