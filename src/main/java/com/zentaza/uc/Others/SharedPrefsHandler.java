/*
 * Wraps one private SharedPreferences file. Its getters default to false or null, and its setters
 * save with apply. KEYS holds the stored key strings; callers pass getStringValue() as the key.
 */
package com.zentaza.uc.Others;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value access to the app's shared preferences.
 */
public class SharedPrefsHandler {

    public enum KEYS {
        IS_LOGGED_AS_INVITED("is_logged_as_invited"), ADMISSION("admission"), INVITED_TOKEN("invited_token");

        private final String value;

        KEYS(String value) {
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }
    }

    private SharedPreferences prefs;

    public SharedPrefsHandler(Context context) {
        // Every instance opens the same named file, so values saved through one instance are read
        // by the others.
        prefs = context.getSharedPreferences("com.zentaza.uc", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public String getStringValue(String key) {
        return prefs.getString(key, null);
    }

    public void saveKVPair(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk later, so an immediate
        // read sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void saveKVPair(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
