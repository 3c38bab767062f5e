/*
 * Opens the SQLite file reminders.db at schema version 1 and, when the file is first created,
 * creates the timer and alarm tables from the annotated entity classes.
 */
package com.torvodor.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "reminders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // onCreate runs only when the database file does not yet exist, so both tables are
            // created together on the first open.
            TableUtils.createTable(connectionSource, TimerEntity.class);
            TableUtils.createTable(connectionSource, AlarmEntity.class);
        } catch (SQLException e) {
            // The override cannot throw SQLException, so a failed create is rethrown unchecked and
            // the open fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
