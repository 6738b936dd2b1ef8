package com.ixnora.common;

import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of the ISO 8601 timestamps (yyyy-MM-ddTHH:mm:ss, optionally with a fraction and a
 * zone such as "Z" or "+02:00") that the server and DateFormat.getTimestamp() write. Every method
 * gives null for null or unparseable input instead of throwing.
 */
public class TimeFormat {

    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";

    /**
     * Timestamp to local date, dd.MM.yyyy.
     */
    public static String convertTimeStamp(String timestamp) {
        return format(parse(timestamp, true), DATE_PATTERN);
    }

    /**
     * Timestamp to local date and time, dd.MM.yyyy HH:mm:ss.
     */
    public static String convertTimeStampWithTime(String timestamp) {
        return format(parse(timestamp, true), DATE_TIME_PATTERN);
    }

    /**
     * Timestamp to date, dd.MM.yyyy, as written: the zone is ignored.
     */
    public static String convertTimeStampWithoutTimezone(String timestamp) {
        return format(parse(timestamp, false), DATE_PATTERN);
    }

    /**
     * Reads the date and time as written, in the device's time zone; the zone is ignored.
     */
    public static Date getStringAsDateWithoutTimezone(String timestamp) {
        return parse(timestamp, false);
    }

    /**
     * Rewrites value from one SimpleDateFormat pattern to another.
     */
    public static String dateTimeConverter(String value, String fromPattern, String toPattern) {
        if (value == null) {
            return null;
        }
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(value);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date parse(String timestamp, boolean withTimezone) {
        if (timestamp == null) {
            return null;
        }
        try {
            if (withTimezone) {
                // A timestamp without a zone is read in the device's time zone.
                return ISODateTimeFormat.dateTimeParser().parseDateTime(timestamp).toDate();
            }
            // The date and time as written, whatever zone follows them.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(timestamp)
                    .toLocalDateTime().toDate();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
