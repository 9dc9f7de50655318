package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@After
	public void tearDown() throws Exception {
		Host.uninstall();
	}

	@Test
	public void menuOpensPreferencesAndAbout() throws Exception {
		ActivityController<LocalWeatherMain> main = Host.startMain();

		assertTrue(shadowOf(main.get()).clickMenuItem(LocalWeatherMain.MENU_PREF));
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());
		PreferenceActivity prefs = Robolectric.buildActivity(PrefActivity.class, started).setup().get();
		ListAdapter list = prefs.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			titles.append(((android.preference.Preference) list.getItem(i)).getTitle()).append('|');
		assertTrue(titles.toString(), titles.toString().contains("Distance unit|"));
		assertTrue(titles.toString(), titles.toString().contains("Satellite view|"));

		assertTrue(shadowOf(main.get()).clickMenuItem(LocalWeatherMain.MENU_ABOUT));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Local Weather"));
	}
}
