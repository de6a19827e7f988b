/*
 * Checks TimeFormat's duration and size strings and DateParser's reading of feed dates against
 * fixed values.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatDateParserTest {

	@Test
	public void timesAndSizes() {
		// 59999 ms is 59.999 s, and the fraction is dropped, giving 0:59.
		assertEquals("0:59", TimeFormat.formatMillis(59999));
		assertEquals("1:01:05", TimeFormat.formatSeconds(3665));
		// 1572864 bytes is 1.5 MB and 12582912 is 12.0 MB, each divided by 1048576.
		assertEquals("1.5 of 12.0 MB", TimeFormat.formatProgress(1572864, 12582912, "%1$.1f of %2$.1f %3$s"));
		assertEquals("512.0 KB", TimeFormat.formatSize(524288, "%.1f %s"));
		assertEquals("900 B", TimeFormat.formatSize(900, "%.0f %s"));
		// One byte short of 12 MB gives 11, so the count rounds down.
		assertEquals(11, TimeFormat.toMegabytes(12582911));
	}

	@Test
	public void feedDatesAndBareYears() {
		assertEquals(1212491130000L, DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
		// 13:05:30 at +0200 is the same instant as 11:05:30 GMT.
		assertEquals(1212491130000L, DateParser.parse("Tue, 3 Jun 2008 13:05:30 +0200").getTime());
		assertEquals(1212491100000L, DateParser.parse("Tue, 03 Jun 2008 11:05 GMT").getTime());
		assertEquals(new GregorianCalendar(2013, Calendar.JANUARY, 1).getTime(), DateParser.parse("2013"));
		assertNull(DateParser.parse("sometime"));
	}
}
