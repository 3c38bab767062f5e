/*
 * now returns the clock's instant in the clock's time zone, and dispose skips null so callers can
 * pass a subscription that was never set.
 */
package unnamed;

import io.reactivex.disposables.Disposable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeUtils {
    public static DateTime now(Clock clock) {
        return new DateTime(clock.currentTimeMillis(), DateTimeZone.forTimeZone(clock.getTimeZone()));
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
