/*
 * Lists SceneGroup entries as expandable groups whose children are the group's scenes. Each child
 * row shows the scene name and a fixed edit label. Child rows reuse
 * SettingAdapter.SettingViewHolder, so that holder's two fields must match the ids in
 * item_scene_setting. setGroups swaps in a new list and refreshes the view, but changes made in
 * place to the current list appear only after the caller triggers a refresh.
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
import com.welbefen.smarthome.entity.SceneGroup;

import java.util.ArrayList;

public class SceneListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ArrayList<SceneGroup> groups;

	public SceneListAdapter(Context context, ArrayList<SceneGroup> groups) {
		inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	/**
	 * The list reference is replaced and the view notified in one step, so the list redraws from
	 * the new groups rather than from positions in the old list.
	 */
	public void setGroups(ArrayList<SceneGroup> groups) {
		this.groups = groups;
		this.notifyDataSetChanged();
	}

	public Object getChild(int groupPos, int childPos) {
		return groups.get(groupPos).getScenes().get(childPos);
	}

	public long getChildId(int groupPos, int childPos) {
		return childPos;
	}

	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// The holder is borrowed from SettingAdapter, so this layout's tv_name_item and
		// tv_option_item are read through the same two fields that setting rows use.
		SettingAdapter.SettingViewHolder holder;
		if (convertView == null) {
			holder = new SettingAdapter.SettingViewHolder();
			convertView = inflater.inflate(R.layout.item_scene_setting, parent,
					false);
			holder.nameView = convertView
					.findViewById(R.id.tv_name_item);
			holder.optionView = convertView
					.findViewById(R.id.tv_option_item);
			convertView.setTag(holder);
		} else {
			holder = (SettingAdapter.SettingViewHolder) convertView.getTag();
		}
		holder.nameView.setText(groups.get(groupPos).getScenes()
				.get(childPos).getNameScene());
		// Every scene row shows the same edit string as its option text.
		holder.optionView.setText(R.string.edit);
		return convertView;
	}

	public int getChildrenCount(int groupPos) {
		return groups.get(groupPos).getScenes().size();
	}

	public Object getGroup(int groupPos) {
		return groups.get(groupPos);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPos) {
		return groupPos;
	}

	public View getGroupView(int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {
		SceneGroupViewHolder holder;
		if (convertView == null) {
			holder = new SceneGroupViewHolder();
			convertView = inflater.inflate(R.layout.explist_scene_group, parent,
					false);
			holder.label = convertView
					.findViewById(R.id.textView_group_name);
			holder.icon = convertView.findViewById(R.id.img_expand);
			convertView.setTag(holder);
		} else {
			holder = (SceneGroupViewHolder) convertView.getTag();
		}
		holder.label.setText(groups.get(groupPos).getNameGroup());
		// The arrow icon follows the expansion state: the closed icon when the group is collapsed
		// and the opened icon when it is expanded.
		if (!isExpanded) {
			holder.icon.setImageResource(R.mipmap.ico_closed);
		} else {
			holder.icon.setImageResource(R.mipmap.ico_opened);
		}
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Returning true lets the list deliver clicks on scene rows.
	 */
	public boolean isChildSelectable(int groupPos, int childPos) {
		return true;
	}

	static class SceneGroupViewHolder {
		TextView label;
		ImageView icon;
	}
}
