package com.welbefen.smarthome.utlis;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class SpacedTextFormatter {
	public static void addGroupingSpaces(final EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			private char[] charBuffer;
			/**
			 * Text length before the change.
			 */
			int previousLength = 0;
			/**
			 * Text length after the change.
			 */
			int currentLength = 0;
			/**
			 * Whether afterTextChanged rewrites the text.
			 */
			boolean needsReformat = false;
			/**
			 * Cursor position.
			 */
			int cursorPosition = 0;

			private StringBuffer textBuffer = new StringBuffer();

			/**
			 * Spaces before the change.
			 */
			int previousSpaceCount = 0;


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
				previousLength = s.length();

				if (textBuffer.length() > 0) {
					textBuffer.delete(0, textBuffer.length());
				}

				// count the spaces before the change
				previousSpaceCount = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						previousSpaceCount++;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
				currentLength = s.length();
				textBuffer.append(s.toString());
				// No change, at most 3 chars, or the change made by the reformat itself
				if (currentLength == previousLength || currentLength <= 3 || needsReformat) {
					needsReformat = false;
					return;
				} else {
					needsReformat = true;
					return;
				}


			}

			@Override
			public void afterTextChanged(Editable s) {
				if (needsReformat) {
					// cursor (selection end)
					cursorPosition = et.getSelectionEnd();

					int i = 0;
					while (i < textBuffer.length()) {    // drop all spaces
						if (textBuffer.charAt(i) == ' ') {
							textBuffer.deleteCharAt(i);
						} else {
							i++;
						}
					}

					int spaceCount = 0;
					for (int j = 0; j < textBuffer.length(); j++) {
						// a space after each group of four
						if (j == 4 || j == 9 || j == 14 || j == 19) {
							textBuffer.insert(j, ' ');
							spaceCount++;
						}
					}

					if (spaceCount > previousSpaceCount) {
						cursorPosition = cursorPosition
								+ (spaceCount - previousSpaceCount);
					}

					charBuffer = new char[textBuffer.length()];
					textBuffer.getChars(0, textBuffer.length(), charBuffer, 0);

					String result = textBuffer.toString();
					// keep the cursor within the new text
					if (cursorPosition > result.length()) {
						cursorPosition = result.length();
					} else if (cursorPosition < 0) {
						cursorPosition = 0;
					}

					et.setText(result);

					Selection.setSelection(et.getText(), cursorPosition);

					needsReformat = false;
				}
			}

		});
	}
}
