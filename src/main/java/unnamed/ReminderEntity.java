/*
 * The common view of a timer or an alarm, Parcelable so it can travel in intent extras.
 */
package unnamed;

import android.os.Parcelable;

import org.joda.time.DateTime;

public interface ReminderEntity extends Parcelable {
    DateTime getTime();

    String getLabel();

    boolean isEnabled();

    /**
     * Neither entity writes file descriptors, so the flags are 0.
     */
    @Override
    default int describeContents() {
        return 0;
    }
}
