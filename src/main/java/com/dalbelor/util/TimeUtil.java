/*
 * Formats the current local time as compact digit strings and as the seven-byte clock-set command.
 */
package com.dalbelor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * 当天日期，如 20260801
	 */
	public static String getCurrentDate() {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads;
		// Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/**
	 * 当前日期时间，可用作文件名，如 20260801_093005
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * 校准时间命令：0x01, 年-2000, 月, 日, 时, 分, 秒
	 */
	public static byte[] getTimeByte() {
		// All fields come from one Calendar snapshot; MONTH is zero-based, hence the +1, and each
		// byte cast keeps only the low eight bits.
		Calendar c = Calendar.getInstance();
		return new byte[] {0x01,
				(byte) (c.get(Calendar.YEAR) - 2000),
				(byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY),
				(byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND)};
	}
}
