/*
 * Drives ReminderService through its static intent builders on a fixed clock. It checks the
 * database rows, scheduled wake-ups, broadcasts and notifications the service leaves. Each start
 * runs the handler synchronously, so the assertions see its effects at once. The default zone and
 * joda's millis are fixed, so every expected time is NOW plus whole minutes or hours.
 */
package com.torvodor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import com.torvodor.app.core.App;
import com.torvodor.app.database.AlarmEntity;
import com.torvodor.app.database.AppDatabaseImpl;
import com.torvodor.app.database.TimerEntity;
import com.torvodor.app.services.ReminderService;
import com.torvodor.app.ui.HomeActivity;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.ReminderNotifier;
import unnamed.ReminderType;

/** ReminderService as its callers start it. "Now" is Thursday 2026-12-17 10:00 UTC. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    /**
     * Every expected time is written as an offset from this value, so only this constant ties the
     * tests to one calendar day.
     */
    private static final long NOW = 1797501600000L;
    private static final long MINUTE = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * The provider returns the same instance the service uses, so these DAOs read what the service
     * wrote.
     */
    private final AppDatabaseImpl database = (AppDatabaseImpl) App.appComponent.databaseProvider.get();

    @Before
    public void fixNow() {
        // Clock reads both the default zone and joda's current millis, so these two lines fix
        // TimeUtils.now to NOW in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeUtils.setCurrentMillisFixed(NOW);
    }

    @After
    public void restoreNow() {
        // Passing null returns the default zone to the system's, and joda goes back to real time,
        // so later tests are unaffected.
        TimeZone.setDefault(null);
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void start(Intent intent) {
        // Runs onHandleIntent on the test thread instead of a worker thread.
        Robolectric.buildIntentService(ReminderService.class, intent).create().handleIntent();
    }

    private TimerEntity setTimer(ReminderType type, int minutes, boolean started) {
        // The label is the type's name, and autoRestart is off.
        TimerEntity timer = new TimerEntity(type, type.name(), Duration.standardMinutes(minutes), false);
        // A null start time leaves the timer not running.
        timer.setStartTime(started ? new DateTime(NOW) : null);
        start(ReminderService.timerIntent(app, timer));
        return timer;
    }

    private AlarmEntity setAlarm(AlarmEntity alarm) {
        start(ReminderService.alarmIntent(app, alarm));
        return alarm;
    }

    private Long alarmTime(AlarmEntity alarm) throws Exception {
        // Reads the stored row by id; a null result means the service set no next time.
        AlarmEntity stored = database.alarmDao.queryForId(alarm.getId());
        return stored.getTime() == null ? null : stored.getTime().getMillis();
    }

    @Test
    public void settingATimerSavesItsEndAndWakesUpOnce() throws Exception {
        setTimer(ReminderType.LOW_GLUCOSE, 15, true);

        // A 15-minute timer started at NOW ends at NOW + 900,000 ms.
        assertEquals(NOW + 15 * MINUTE, database.getAllTimers().get(0).getTime().getMillis());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        // The wake-up is RTC_WAKEUP at the same epoch time, so it fires even while the device
        // sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, alarmManager.peekNextScheduledAlarm().getType());
        assertEquals(NOW + 15 * MINUTE, alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
        // Saving also sends the reminders-changed broadcast, addressed only to this package.
        Intent told = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ReminderNotifier.ACTION_REMINDERS_CHANGED, told.getAction());
        assertEquals(app.getPackageName(), told.getPackage());
    }

    @Test
    public void settingAnAlarmSavesItsNextOccurrence() throws Exception {
        // Weekday 1 is Monday. From Thursday 10:00, the next Monday 08:00 is 3 days and 22 hours
        // away, that is (4 × 24 − 2) = 94 hours.
        AlarmEntity monday = setAlarm(new AlarmEntity("Monday", new LocalTime(8, 0), 1));
        // The one-time 09:00 alarm has already passed today, so its next time is tomorrow at
        // 09:00, 23 hours after NOW.
        AlarmEntity passed = setAlarm(new AlarmEntity("Passed", new LocalTime(9, 0)));
        AlarmEntity disabled = new AlarmEntity("Off", new LocalTime(11, 0));
        disabled.setEnabled(false);
        // A disabled alarm is saved with no next time.
        setAlarm(disabled);

        assertEquals(NOW + (4 * 24 - 2) * 60 * MINUTE, (long) alarmTime(monday));
        assertEquals(NOW + 23 * 60 * MINUTE, (long) alarmTime(passed));
        assertNull(alarmTime(disabled));
        // The only scheduled wake-up is the earliest next time, the 23-hour alarm rather than the
        // 94-hour Monday one.
        assertEquals(alarmTime(passed), (Long) alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void deletingRemovesTimersAndAlarmsButNotTheAutomaticTimer() throws Exception {
        TimerEntity automatic = setTimer(ReminderType.AUTOMATIC, 60, false);
        TimerEntity timer = setTimer(ReminderType.LOW_GLUCOSE, 15, true);
        AlarmEntity alarm = setAlarm(new AlarmEntity("Once", new LocalTime(12, 0)));

        // Each reminder goes back as a parcelable extra on the delete action.
        for (Parcelable reminder : new Parcelable[] {automatic, timer, alarm}) {
            start(ReminderService.reminderIntent(app).setAction(ReminderService.ACTION_REMINDER_DELETE)
                    .putExtra(ReminderService.EXTRA_REMINDER, reminder));
        }
        // Only the AUTOMATIC timer survives; it was never started, so nothing remains to schedule
        // and no wake-up is pending.
        assertEquals(ReminderType.AUTOMATIC, database.getAllTimers().get(0).getType());
        assertEquals(1, database.getAllTimers().size());
        assertEquals(0, database.getAlarms().size());
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    @Test
    public void theWakeUpNotifiesDueRemindersAndMovesThemOn() throws Exception {
        // Both timers end at NOW + 5 minutes; the alarm on days 4 and 5 (Thursday and Friday) and
        // the one-time alarm both fall at 10:05 today, also NOW + 5 minutes.
        TimerEntity automatic = setTimer(ReminderType.AUTOMATIC, 5, true);
        setTimer(ReminderType.LOW_GLUCOSE, 5, true);
        AlarmEntity repeating = setAlarm(new AlarmEntity("Daily", new LocalTime(10, 5), 4, 5));
        AlarmEntity oneTime = setAlarm(new AlarmEntity("Once", new LocalTime(10, 5)));
        // Clearing leaves only the service start that the wake-up causes.
        shadowOf(app).clearStartedServices();

        // At NOW + 6 minutes all four reminders are due.
        DateTimeUtils.setCurrentMillisFixed(NOW + 6 * MINUTE);
        // Fires the scheduled PendingIntent; idling the main looper delivers its broadcast, whose
        // receiver starts ReminderService with the expired action.
        alarmManager.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.ACTION_REMINDER_EXPIRED, started.getAction());
        start(started);

        // Timer notifications use the tag TimerExpiration and alarm notifications use
        // AlarmExpiration, each keyed by the reminder's id.
        assertNotNull(shadowOf(notificationManager).getNotification("TimerExpiration", automatic.getId()));
        Notification last = shadowOf(notificationManager).getNotification("AlarmExpiration", oneTime.getId());
        // Tapping the alarm's notification opens HomeActivity with the alarm as EXTRA_REMINDER.
        Intent tapped = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("Once", ((AlarmEntity) tapped.getParcelableExtra(ReminderService.EXTRA_REMINDER)).getLabel());

        // One timer remains afterwards, with both its start and end time cleared.
        assertEquals(1, database.getAllTimers().size());
        assertNull(database.getAllTimers().get(0).getStartTime());
        assertNull(database.getAllTimers().get(0).getTime());
        // The repeating alarm moves to Friday 10:05, 24 hours and 5 minutes after NOW, and the
        // one-time alarm is disabled.
        assertEquals(NOW + 24 * 60 * MINUTE + 5 * MINUTE, (long) alarmTime(repeating));
        assertFalse(database.alarmDao.queryForId(oneTime.getId()).isEnabled());
        // The next wake-up follows the only reminder that still has a time.
        assertEquals(alarmTime(repeating), (Long) alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void startingTheAutomaticTimerRestartsIt() throws Exception {
        TimerEntity automatic = setTimer(ReminderType.AUTOMATIC, 120, false);
        setTimer(ReminderType.LOW_GLUCOSE, 15, true);
        setTimer(ReminderType.HIGH_GLUCOSE, 15, true);
        // A posted expiration notification lets the test check that starting the timer removes it.
        notificationManager.notify("TimerExpiration", automatic.getId(), new Notification());
        Intent startAuto = ReminderService.reminderIntent(app).setAction(ReminderService.ACTION_TIMER_START);

        DateTimeUtils.setCurrentMillisFixed(NOW + MINUTE);
        // At NOW + 1 minute with EXTRA_NORMAL false, the automatic timer restarts and ends at NOW
        // + 1 + 120 = NOW + 121 minutes, and the other two timers stay.
        start(startAuto.putExtra(ReminderService.EXTRA_NORMAL, false));
        assertNull(shadowOf(notificationManager).getNotification("TimerExpiration", automatic.getId()));
        assertEquals(NOW + 121 * MINUTE, database.getTimerByType(ReminderType.AUTOMATIC).getTime().getMillis());
        assertEquals(3, database.getAllTimers().size());

        // Reusing the intent overwrites EXTRA_NORMAL; with true, only one timer is left.
        start(startAuto.putExtra(ReminderService.EXTRA_NORMAL, true));
        assertEquals(1, database.getAllTimers().size());
    }

    @Test
    public void alarmsFollowATimeZoneChange() throws Exception {
        // The alarms' first next times are computed in the Paris zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        AlarmEntity daily = setAlarm(new AlarmEntity("Daily", new LocalTime(8, 0), 1, 2, 3, 4, 5, 6, 7));
        AlarmEntity oneTime = setAlarm(new AlarmEntity("Once", new LocalTime(10, 30)));

        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        // An intent with no action makes the service recompute the alarms in the new zone.
        start(ReminderService.reminderIntent(app));
        // Helsinki is two hours ahead of UTC in winter, so NOW reads 12:00 there and the next
        // daily 08:00 is tomorrow, 20 hours on.
        assertEquals(NOW + 20 * 60 * MINUTE, (long) alarmTime(daily));
        // After the zone change, the one-time alarm has no next time.
        assertNull(alarmTime(oneTime));
    }
}
