/*
 * Runs AccountIdService against a local HTTP server process and checks when the account id reaches
 * preferences. Each check takes the next recorded service start, handles it synchronously and
 * reads the stored id. So the first check in each test handles the start that App made while the
 * application was being created.
 */
package com.torvodor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.freestylelibre.app.fr.R;
import com.torvodor.app.core.App;
import com.torvodor.app.services.AccountIdService;

import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppUtils;
import unnamed.UserSessionImpl;

/** AccountIdService against the account API's stand-in, stubs/AccountServer.java. */
@RunWith(RobolectricTestRunner.class)
public class AccountIdServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private Process server;

    private void startServer() throws Exception {
        // The server listens on the port of the configured account API URL, so the app's requests
        // reach it unchanged.
        int port = URI.create(app.getString(R.string.account_api_url)).getPort();
        // Blocking on its first output byte keeps requests from racing the server's startup.
        server = new ProcessBuilder("java", "stubs/AccountServer.java", "" + port).start();
        server.getInputStream().read(); // its first line says it listens
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to end frees the port before the next test starts its own
            // server.
            server.waitFor();
        }
    }

    private String handleStartedService() {
        // Robolectric records service starts instead of running them; this runs the recorded
        // start's handler on the test thread.
        Robolectric.buildIntentService(AccountIdService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        return App.appComponent.accountIdPreferenceProvider.get().get();
    }

    @Test
    public void fetchesTheIdOnceAndRetriesAfterAFailure() throws Exception {
        preferences.edit().putString(UserSessionImpl.KEY_SESSION_TOKEN, "token-1").commit();
        // Signed in but with no server yet, the fetch fails and nothing is stored.
        assertNull(handleStartedService());

        startServer();
        AccountIdService.startSetAccount(app);
        String accountId = handleStartedService();
        assertNotNull(accountId);
        // With an id already stored, a new token leaves the id unchanged.
        preferences.edit().putString(UserSessionImpl.KEY_SESSION_TOKEN, "token-2").commit();
        AccountIdService.startSetAccount(app);
        assertEquals(accountId, handleStartedService());
    }

    @Test
    public void fetchesNothingWhenSignedOutOrGivenAnAppId() throws Exception {
        startServer();
        // Without a session token nothing is stored, even though the server is up.
        assertNull(handleStartedService());
        preferences.edit().putString(UserSessionImpl.KEY_SESSION_TOKEN, "token-1")
                .putString(AppUtils.KEY_APP_ID, "app-1").commit();
        AccountIdService.startSetAccount(app);
        assertNull(handleStartedService());
    }
}
