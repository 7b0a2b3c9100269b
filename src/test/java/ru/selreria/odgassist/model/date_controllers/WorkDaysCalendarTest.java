/*
 * Checks the shared WorkDaysCalendar: weekdays count as working days, an end before the start
 * gives zero, and declared holidays and declared working days override the weekday rule.
 */
package ru.selreria.odgassist.model.date_controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

public class WorkDaysCalendarTest {

    @Test
    public void countsWeekdaysAndDeclaredDays() {
        WorkDaysCalendar calendar = WorkDaysCalendar.getInstance();
        // getInstance returns one shared object, so the days declared below stay in it for any
        // later test that uses the calendar.
        assertSame(calendar, WorkDaysCalendar.getInstance());

        // Monday 2030-01-07 .. Sunday 2030-01-20: two full weeks
        LocalDate monday = LocalDate.of(2030, 1, 7);
        LocalDate sunday = LocalDate.of(2030, 1, 20);
        // Both ends are inclusive. Mon 7 to Sun 20 holds ten weekdays; leaving out the Monday
        // would give 9.
        assertEquals(10, calendar.countWorkingDays(monday, sunday));
        assertFalse(calendar.isWorkingDay(LocalDate.of(2030, 1, 12)));
        assertEquals(0, calendar.countWorkingDays(sunday, monday));

        calendar.addHoliday(LocalDate.of(2030, 1, 8));
        calendar.addWorkingDay(LocalDate.of(2030, 1, 12));
        assertTrue(calendar.isWorkingDay(LocalDate.of(2030, 1, 12)));
        // Tuesday 8 becomes a holiday (−1) and Saturday 12 a working day (+1), so the two-week
        // total stays 10.
        assertEquals(10, calendar.countWorkingDays(monday, sunday));
        // From the 8th to the 9th: the holiday on the 8th counts 0 and Wednesday the 9th counts 1.
        assertEquals(1, calendar.countWorkingDays(LocalDate.of(2030, 1, 8), LocalDate.of(2030, 1, 9)));
    }
}
