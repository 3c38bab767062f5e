/*
 * Builds the objects that the rest of the app reads through App.appComponent and hands each one
 * out through a Provider. The clock, database, user session and API URL are made once here, so
 * every get of their providers returns the same instance. The other providers run their factory on
 * each call.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.freestylelibre.app.fr.R;
import com.torvodor.app.database.AppDatabaseImpl;

import io.reactivex.functions.Consumer;

import javax.inject.Provider;

/** The composition root: what the services read, each the real object. */
public class AppComponent {
    public static final String KEY_ACCOUNT_ID = "accountId";

    public final Provider<AppDatabase> databaseProvider;
    public final Provider<Clock> clockProvider;
    public final Provider<AlarmManager> alarmManagerProvider;
    public final Provider<NotificationManager> notificationManagerProvider;
    public final Provider<Consumer<ReminderNotifier>> reminderNotifierProvider;
    public final Provider<Preference<String>> accountIdPreferenceProvider;
    public final Provider<AccountRepository> accountApiProvider;
    public final Provider<UserSession> userSessionProvider;

    public AppComponent(Context context) {
        Clock clock = new Clock();
        AppDatabase database = new AppDatabaseImpl(context, clock);
        // One session is shared by the repository and userSessionProvider, so both read the same
        // stored token.
        UserSessionImpl userSession = new UserSessionImpl(context);
        // Read once at construction; AccountIdServiceTest takes its server's port from this same
        // resource.
        String accountApiUrl = context.getString(R.string.account_api_url);

        databaseProvider = () -> database;
        clockProvider = () -> clock;
        alarmManagerProvider = () -> context.getSystemService(AlarmManager.class);
        notificationManagerProvider = () -> context.getSystemService(NotificationManager.class);
        // Gives a Consumer that, when handed a ReminderNotifier, sends that notifier's
        // reminders-changed broadcast; the caller supplies the notifier.
        reminderNotifierProvider = () -> ReminderNotifier::notifyRemindersChanged;
        // Each get builds a new wrapper, but all of them use the same key in the default
        // preferences, so their values agree.
        accountIdPreferenceProvider = () -> new MutablePreference<>(context, KEY_ACCOUNT_ID);
        accountApiProvider = () -> new AccountRepositoryImpl(accountApiUrl, userSession);
        userSessionProvider = () -> userSession;
    }
}
