/*
 * Plain holder for one calendar cell: the flags, day of week, date key and unix value set by the
 * constructor, plus a selected flag that starts false.
 */
package com.drariren.iranhdm.Classes;

public class CalendarDate {

    public boolean toDay,disable,havDay;
    public long unix;
    public int dayOfWeek,dateKey;
    public boolean selected = false;
    public CalendarDate(boolean havDay,boolean toDay, boolean disable, int dayOfWeek, int dateKey, long unix) {
        this.havDay = havDay;
        this.toDay = toDay;
        this.disable = disable;
        this.dayOfWeek = dayOfWeek;
        this.dateKey = dateKey;
        this.unix = unix;

    }
}
