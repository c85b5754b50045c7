package app.core;

import java.util.Calendar;

/**
 * A calendar month, given by its first day.
 */
public final class MonthInfo {
    public final Calendar firstDay;

    public MonthInfo(Calendar firstDay) {
        this.firstDay = firstDay;
    }
}
