/*
 * Lists families by name and by a labelled id. The row at selectedIndex is highlighted with a
 * visible mark and the family colour; every other row hides the mark and uses the yes colour. Rows
 * are recycled through a holder kept in the view's tag.
 */
package com.welbefen.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.smarthome.R;
import com.welbefen.smarthome.entity.T_Family;

import java.util.List;

/**
 * 
 * @see com.welbefen.smarthome.R.layout#list_family_electronic
 */
public class FamilyAdapter extends BaseAdapter {

	private Context context;
	private List<T_Family> families;
	/**
	 * Starts at 0, so the first family is highlighted until the caller picks another; an index
	 * outside the list highlights no row.
	 */
	private int selectedIndex = 0;
	
	public FamilyAdapter(Context context, List<T_Family> families) {
		super();
		this.context = context;
		this.families = families;
	}
	
	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for rows already on screen
	 * to change.
	 */
	public void setSelectedIndex(int selectedIndex){
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public int getCount() {
		return families.size();
	}

	@Override
	public Object getItem(int position) {
		return families.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class FamilyViewHolder{
		private TextView nameView;
		private TextView idView;
		private ImageView selectedMark;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final FamilyViewHolder viewholder;
		View view;
		if (convertView == null) {
			viewholder = new FamilyViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.list_family_electronic, parent, false);
			viewholder.nameView = view.findViewById(R.id.family_name);
			viewholder.idView = view.findViewById(R.id.family_id);
			viewholder.selectedMark = view.findViewById(R.id.imageView);
			view.setTag(viewholder);
		}else {
			view = convertView;
			viewholder = (FamilyViewHolder) convertView.getTag();
		}
		viewholder.nameView.setText(families.get(position).getFamilyName());
		// Shows the id label, a colon and the family id.
		viewholder.idView.setText(context.getString(R.string.sqjrjt_jtid)+":"+ families.get(position).getIdFamily());
		// Both branches set the mark and both text colours, because a recycled row may still carry
		// the other state.
		if (selectedIndex == position) {
			viewholder.selectedMark.setVisibility(View.VISIBLE);
			viewholder.nameView.setTextColor(context.getResources().getColor(R.color.family));
			viewholder.idView.setTextColor(context.getResources().getColor(R.color.family));
		}else {
			viewholder.selectedMark.setVisibility(View.INVISIBLE);
			viewholder.nameView.setTextColor(context.getResources().getColor(R.color.yes));
			viewholder.idView.setTextColor(context.getResources().getColor(R.color.yes));
		}
		return view;
	}

}
