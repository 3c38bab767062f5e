/*
 * Checks what App.onCreate leaves behind once Robolectric has created the application, then checks
 * that HomeActivity shows the label of a reminder passed in its launch intent.
 */
package com.torvodor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.freestylelibre.app.fr.R;
import com.torvodor.app.core.App;
import com.torvodor.app.database.AlarmEntity;
import com.torvodor.app.services.AccountIdService;
import com.torvodor.app.services.ReminderService;
import com.torvodor.app.ui.HomeActivity;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsAndLauncherShowsTheReminder() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(App.appComponent);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("scheduledReminders"));
        // App starts AccountIdService in onCreate, so it is the first recorded service start.
        assertEquals(AccountIdService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A one-time 08:00 alarm is passed as EXTRA_REMINDER; setup drives HomeActivity through
        // create, start and resume before the label is read.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(ReminderService.EXTRA_REMINDER, new AlarmEntity("Scan", new LocalTime(8, 0)));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals("Scan", ((TextView) home.findViewById(R.id.reminderLabel)).getText().toString());
    }
}
