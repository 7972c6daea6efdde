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
			 * 格式化前一次查询长度
			 */
			int previousLength = 0;
			/**
			 * 格式化后本次查询长度
			 */
			int currentLength = 0;
			/**
			 * 是否重新输出结果
			 */
			boolean needsReformat = false;
			/**
			 * 位置
			 */
			int cursorPosition = 0;

			private StringBuffer textBuffer = new StringBuffer();

			/**
			 * 空格数
			 */
			int previousSpaceCount = 0;


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
				previousLength = s.length();

				// 清空字符串缓冲区
				if (textBuffer.length() > 0) {
					textBuffer.delete(0, textBuffer.length());
				}

				// 清空空格数
				previousSpaceCount = 0;
				for (int i = 0; i < s.length(); i++) {
					// 判断所有空格数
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
				// 没有变化，或本次变化由格式化自身引起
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
					// 当前光标开始位置
					cursorPosition = et.getSelectionEnd();

					int i = 0;
					while (i < textBuffer.length()) {    // 去掉所有空格
						if (textBuffer.charAt(i) == ' ') {
							textBuffer.deleteCharAt(i);
						} else {
							i++;
						}
					}

					int spaceCount = 0;
					for (int j = 0; j < textBuffer.length(); j++) {
						// 在数字第4位后添加一个空格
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
					// 原来输入的光标超过新的长度，则设置为新长度的最后面
					if (cursorPosition > result.length()) {
						cursorPosition = result.length();
					} else if (cursorPosition < 0) {
						cursorPosition = 0;
					}

					// 设置新的结果
					et.setText(result);

					// 设置光标
					Selection.setSelection(et.getText(), cursorPosition);

					needsReformat = false;
				}
			}

		});
	}
}
