/*
 * Sets up the process when Android creates the application: it builds the shared AppComponent,
 * registers a high-importance notification channel with id scheduledReminders, and then starts
 * AccountIdService.
 */
package com.torvodor.app.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.freestylelibre.app.fr.R;
import com.torvodor.app.services.AccountIdService;

import unnamed.AppComponent;

/** The app's start: builds the component, makes the reminders' channel, fetches the account ID. */
public class App extends Application {
    /**
     * Static and assigned only in onCreate, so it stays null until the Application has started;
     * tests and other classes reach the shared providers through it.
     */
    public static AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = new AppComponent(this);
        // Creating a channel whose id already exists only updates its name, so repeating this on
        // every process start is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "scheduledReminders", getString(R.string.reminder), NotificationManager.IMPORTANCE_HIGH));
        AccountIdService.startSetAccount(this);
    }
}
