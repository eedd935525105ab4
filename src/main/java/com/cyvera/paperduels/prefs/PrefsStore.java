/*
 * Wraps SharedPreferences so that ints and booleans go through string conversion on both write and
 * read. Puts and removals are batched in an editor that is created on first use.
 */
package com.cyvera.paperduels.prefs;

import android.content.SharedPreferences;

/**
 * Every value is stored as a string. Writes share one editor until save commits them
 * synchronously and drops the editor.
 */
public class PrefsStore {

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(SharedPreferences preferences){
        prefs = preferences;
        editor = null;
    }

    public void save() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * Creates the editor on first use, as the puts do, so removals join the same pending batch.
     */
    public void remove(String key) {
        if (editor == null){
            editor = prefs.edit();
        }
        editor.remove(key);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        if (editor == null){
            editor = prefs.edit();
        }
        editor.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Parses the stored string, so a stored value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException; a missing key parses the default back.
     */
    public int getInt(String key, int defaultVal){
        return Integer.parseInt(getString(key, String.valueOf(defaultVal)));
    }

    /**
     * Reads go straight to the preferences, so puts and removals still waiting in the editor are
     * not seen until save commits them.
     */
    public String getString(String key, String defaultVal){
        return prefs.getString(key, defaultVal);
    }

    public boolean contains(String key){
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultVal){
        // Only the exact string "true" reads as true; any other stored text gives false.
        String stored = getString(key, (defaultVal ? "true" : "false"));
        return stored.equals("true");
    }
}
