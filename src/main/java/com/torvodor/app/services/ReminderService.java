/*
 * Schedules and fires notifications for the timers and alarms stored in the app database.
 * onHandleIntent loads its dependencies, reads an optional reminder from the intent into
 * mPendingReminder and applies the requested action: restart the automatic timer, set a timer, set
 * an alarm or delete. Then, unless a step throws, it notifies due timers and alarms, moves alarms
 * to their next time and arms one exact wakeup broadcast for the earliest remaining reminder. The
 * helper methods read the fields that onHandleIntent fills at the start of each intent, so they
 * depend on it having run first.
 */
package com.torvodor.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.freestylelibre.app.fr.R;
import com.j256.ormlite.misc.TransactionManager;
import com.torvodor.app.core.App;
import com.torvodor.app.database.AlarmEntity;
import com.torvodor.app.database.AppDatabaseImpl;
import com.torvodor.app.database.TimerEntity;
import com.torvodor.app.receivers.ReminderStatusReceiver;
import com.torvodor.app.ui.HomeActivity;

import java.sql.SQLException;
import java.util.List;

import io.reactivex.functions.Consumer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.MutableDateTime;
import org.joda.time.base.BaseDateTime;

import unnamed.AppComponent;
import unnamed.AppDatabase;
import unnamed.Clock;
import unnamed.IntentService;
import unnamed.Logs;
import unnamed.NotificationBuilder;
import unnamed.NotificationBuilderImpl;
import unnamed.ReminderChanges;
import unnamed.ReminderEntity;
import unnamed.ReminderNotifier;
import unnamed.ReminderType;
import unnamed.TimeUtils;

public class ReminderService extends IntentService {

    public static final String ACTION_TIMER_START = "com.freestylelibre.app.fr.action.REMINDER_START_AUTO_TIMER";
    public static final String ACTION_TIMER_SET = "com.freestylelibre.app.fr.action.REMINDER_SET_TIMER";
    public static final String ACTION_REMINDER_EXPIRED = "com.freestylelibre.app.fr.action.REMINDER_EXPIRED";
    public static final String ACTION_ALARM_SET = "com.freestylelibre.app.fr.action.REMINDER_SET_ALARM";
    public static final String ACTION_REMINDER_DELETE = "com.freestylelibre.app.fr.action.REMINDER_DELETE";
    /**
     * Key under which a TimerEntity or AlarmEntity is parcelled, both in this service's intents
     * and in the HomeActivity intents that notifications open.
     */
    public static final String EXTRA_REMINDER = "com.freestylelibre.app.fr.extras.REMINDER";
    public static final String EXTRA_NORMAL = "com.freestylelibre.app.fr.extras.NORMAL";

    public Clock mClock;
    public NotificationBuilder mCompatBuilder;
    public NotificationManager mNotificationManager;

    /**
     * Holds the reminder read from EXTRA_REMINDER, or the automatic timer once handleAutoTimer
     * replaces it; the action handlers check its type before casting.
     */
    public Parcelable mPendingReminder;
    public AlarmManager mAlarmManager;
    public Consumer<ReminderNotifier> mReminderNotifier;
    public AppDatabase mDatabase;

    public static Intent timerIntent(Context context, TimerEntity reminder) {
        return reminderIntent(context)
                .setAction(ACTION_TIMER_SET)
                .putExtra(EXTRA_REMINDER, reminder);
    }

    public static Intent reminderIntent(Context context) {
        return new Intent(context, ReminderService.class);
    }

