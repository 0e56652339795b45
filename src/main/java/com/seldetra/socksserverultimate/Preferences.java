/*
 * Thin wrapper over one private SharedPreferences file. Getters return the stored value or the
 * given default, and each put writes one key and commits at once.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, stored in the shared preferences file "settings". */
public final class Preferences {
	private final SharedPreferences prefs;

	public Preferences(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		// Throws ClassCastException if the key holds a value of another type.
		return prefs.getInt(key, def);
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes to storage before returning, so the value survives if the process ends
		// right after.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
