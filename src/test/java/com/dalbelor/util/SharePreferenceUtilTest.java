/*
 * Checks that settings written through one SharePreferenceUtil are read back by a second instance
 * over the same application, so the values live outside the object.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePreferenceUtilTest {

	@Test
	public void settingsReadBackAndAddressesAreForgotten() {
		SharePreferenceUtil prefs = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		// An unset RSSI filter reads as 0.
		assertEquals(0, prefs.getFilterRssi());
		prefs.setChipType("NRF51822");
		prefs.setFilterRssi(-70);
		prefs.setFilterUuid("fda50693a4e24fb1afcfc6eb07647825");
		prefs.setSelected("C8:FD:19:00:00:01", true);

		SharePreferenceUtil again = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
		assertEquals("NRF51822", again.getChipType());
		assertEquals(-70, again.getFilterRssi());
		assertEquals("fda50693a4e24fb1afcfc6eb07647825", again.getFilterUuid());
		assertTrue(again.isSelected("C8:FD:19:00:00:01"));
		// An address never marked reads as not selected.
		assertFalse(again.isSelected("C8:FD:19:00:00:02"));
		again.removeKey("C8:FD:19:00:00:01");
		// Removing the key through the second instance is seen by the first.
		assertFalse(prefs.isSelected("C8:FD:19:00:00:01"));
	}
}
