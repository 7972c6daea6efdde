/*
 * Lists FangQu sectors, each row showing its number, its name and a checkbox. Each checkbox's
 * state is kept in the sector's own isSelect flag, so a choice survives row recycling. Taps on a
 * name go to a listener supplied by the caller, which reads the row position from the name view's
 * tag. Checkboxes are shown only from the ninth row onward.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.FangQu;

import java.util.List;

public class SectorAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The list can be replaced through setSectors, which also refreshes the view.
	 */
	public List<FangQu> sectors;
	View.OnClickListener clickListener;

	public SectorAdapter(Context context, List<FangQu> sectors,
			View.OnClickListener listener) {
		this.sectors = sectors;
		this.inflater = LayoutInflater.from(context);
		this.clickListener = listener;
	}

	public void setSectors(List<FangQu> sectors) {
		this.sectors = sectors;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sectors.size();
	}

	@Override
	public Object getItem(int position) {
		return sectors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectorViewHolder holder;
		if (convertView == null) {

			holder = new SectorViewHolder();
			convertView = inflater.inflate(R.layout.item_sector, parent, false);

			holder.numberView = convertView
					.findViewById(R.id.tv_sectnumber);
			holder.nameView = convertView
					.findViewById(R.id.tv_sector);
			holder.checkBox = convertView.findViewById(R.id.tv_ck);
			convertView.setTag(holder);

		} else {
			holder = (SectorViewHolder) convertView.getTag();

		}

		final FangQu sector = sectors.get(position);
		if (sector != null) {
			// The number is turned into a String by concatenation so that setText shows it as text
			// instead of treating the int as a resource id.
			holder.numberView.setText(sector.getNumDefence() + "");
			holder.nameView.setText(sector.getNameDefence());
		}

		// Positions 0 to 7 hide the checkbox, and INVISIBLE keeps its space in the row. From
		// position 8 onward the checkbox is shown.
		if (position > 7) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		// The listener is replaced before setChecked below because a recycled checkbox still holds
		// the previous row's listener. Calling setChecked first would write this row's state into
		// that other sector.
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean changedState) {
						if (changedState) {
							sector.setIsSelect(true);
						} else {
							sector.setIsSelect(false);
						}
					}
				});

		// Restoring the stored flag also fires the new listener, which writes the same value back
		// to the sector.
		if (sector.getIsSelect()) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// The position is boxed as an Integer so the shared click listener can tell which sector
		// was tapped.
		holder.nameView.setTag(Integer.valueOf(position));
		holder.nameView.setOnClickListener(clickListener);

		return convertView;
	}

	class SectorViewHolder {
		public TextView numberView;
		public TextView nameView;
		public CheckBox checkBox;
	}
}
