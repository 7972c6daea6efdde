/*
 * Shows a list of devices, one inflated row per device, where the ItemStyle given at construction
 * decides whether each row's checkbox and switch button appear. Per-row checkbox states and click
 * counts live in two arrays sized to the device list by the constructors and by setDevices, and
 * getView reads them to set each checkbox and button selection. Each holder keeps references to
 * those arrays and the list and is set as the button's tag, so a click listener can reach row
 * state from the clicked button; in the two button styles the button id is also the row position.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.Device;
import com.welbefen.smarthome.entity.T_Device;

import java.util.ArrayList;

/**
 * Adapter showing a list of devices.
 */
public class DeviceSetAdapter extends BaseAdapter {

	/**
	 * CHECKBOX_BUTTON and ONLY_CHECKBOX show the checkbox; ONLY_CHECKBOX, DEFAULT_ITEM and
	 * DEFAULT_CHANNEL make the button invisible; ONLY_BUTTON leaves the layout as inflated. Only
	 * ONLY_BUTTON and CHECKBOX_BUTTON get the click listener.
	 */
	public static enum ItemStyle {
		DEFAULT_ITEM, ONLY_BUTTON, CHECKBOX_BUTTON, ONLY_CHECKBOX, DEFAULT_CHANNEL
	}

	/**
	 * Static, so it is shared by every instance: a row whose style equals it shows only the device
	 * name, and any other style adds the channel name.
	 */
	public static ItemStyle defaultStyle = ItemStyle.DEFAULT_ITEM;
	ArrayList<Device> devices;
	LayoutInflater inflater;
	ItemStyle style;
	private boolean[] checked; // checkbox states
	private int[] clickCounts; // click counts
	View.OnClickListener clickListener;
	int[] imageIds = T_Device.imageId;

	public static class DeviceViewHolder {
		public ImageView image;
		public TextView name, type;
		public CheckBox checkBox;
		public Button button;
		public boolean[] checked;
		public int[] clickCounts;
		public ArrayList<Device> devices;
	}

	public DeviceSetAdapter(Context context, ArrayList<Device> devices, ItemStyle style, View.OnClickListener clickListener) {
		this.devices = devices;
		this.style = style;
		this.clickListener = clickListener;
		this.checked = new boolean[devices.size()];
		this.clickCounts = new int[devices.size()];
		inflater = LayoutInflater.from(context);

		resetState();
	}

	private void resetState() {
		for (int i = 0; i < this.devices.size(); i++) {
			this.checked[i] = false;
			this.clickCounts[i] = 0;
		}
	}

	/**
	 * Allocates fresh arrays of the new size, so all checks and click counts start cleared.
	 * Callers must come through here when the device count changes, because getView indexes both
	 * arrays by position.
	 */
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
		this.checked = new boolean[devices.size()];
		this.clickCounts = new int[this.devices.size()];
		resetState();
		notifyDataSetChanged();
	}

	/**
	 * Returns the array itself, so a caller's writes change what getView shows on the next
	 * refresh.
	 */
	public int[] getClickCounts() {
		return clickCounts;
	}

	/**
	 * Constructor without a click listener.
	 * 
	 * @param context
	 * @param devices
	 * @param style
	 */
	public DeviceSetAdapter(Context context, ArrayList<Device> devices,
			ItemStyle style) {

		// No listener is stored, so rows in the button styles get a null click listener.
		this.devices = devices;
		this.style = style;
		this.checked = new boolean[devices.size()];
		this.clickCounts = new int[devices.size()];
		inflater = LayoutInflater.from(context);

		resetState();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder = null;
		if (convertView == null) {
			holder = new DeviceViewHolder();
			holder.checked = this.checked;
			holder.clickCounts = this.clickCounts;
			holder.devices = this.devices;

			convertView = inflater.inflate(R.layout.item_device_switch, parent,
					false);
			holder.image = convertView.findViewById(R.id.img_device);
			holder.name = convertView
					.findViewById(R.id.text_device_name);
			holder.type = convertView
					.findViewById(R.id.text_device_type);
			holder.checkBox = convertView.findViewById(R.id.item_cbx);
			holder.button = convertView
					.findViewById(R.id.btn_device_switch);

			// Visibility is set only when a row is first inflated and recycled rows keep it; style
			// is assigned only in the constructors.
			switch (style) {
			case ONLY_BUTTON:

				break;
			case CHECKBOX_BUTTON:
				holder.checkBox.setVisibility(View.VISIBLE);
				break;
			case ONLY_CHECKBOX:
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.button.setVisibility(View.INVISIBLE);
				break;
			case DEFAULT_ITEM:
				holder.checkBox.setVisibility(View.GONE);
				holder.button.setVisibility(View.INVISIBLE);
				break; case DEFAULT_CHANNEL:
					holder.checkBox.setVisibility(View.GONE);
					holder.button.setVisibility(View.INVISIBLE);
					break;
			}
			
			// With the holder as the button's tag, a click listener can reach the shared arrays
			// and device list from the clicked view.
			holder.button.setTag(holder);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		switch (style) {
		case ONLY_BUTTON:

			break;
		case CHECKBOX_BUTTON:
			holder.checkBox.setChecked(this.checked[position]);
			break;
		case ONLY_CHECKBOX:
			holder.checkBox.setChecked(this.checked[position]);
			break;
		default:
			break;
		}

		switch (style) {
		case ONLY_BUTTON:
		case CHECKBOX_BUTTON:
			// set id for each button, it will help to recognize the concrete
			// button in onClick function.
			holder.button.setId(position);
			holder.button.setOnClickListener(clickListener);
			// A button shows as selected once its row has a click count above zero; for example,
			// clickCounts[3] = 2 selects row 3's button.
			if (clickCounts[position] > 0) {
				holder.button.setSelected(true);
			} else {
				holder.button.setSelected(false);
			}
			break;
		default:
			break;
		}

		// Example: the name "Lamp" with channel "2" shows "Lamp-2"; a null or empty channel shows
		// "Lamp".
		if (style == defaultStyle) {
			holder.name.setText(devices.get(position).getNameDevice().toString());
		} else {
			String nameDevice = devices.get(position).getNameDevice();
			String channel = devices.get(position).getNameChannel();
			if (channel != null && !"".equals(channel)) {
				holder.name.setText(nameDevice+"-"+channel);
			}else {
				holder.name.setText(nameDevice);
			}
		}

		// getImageId() indexes T_Device.imageId directly, so it must lie within that array.
		holder.image.setImageResource(imageIds[devices.get(position)
				.getImageId()]);
		holder.type.setText(devices.get(position).getTypeDevice().toString());
		
		// Ids starting with "010421" get another button background.
		if (devices.get(position).getIdDevice().startsWith("010421")) {
			// This clears any selection set from the click count above, so these rows never show
			// as selected.
			holder.button.setSelected(false);
			holder.button.setBackgroundResource(R.drawable.ioc_left_hw);
		} else {
			holder.button.setBackgroundResource(R.drawable.ico_switch);
		}

		return convertView;
	}

	public boolean[] getChecked() {
		return checked;
	}
}
