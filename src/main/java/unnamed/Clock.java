package unnamed;

import java.util.TimeZone;

import org.joda.time.DateTimeUtils;

/** The system's time and time zone. The time is read through joda so that tests can fix it. */
public class Clock {
    public long currentTimeMillis() {
        return DateTimeUtils.currentTimeMillis();
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
