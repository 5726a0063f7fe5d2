/*
 * Writes one Integer or Boolean into the app's default SharedPreferences.
 */
package com.jaltatix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AndroidUtil {
    /** Enregistre une valeur (Integer ou Boolean) dans les préférences par
     *  défaut de l'application. */
    public static void saveSharedPreferences(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Any other value type is skipped, yet apply still runs with an empty edit.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
