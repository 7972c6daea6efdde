/*
 * Two dialogs share this class: showListDialog builds a plain AlertDialog list, while a MyDialog
 * instance is the add-sector form whose spinner lists free numbers. The numbers list backs the
 * adapter, so setNumbers, addNumber and removeNumber change the spinner's items directly. Only
 * setNumbers redraws, so callers follow the other two with refresh.
 */
package com.welbefen.smarthome.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welbefen.smarthome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List picker dialog; add-sector dialog (a name and one of the free sector numbers).
 */
public class MyDialog extends Dialog {

	private final List<Integer> numbers = new ArrayList<Integer>();
	private ArrayAdapter<Integer> adapter;
	private EditText nameInput;
	private Spinner numberSpinner;
	private View.OnClickListener confirmListener;

	public MyDialog(Context context) {
		super(context);
		adapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, numbers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public static void showListDialog(String[] items, Context context, String title,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).show();
	}

	public static MyDialog create(Context context) {
		return new MyDialog(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here, after the caller's requestWindowFeature.
		setContentView(R.layout.dialog_add_sector);
		nameInput = findViewById(R.id.et_sector_name);
		numberSpinner = findViewById(R.id.sp_sector_number);
		numberSpinner.setAdapter(adapter);
		findViewById(R.id.btn_sector_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set before or after the dialog
				// is shown.
				if (confirmListener != null) {
					confirmListener.onClick(v);
				}
			}
		});
	}

	public void setNumbers(List<Integer> list) {
		numbers.clear();
		numbers.addAll(list);
		refresh();
	}

	/**
	 * The argument is an Integer, so List.remove(Object) removes that value, not the element at
	 * that index.
	 */
	public void removeNumber(Integer number) {
		numbers.remove(number);
	}

	public void addNumber(Integer number) {
		// Duplicates are ignored and the list is re-sorted, so adding 3 to [1, 5] gives [1, 3, 5].
		if (!numbers.contains(number)) {
			numbers.add(number);
			Collections.sort(numbers);
		}
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	public String getName() {
		return nameInput == null ? null : nameInput.getText().toString();
	}

	public int getSelectedNumber() {
		// Before onCreate, or with nothing selected, the first number is returned, or -1 when none
		// are left.
		if (numberSpinner == null || numberSpinner.getSelectedItem() == null) {
			return numbers.isEmpty() ? -1 : numbers.get(0);
		}
		return (Integer) numberSpinner.getSelectedItem();
	}

	public int getAvailableCount() {
		return numbers.size();
	}

	public void setOnConfirmListener(View.OnClickListener listener) {
		confirmListener = listener;
	}
}
