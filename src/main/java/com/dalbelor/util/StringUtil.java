/*
 * Compares dotted version strings part by part as numbers.
 */
package com.dalbelor.util;

public class StringUtil {

	/**
	 * 逐段比较以点分隔的版本号，服务器版本较新时返回 true；当前版本为 null 视为较旧
	 */
	public static boolean compareVersion(String newVersion, String currentVersion) {
		if (currentVersion == null) {
			return true;
		}
		String[] newParts = newVersion.trim().split("\\.");
		String[] curParts = currentVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(newParts.length, curParts.length); i++) {
			// A missing part counts as 0, so "2.0.1" beats "2.0" at the third part, where 1 > 0.
			int n = i < newParts.length ? number(newParts[i]) : 0;
			int c = i < curParts.length ? number(curParts[i]) : 0;
			if (n != c) {
				return n > c;
			}
		}
		return false;
	}

	private static int number(String part) {
		// Non-digits are stripped, so "3b" reads as 3 and a part with no digits as 0; a digit run
		// beyond int range throws NumberFormatException.
		String digits = part.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
