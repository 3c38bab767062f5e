/*
 * Gives typed read access to one key in the default SharedPreferences and writes values back as
 * strings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Objects;

/** A value in the app's default SharedPreferences, stored as a string. */
public class MutablePreference<T> implements Preference<T> {
    private final SharedPreferences preferences;
    private final String key;

    public MutablePreference(Context context, String key) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Returns whatever type is stored under the key, or null when the key is absent; set
        // writes only strings, so values it wrote come back as String.
        return (T) preferences.getAll().get(key);
    }

    public void set(T value) {
        // A null value is passed to putString as null, which SharedPreferences treats as removing
        // the key; apply updates memory at once and disk later.
        preferences.edit().putString(key, Objects.toString(value, null)).apply();
    }
}
