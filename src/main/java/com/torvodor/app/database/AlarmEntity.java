/*
 * Stores one alarm as an ORMLite row and passes it between components as a Parcelable. The time of
 * day is kept as milliseconds since midnight, the weekdays as a bit mask, and time as epoch millis
 * that stays null until something sets it. The constructor builds these numbers from a LocalTime
 * and weekday numbers, and the getters turn them back into joda types. writeToParcel and CREATOR
 * copy all seven fields in one fixed order.
 */
package com.torvodor.app.database;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;

import unnamed.ReminderEntity;

/** An alarm at a time of day, one-time or repeating on its weekdays (a bit per joda weekday). */
@DatabaseTable
public class AlarmEntity implements ReminderEntity {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String label;
    @DatabaseField
    private boolean enabled;
    /**
     * Boxed so that null can mean no next time; getTime wraps the millis in a DateTime in the
     * default zone, and setTime keeps only the instant.
     */
    @DatabaseField
    private Long time;
    /**
     * Milliseconds since midnight, so 08:00 is stored as 28,800,000.
     */
    @DatabaseField
    private int localTime;
    @DatabaseField
    private boolean repeating;
    /**
     * Bit n stands for joda weekday n (1 is Monday, 7 is Sunday), so bit 0 stays clear; Monday
     * plus Friday gives 2 | 32 = 34.
     */
    @DatabaseField
    private int weekdays;

    /**
     * Used by ORMLite and by CREATOR, which both fill the fields directly.
     */
    AlarmEntity() {
    }

    /**
     * A new alarm is enabled and has no next time; passing no weekdays makes it one-time with an
     * empty mask.
     */
    public AlarmEntity(String label, LocalTime localTime, int... weekdays) {
        this.label = label;
        this.enabled = true;
        this.localTime = localTime.getMillisOfDay();
        this.repeating = weekdays.length > 0;
        for (int day : weekdays) {
            // OR makes a repeated day harmless: days 1, 1 still give a mask of 2.
            this.weekdays |= 1 << day;
        }
    }

    public int getId() { return id; }
    @Override public String getLabel() { return label; }
    @Override public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public DateTime getTime() { return time == null ? null : new DateTime(time); }
    public void setTime(DateTime time) { this.time = time == null ? null : time.getMillis(); }
    public LocalTime getLocalTime() { return LocalTime.fromMillisOfDay(localTime); }
    public boolean isRepeating() { return repeating; }
    public boolean isMonday() { return isDay(DateTimeConstants.MONDAY); }
    public boolean isTuesday() { return isDay(DateTimeConstants.TUESDAY); }
    public boolean isWednesday() { return isDay(DateTimeConstants.WEDNESDAY); }
    public boolean isThursday() { return isDay(DateTimeConstants.THURSDAY); }
    public boolean isFriday() { return isDay(DateTimeConstants.FRIDAY); }
    public boolean isSaturday() { return isDay(DateTimeConstants.SATURDAY); }
    public boolean isSunday() { return isDay(DateTimeConstants.SUNDAY); }

    /**
     * Tests one bit of the mask, so isMonday checks bit 1 (value 2) and isSunday checks bit 7
     * (value 128).
     */
    private boolean isDay(int dayOfWeek) {
        return (weekdays & (1 << dayOfWeek)) != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A Parcel is read back by position, so this order must match createFromParcel field for
        // field.
        out.writeInt(id);
        out.writeString(label);
        out.writeInt(enabled ? 1 : 0);
        // writeValue tags the value, so a null time survives the round trip and readValue returns
        // it as null or as a Long.
        out.writeValue(time);
        out.writeInt(localTime);
        out.writeInt(repeating ? 1 : 0);
        out.writeInt(weekdays);
    }

    public static final Creator<AlarmEntity> CREATOR = new Creator<AlarmEntity>() {
        @Override
        public AlarmEntity createFromParcel(Parcel in) {
            AlarmEntity alarm = new AlarmEntity();
            alarm.id = in.readInt();
            alarm.label = in.readString();
            // Any stored value other than 1 reads back as false.
            alarm.enabled = in.readInt() == 1;
            alarm.time = (Long) in.readValue(null);
            alarm.localTime = in.readInt();
            alarm.repeating = in.readInt() == 1;
            alarm.weekdays = in.readInt();
            return alarm;
        }

        @Override
        public AlarmEntity[] newArray(int size) {
            return new AlarmEntity[size];
        }
    };
}
