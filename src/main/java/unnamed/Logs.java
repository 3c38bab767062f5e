/*
 * Formats its arguments with String.format and writes them to Android's log under one fixed tag,
 * either as verbose or as an error with the throwable's stack trace.
 */
package unnamed;

import android.util.Log;

public class Logs {
    public static final Logs logger = new Logs();
    private static final String TAG = "Torvodor";

    public void v(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }

    public void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, String.format(format, args), throwable);
    }
}
