/*
 * Formats one Calendar, taken at construction or set through setCalendar, into three text forms: a
 * zero-padded local time then date, an unpadded local date then time, and a GMT timestamp ending
 * in Z. The calendar is never refreshed, so repeated calls give the same instant until setCalendar
 * replaces it.
 */
package com.ixnora.common;

import java.util.Calendar;
import java.util.TimeZone;

public class DateFormat {

    /**
     * Read by all three formatters; Calendar.getInstance uses the default time zone and locale.
     */
    private Calendar calendar;
    /**
     * Only getDate2 writes this, overwriting it on each call.
     */
    private String date;

    public DateFormat() {
        calendar = Calendar.getInstance();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Builds HH:mm:ss/dd.MM.yyyy in the calendar's own zone, padding each part below 10 with a
     * leading zero: 7 h 5 min 3 s gives 07:05:03. The year is appended as is.
     */
    public String getDate() {
        StringBuffer sbDateTime = new StringBuffer();

        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            sbDateTime.append("0");
            sbDateTime.append(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            sbDateTime.append(calendar.get(Calendar.HOUR_OF_DAY));
        }

        sbDateTime.append(":");

        if (calendar.get(Calendar.MINUTE) < 10) {
            sbDateTime.append("0");
            sbDateTime.append(calendar.get(Calendar.MINUTE));
        } else {
            sbDateTime.append(calendar.get(Calendar.MINUTE));
        }

        sbDateTime.append(":");

        if (calendar.get(Calendar.SECOND) < 10) {
            sbDateTime.append("0");
            sbDateTime.append(calendar.get(Calendar.SECOND));
        } else {
            sbDateTime.append(calendar.get(Calendar.SECOND));
        }

        sbDateTime.append("/");

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            sbDateTime.append("0");
            sbDateTime.append(calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            sbDateTime.append(calendar.get(Calendar.DAY_OF_MONTH));
        }

        sbDateTime.append(".");

        // Calendar.MONTH is zero-based, so adding 1 turns January's 0 into 01.
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            sbDateTime.append("0");
            sbDateTime.append(calendar.get(Calendar.MONTH) + 1);
        } else {
            sbDateTime.append(calendar.get(Calendar.MONTH) + 1);
        }

        sbDateTime.append(".");
        sbDateTime.append(calendar.get(Calendar.YEAR));

        return sbDateTime.toString();
    }

    /**
     * Uses the order d.M.yyyy/H:m:s with no padding, so 7 h 5 min 3 s gives 7:5:3 after the slash.
     */
    public String getDate2() {

        date = "" + calendar.get(Calendar.DAY_OF_MONTH);
        date += "." + (calendar.get(Calendar.MONTH) + 1);
        date += "." + calendar.get(Calendar.YEAR);
        date += "/" + calendar.get(Calendar.HOUR_OF_DAY);
        date += ":" + calendar.get(Calendar.MINUTE);
        date += ":" + calendar.get(Calendar.SECOND);

        return date;
    }

    public String getTimestamp() {
        StringBuffer sb = new StringBuffer();

        // Works on a copy set to GMT, so the held calendar, which a caller may have passed in,
        // keeps its own zone for getDate() and getDate2().
        Calendar calendar = (Calendar) this.calendar.clone();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Fields come from the GMT copy, so the hour and even the day can differ from getDate. The
        // result reads yyyy-MM-ddTHH:mm:ssZ, zero-padded and without milliseconds.
        sb.append(calendar.get(Calendar.YEAR));
        sb.append("-");
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            sb.append("0");
            sb.append(calendar.get(Calendar.MONTH) + 1);
        } else {
            sb.append(calendar.get(Calendar.MONTH) + 1);
        }
        sb.append("-");
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            sb.append("0");
            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        }
        sb.append("T");
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            sb.append("0");
            sb.append(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            sb.append(calendar.get(Calendar.HOUR_OF_DAY));
        }
        sb.append(":");
        if (calendar.get(Calendar.MINUTE) < 10) {
            sb.append("0");
            sb.append(calendar.get(Calendar.MINUTE));
        } else {
            sb.append(calendar.get(Calendar.MINUTE));
        }
        sb.append(":");
        if (calendar.get(Calendar.SECOND) < 10) {
            sb.append("0");
            sb.append(calendar.get(Calendar.SECOND));
        } else {
            sb.append(calendar.get(Calendar.SECOND));
        }
        sb.append("Z");

        return sb.toString();
    }
}