    /**
     * Two passes: first re-time enabled alarms whose stored instant no longer shows their saved
     * local time, then notify each enabled alarm that getAlarmsForNotification returns and advance
     * or disable it.
     */
    public final void processAlarms() throws SQLException {
        // Adjust saved alarm times for TZ.
        for (AlarmEntity entity : ((AppDatabaseImpl) mDatabase).getAlarms()) {
            if (entity.isEnabled() && entity.getTime() != null) {
                DateTime alarmTimeToday = entity.getTime();
                DateTime now = TimeUtils.now(mClock);

                // The stored instant is viewed in the current zone; a differing clock time means
                // the zone changed after scheduling. Example: an alarm saved for 08:00 at UTC+1
                // reads 07:00 after a move to UTC, so it is recomputed.
                if (!alarmTimeToday.withZone(now.getZone()).toLocalTime().equals(entity.getLocalTime())) {
                    // Repeating alarms are always recomputed; a one-time alarm is kept only while
                    // its local time is still later today.
                    if (entity.isRepeating() || entity.getLocalTime().isAfter(now.toLocalTime())) {
                        // Alarm has yet to fire for the day, adjust.
                        DateTime nextTime = nextAlarmTime(entity);
                        Logs.logger.v("Updating reminder from %s to %s", alarmTimeToday, nextTime);
                        entity.setTime(nextTime);
                    }
                    else {
                        // Alarm has fired for the day, clear it
                        Logs.logger.v("Clearing reminder that expired during TZ change");
                        entity.setEnabled(false);
                        entity.setTime(null);
                    }
                    ((AppDatabaseImpl) mDatabase).alarmDao.update(entity);
                }
            }
        }

        // Each enabled alarm gets its own notification, keyed by the AlarmExpiration tag and the
        // alarm's ID, so a later one with the same ID replaces it.
        for (AlarmEntity entity : ((AppDatabaseImpl) mDatabase).getAlarmsForNotification()) {
            if (entity.isEnabled()) {
                mCompatBuilder = new NotificationBuilderImpl(this, "scheduledReminders");
                mCompatBuilder.setDefaults(Notification.DEFAULT_ALL);
                mCompatBuilder.setTicker(getString(R.string.reminder));
                mCompatBuilder.notification.icon = R.drawable.ic_stat_notify_reminder_white;
                mCompatBuilder.setContentTitle(getString(R.string.reminder));
                mCompatBuilder.setContentText(entity.getLabel());

                Intent intent = HomeActivity.createIntent(this);
                intent.putExtra(EXTRA_REMINDER, entity);
                mCompatBuilder.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mCompatBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                mCompatBuilder.visibility = Notification.VISIBILITY_PUBLIC;
                mCompatBuilder.priority = 4;

                mNotificationManager.notify("AlarmExpiration", entity.getId(), mCompatBuilder.build());

                // Repeating alarms move to their next selected weekday; one-time alarms are
                // disabled and their time is cleared.
                if (entity.isRepeating()) {
                    entity.setTime(nextAlarmTime(entity));
                }
                else {
                    entity.setEnabled(false);
                    entity.setTime(null);
                }
                ((AppDatabaseImpl) mDatabase).alarmDao.update(entity);
            }
        }
    }


    /**
     * Deletes mPendingReminder according to its concrete type; the automatic timer is never
     * deleted and any other type is ignored.
     */
    public final void deleteReminder() throws SQLException {
        if (mPendingReminder instanceof TimerEntity) {
            // This is a timer deletion
            TimerEntity toBeDeleted = (TimerEntity) mPendingReminder;

            // Don't remove the auto timer
            if (toBeDeleted.getType() != ReminderType.AUTOMATIC) {
                ((AppDatabaseImpl) mDatabase).timerDao.delete(toBeDeleted);
            }
        }
        else if (mPendingReminder instanceof AlarmEntity) {
            // This is an alarm deletion
            ((AppDatabaseImpl) mDatabase).alarmDao.delete((AlarmEntity)mPendingReminder);
        }
    }

