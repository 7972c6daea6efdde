/*
 * Lists SystemMessger entries, showing each message's text and date and marking unread ones. A
 * getIsRead() value of 0 means unread: the row shows the notification icon and black text. Any
 * other value hides the icon and turns both texts gray. Both strings are wrapped in a body element
 * and passed through Html.fromHtml before they are displayed.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.SystemMessger;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {
	private List<SystemMessger> messages;
	private Context context;
	private LayoutInflater inflater;

	public SystemMessageAdapter(List<SystemMessger> messages, Context context) {
		this.messages = messages;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout attributes on the XML root are not applied, and the
			// list gives the row default sizing.
			convertView = inflater.inflate(R.layout.system_list_item, null);
			holder = new MessageViewHolder();
			holder.unreadIcon = convertView
					.findViewById(R.id.img_notification);
			holder.contentView = convertView
					.findViewById(R.id.tv_message);
			holder.dateView = convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		SystemMessger message = messages.get(position);
		
		// Both branches set the icon and both colors, so a recycled row never keeps the previous
		// message's read styling.
		if (message.getIsRead()==0) {
			holder.unreadIcon.setVisibility(View.VISIBLE);
			int color = context.getResources().getColor(R.color.black);
			holder.contentView.setTextColor(color);
			holder.dateView.setTextColor(color);
		} else {
			holder.unreadIcon.setVisibility(View.INVISIBLE);
			int color = context.getResources().getColor(R.color.gray2);
			holder.contentView.setTextColor(color);
			holder.dateView.setTextColor(color);
		}
		// Content is parsed as HTML, so markup in the message is rendered and "&lt;" shows as "<".
		// A null content becomes the literal text "null" through string concatenation.
		String content = "<body>" + (message.getContext()) + "</body>";
		holder.contentView.setText(Html.fromHtml(content));
		
		// The date goes through the same HTML parsing, so any markup or entities in it are
		// rendered rather than shown raw.
		content = "<body>"+ (message.getDate()) +"</body>";
		holder.dateView.setText(Html.fromHtml(content));
		
		return convertView;
	}

	private class MessageViewHolder {
		ImageView unreadIcon;
		TextView contentView;
		TextView dateView;
	}
}
