/*
 * Concatenates any values in the order given. A null part is appended as the text null.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具类。
 */
public class StringUtil {

	/**
	 * 依次拼接各部分。
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
