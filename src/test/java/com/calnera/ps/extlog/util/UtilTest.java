/*
 * Pins the formats of Util.getDuration: plain milliseconds, seconds with three decimals,
 * h:mm:ss.mmm, and a day count in front with singular or plural "day".
 */
package com.calnera.ps.extlog.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void durationsHaveTheirUnitsAndSeparators() {
		assertEquals("5 ms", Util.getDuration(5));
		assertEquals("4.005 s", Util.getDuration(4005));
		assertEquals("1:02:03.004", Util.getDuration(3723004));
		assertEquals("1 day, 2:03:04.005", Util.getDuration(93784005));
		assertEquals("2 days, 0:00:00.000", Util.getDuration(2 * Util.MSINDAY));
	}
}
