/*
 * Lists users under a label row and, when join requests exist, adds a section of requests with its
 * own label above them. With requests the rows run [label][requests...][label][users...]; without
 * requests they run [label][users...]. getItemViewType returns 0 for label rows and 1 for person
 * rows, and getView maps a list position back to an index in requestUsers or users. Each person
 * row's action view is tagged with a UserTag, so a click handler can tell which list and index the
 * row belongs to.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.UserInfo;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	ArrayList<UserInfo> users;
	ArrayList<UserInfo> requestUsers;
	private Context context;

	public UserListAdapter(Context context, ArrayList<UserInfo> users,
			ArrayList<UserInfo> requestUsers) {
		this.context = context;
		this.users = users;
		this.requestUsers = requestUsers;
		inflater = LayoutInflater.from(context);
	}

	private boolean hasRequests() {
		// A null request list and an empty one both count as having no requests, which drops that
		// section and its label.
		return requestUsers != null && !requestUsers.isEmpty();
	}

	@Override
	public int getCount() {
		// Example: 3 requests and 2 users give 3 + 2 + 2 = 7 rows. With no requests, 2 users give
		// 2 + 1 = 3 rows.
		return hasRequests() ? users.size() + requestUsers.size() + 2
				: users.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}
		// The second label comes right after the requests, so with 3 requests it sits at position
		// 4.
		if (hasRequests() && position == requestUsers.size() + 1) {
			return 0;
		}
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types stop the list from reusing a label row as a person row or the other way
		// round, since their tags hold different objects: a TextView for labels and a
		// UserViewHolder for people.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case 0: {
			TextView labelView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user_lab, parent,
						false);
				labelView = convertView
						.findViewById(R.id.tv_user_lab);
				convertView.setTag(labelView);
			} else {
				labelView = (TextView) convertView.getTag();
			}
			// Position 0 takes the blue requests label only when requests exist. Otherwise, and
			// for the second label, the gray members label is shown.
			if (position == 0 && hasRequests()) {
				labelView.setText(context.getString(R.string.dspyh));
				labelView.setTextColor(ContextCompat.getColor(context,
						R.color.blue));
			} else {
				labelView.setText(context.getString(R.string.fm_cjtxdyh));
				labelView.setTextColor(ContextCompat.getColor(
						context, R.color.gray5));
			}
			break;
		}
		case 1: {
			UserViewHolder holder;
			if (convertView == null) {

				holder = new UserViewHolder();
				convertView = inflater.inflate(R.layout.item_user, parent,
						false);
				holder.nameView = convertView
						.findViewById(R.id.tv_name_item);
				holder.accountView = convertView
						.findViewById(R.id.tv_user_item);
				holder.markView = convertView
						.findViewById(R.id.tv_mark_item);
				holder.actionView = convertView
						.findViewById(R.id.bt_name_item);
				convertView.setTag(holder);

			} else {
				holder = (UserViewHolder) convertView.getTag();

			}
			// getCount() - users.size() is the number of rows before the first user. With 3
			// requests and 2 users that number is 5, so position 5 maps to user 0, while position
			// 2 gives -3 and falls into the request branch.
			int pos = position - (getCount() - users.size());
			if (pos >= 0) {
				holder.nameView.setText(users.get(pos).getName());
				holder.accountView.setText(users.get(pos).getAccount());
				// The remark line is hidden for members and shown only for requests.
				holder.markView.setVisibility(View.GONE);
				holder.actionView.setTag(new UserTag(pos, "user"));
			} else {
				// Requests start at position 1, right after the first label, so position - 1 is
				// the request index: position 2 is request 1.
				holder.nameView.setText(requestUsers.get(position - 1)
						.getName());
				holder.accountView.setText(requestUsers.get(position - 1)
						.getAccount());
				holder.markView.setVisibility(View.VISIBLE);
				String mark = context.getString(R.string.bz)
						+ requestUsers.get(position - 1).getRemark();
				holder.markView.setText(mark);
				holder.actionView.setTag(new UserTag(position - 1,
						"requestuser"));
			}
			break;
		}
		}
		return convertView;
	}

	static class UserViewHolder {
		public TextView nameView;
		public TextView accountView;
		public TextView markView;// the request's message
		public View actionView;
	}

	/**
	 * Tag of a row's button: the index into users or requestUsers, and its type, "user" for a member
	 * and "requestuser" for a join request.
	 */
	public static class UserTag {
		public int position;
		public String type;

		public UserTag(int position, String type) {
			super();
			this.position = position;
			this.type = type;
		}

		public int getPosition() {
			return position;
		}

		public String getType() {
			return type;
		}
	}
}
