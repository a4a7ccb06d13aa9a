/*
 * Checks `DateUtil`'s one-day and one-month steps across month and year boundaries, and its today
 * and same-month tests against the current time. Fixed dates are built at noon and compared as
 * yyyy-MM-dd strings in the default time zone, so an hour's daylight-saving shift cannot move a
 * result onto another day.
 */
package com.privavio.lt.thermometer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** DateUtil's day and month steps at month and year edges, and its today / this-month checks. */
public class DateUtilTest {

    @Test
    public void dayStepsCrossTheYear() {
        assertEquals("2025-12-31", day(DateUtil.getDayBefore(date(2026, 1, 1))));
        assertEquals("2026-01-01", day(DateUtil.getDayAfter(date(2025, 12, 31))));
    }

    @Test
    public void monthStepsClampToShortMonthsAndCrossTheYear() {
        // January 31 plus one month clamps to February 28, because 2026 is not a leap year.
        assertEquals("2026-02-28", day(DateUtil.getMonthAfter(date(2026, 1, 31))));
        assertEquals("2026-02-28", day(DateUtil.getMonthBefore(date(2026, 3, 31))));
        // 2024 is a leap year, so the same clamp from March 31 lands on February 29.
        assertEquals("2024-02-29", day(DateUtil.getMonthBefore(date(2024, 3, 31))));
        assertEquals("2026-01-15", day(DateUtil.getMonthAfter(date(2025, 12, 15))));
    }

    @Test
    public void todayAndThisMonthMatchOnlyTheCurrentDayAndMonth() {
        Date now = new Date();
        assertTrue(DateUtil.isToday(now));
        assertFalse(DateUtil.isToday(shift(Calendar.DAY_OF_MONTH, -1)));
        // Same day and month a year back, which checks that the year is compared as well.
        assertFalse(DateUtil.isToday(shift(Calendar.YEAR, -1)));

        assertTrue(DateUtil.isSameMonth(now));
        assertFalse(DateUtil.isSameMonth(shift(Calendar.YEAR, -1)));
        // One month back checks that the month is compared and not only the year.
        assertFalse(DateUtil.isSameMonth(shift(Calendar.MONTH, -1)));
    }

    private static Date date(int year, int month, int day) {
        // `month` is 1-based here and converted to `Calendar`'s 0-based month.
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
    }

    private static Date shift(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
    }
}
