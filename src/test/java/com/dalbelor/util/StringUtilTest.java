/*
 * Checks version ordering, including missing parts and a null current version.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void comparesVersionsNumberByNumber() {
		assertTrue(StringUtil.compareVersion("1.10.0", "1.9.3"));
		assertTrue(StringUtil.compareVersion("2.0.1", "2.0"));
		assertFalse(StringUtil.compareVersion("1.2.0", "1.2.0"));
		// Parts compare as numbers, 2 < 10, not as text, where "2" would sort after "10".
		assertFalse(StringUtil.compareVersion("1.2", "1.10"));
		assertTrue(StringUtil.compareVersion("1.0", null));
	}
}
