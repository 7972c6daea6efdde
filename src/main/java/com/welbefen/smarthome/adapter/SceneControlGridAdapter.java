/*
 * Shows scene control groups as an expandable list in which each group's scenes appear four to a
 * row as buttons. getChildrenCount gives a group's row count, and getChildView maps a row index to
 * the scenes from childPosition * 4 onward, filling up to four buttons and hiding the rest. Each
 * shown button takes its scene as tag, the scene id as view id and the shared click listener, and
 * is selected when that scene's state is above zero; nothing here changes those states.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Scene;
import com.welbefen.smarthome.entity.T_SceneContrl;

import java.util.List;

/** Expandable list of scene controls and their scene buttons. */
public class SceneControlGridAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater inflater;
	private List<T_SceneContrl> groups;
	private View.OnClickListener clickListener;
	/**
	 * Eight icons indexed by getScenePicture, which must therefore lie in 0 to 7.
	 */
	private int[] pictureIds = new int[]{ 
			R.drawable.ico_all_on, R.drawable.ico_all_off,
			R.drawable.ico_night_up, R.drawable.ico_receive,
			R.drawable.ico_rest, R.drawable.ico_reading,
			R.drawable.ico_eating, R.drawable.ico_leave };
	class SceneChildViewHolder {
		public Button[] buttons = new Button[4];
	}
	
	class SceneGroupViewHolder {
		public TextView title;
		public ImageView icon;
	}
	
	public SceneControlGridAdapter(Context context, List<T_SceneContrl> groups, View.OnClickListener clickListener) {
		this.groups = groups;
		this.clickListener = clickListener;
		inflater = LayoutInflater.from(context);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		int width = display.widthPixels / 4;
		context.getResources().getDimension(R.dimen.scene_ctr_text_size);
		context.getResources().getDimensionPixelOffset(R.dimen.scene_ctr_margin_size);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Gives the group's scene count for any child position, not a scene object.
		return groups.get(groupPosition).getScenes().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		SceneChildViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_scene_ctr, parent, false);
			holder = new SceneChildViewHolder();
			holder.buttons[0] = convertView.findViewById(R.id.button1);
			holder.buttons[1] = convertView.findViewById(R.id.button2);
			holder.buttons[2] = convertView.findViewById(R.id.button3);
			holder.buttons[3] = convertView.findViewById(R.id.button4);
			convertView.setTag(holder);
		}else {
			holder = (SceneChildViewHolder) convertView.getTag();
		}
		
		List<T_Scene> scenes = groups.get(groupPosition).getScenes();
		
		int size = scenes.size();
		// Index of this row's first scene. Example: 6 scenes make two rows; row 1 is the last, so
		// child = 4 and length = 6 - 4 = 2. With 8 scenes the last row is full, since 8 - 4 = 4.
		int child = childPosition * 4;
		int length = isLastChild ? size - child : 4;
		int i = 0;
		
		for (; i < length; i++) {
			holder.buttons[i].setCompoundDrawablesWithIntrinsicBounds(0,
					pictureIds[scenes.get(child + i).getScenePicture()], 0, 0);
			holder.buttons[i].setText(scenes.get(child + i).getNameScene());
			holder.buttons[i].setId(scenes.get(child + i).getIdScene());
			// The tag hands the clicked scene to the listener, and the id set above lets the
			// listener tell scenes apart.
			holder.buttons[i].setTag(scenes.get(child + i));
			// This also makes the button clickable again after it was disabled while this recycled
			// row showed fewer scenes.
			holder.buttons[i].setOnClickListener(clickListener);
			holder.buttons[i].setVisibility(View.VISIBLE);
			if (scenes.get(child + i).state > 0) {
				holder.buttons[i].setSelected(true);
			} else {
				holder.buttons[i].setSelected(false);
			}
		}
		
		// Unused buttons keep their previous text, id and tag but are hidden and made unclickable.
		for (; i < 4; i++) {
			holder.buttons[i].setVisibility(View.INVISIBLE);
			holder.buttons[i].setClickable(false);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rounds up: 6 scenes give 6 / 4 + 1 = 2 rows, and 4 give 1. The group's scene list must
		// not be null.
		int size = groups.get(groupPosition).getScenes().size();
		if (size % 4 > 0) {
			return size / 4 + 1;
		}
		return size / 4;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		SceneGroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scene_group_button, parent, false);
			holder = new SceneGroupViewHolder();
			holder.title = convertView.findViewById(R.id.textView_group_name);
			holder.icon = convertView.findViewById(R.id.img_expand);
			convertView.setTag(holder);
		}else {
			holder = (SceneGroupViewHolder) convertView.getTag();
		}
		
		// The expand icon is reset on each bind because header views are recycled between groups.
		if (isExpanded) {
			holder.icon.setImageResource(R.mipmap.ico_opened);
		} else {
			holder.icon.setImageResource(R.mipmap.ico_closed);
		}
		
		holder.title.setText(groups.get(groupPosition).getNameGroup());
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
