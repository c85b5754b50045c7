package app.core;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * UTC calendar helpers; timeSource may hold a fixed time for tests.
 */
public abstract class UtcCalendars {
    public static final AtomicReference timeSource = new AtomicReference();

    public static Calendar copy(Calendar calendar) {
        Calendar copy = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        copy.setTimeInMillis(calendar.getTimeInMillis());
        return copy;
    }
}
