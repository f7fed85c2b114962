/*
 * Checks TimeUtil's clock command and date strings against the calendar.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class TimeUtilTest {

	@Test
	public void timeBytesAndNamesFollowTheCalendar() {
		// Only year, month and day are compared below, since hour, minute and second may change
		// between this read and getTimeByte.
		Calendar now = Calendar.getInstance();
		byte[] time = TimeUtil.getTimeByte();
		assertEquals(7, time.length);
		assertEquals(0x01, time[0]);
		assertEquals(now.get(Calendar.YEAR) - 2000, time[1]);
		assertEquals(now.get(Calendar.MONTH) + 1, time[2]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), time[3]);
		assertTrue(TimeUtil.getCurrentDateTime().startsWith(TimeUtil.getCurrentDate()));
		// No colon or space, so the date-time string can serve as a file name.
		assertFalse(TimeUtil.getCurrentDateTime().matches(".*[: ].*"));
	}
}
