package com.welbefen.smarthome.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.welbefen.smarthome.R;

/**
 * Keeps a field to max characters and says so when input is cut; kind 0 is a car number, 1 an ID
 * card number.
 */
public class InputLengthFilter extends InputFilter.LengthFilter {
	private final Context context;
	private final int max;
	private final int kind;

	public InputLengthFilter(Context context, int max, int kind) {
		super(max);
		this.context = context;
		this.max = max;
		this.kind = kind;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence result = super.filter(source, start, end, dest, dstart, dend);
		if (result != null) {
			Toast.makeText(context, context.getString(kind == 1 ? R.string.idcard_too_long
					: R.string.car_number_too_long, max), Toast.LENGTH_SHORT).show();
		}
		return result;
	}
}
