/*
 * Supplies the rows of a list of estates. Each row shows the estate name joined to the building
 * name, the house code followed by a string resource, and a check icon that is visible only on the
 * row whose position equals selectedIndex. A row view is inflated once and reused, with its child
 * views kept in a ViewHolder stored in the view's tag. setSelectedIndex only stores the index, so
 * the owner has to ask the list to redraw before the change shows.
 */
package com.welbefen.smarthome.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Estate;

import java.util.List;

/**
 * List adapter of the user's estate houses.
 */
public class EstateListAdapter extends BaseAdapter {

	public EstateListAdapter(Context context, List<Estate> estates) {
		this.context = context;
		this.estates = estates;
	}

	private Context context;
	// one row per house
	private List<Estate> estates;

	/**
	 * A negative or out-of-range index leaves every row unchecked; with no call at all, the first
	 * row is checked.
	 */
	private int selectedIndex = 0; // the selected row, the first by default

	/**
	 * Sets the selected row.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	@Override
	public int getCount() {
		return estates.size();
	}

	@Override
	public Object getItem(int position) {
		return estates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it is not stable if the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available. The row is inflated against
		// parent without attaching it, so it gets the parent's layout params.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_house_talk2, parent, false);

			holder.districtNameView = convertView
					.findViewById(R.id.district_name);
			holder.checkIconView = convertView
					.findViewById(R.id.imageView);
			holder.houseCodeView = convertView
					.findViewById(R.id.tv_housecode);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String buildName = estates.get(position).getBuildName();
		// A missing building name, the literal text "null", or an empty one adds nothing. For
		// example, estate "Garden" with build name "null" shows "Garden", not "Gardennull".
		if (buildName == null || buildName.equals("null") || buildName.equals("")) {
			buildName = "";
		}
		holder.districtNameView.setText(estates.get(position).getEstatename()+buildName);
		holder.houseCodeView.setText(estates.get(position).getHousecode()
				+ context.getResources().getString(R.string.grzx_fh));

		// Both branches must set the icon, because a recycled row keeps the visibility of the row
		// it last showed. INVISIBLE keeps the icon's space, so the text does not shift.
		if (selectedIndex == position) {

			holder.checkIconView.setVisibility(View.VISIBLE);
			holder.districtNameView.setTextColor(context.getResources()
					.getColor(R.color.family));
		} else {
			holder.checkIconView.setVisibility(View.INVISIBLE);
			holder.districtNameView.setTextColor(context.getResources()
					.getColor(R.color.family));
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView districtNameView; // estate and building name
		private TextView houseCodeView; // house number
		private ImageView checkIconView; // check mark of the selected row
	}
}
