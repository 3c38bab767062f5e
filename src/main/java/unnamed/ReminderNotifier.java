package unnamed;

import android.content.Context;
import android.content.Intent;

/** Tells the app, by a broadcast limited to its own package, that its reminders changed. */
public class ReminderNotifier {
    public static final String ACTION_REMINDERS_CHANGED = "com.torvodor.app.action.REMINDERS_CHANGED";
    private final Context context;

    public ReminderNotifier(Context context) {
        this.context = context;
    }

    public void notifyRemindersChanged() {
        context.sendBroadcast(new Intent(ACTION_REMINDERS_CHANGED).setPackage(context.getPackageName()));
    }
}
