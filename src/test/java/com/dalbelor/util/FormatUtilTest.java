/*
 * Pins FormatUtil's conversions to worked values: hex text both ways, zero padding, 16-bit splits,
 * zero tests and hex-digit stepping.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatUtilTest {

	@Test
	public void hexStringsRoundTripInLowerCase() {
		assertEquals("0a", FormatUtil.toHexString((byte) 0x0A));
		assertEquals("fd", FormatUtil.toHexString((byte) -3));
		byte[] bytes = FormatUtil.hexString2ByteArray("aa140611");
		assertArrayEquals(new byte[] {(byte) 0xAA, 0x14, 0x06, 0x11}, bytes);
		// Uppercase input parses too, while the output is always lowercase.
		assertArrayEquals(new byte[] {0x00, 0x4C}, FormatUtil.hexString2ByteArray("004C"));
		assertEquals("aa140611", FormatUtil.bytesToHexString(bytes));
		assertNull(FormatUtil.bytesToHexString(null));
	}

	@Test
	public void padsOnlyShortStrings() {
		assertEquals("00ab", FormatUtil.addPre0ForHexString("ab", 4));
		// A string already longer than the target, 32 characters against 24, comes back unchanged.
		assertEquals("fda50693a4e24fb1afcfc6eb07647825",
				FormatUtil.addPre0ForHexString("fda50693a4e24fb1afcfc6eb07647825", 24));
	}

	@Test
	public void bytesOfShortsAndZeros() {
		// 10001 is 0x2711, high byte first.
		assertArrayEquals(new byte[] {0x27, 0x11}, FormatUtil.short2Byte((short) 10001));
		assertEquals((byte) 0xCD, FormatUtil.loUint16((short) 0xABCD));
		assertEquals((byte) 0xAB, FormatUtil.hiUint16((short) 0xABCD));
		assertTrue(FormatUtil.isZero(new byte[16]));
		assertFalse(FormatUtil.isZero(new byte[] {0, 0, 1}));
	}

	@Test
	public void nextHexCharWrapsAndKeepsCase() {
		assertEquals('A', FormatUtil.nextHexChar('9'));
		// 'F' wraps to '0', and 'b' steps to 'c', keeping the input's case.
		assertEquals('0', FormatUtil.nextHexChar('F'));
		assertEquals('c', FormatUtil.nextHexChar('b'));
	}
}
