package com.drariren.iranhdm.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Persian dates of java.util.Date values, in the default time zone. Months run 1 to 12.
 */
public class PersianCalendar {

    private static int[] persian(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return JalaliCalendar.dayToJalali(JalaliCalendar.gregorianToDay(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    }

    /** "year/month/day", for example "1403/09/26". */
    public static String getPersianDate(Date date) {
        int[] p = persian(date);
        return String.format(Locale.US, "%d/%02d/%02d", p[0], p[1], p[2]);
    }

    public static int getPersianYear(Date date) {
        return persian(date)[0];
    }

    public static int getPersianMonth(Date date) {
        return persian(date)[1];
    }

    public static int getPersianDayOfMonth(Date date) {
        return persian(date)[2];
    }

    /** The start of the day of the given Persian date. */
    public static Calendar getGregorianCalendar(int year, int month, int day) {
        int[] g = JalaliCalendar.dayToGregorian(JalaliCalendar.jalaliToDay(year, month, day));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(g[0], g[1] - 1, g[2]);
        return c;
    }

    /** Whole days from start to end. */
    public static long getdifference(Date start, Date end) {
        return Math.round((end.getTime() - start.getTime()) / 86400000.0);
    }
}
