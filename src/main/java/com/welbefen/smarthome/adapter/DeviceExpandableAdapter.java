/*
 * Shows T_SingleCtrl groups in an expandable list, and each group expands into the T_Device list
 * returned by getAppGetDevNewAndOldFromGroup. Every child row has a switch button whose tag is its
 * T_Device, and all clicks go to the one listener passed to the constructor, which finds the
 * device from the clicked view's tag. The button's selected state and background are worked out
 * from the device state and id each time the row is bound, so a recycled row never keeps the
 * previous device's look. Groups and children are identified only by position, and children cannot
 * be selected.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Device;
import com.welbefen.smarthome.entity.T_SingleCtrl;

import java.util.List;

/**
 * Device groups, each expanding into its devices with a switch button.
 */
public class DeviceExpandableAdapter extends BaseExpandableListAdapter {

	List<T_SingleCtrl> groups;
	private Context context;
	private View.OnClickListener clickListener;
	private LayoutInflater inflater;

	/**
	 * Table of icon resources, indexed by each device's getImageId(). An index outside the table
	 * throws when the row is bound.
	 */
	int[] imageIds = T_Device.imageId;

	public DeviceExpandableAdapter(Context context,

			List<T_SingleCtrl> groups, View.OnClickListener clickListener) {
		super();
		this.groups = groups;
		this.context = context;
		this.clickListener = clickListener;
		inflater = LayoutInflater.from(context);
	}

	// child

	public T_Device getChild(int groupPosition, int childPosition) {

		return groups.get(groupPosition).getAppGetDevNewAndOldFromGroup()
				.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		DeviceViewHolder holder;
		if (convertView == null) {
			holder = new DeviceViewHolder();
			convertView = inflater.inflate(R.layout.item_device_switch, parent,
					false);
			holder.icon = convertView
					.findViewById(R.id.img_device);
			holder.nameView = convertView
					.findViewById(R.id.text_device_name);
			holder.typeView = convertView
					.findViewById(R.id.text_device_type);
			holder.switchButton = convertView
					.findViewById(R.id.btn_device_switch);
			// The listener is attached once per inflated row, and only the tag changes when the
			// row is reused, which is how one shared listener tells the rows apart.
			holder.switchButton.setOnClickListener(clickListener);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();

		}

		String name = groups.get(groupPosition)
				.getAppGetDevNewAndOldFromGroup().get(childPosition)
				.getNameDevice().toString();

		// A non-empty channel name is appended after a dash: device "Lamp" on channel "A" shows
		// "Lamp-A". A null or empty channel name shows the device name alone.
		if (groups.get(groupPosition).getAppGetDevNewAndOldFromGroup()
				.get(childPosition).getNameChannel() != null
				&& !"".equals(groups.get(groupPosition)
						.getAppGetDevNewAndOldFromGroup().get(childPosition)
						.getNameChannel())) {
			holder.nameView.setText(name
					+ "-"
					+ groups.get(groupPosition)
							.getAppGetDevNewAndOldFromGroup()
							.get(childPosition).getNameChannel());
		} else {
			holder.nameView.setText(name);
		}
		holder.icon.setImageResource(imageIds[groups.get(groupPosition)
				.getAppGetDevNewAndOldFromGroup().get(childPosition)
				.getImageId()]);
		holder.typeView.setText(groups.get(groupPosition)
				.getAppGetDevNewAndOldFromGroup().get(childPosition)
				.getTypeDevice().toString());

		// The tag is the device object itself, so the click listener receives the bound T_Device
		// directly.
		holder.switchButton.setTag(groups.get(groupPosition)
				.getAppGetDevNewAndOldFromGroup().get(childPosition));

		// Any positive state draws the switch as on, and zero or a negative state draws it as off.
		if (groups.get(groupPosition).getAppGetDevNewAndOldFromGroup()
				.get(childPosition).getState() > 0) {
			holder.switchButton.setSelected(true);
		} else {
			holder.switchButton.setSelected(false);
		}

		// State 255 is also positive, so such a device is drawn selected and with the outline
		// background instead of the normal switch background.
		if (getChild(groupPosition, childPosition).getState() == 255) {
			holder.switchButton
					.setBackgroundResource(R.drawable.ico_switch_outline);
		} else {
			holder.switchButton.setBackgroundResource(R.drawable.ico_switch);
		}
		// Devices whose id starts with 010421 show no switch state, only a fixed background.
		if (groups.get(groupPosition).getAppGetDevNewAndOldFromGroup()
				.get(childPosition).getIdDevice().startsWith("010421")) {
			// These two calls come after the state checks above, so they override whatever
			// selection and background those checks set for this row.
			holder.switchButton.setSelected(false);
			holder.switchButton.setBackgroundResource(R.drawable.ioc_left_hw);
		}
		
		return convertView;
	
	}
	/**
	 * A null device list counts as zero children; otherwise the list size is returned.
	 */
	public int getChildrenCount(int groupPosition) {
		List<T_Device> list = groups.get(groupPosition)
				.getAppGetDevNewAndOldFromGroup();

		if (list != null) {
			if (list.size() >= 0) {
				return list.size();
			}
		}
		return 0;
	}

	// group
	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		DeviceGroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.scene_group_button, parent,
					false);
			holder = new DeviceGroupViewHolder();
			holder.nameView = convertView
					.findViewById(R.id.textView_group_name);
			holder.icon = convertView
					.findViewById(R.id.img_expand);
			convertView.setTag(holder);
		} else {
			holder = (DeviceGroupViewHolder) convertView.getTag();
		}
		if (isExpanded) {
			holder.icon.setImageResource(R.mipmap.ico_opened);
		} else {
			holder.icon.setImageResource(R.mipmap.ico_closed);
		}
		// A group whose id is 0 takes a fixed label from resources instead of its stored name.
		if (groups.get(groupPosition).getIdGroup()==0) {
			holder.nameView.setText(context.getResources().getString(R.string.wfzsb));
		}else {
			holder.nameView.setText(groups.get(groupPosition).getNameGroup());
		}
		
		return convertView;
	}

	public T_SingleCtrl getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Child rows cannot be selected, so interaction with a device goes through its switch button.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	class DeviceGroupViewHolder {
		public ImageView icon;
		public TextView nameView;
	}

	class DeviceViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView typeView;
		public Button switchButton;
	}
}
