/*
 * Fetches an account ID from the account repository and saves it in a preference, at most once
 * while none is stored. onHandleIntent takes its dependencies from the application component and
 * fetches only when the action matches, the user is signed in, the app ID is blank and no account
 * ID exists. The subscription is kept in a field so onDestroy can dispose it.
 */
package com.torvodor.app.services;

import android.content.Context;
import android.content.Intent;

import com.torvodor.app.core.App;

import io.reactivex.disposables.Disposable;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;

import unnamed.AccountRepository;
import unnamed.AppComponent;
import unnamed.AppUtils;
import unnamed.IntentService;
import unnamed.Logs;
import unnamed.MutablePreference;
import unnamed.Preference;
import unnamed.TimeUtils;
import unnamed.UserSession;

public class AccountIdService extends IntentService {
    private static final String ACTION_SET_ACCOUNT = "action_set_account";

    public Preference<String> accountId;
    public Provider<AccountRepository> accountApi;
    public Disposable accountSubscription;
    public UserSession userSession;

    public static void startSetAccount(Context context) {
        Intent intent = new Intent(context, AccountIdService.class);
        intent.setAction(ACTION_SET_ACCOUNT);
        // 1002 is this service's job ID for startWork; ReminderService uses 1000.
        startWork(context, AccountIdService.class, 1002, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TimeUtils.dispose(accountSubscription);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        AppComponent appInjector = App.appComponent;
        accountId = appInjector.accountIdPreferenceProvider.get();
        accountApi = appInjector.accountApiProvider;
        userSession = appInjector.userSessionProvider.get();

        String appId = AppUtils.getAppId(getApplicationContext());

        // A non-empty stored account ID ends the work here, so a second start does not fetch
        // again.
        if (!ACTION_SET_ACCOUNT.equals(intent.getAction())
                || !userSession.isSignedIn()
                || !StringUtils.isBlank(appId)
                || !StringUtils.isEmpty(accountId.get()))
            return;

        // On success the preference is cast to its mutable form to store the ID; errors are only
        // logged.
        accountSubscription = accountApi.get().fetchAccount()
                .subscribe(
                        (data) -> ((MutablePreference<String>) accountId).set(data.accountId),
                        (e) -> Logs.logger.e(e, "Error getting account ID")
                );
    }
}
