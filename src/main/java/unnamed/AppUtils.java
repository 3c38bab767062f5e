/*
 * Reads the string stored under KEY_APP_ID in the default preferences; AccountIdServiceTest shows
 * that a stored app id leaves the account id unset.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppUtils {
    public static final String KEY_APP_ID = "appId";

    public static String getAppId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_ID, "");
    }
}
