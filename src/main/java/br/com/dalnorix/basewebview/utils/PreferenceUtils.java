/*
 * Keeps one static SharedPreferences, the application's default store, and reads and writes
 * strings in it. init must run before set or get, since both use the field it fills, and get gives
 * null for a key never set.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Basic methods to save and retrieve strings from the application preferences
 */
public class PreferenceUtils {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String get(String key) {
        return preferences.getString(key, null);
    }
}
