/*
 * Splits date-time style strings on spaces and hyphens. firstToken and secondToken return the part
 * before or after the first space, or the input unchanged when it is null, empty or has no space.
 * toChineseDate keeps the part before the space and writes its first three hyphen parts with
 * Chinese unit characters.
 */
package com.welbefen.smarthome.utlis;

public class TextSplitter {
	public static String firstToken(String target) {
		if (target != null && !"".equals(target)) {
			if (target.split(" ").length > 1) {
				return target.split(" ")[0];
			}
		}
		return target;
	}

	public static String toChineseDate(String originalText) {
		if (originalText != null && !"".equals(originalText)) {
			String dateText = originalText.split(" ").length > 1 ? originalText.split(" ")[0] : originalText;
			if (dateText.split("-").length > 2) {
				String[] split = dateText.split("-");
				// For "a-b-c x" the date part "a-b-c" becomes "a年b月c日"; any hyphen parts after the
				// third are dropped.
				originalText = split[0] + "年" + split[1] + "月" + split[2] + "日";
			} else {
				originalText = dateText;
			}
			return originalText;
		}
		return originalText;
	}

	public static String secondToken(String target) {
		if (target != null && !"".equals(target)) {
			if (target.split(" ").length > 1) {
				// Only the second token is returned, so "a b c" gives "b".
				return target.split(" ")[1];
			}
		}
		return target;
	}
}
