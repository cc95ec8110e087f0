package com.drariren.iranhdm.Interfaces;

import com.drariren.iranhdm.Classes.CalendarDate;
import com.drariren.iranhdm.Classes.ReserveDate;

/**
 * Reports a tapped calendar day (CalendarAdapter) and a tapped time slot (ReserveDateAdapter).
 */
public interface SelectDay {
    void SelectDay(CalendarDate date);

    void SelectTime(ReserveDate date);
}
