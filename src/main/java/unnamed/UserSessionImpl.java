package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Signed in: a session token that sign-in (not part of this app) stored in the preferences. */
public class UserSessionImpl implements UserSession {
    public static final String KEY_SESSION_TOKEN = "sessionToken";
    private final Context context;

    public UserSessionImpl(Context context) {
        this.context = context;
    }

    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SESSION_TOKEN, null);
    }

    @Override
    public boolean isSignedIn() {
        return getToken() != null;
    }
}
