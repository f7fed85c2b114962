/*
 * Converts between bytes and text: bytes to lowercase hex and back, hex left-padded with zeros,
 * 16-bit values split high byte first, and one hex digit stepped to the next with wrap-around.
 */
package com.dalbelor.util;

/**
 * 十六进制与字节之间的转换
 */
public class FormatUtil {

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * 一个字节转为两位小写十六进制
	 */
	public static String toHexString(byte b) {
		// The shift sign-extends a negative byte, so both nibbles are masked; for -3 (0xFD) the
		// high index is 15 and the low one 13, giving "fd".
		return "" + HEX_CHARS[(b >> 4) & 0x0f] + HEX_CHARS[b & 0x0f];
	}

	/**
	 * 字节数组转为小写十六进制字符串，null 返回 null
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(toHexString(b));
		}
		return sb.toString();
	}

	/**
	 * 按两位一组解析十六进制字符串，如 "aa140611" 得 AA 14 06 11
	 */
	public static byte[] hexString2ByteArray(String hex) {
		// Parses two characters per byte with radix 16, so upper and lower case both work; an odd
		// trailing character is dropped, and a null string throws NullPointerException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 前面补 0 到 length 位，较长的字符串不变
	 */
	public static String addPre0ForHexString(String hex, int length) {
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * An empty array counts as all zero.
	 */
	public static boolean isZero(byte[] bytes) {
		for (byte b : bytes) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 高字节在前
	 */
	public static byte[] short2Byte(short value) {
		return new byte[] {hiUint16(value), loUint16(value)};
	}

	public static byte loUint16(short value) {
		return (byte) (value & 0xff);
	}

	public static byte hiUint16(short value) {
		return (byte) ((value >> 8) & 0xff);
	}

	/**
	 * 下一个十六进制字符，'9' 到 'A'，'F' 到 '0'，保持大小写
	 */
	public static char nextHexChar(char ch) {
		// A non-hex character gives digit -1, which steps to 0; forDigit returns lowercase, so '9'
		// gives 'a', which becomes 'A' because '9' is not lowercase.
		int next = (Character.digit(ch, 16) + 1) % 16;
		char c = Character.forDigit(next, 16);
		return Character.isLowerCase(ch) ? c : Character.toUpperCase(c);
	}
}
