/*
 * Drives the launcher screen as a user would. It covers the first start's database copy and its
 * status text, searching airports by several fields, picking a suggestion into a tab, bookmarks,
 * the nearby search with and without a position fix, and the menu. The helpers are used in order:
 * suggestions fills the search box's results, pick then opens one of them, and text reads a field
 * of the tab pick returns.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TabWidget;
import android.view.View;
import android.text.Editable;
import android.text.TextWatcher;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainScreenTest extends HostTest {

	@Test
	public void firstStartCopiesTheDatabaseWithProgressAndALaterStartSkipsIt() throws Exception {
		// Every text the status view shows; a set, since the same progress text may come more than
		// once.
		final Set<String> shown = new HashSet<String>();
		// Receives the dialog that is latest right after onCreate, which is the screen's status
		// dialog.
		final List<Dialog> dialogs = new ArrayList<Dialog>();
		// Right after onCreate, before the copy's first message: what the status shows from then on.
		Host.app().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Host.class.getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					// Runs after onCreate, before the copy reports any progress, so no status text
					// is missed.
					if (method.getName().equals("onActivityPostCreated")) {
						dialogs.add(ShadowDialog.getLatestDialog());
						((TextView) ((Activity) args[0]).findViewById(R.id.StatusText)).addTextChangedListener(new TextWatcher() {
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							public void onTextChanged(CharSequence s, int start, int before, int count) {
								shown.add(s.toString());
							}

							public void afterTextChanged(Editable s) {
							}
						});
					}
					// Every ActivityLifecycleCallbacks method returns void, so null answers every
					// call.
					return null;
				}));
		// Host.startMain is not used here because the callback must be registered before the
		// activity is built.
		ActivityController<LocalWeatherMain> main = Robolectric.buildActivity(LocalWeatherMain.class).setup();
		AutoCompleteTextView search = main.get().findViewById(R.id.LocationACTextView);
		// The adapter appears once the copy has ended.
		Host.waitFor(() -> search.getAdapter() != null);
		assertEquals("Status", shadowOf(dialogs.get(0)).getTitle());
		// At least one progress step above zero was shown, out of 445 KB.
		assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("Copying: [1-9][0-9]*/445 KB")));
		// The dialog closes when the copy ends; tapping the status area shows it again.
		assertFalse(dialogs.get(0).isShowing());
		main.get().findViewById(R.id.StatusLayout).performClick();
		assertTrue(dialogs.get(0).isShowing());
		// The first start records the date of first use.
		assertTrue(new AdDatabaseLoader(main.get().getAssets(), main.get()).getParameter("FIRST_USE_DATE").length() > 0);
		assertEquals(Arrays.asList("Lyon Saint-Exupery, France"), suggestions(search, "Lyo"));
		// Written into the copied database, so it shows whether the second start keeps that
		// database.
		new AdDatabaseLoader(main.get().getAssets(), main.get()).addBookmark("LFLL");
		main.pause().stop().destroy();

		main = Robolectric.buildActivity(LocalWeatherMain.class).setup();
		// No wait here: with the database present the second start skips the copy, so the adapter
		// is set during setup.
		assertTrue(((AutoCompleteTextView) main.get().findViewById(R.id.LocationACTextView)).getAdapter() != null);
		// The earlier bookmark is still there, so the database was kept rather than copied over
		// again.
		assertTrue(new AdDatabaseLoader(main.get().getAssets(), main.get()).isBookmarked("LFLL"));
	}

	@Test
	public void searchFindsAirportsByNameIataCodeCityAndCountryAndPickingOneShowsItsTab() throws Exception {
		LocalWeatherMain main = Host.startMain().get();
		AutoCompleteTextView search = main.findViewById(R.id.LocationACTextView);
		// NCE matches the IATA code, mulh the city and Irel the country; two matches come back in
		// name order.
		assertEquals(Arrays.asList("Nice Cote d'Azur, France"), suggestions(search, "NCE"));
		assertEquals(Arrays.asList("EuroAirport Basel Mulhouse Freiburg, France"), suggestions(search, "mulh"));
		assertEquals(Arrays.asList("Dublin, Ireland"), suggestions(search, "Irel"));
		assertEquals(Arrays.asList("London Gatwick, United Kingdom", "London Heathrow, United Kingdom"), suggestions(search, "London"));

		// Position 1 is Heathrow in the list above; its tab ends the report text with the
		// airport's name.
		View tab = pick(search, 1);
		assertEquals(1, main.getTabHost().getTabWidget().getTabCount());
		TextView report = tab.findViewById(R.id.TextMeteo);
		assertTrue(report.getText().toString(), report.getText().toString().endsWith("London Heathrow"));
	}

	/**
	 * Text of a view inside a tab, found by id.
	 */
	static String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** Picks a suggestion of the search box as a tap would; returns the tab that shows it. */
	static View pick(AutoCompleteTextView search, int position) throws InterruptedException {
		// Ends any weather batch in flight and runs what it posted before the pick.
		Host.weatherFetched();
		search.showDropDown();
		// The drop-down opens through posted work, so the main looper must run.
		Host.waitFor(search::isPopupShowing);
		search.setListSelection(position);
		// performCompletion takes the selected row as a tap would, and the tab host then shows
		// that airport.
		search.performCompletion();
		// The search box's context is the tab activity, so its tab host holds the new tab.
		return ((TabActivity) search.getContext()).getTabHost().getCurrentView();
	}

	@Test
	public void bookmarkAddedFromATabIsListedPickedAndRemoved() throws Exception {
		LocalWeatherMain main = Host.startMain().get();
		// suggestions fills the drop-down that pick then shows.
		suggestions(main.findViewById(R.id.LocationACTextView), "Brest");
		View tab = pick(main.findViewById(R.id.LocationACTextView), 0);
		// Only the add button is offered for an airport not yet bookmarked.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.RemoveFavButton).getVisibility());
		tab.findViewById(R.id.AddFavButton).performClick();
		assertEquals("Airport bookmarked", ShadowToast.getTextOfLatestToast());
		// Read again so the assertion is on the tab shown after the click.
		tab = main.getTabHost().getCurrentView();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.AddFavButton).getVisibility());

		// Another airport is opened so the bookmarked one is no longer on screen.
		suggestions(main.findViewById(R.id.LocationACTextView), "Nice");
		pick(main.findViewById(R.id.LocationACTextView), 0);
		main.findViewById(R.id.FavoritesButton).performClick();
		ShadowAlertDialog favourites = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The favourites list holds only the bookmarked airport, not the one just opened.
		assertEquals(1, favourites.getAdapter().getCount());
		// Clicking the entry brings Brest's tab back.
		favourites.clickOnItem(0);
		tab = main.getTabHost().getCurrentView();
		assertTrue(((TextView) tab.findViewById(R.id.TextMeteo)).getText().toString().endsWith("Brest Bretagne"));

		tab.findViewById(R.id.RemoveFavButton).performClick();
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.getTabHost().getCurrentView().findViewById(R.id.AddFavButton).getVisibility());
		main.findViewById(R.id.FavoritesButton).performClick();
		// After removal the list is empty.
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
	}

	/** Types a prefix in the search box; returns the suggestions once its filter is done. */
	static List<String> suggestions(AutoCompleteTextView search, String prefix) throws InterruptedException {
		search.setText(prefix);
		// A CursorAdapter over database rows.
		CursorAdapter adapter = (CursorAdapter) search.getAdapter();
		boolean[] done = { false };
		// A second filter pass with a listener, since the pass that setText starts gives no sign
		// of when it ends; waitFor runs the main looper until the listener sets done.
		adapter.getFilter().filter(prefix, count -> done[0] = true);
		Host.waitFor(() -> done[0]);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			result.add(adapter.convertToString((Cursor) adapter.getItem(i)).toString());
		return result;
	}

	@Test
	public void nearbySearchNeedsAFixThenShowsTheFiveNearestInOrder() throws Exception {
		LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// Set before the screen starts, so no provider is enabled.
		shadowOf(locations).setLocationEnabled(false);
		ActivityController<LocalWeatherMain> controller = Host.startMain();
		LocalWeatherMain main = controller.get();
		TextView status = main.findViewById(R.id.StatusText);
		// Pause and resume make the screen check the providers again.
		controller.pause().resume();
		assertEquals("No location provider is enabled.", status.getText().toString());
		// Without a fix the nearby search shows a progress dialog explaining that a position is
		// needed.
		main.findViewById(R.id.SearchLocalButton).performClick();
		assertEquals("No position yet", status.getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf((ProgressDialog) dialog).getMessage().toString().startsWith("Nearby airports need your position"));

		shadowOf(locations).setLocationEnabled(true);
		// With providers on again the screen waits for GPS.
		controller.pause().resume();
		assertEquals("Waiting for a position from gps", status.getText().toString());
		// No position known yet: the provider's first update brings it, and a later resume takes
		// it as the last known one.
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		// Delivered to the listener registered on resume; waitFor runs the main looper until the
		// status changes.
		shadowOf(locations).simulateLocation(paris);
		Host.waitFor(() -> status.getText().toString().equals("Position found"));
		// After another resume the fix comes from the last known location.
		controller.pause().resume();
		assertEquals("Position found", status.getText().toString());
		// With the fix the search opens one tab per airport, nearest first.
		main.findViewById(R.id.SearchLocalButton).performClick();
		TabWidget tabs = main.getTabHost().getTabWidget();
		List<String> names = new ArrayList<String>();
		// Each tab's title view holds the airport name.
		for (int i = 0; i < tabs.getTabCount(); i++)
			names.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Paris Orly", "Paris Charles de Gaulle", "Lille Lesquin", "Brussels", "Poitiers Biard"), names);
		// Orly lies 14 km south of the point, so the first tab's distance and direction read that
		// way.
		assertTrue(text(main.getTabHost().getCurrentView(), R.id.TextDist).startsWith("Distance :  14Km\ndirection : S"));
	}

	@Test
	public void menuOpensPreferencesAndAbout() throws Exception {
		ActivityController<LocalWeatherMain> main = Host.startMain();

		// MENU_PREF only starts PrefActivity through an intent, so the test builds that activity
		// from the intent itself.
		assertTrue(shadowOf((Activity) main.get()).clickMenuItem(LocalWeatherMain.MENU_PREF));
		Intent started = shadowOf((Activity) main.get()).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());
		PreferenceActivity prefs = Robolectric.buildActivity(PrefActivity.class, started).setup().get();
		ListAdapter list = prefs.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		// Titles are joined with '|' so that each contains check matches a whole title up to its
		// end.
		for (int i = 0; i < list.getCount(); i++)
			titles.append(((android.preference.Preference) list.getItem(i)).getTitle()).append('|');
		assertTrue(titles.toString(), titles.toString().contains("Distance unit|"));
		assertTrue(titles.toString(), titles.toString().contains("Satellite view|"));

		// About opens a dialog whose message starts with the app's name.
		assertTrue(shadowOf((Activity) main.get()).clickMenuItem(LocalWeatherMain.MENU_ABOUT));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Local Weather"));
	}
}
