/*
 * Builds the settings screen from the prefs XML resource; the framework stores each choice in the
 * app's default shared preferences.
 */
package fr.melronor.meteolocale;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen over R.xml.prefs, opened from the menus of the main, map and world screens.
 */
public class PrefActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
