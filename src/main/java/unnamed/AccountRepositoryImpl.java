/*
 * Fetches the account with a bearer token taken from UserSessionImpl and takes accountId out of
 * the JSON reply.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;

import org.json.JSONObject;

/** Reads the signed-in user's account from the account API: GET {baseUrl}account with the token. */
public class AccountRepositoryImpl implements AccountRepository {
    private final String baseUrl;
    private final UserSessionImpl userSession;

    public AccountRepositoryImpl(String baseUrl, UserSessionImpl userSession) {
        this.baseUrl = baseUrl;
        this.userSession = userSession;
    }

    @Override
    public Single<Account> fetchAccount() {
        // fromCallable defers the request until subscription and runs it on the subscriber's
        // thread; any exception inside becomes the Single's error.
        return Single.fromCallable(() -> {
            // baseUrl must end with a slash so that "account" joins it as a path segment.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "account").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + userSession.getToken());
            // Any status other than 200 fails the Single, and the body is read only on success.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Account API answered " + connection.getResponseCode());
            }
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Account account = new Account();
            // getString throws JSONException when accountId is missing, and that exception also
            // fails the Single.
            account.accountId = new JSONObject(body).getString("accountId");
            return account;
        });
    }
}
