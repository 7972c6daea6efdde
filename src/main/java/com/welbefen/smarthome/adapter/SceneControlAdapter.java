/*
 * Builds an expandable list where each group is one scene control and its scenes are laid out as
 * rows of four buttons. getChildrenCount turns a group's scene count into a row count, and
 * getChildView fills one row's buttons from that group's scene list, hiding the unused buttons on
 * a short last row. Each button carries its scene as tag and the scene id as view id for the
 * shared click listener, and shows as selected when the scene's state is above zero.
 * updateSelection sets those states so that a single scene id is marked.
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

/** Scene groups, each expanding into rows of up to four scene buttons. */
public class SceneControlAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater inflater;
	private List<T_SceneContrl> groups;
	private View.OnClickListener clickListener;
	/**
	 * Indexed by each scene's picture number, so getScenePicture must return 0 to 7.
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
	
	public SceneControlAdapter(Context context, List<T_SceneContrl> groups, View.OnClickListener clickListener) {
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
	
	/**
	 * Sets state 1 on every scene whose id equals sceneId, in all groups, and 0 on the rest; an id
	 * that matches nothing clears all. Groups with a null or empty scene list are skipped. Nothing
	 * is redrawn here, so the caller must call notifyDataSetChanged before the buttons change.
	 */
	public void updateSelection(int sceneId){
		for (int i = 0; i < groups.size(); i++) {
			List<T_Scene> scenes = groups.get(i).getScenes();
			if (scenes != null && scenes.size() != 0) {
				for (int j = 0; j < scenes.size(); j++) {
					if (sceneId == scenes.get(j).getIdScene()) {
						scenes.get(j).setState(1);
					}else {
						scenes.get(j).setState(0);
					}
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's scene count, whatever the child position.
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
		// Example: 10 scenes give three rows. Row 2 is the last, so first = 8 and length = 10 - 8
		// = 2, which fills buttons 0 and 1. A row that is not last always takes four scenes.
		int first = childPosition * 4;
		int length = isLastChild ? size - first : 4;
		int i = 0;
		
		for (; i < length; i++) {
			holder.buttons[i].setCompoundDrawablesWithIntrinsicBounds(0,
					pictureIds[scenes.get(first + i).getScenePicture()], 0, 0);
			holder.buttons[i].setText(scenes.get(first + i).getNameScene());
			holder.buttons[i].setId(scenes.get(first + i).getIdScene());
			holder.buttons[i].setTag(scenes.get(first + i));
			// Setting a listener makes the button clickable again, undoing setClickable(false)
			// left by an earlier, shorter row that used this recycled view.
			holder.buttons[i].setOnClickListener(clickListener);
			holder.buttons[i].setVisibility(View.VISIBLE);
			if (scenes.get(first + i).state > 0) {
				holder.buttons[i].setSelected(true);
			} else {
				holder.buttons[i].setSelected(false);
			}
		}
		
		// Buttons left over are hidden and made unclickable but keep their old text, id and tag.
		for (; i < 4; i++) {
			holder.buttons[i].setVisibility(View.INVISIBLE);
			holder.buttons[i].setClickable(false);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rounds up to whole rows: 10 scenes give 10 / 4 + 1 = 3, 8 give exactly 2, and 0 give
		// none. Each group's scene list must be non-null.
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
			convertView = inflater.inflate(R.layout.scene_group_button, parent,false);
			holder = new SceneGroupViewHolder();
			holder.title = convertView.findViewById(R.id.textView_group_name);
			holder.icon = convertView.findViewById(R.id.img_expand);
			convertView.setTag(holder);
		}else {
			holder = (SceneGroupViewHolder) convertView.getTag();
		}
		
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
