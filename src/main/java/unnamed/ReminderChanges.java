/*
 * Puts timers and alarms in one list so the next reminder due can be found among both kinds.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ReminderChanges {
    private final List<ReminderEntity> reminders = new ArrayList<>();

    public ReminderChanges(List<? extends ReminderEntity> timers, List<? extends ReminderEntity> alarms) {
        // Timers go in first, and isBefore is strict, so when a timer and an alarm share a time
        // the timer wins.
        reminders.addAll(timers);
        reminders.addAll(alarms);
    }

    /** The enabled reminder with the earliest time, or null when none has a time. */
    public ReminderEntity getNextReminder() {
        // Stays null for empty lists, or when every reminder is disabled or has no time.
        ReminderEntity next = null;
        for (ReminderEntity reminder : reminders) {
            if (reminder.isEnabled() && reminder.getTime() != null
                    && (next == null || reminder.getTime().isBefore(next.getTime()))) {
                next = reminder;
            }
        }
        return next;
    }
}
