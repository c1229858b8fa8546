/*
 * Wraps one SharedPreferences file in a process-wide singleton. getInstance creates it once under
 * a class lock, and every getter and setter then goes straight to that file. Writes use apply(),
 * so the in-memory value changes at once, while the disk write happens in the background and does
 * not report failure.
 */
package app.sdk2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app, kept in the app's default shared preferences so that the
 * switches of the settings screen and this store read the same values.
 */
public class SettingsStore
{
    /**
     * Volatile, so the double-checked test in getInstance never sees a half-built store from
     * another thread.
     */
    private static volatile SettingsStore instance;

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context)
    {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    // The application context outlives any activity, so the singleton never keeps
                    // a finished activity alive. A context without an application context is used
                    // as given.
                    Context appContext = context.getApplicationContext();
                    instance = new SettingsStore(appContext != null ? appContext : context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the key was never stored.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when the key was never stored.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