    /**
     * Notifies every enabled timer that getTimers returns under the TimerExpiration tag. The
     * automatic timer is then reset to no start and no end so handleAutoTimer can start it again;
     * any other timer is deleted after its notification.
     */
    public final void processTimers() throws SQLException {
        for (TimerEntity timer : ((AppDatabaseImpl) mDatabase).getTimers()) {
            if (timer.isEnabled()) {
                mCompatBuilder = new NotificationBuilderImpl(this, "scheduledReminders");
                mCompatBuilder.setDefaults(Notification.DEFAULT_ALL);
                mCompatBuilder.setTicker(getString(R.string.timerExpired));
                mCompatBuilder.notification.icon = R.drawable.ic_timer_notif;
                mCompatBuilder.setContentTitle(getString(R.string.timerExpired));
                mCompatBuilder.setContentText(timer.getLabel());
                mCompatBuilder.contentIntent = reminderActivityIntent(this, timer);
                mCompatBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                mCompatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                mCompatBuilder.priority = 4;

                mNotificationManager.notify("TimerExpiration", timer.getId(), mCompatBuilder.build());

                if (timer.getType() == ReminderType.AUTOMATIC) {
                    timer.setStartTime(null);
                    timer.setTime(null);
                    ((AppDatabaseImpl) mDatabase).timerDao.update(timer);
                }
                else {
                    ((AppDatabaseImpl) mDatabase).timerDao.delete(timer);
                }
            }
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Dependencies are fetched from the application component on each intent, before any
        // helper reads these fields.
        AppComponent appInjector = App.appComponent;
        mDatabase = appInjector.databaseProvider.get();
        mClock = appInjector.clockProvider.get();
        mAlarmManager = appInjector.alarmManagerProvider.get();
        mNotificationManager = appInjector.notificationManagerProvider.get();
        mReminderNotifier = appInjector.reminderNotifierProvider.get();

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        DateTime now = TimeUtils.now(mClock);

        // mPendingReminder is only overwritten when the intent carries a reminder.
        if (extras != null &&
                extras.containsKey(EXTRA_REMINDER)) {
            mPendingReminder = extras.getParcelable(EXTRA_REMINDER);
        }

        try {
            /*
             * Starting the auto timer is turned into a timer set action. With the NORMAL extra
             * the low and high glucose timers are deleted as well.
             */
            if (ACTION_TIMER_START.equals(action)) {
                // With no automatic timer in the database the action stays ACTION_TIMER_START, so
                // none of the branches below match.
                action = handleAutoTimer(action, extras, now);
            }

            // The type checks guard the casts in updateTimer and in the alarm branch; a set action
            // with a mismatched or missing reminder is skipped.
            if (ACTION_TIMER_SET.equals(action) && mPendingReminder instanceof TimerEntity) {
                updateTimer(now);
            }

            if (ACTION_ALARM_SET.equals(action) && mPendingReminder instanceof AlarmEntity) {
                AlarmEntity alarm = (AlarmEntity)mPendingReminder;
                if (alarm.isEnabled()) {
                    DateTime nextTime = nextAlarmTime(alarm);
                    alarm.setTime(nextTime);
                }
                else {
                    alarm.setTime(null);
                }
                ((AppDatabaseImpl) mDatabase).alarmDao.createOrUpdate(alarm);
            }

            if (ACTION_REMINDER_DELETE.equals(action) && mPendingReminder != null) {
                deleteReminder();
            }

            // These run after the action steps even when no action matched, so due reminders are
            // notified and the wakeup is re-armed on each call.
            processTimers();
            processAlarms();

            List<TimerEntity> timers = ((AppDatabaseImpl) mDatabase).getAllTimers();
            List<AlarmEntity> alarms = ((AppDatabaseImpl) mDatabase).getAlarms();
            ReminderChanges reminderChanges = new ReminderChanges(timers, alarms);
            scheduleNotification(reminderChanges);
        }
        catch (Throwable e) {
            // Any failure, including a SQLException from the DAOs, is only logged; the steps after
            // the failing one, scheduling included, do not run.
            Logs.logger.e(e, "Failed to complete reminder service action %s", action);
        }
    }

    public static Intent alarmIntent(Context context, AlarmEntity reminder) {
        return reminderIntent(context)
                .setAction(ACTION_ALARM_SET)
                .putExtra(EXTRA_REMINDER, reminder);
    }

    /**
     * Returns the action to carry on with: ACTION_TIMER_SET when the automatic timer exists, else
     * the action passed in.
     */
    public final String handleAutoTimer(String action, Bundle extras, DateTime now) throws SQLException {
        TimerEntity timer = ((AppDatabaseImpl) mDatabase).getTimerByType(ReminderType.AUTOMATIC);
        if (timer != null) {
            // The automatic timer's notification is always cancelled before it is restarted
            mNotificationManager.cancel("TimerExpiration", timer.getId());
            // With a start and no end, updateTimer's first branch sets the end; elapsed is zero,
            // so a 2 hour duration gives an end of now plus 2 hours.
            timer.setStartTime(now);
            timer.setTime(null);
            mPendingReminder = timer;
            action = ACTION_TIMER_SET;
        }

        // getBoolean returns false when EXTRA_NORMAL is absent, so the glucose timers are kept
        // unless the caller sets it.
        boolean normalGlucose = extras.getBoolean(EXTRA_NORMAL);
        if (normalGlucose) {
            TimerEntity lowTimer = ((AppDatabaseImpl) mDatabase).getTimerByType(ReminderType.LOW_GLUCOSE);
            ((AppDatabaseImpl) mDatabase).timerDao.delete(lowTimer);

            TimerEntity highTimer = ((AppDatabaseImpl) mDatabase).getTimerByType(ReminderType.HIGH_GLUCOSE);
            ((AppDatabaseImpl) mDatabase).timerDao.delete(highTimer);
        }

        return action;
    }

    // The timer is saved inside a single database transaction.
    public final void updateTimer(DateTime now) throws SQLException {
        // Callers must have checked that mPendingReminder is a TimerEntity; otherwise this cast
        // throws.
        TimerEntity timer = (TimerEntity) mPendingReminder;
        if (timer.isEnabled()) {
            if (timer.getStartTime() != null && timer.getTime() == null) {
                // Timer was started, set the end time in the future
                Duration elapsed = new Duration(timer.getStartTime(), now);
                // The end is set only while time remains. Start 10:00, duration 30 minutes, now
                // 10:20: elapsed is 20 minutes and the end becomes 10:30; at 30 or more minutes
                // elapsed the end stays null.
                if (timer.getDuration().isLongerThan(elapsed)) {
                    timer.setTime(now.plus(timer.getDuration()).minus(elapsed));
                }
            }
            else if (timer.isAutoRestart()) {
                if (timer.getTime() != null && timer.getTime().isBefore(now)) {
                    timer.setTime(null);
                }
            }
        }
        AppDatabaseImpl impl = (AppDatabaseImpl) mDatabase;
        TransactionManager.callInTransaction(impl.databaseHelper.getConnectionSource(), () -> impl.saveTimer(timer));
    }

    /**
     * Keeps a single exact RTC wakeup for the earliest reminder ReminderChanges reports, delivered
     * to ReminderStatusReceiver as ACTION_REMINDER_EXPIRED.
     */
    public final void scheduleNotification(ReminderChanges reminderChanges) {
        ReminderEntity nextReminder = reminderChanges.getNextReminder();
        BaseDateTime nextTime = nextReminder == null ? null : nextReminder.getTime();

        Intent i = new Intent(this, ReminderStatusReceiver.class);
        i.setAction(ACTION_REMINDER_EXPIRED);

        // Each call builds a matching broadcast PendingIntent (same receiver, action and request
        // code 0), so cancel removes the wakeup armed earlier; with no next reminder nothing stays
        // armed.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);

        if (nextTime != null) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime.getMillis(), pi);
        }

