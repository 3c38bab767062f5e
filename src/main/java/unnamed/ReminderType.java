/*
 * The kind of a timer; TimerEntity stores it in its type column.
 */
package unnamed;

public enum ReminderType {
    AUTOMATIC, LOW_GLUCOSE, HIGH_GLUCOSE
}
