/*
 * Wraps one private preferences file of string values that the core, sessions and push handler
 * share by key.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private final SharedPreferences preferences;

    public SharedPref(Context context, ModuleLog L) {
        preferences = context.getSharedPreferences("sdk.main.core", Context.MODE_PRIVATE);
    }

    public String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /** Stores value under key; null removes the key. */
    public void setPreference(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getPreference already sees the value.
        preferences.edit().putString(key, value).apply();
    }
}
