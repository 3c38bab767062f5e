/*
 * Inflates the home layout and reads the launching intent's EXTRA_REMINDER through the
 * ReminderEntity interface, so either a TimerEntity or an AlarmEntity can arrive. A plain launch
 * has no such extra, and the label view keeps what the layout gives it.
 */
package com.torvodor.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.freestylelibre.app.fr.R;
import com.torvodor.app.services.ReminderService;

import unnamed.ReminderEntity;

/** The launcher screen. Opened from a reminder notification, it shows that reminder's label. */
public class HomeActivity extends Activity {

    /**
     * Carries no extras, so the label stays unset unless the caller adds EXTRA_REMINDER.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ReminderEntity reminder = getIntent().getParcelableExtra(ReminderService.EXTRA_REMINDER);
        if (reminder != null) {
            ((TextView) findViewById(R.id.reminderLabel)).setText(reminder.getLabel());
        }
    }
}
