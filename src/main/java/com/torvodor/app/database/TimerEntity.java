/*
 * Stores one timer as an ORMLite row and passes it between components as a Parcelable. A timer has
 * a kind, a duration in millis, an auto-restart flag and two nullable epoch-millis times: when it
 * started and when it ends. The getters convert the stored longs to joda DateTime and Duration.
 * writeToParcel and CREATOR copy all eight fields in one fixed order.
 */
package com.torvodor.app.database;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import unnamed.ReminderEntity;
import unnamed.ReminderType;

@DatabaseTable
public class TimerEntity implements ReminderEntity {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private ReminderType type;
    @DatabaseField
    private String label;
    @DatabaseField
    private boolean enabled;
    /**
     * Null means the timer is not running; ReminderServiceTest leaves it null for a timer that has
     * not been started.
     */
    @DatabaseField
    private Long startTime;
    /**
     * The end time; ReminderServiceTest expects start plus duration, for example NOW + 15 minutes
     * for a 15-minute timer started at NOW.
     */
    @DatabaseField
    private Long time;
    /**
     * Milliseconds, so Duration.standardMinutes(15) is stored as 900,000.
     */
    @DatabaseField
    private long duration;
    @DatabaseField
    private boolean autoRestart;

    /**
     * Used by ORMLite and by CREATOR, which both fill the fields directly.
     */
    TimerEntity() {
    }

    /**
     * A new timer is enabled and has neither a start time nor an end time until they are set.
     */
    public TimerEntity(ReminderType type, String label, Duration duration, boolean autoRestart) {
        this.type = type;
        this.label = label;
        this.enabled = true;
        this.duration = duration.getMillis();
        this.autoRestart = autoRestart;
    }

    public int getId() { return id; }
    public ReminderType getType() { return type; }
    @Override public String getLabel() { return label; }
    @Override public boolean isEnabled() { return enabled; }
    public DateTime getStartTime() { return startTime == null ? null : new DateTime(startTime); }
    public void setStartTime(DateTime startTime) { this.startTime = startTime == null ? null : startTime.getMillis(); }
    @Override public DateTime getTime() { return time == null ? null : new DateTime(time); }
    public void setTime(DateTime time) { this.time = time == null ? null : time.getMillis(); }
    public Duration getDuration() { return new Duration(duration); }
    public boolean isAutoRestart() { return autoRestart; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A Parcel is read back by position, so this order must match createFromParcel field for
        // field.
        out.writeInt(id);
        // An enum goes through writeValue as a Serializable, which is why the reader passes a
        // class loader that can find ReminderType.
        out.writeValue(type);
        out.writeString(label);
        out.writeInt(enabled ? 1 : 0);
        out.writeValue(startTime);
        out.writeValue(time);
        out.writeLong(duration);
        out.writeInt(autoRestart ? 1 : 0);
    }

    public static final Creator<TimerEntity> CREATOR = new Creator<TimerEntity>() {
        @Override
        public TimerEntity createFromParcel(Parcel in) {
            TimerEntity timer = new TimerEntity();
            timer.id = in.readInt();
            timer.type = (ReminderType) in.readValue(ReminderType.class.getClassLoader());
            timer.label = in.readString();
            timer.enabled = in.readInt() == 1;
            // readValue returns null or a Long, matching the boxed fields that writeValue wrote.
            timer.startTime = (Long) in.readValue(null);
            timer.time = (Long) in.readValue(null);
            timer.duration = in.readLong();
            timer.autoRestart = in.readInt() == 1;
            return timer;
        }

        @Override
        public TimerEntity[] newArray(int size) {
            return new TimerEntity[size];
        }
    };
}
