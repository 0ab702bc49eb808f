/*
 * True for null or zero-length strings; whitespace counts as content.
 */
package com.soldeza.sdk.game.util;

public class StringUtil {
	public static boolean isEmptyOrNull(String s) {
		return s == null || s.isEmpty();
	}
}
