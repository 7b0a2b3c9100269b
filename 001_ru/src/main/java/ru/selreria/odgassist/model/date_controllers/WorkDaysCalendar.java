/*
 * Answers whether a date is a working day and counts working days in a range, from one lazily
 * created shared instance. Each add method first removes the date from the other set, so a date
 * sits in at most one set and the latest call for it decides; a date in neither set falls back to
 * the weekday rule.
 */
package ru.selreria.odgassist.model.date_controllers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Календарь рабочих дней: суббота и воскресенье выходные, кроме дней, объявленных рабочими;
 * праздники, объявленные нерабочими, - тоже выходные.
 */
public final class WorkDaysCalendar {

    private static WorkDaysCalendar instance;

    private final Set<LocalDate> holidays = new HashSet<>();

    private final Set<LocalDate> workingWeekendDays = new HashSet<>();

    private WorkDaysCalendar() {
    }

    public static synchronized WorkDaysCalendar getInstance() {
        if (instance == null) {
            instance = new WorkDaysCalendar();
        }
        return instance;
    }

    public synchronized void addHoliday(LocalDate date) {
        workingWeekendDays.remove(date);
        holidays.add(date);
    }

    public synchronized void addWorkingDay(LocalDate date) {
        holidays.remove(date);
        workingWeekendDays.add(date);
    }

    public synchronized boolean isWorkingDay(LocalDate date) {
        // Holidays are checked first, so a date declared non-working wins even on a weekday; with
        // both sets empty a Saturday gives false, and after addWorkingDay for it gives true.
        if (holidays.contains(date)) {
            return false;
        }
        if (workingWeekendDays.contains(date)) {
            return true;
        }
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        return dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY;
    }

    /**
     * Number of working days from the day of from to the day of to, both included; 0 when to is
     * before from.
     */
    public synchronized int countWorkingDays(LocalDate from, LocalDate to) {
        int count = 0;
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            if (isWorkingDay(day)) {
                count++;
            }
        }
        return count;
    }

    public int countWorkingDays(Date from, Date to) {
        return countWorkingDays(toLocalDate(from), toLocalDate(to));
    }

    private static LocalDate toLocalDate(Date date) {
        // The day is taken in the JVM default time zone, so one Date can fall on different days in
        // different zones; a null Date throws NullPointerException.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