        // The injected consumer is handed a new ReminderNotifier; any exception it throws is
        // caught and not rethrown.
        try {
            ReminderNotifier notifier = new ReminderNotifier(this);
            mReminderNotifier.accept(notifier);
        } catch (Exception e) {
            new StringBuilder("mReminderNotifier.accept threw an Exception ").append(e.getMessage()).toString();
        }
    }

    public static void startReminder(Context context, Intent intent) {
        startWork(context, ReminderService.class, 1000, intent);
    }

    /**
     * Finds the next instant at which the alarm's saved local time falls, in the clock's time
     * zone.
     */
    public final DateTime nextAlarmTime(AlarmEntity entity) {
        DateTimeZone timeZone = DateTimeZone.forTimeZone(mClock.getTimeZone());
        // Starts from today's date at the saved local time in the clock's zone.
        DateTime timeToday = entity.getLocalTime().toDateTimeToday(timeZone);
        DateTime nowTime = TimeUtils.now(mClock);

        MutableDateTime nextOccurence = new MutableDateTime(timeToday);
        nextOccurence.setHourOfDay(timeToday.getHourOfDay());
        nextOccurence.setMinuteOfHour(timeToday.getMinuteOfHour());

        // Non-repeating alarms take the else branch: today's time, or tomorrow's if that is
        // strictly before now, so a time equal to now stays today.
        if (entity.isRepeating()) {
            // Advance the day by day until we reach a valid alarm time in the future
            DateTime endDate = timeToday.plusWeeks(1);
            while (nextOccurence.isBefore(endDate) || nextOccurence.isEqual(endDate)) {
                boolean checkDay = false;

                // Calculate the next occurrence of configured days of the week
                int dayOfWeek = nextOccurence.getDayOfWeek();
                if (nextOccurence.isAfter(nowTime)) {
                    switch (dayOfWeek) {
                        case DateTimeConstants.MONDAY:
                            if (entity.isMonday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.TUESDAY:
                            if (entity.isTuesday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.WEDNESDAY:
                            if (entity.isWednesday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.THURSDAY:
                            if (entity.isThursday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.FRIDAY:
                            if (entity.isFriday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.SATURDAY:
                            if (entity.isSaturday()) {
                                checkDay = true;
                            }
                            break;

                        case DateTimeConstants.SUNDAY:
                            if (entity.isSunday()) {
                                checkDay = true;
                            }
                            break;
                    }
                }

                if (checkDay) {
                    break;
                }

                nextOccurence.addDays(1);
            }
        }
        else {
            // One time alarm, set for next occurrence
            nextOccurence.addDays(nextOccurence.isBefore(nowTime) ? 1 : 0);
        }

        return nextOccurence.toDateTime();
    }

    /**
     * Wraps a HomeActivity intent carrying the reminder. With request code 0 and
     * FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is reused with its extras
     * replaced by this reminder.
     */
    public static PendingIntent reminderActivityIntent(Context context, Parcelable reminder) {
        Intent intent = HomeActivity.createIntent(context);
        intent.putExtra(EXTRA_REMINDER, reminder);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
