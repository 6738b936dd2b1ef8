/*
 * Checks TimeFormat and DateFormat against the display pattern held in shown. A UTC "Z" timestamp
 * is converted to the device's zone. A timestamp with an explicit offset keeps its written clock
 * time. DateFormat writes its timestamp in UTC but writes its date in the calendar's zone.
 */
package com.ixnora.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** TimeFormat's conversions of the server's and the device's ISO timestamps. */
public class TimeFormatTest {

	/** The pattern the list adapters parse the converted timestamps back with. */
	private final SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

	@Test
	public void timestampWithTimeGivesTheShownPatternInLocalTime() throws Exception {
		String device = new DateFormat().getTimestamp();
		long now = System.currentTimeMillis();
		// Seconds are compared with a delta of 2, which covers the dropped milliseconds and the
		// time between the two calls.
		assertEquals(now / 1000, shown.parse(TimeFormat.convertTimeStampWithTime(device)).getTime() / 1000, 2);
		// The expected text is formatted in the default zone, so the check holds whatever zone the
		// machine uses.
		assertEquals(shown.format(Date.from(Instant.parse("2025-01-15T07:30:00Z"))),
				TimeFormat.convertTimeStampWithTime("2025-01-15T07:30:00Z"));
	}

	@Test
	public void dateWithoutTimezoneKeepsTheWrittenTimeAndBadInputGivesNull() {
		// The +02:00 offset is dropped rather than applied, so 23:30 stays 23:30.
		assertEquals("15.01.2025 23:30:00",
				shown.format(TimeFormat.getStringAsDateWithoutTimezone("2025-01-15T23:30:00+02:00")));
		assertNull(TimeFormat.getStringAsDateWithoutTimezone("15.01.2025"));
		assertNull(TimeFormat.getStringAsDateWithoutTimezone(null));
	}

	@Test
	public void deviceTimestampLeavesTheCalendarInItsOwnZone() {
		Calendar helsinki = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
		helsinki.setTimeInMillis(Instant.parse("2025-01-15T07:30:05Z").toEpochMilli());
		DateFormat format = new DateFormat();
		format.setCalendar(helsinki);

		// The calendar is set to Helsinki, yet the timestamp stays UTC with a Z. getDate shows the
		// Helsinki clock time two hours ahead, time first, then a slash and the date.
		assertEquals("2025-01-15T07:30:05Z", format.getTimestamp());
		assertEquals("09:30:05/15.01.2025", format.getDate());
	}
}
