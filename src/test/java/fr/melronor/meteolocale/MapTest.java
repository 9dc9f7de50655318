/*
 * Checks the map screen, the world view and the ad slots. The map test moves a MapView by touch,
 * waits for the AdOverlay to hold Lyon with its report, then taps it. The world view test drives a
 * WorldSurfaceView through the DrawnSurfaceView shadow, whose per-frame count shows what was
 * drawn. drag gives both views the same down, move and up sequence.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.google.ads.AdView;
import com.mobfox.sdk.MobFoxView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapTest extends HostTest {

	/** A finger put down at (x0, y0), moved to (x1, y1) and lifted. */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		// One down time for all three events, with move and up 50 and 100 ms later; equal start
		// and end points make a tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void mapLoadsTheAirportsAroundItsCentreWithTheirWeatherAndATapShowsOne() throws Exception {
		// Written before the app starts, so the first fetch for Lyon finds its report.
		Host.station("LFLL", "2026/12/16 12:00", "LFLL 161200Z 27010KT 8000 -RA BKN020 12/08 Q1013");
		Host.startMain();
		ActivityController<LocationView> controller = Robolectric.buildActivity(LocationView.class).setup();
		MapView map = controller.get().findViewById(R.id.mapview);
		AdOverlay overlay = (AdOverlay) map.getOverlays().get(0);
		// Moves the map's centre from (0, 0) to France, at 46.5 N 2.5 E.
		double degreesPerPixel = map.getLongitudeSpan() / 1e6 / map.getWidth();
		// Dragging left by 2.5 degrees' worth of pixels moves the centre east; dragging down by
		// 46.5 degrees' worth moves it north.
		drag(map, 100, 100, (float) (100 - 2.5 / degreesPerPixel), (float) (100 + 46.5 / degreesPerPixel));
		AdOverlayItem[] lyon = new AdOverlayItem[1];
		// Items arrive through background loading; polling ends once Lyon is in the overlay and
		// its report has been fetched.
		Host.waitFor(() -> {
			for (int i = 0; i < overlay.size(); i++)
				if (overlay.getItem(i).getCodeId().equals("LFLL"))
					lyon[0] = overlay.getItem(i);
			return lyon[0] != null && lyon[0].getMetarInfo() != null;
		});
		assertTrue(overlay.size() > 5);

		Point p = map.getProjection().toPixels(lyon[0].getPoint(), null);
		// A drag that does not move acts as a tap on Lyon's marker.
		drag(map, p.x, p.y, p.x, p.y);
		assertTrue(latestMessage(), latestMessage().startsWith("Observed at Lyon Saint-Exupery\nTime : 16/12/2026"));
		assertTrue(latestMessage(), latestMessage().contains("Temperature : 12°C"));

		// Focusing an item opens a dialog that names it.
		overlay.setFocus(lyon[0]);
		assertEquals("Item focus changed : Lyon Saint-Exupery", latestMessage());
		overlay.setFocus(null);
		// Clearing the focus opens no new dialog, so the latest message is still Lyon's.
		assertEquals("Item focus changed : Lyon Saint-Exupery", latestMessage());
		assertTrue(shadowOf(controller.get()).clickMenuItem(LocationView.MENU_ABOUT));
		assertTrue(latestMessage().startsWith("Local Weather"));
		controller.pause().stop();
	}

	@Test
	public void worldViewZoomsDragsAndDrawsTheAirportsOfItsView() throws Exception {
		Host.startMain();
		WorldViewActivity activity = Robolectric.buildActivity(WorldViewActivity.class).setup().get();
		WorldSurfaceView world = activity.findViewById(R.id.WorldView);
		Host.DrawnSurfaceView surface = Shadow.extract(world);
		// Setup registered the view's callbacks on the holder; create now hands the drawing thread
		// a surface of the view's measured size.
		surface.create(world);
		activity.findViewById(R.id.ZoomIn).performClick();
		// One step each way, so after both the zoom is back at 2.
		assertEquals(3, world.getThread().getZoomLevel());
		activity.findViewById(R.id.ZoomOut).performClick();
		assertEquals(2, world.getThread().getZoomLevel());

		// At zoom 2 the 222 px view spans 52 degrees: a 200 px drag down moves the centre 46.8 N.
		drag(world, 111, 0, 111, 200);
		assertEquals(46.8, world.getThread().getMapCenter().getLatitude(), 0.1);
		assertEquals(0, world.getThread().getMapCenter().getLongitude(), 0.1);
		// The map, then the airports the view's grid keeps, one a cell.
		Host.waitFor(() -> surface.bitmapsInLastFrame == 1 + 8);
		surface.destroy();
		// Back from the background: the surface comes again and the view goes on where it was.
		surface.bitmapsInLastFrame = 0;
		surface.create(world);
		Host.waitFor(() -> surface.bitmapsInLastFrame == 1 + 8);
		assertEquals(46.8, world.getThread().getMapCenter().getLatitude(), 0.1);
		surface.destroy();

		// The world view's menu also opens the preferences screen.
		assertTrue(shadowOf(activity).clickMenuItem(WorldViewActivity.MENU_PREF));
		assertEquals(PrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainScreenFallsBackToMobFoxWhenAdMobHasNoAdAndTheMapShowsMobFox() throws Exception {
		LocalWeatherMain main = Host.startMain().get();
		ViewGroup slot = main.findViewById(R.id.ad);
		// With no ad for it, the AdView is hidden and a MobFoxView is added beside it in the same
		// slot.
		assertEquals(View.GONE, ((AdView) slot.getChildAt(0)).getVisibility());
		assertTrue(slot.getChildAt(1) instanceof MobFoxView);

		ActivityController<LocationView> map = Robolectric.buildActivity(LocationView.class).setup();
		// The map screen puts a MobFoxView first in its slot.
		assertTrue(((ViewGroup) map.get().findViewById(R.id.ad)).getChildAt(0) instanceof MobFoxView);
		map.pause().resume();
		// A resume does not add another view to the slot.
		assertEquals(1, ((ViewGroup) map.get().findViewById(R.id.ad)).getChildCount());
		map.pause().stop();
	}
}
