/*
 * Exercises the home-screen widget through Robolectric's shadows. ShadowAppWidgetManager creates
 * widgets and hands back their views, and ShadowAlarmManager shows the force-update alarms the
 * service schedules. The stored view (centre, zoom, icon count) is read back as parameters through
 * AdDatabaseLoader. Drawing is checked by counting names in the shadow bitmap's description of
 * what was drawn onto it. setUp takes both shadows before each test; tests that need the database
 * call Host.startMain first, and those that test the empty-database messages don't.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends HostTest {
	private ShadowAppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
		alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** What the widget's image shows, one drawn bitmap a line. */
	private String image(int widgetId) {
		// Assumes the widget's image holds a BitmapDrawable; Robolectric's shadow bitmap keeps a
		// text log of each bitmap drawn onto it, and the tests search that log.
		ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.WidgetImage);
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty parts, so a match at the very end still counts: "a
		// help" split on "help" gives two parts, one match. part is a regular expression.
		return text.split(part, -1).length - 1;
	}

	private static String parameter(String name) {
		return new AdDatabaseLoader(Host.app().getAssets(), Host.app()).getParameter(name);
	}

	private static String forceUpdateAction(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The alarm's PendingIntent keeps the intent it was made from; its action tells which
		// broadcast the alarm will send.
		return shadowOf(alarm.operation).getSavedIntent().getAction();
	}

	@Test
	public void widgetDrawsItsSectorStartsItsServiceThenRedrawsWithTheFetchedWeather() throws Exception {
		Host.station("LFLL", "2026/12/16 12:00", "LFLL 161200Z 27010KT 8000 -RA BKN020 12/08 Q1013");
		Host.startMain();
		// Robolectric's createWidget builds the widget from the layout and runs the provider's
		// onUpdate for the new id.
		int id = widgets.createWidget(LocalWeatherWidgetProvider.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		assertTrue(((TextView) widget.findViewById(R.id.WidgetTitleText)).getText().toString().startsWith("last update : "));
		// The 34 x 22 degree sector around 46.5 N 2.5 E of the 1024 px world map, and the 11
		// airports that the 4 x 4 grid keeps, all with the help icon while updating.
		assertTrue(image(id), image(id).contains("land_1024 at (0,0) with height=196 and width=292 taken from Rect(470, 92 - 567, 155)"));
		assertEquals(11, count(image(id), "drawable/help"));
		// peek leaves the intent queued for Host.runStartedServices below.
		assertEquals(WeatherWidgetService.ACTION_WEATHER_UPDATE, shadowOf(Host.app()).peekNextStartedService().getAction());

		Host.runStartedServices();
		// Running the service leaves a force-update alarm; firing it is what makes the widget
		// redraw with the stored report.
		assertEquals(LocalWeatherWidgetProvider.ACTION_FORCEUPDATE, forceUpdateAction(alarms.peekNextScheduledAlarm()));
		Host.fireAlarms();
		// Only LFLL has a report, broken cloud with rain, so one of the 11 icons changes and ten
		// stay as help.
		assertEquals(1, count(image(id), "drawable/bkn_rain_48"));
		assertEquals(10, count(image(id), "drawable/help"));
		// Lyon's icon has its corner on Lyon: 19.58 degrees east and 11.77 south of the corner.
		assertEquals(new Rect(168, 104, 216, 152),
				new AdDatabaseLoader(Host.app().getAssets(), Host.app()).getAd("LFLL", null).getMetarIcon("M").getBounds());

		// Taken again after the redraw, so the clicks go to the current view.
		widget = widgets.getViewFor(id);
		widget.findViewById(R.id.WidgetLocationSelectButton).performClick();
		// getNext removes what it returns, so each assert sees only what the click just before it
		// started.
		assertEquals(LocalWeatherMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.WidgetPrefsButton).performClick();
		assertEquals(WidgetConfigActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.WidgetReloadButton).performClick();
		assertEquals(WeatherWidgetService.ACTION_REFRESH, shadowOf(Host.app()).getNextStartedService().getAction());
	}

	@Test
	public void widgetWithoutDatabaseSaysSo() {
		int id = widgets.createWidget(LocalWeatherWidgetProvider.class, R.layout.widget);
		// Host.startMain is not called, so the database is empty.
		assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.WidgetTitleText)).getText().toString()
				.contains("Database is empty. Please run main application to initialize it first"));
	}

	private void command(String action) {
		// Each command is a full service life: created with an intent of that action, started once
		// with id 1, then destroyed.
		Robolectric.buildService(WeatherWidgetService.class, new Intent(action)).create().startCommand(0, 1).destroy();
	}

	@Test
	public void serviceCommandsMoveAndZoomTheStoredViewByHalfASpanWithinTheWorld() throws Exception {
		Host.startMain();
		// Zoom 5 draws the world 3072 x 1536 px: the 292 x 196 canvas spans 34 x 22 degrees.
		command(WeatherWidgetService.ACTION_RIGHT);
		// RIGHT moves the centre by half the 34-degree span: 2.5 + 17 = 19.5. Two LEFTs then give
		// 19.5 − 34 = −14.5, and UP then DOWN move the 46.5 centre by 11 and back.
		assertEquals("19.5", parameter("WIDGET_CENTER_LONG"));
		// Every view command schedules a force update; getNext removes it, so later peeks see only
		// newer alarms.
		assertEquals(LocalWeatherWidgetProvider.ACTION_FORCEUPDATE, forceUpdateAction(alarms.getNextScheduledAlarm()));
		command(WeatherWidgetService.ACTION_LEFT);
		command(WeatherWidgetService.ACTION_LEFT);
		assertEquals("-14.5", parameter("WIDGET_CENTER_LONG"));
		command(WeatherWidgetService.ACTION_UP);
		assertEquals("57.5", parameter("WIDGET_CENTER_LAT"));
		command(WeatherWidgetService.ACTION_DOWN);
		assertEquals("46.5", parameter("WIDGET_CENTER_LAT"));
		command(WeatherWidgetService.ACTION_ZOOMIN);
		assertEquals("6", parameter("WIDGET_ZOOM_LEVEL"));
		command(WeatherWidgetService.ACTION_ZOOMOUT);
		assertEquals("5", parameter("WIDGET_ZOOM_LEVEL"));
		// Empties the alarm queue, so the null check below shows that neither the default command
		// nor the start without an intent scheduled one.
		Host.fireAlarms();
		command(WeatherWidgetService.ACTION_DEFAULT);
		// A sticky service restarted by the system gets no intent: the default command too.
		Robolectric.buildService(WeatherWidgetService.class).create().get().onStartCommand(null, 0, 1);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("5", parameter("WIDGET_ZOOM_LEVEL"));
	}

	@Test
	public void movesStopAtTheWorldsEdgesAndZoomWithinOneToEighteen() throws Exception {
		Host.startMain();
		AdDatabaseLoader loader = new AdDatabaseLoader(Host.app().getAssets(), Host.app());
		loader.setParameter("WIDGET_CENTER_LONG", "170");
		loader.setParameter("WIDGET_CENTER_LAT", "-85");
		command(WeatherWidgetService.ACTION_RIGHT);
		command(WeatherWidgetService.ACTION_DOWN);
		// A move that would pass the world's edge stops with the span's edge on it: 180 − 17 = 163
		// and −90 + 11 = −79.
		assertEquals("163.0", parameter("WIDGET_CENTER_LONG"));
		assertEquals("-79.0", parameter("WIDGET_CENTER_LAT"));
		loader.setParameter("WIDGET_CENTER_LONG", "-170");
		loader.setParameter("WIDGET_CENTER_LAT", "85");
		command(WeatherWidgetService.ACTION_LEFT);
		command(WeatherWidgetService.ACTION_UP);
		assertEquals("-163.0", parameter("WIDGET_CENTER_LONG"));
		assertEquals("79.0", parameter("WIDGET_CENTER_LAT"));

		loader.setParameter("WIDGET_ZOOM_LEVEL", "18");
		command(WeatherWidgetService.ACTION_ZOOMIN);
		// Zooming in at 18, and out at 1, leaves the stored level unchanged.
		assertEquals("18", parameter("WIDGET_ZOOM_LEVEL"));
		loader.setParameter("WIDGET_ZOOM_LEVEL", "1");
		command(WeatherWidgetService.ACTION_ZOOMOUT);
		assertEquals("1", parameter("WIDGET_ZOOM_LEVEL"));
	}

	@Test
	public void configurationPreviewsPansZoomsAndStoresTheViewOrCancels() throws Exception {
		// Opened before Host.startMain, so the database isn't ready and the activity shows its
		// dialog.
		ActivityController<WidgetConfigActivity> noDatabase = Robolectric.buildActivity(WidgetConfigActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Database isn't ready."));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog's button to finish the activity, then checks that it reported a
		// cancel.
		Host.waitFor(noDatabase.get()::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noDatabase.get()).getResultCode());

		Host.startMain();
		int id = widgets.createWidget(LocalWeatherWidgetProvider.class, R.layout.widget);
		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
		WorldSurfaceView preview = config.findViewById(R.id.WidgetImage);
		// The preview opens on the stored view: zoom 5, centre 2.5 E.
		assertEquals(5, preview.getThread().getZoomLevel());
		assertEquals(2.5, preview.getThread().getMapCenter().getLongitude(), 0);
		Host.DrawnSurfaceView surface = Shadow.extract(preview);
		surface.create(preview);
		// Size 5 gives a 278 px preview; at zoom 5 it spans 32 degrees: 139 px right is 16 west.
		assertEquals(278, preview.getMeasuredWidth());
		// A 139 px drag to the right moves the centre 16 degrees west, 2.5 − 16 = −13.5, the
		// longitude stored on OK; the two zoom-ins and one zoom-out then take zoom 5 to 6.
		MapTest.drag(preview, 100, 100, 239, 100);
		config.findViewById(R.id.WidgetConfigZoomInButton).performClick();
		config.findViewById(R.id.WidgetConfigZoomInButton).performClick();
		config.findViewById(R.id.WidgetConfigZoomOutButton).performClick();
		((SeekBar) config.findViewById(R.id.WidgetConfigNbIcones)).setProgress(3);
		// Seek bar progress 3 is stored as 9 sources on OK; the wait lets the preview draw more
		// than one bitmap before its surface is destroyed.
		Host.waitFor(() -> surface.bitmapsInLastFrame > 1);
		surface.destroy();
		config.findViewById(R.id.ButtonOk).performClick();

		assertEquals("-13.5", parameter("WIDGET_CENTER_LONG"));
		assertEquals("46.5", parameter("WIDGET_CENTER_LAT"));
		assertEquals("6", parameter("WIDGET_ZOOM_LEVEL"));
		assertEquals("9", parameter("WIDGET_NB_SOURCES"));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(LocalWeatherWidgetProvider.ACTION_FORCEUPDATE, forceUpdateAction(alarms.peekNextScheduledAlarm()));
		assertTrue(config.isFinishing());
		// OK with the seek bar left as it opens keeps the stored count.
		Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get().findViewById(R.id.ButtonOk).performClick();
		assertEquals("9", parameter("WIDGET_NB_SOURCES"));

		WidgetConfigActivity cancelled = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
		cancelled.findViewById(R.id.ButtonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}
}
