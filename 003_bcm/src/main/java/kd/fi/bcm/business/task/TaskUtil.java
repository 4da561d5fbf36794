/*
 * Drops the time of each date by taking its day in the JVM's default time zone. Results therefore
 * follow the server's zone, and a null date throws NullPointerException.
 */
package kd.fi.bcm.business.task;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TaskUtil {

    /**
     * Compares the days of two dates, ignoring the time: negative, zero or positive.
     */
    public static int compareDate(Date date1, Date date2) {
        return toDay(date1).compareTo(toDay(date2));
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
