package com.torvodor.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvodor.app.services.ReminderService;

/** Receives the reminders' wake-up and starts ReminderService with its action. */
public class ReminderStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderService.startReminder(context, ReminderService.reminderIntent(context).setAction(intent.getAction()));
    }
}
