/*
 * Static date arithmetic and comparisons on java.util.Calendar in the default time zone. Each step
 * method passes through add, which copies the Date into a fresh Calendar with toCalendar, shifts
 * one field and returns a new Date, so the argument itself is not changed. isToday and isSameMonth
 * compare the given date with a Calendar read from the current clock.
 */
package com.privavio.lt.thermometer.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类：按天、按月前后移动，判断是否为今天或本月
 */
public class DateUtil {

    public static Date getDayBefore(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, -1);
    }

    public static Date getDayAfter(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Calendar clamps the day, so 31 March steps back to 28 or 29 February.
     */
    public static Date getMonthBefore(Date date) {
        return add(date, Calendar.MONTH, -1);
    }

    public static Date getMonthAfter(Date date) {
        return add(date, Calendar.MONTH, 1);
    }

    /**
     * Comparing YEAR together with DAY_OF_YEAR keeps the same day number in another year from
     * matching; the time of day plays no part.
     */
    public static boolean isToday(Date date) {
        Calendar calendar = toCalendar(date);
        Calendar now = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same check at month level; MONTH is 0-based on both sides, so the comparison is unaffected.
     */
    public static boolean isSameMonth(Date date) {
        Calendar calendar = toCalendar(date);
        Calendar now = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = toCalendar(date);
        // Calendar.add carries into the larger fields, so adding -1 day to 1 January gives 31
        // December of the year before.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
