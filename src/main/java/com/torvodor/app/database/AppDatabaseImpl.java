/*
 * Wraps the ORMLite DAOs for the timer and alarm tables and provides the queries that the reminder
 * code runs. The due-reminder queries compare each row's stored epoch-millis time with the current
 * instant from the injected Clock, which is bound as a query argument.
 */
package com.torvodor.app.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppDatabase;
import unnamed.Clock;
import unnamed.ReminderType;
import unnamed.TimeUtils;

/** The timers and alarms in the app's database. "Now" is the clock's. */
public class AppDatabaseImpl implements AppDatabase {
    public final DatabaseHelper databaseHelper;
    public final Dao<TimerEntity, Integer> timerDao;
    public final Dao<AlarmEntity, Integer> alarmDao;
    private final Clock clock;

    public AppDatabaseImpl(Context context, Clock clock) {
        this.clock = clock;
        databaseHelper = new DatabaseHelper(context);
        try {
            timerDao = databaseHelper.getDao(TimerEntity.class);
            alarmDao = databaseHelper.getDao(AlarmEntity.class);
        } catch (SQLException e) {
            // Rethrown unchecked so that callers don't have to handle SQLException; a failed DAO
            // lookup aborts construction.
            throw new IllegalStateException(e);
        }
    }

    public List<AlarmEntity> getAlarms() throws SQLException {
        return alarmDao.queryForAll();
    }

    /** Alarms due: a time that is not after now. */
    public List<AlarmEntity> getAlarmsForNotification() throws SQLException {
        // Rows whose time is null never match, because a SQL comparison with NULL is not true; a
        // time equal to now counts as due.
        return alarmDao.queryBuilder().where().le("time", now()).query();
    }

    /** Timers due: a time that is not after now. */
    public List<TimerEntity> getTimers() throws SQLException {
        return timerDao.queryBuilder().where().le("time", now()).query();
    }

    /**
     * Bound as a SelectArg placeholder holding now in epoch millis, the same unit as the stored
     * time column.
     */
    private SelectArg now() {
        return new SelectArg(TimeUtils.now(clock).getMillis());
    }

    public List<TimerEntity> getAllTimers() throws SQLException {
        return timerDao.queryForAll();
    }

    public TimerEntity getTimerByType(ReminderType type) throws SQLException {
        // queryForFirst returns null when no timer has this type.
        return timerDao.queryBuilder().where().eq("type", new SelectArg(type)).queryForFirst();
    }

    public Dao.CreateOrUpdateStatus saveTimer(TimerEntity timer) throws SQLException {
        // Inserts when the id is not yet in the table and updates the row otherwise; the returned
        // status tells which of the two happened.
        return timerDao.createOrUpdate(timer);
    }
}
