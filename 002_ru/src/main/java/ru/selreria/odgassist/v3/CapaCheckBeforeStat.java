/*
 * Moves the ending date back by the given number of days, prints the shifted date to standard
 * output and returns false.
 */
package ru.selreria.odgassist.v3;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

public class CapaCheckBeforeStat {

    public boolean sendMessageBeforeDays(Short notiryBeforeDays, Date dateOfEnding) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(dateOfEnding);
        // Unboxes the Short, so a null day count throws.
        calendar.add(Calendar.DAY_OF_YEAR, -notiryBeforeDays);
        System.out.println("calendar = " + calendar.getTime());
        int seconds = (LocalTime.now().getSecond() - dateOfEnding.getSeconds());


        return false;
    }
}
