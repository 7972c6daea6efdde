/*
 * Presents one current-data object as an expandable list: a single group header with a fixed title
 * and an expand icon, and under it at most one child row showing the estate name followed by the
 * build name. A null data object gives no group at all, and a null or empty estate name gives the
 * group no child.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_CurrentData;

public class MonitorAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private T_CurrentData data;

	class MonitorGroupViewHolder{
		public TextView nameView;
		public ImageView expandIcon;
	}
	
	public MonitorAdapter(Context context, T_CurrentData data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}
	
	/**
	 * No backing objects are exposed: getChild and getGroup return null and the ids are fixed at
	 * 1, so callers must work from positions.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_monitor, parent, false);
			textView = convertView.findViewById(R.id.monitor_name);
			// The tag is the TextView itself, so a recycled row casts it straight back.
			convertView.setTag(textView);
		}else {
			textView = (TextView) convertView.getTag();
		}
		// The two names are joined with no separator; for example, "Park" and "B2" give "ParkB2".
		textView.setText(data.getEstatename()+data.getBuildName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String childName = data.getEstatename();
		// Follows the child text: with no estate name there is nothing to show, so the child row
		// is left out.
		if (childName != null && !"".equals(childName)) {
			return 1;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return data == null ? 0 : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		MonitorGroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scene_group_button, parent, false);
			holder = new MonitorGroupViewHolder();
			holder.nameView = convertView.findViewById(R.id.textView_group_name);
			holder.expandIcon = convertView.findViewById(R.id.img_expand);
			convertView.setTag(holder);
		}else {
			holder = (MonitorGroupViewHolder) convertView.getTag();
		}
		
		// The icon is set on every bind because a recycled header may carry the other icon.
		if (isExpanded) {
			holder.expandIcon.setImageResource(R.mipmap.ico_opened);
		}else {
			holder.expandIcon.setImageResource(R.mipmap.ico_closed);
		}
		holder.nameView.setText(context.getString(R.string.ldsxt));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
