/*
 * Gives the Robolectric tests a device as just installed, and the means to drive the app's
 * background work from the test thread. install and uninstall frame every test: install wipes the
 * database folder, empties the served station folder, starts the FTP server once for the whole run
 * and binds a single WeatherDataFetcher; uninstall destroys that service and joins its threads.
 * While a test runs, waitFor is the one loop that moves things on: it drains the main looper and
 * hands started services their intents. weatherFetched and startMain build on it.
 */
package fr.melronor.meteolocale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import org.apache.ftpserver.FtpServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import weatherservice.MetarFtpServer;

/**
 * What a device does for the app and Robolectric does not: the app's data folder, the weather
 * service's server (its stand-in), binding and running the app's services, firing due alarms, a
 * location fix, a surface to draw on and the framework's own tab host. The app's own code does the
 * rest.
 */
class Host {
	/** The framework's own TabActivity and TabHost, which Robolectric would otherwise fake. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Declares nothing beyond ShadowViewGroup, so only that base shadow's handling sits on top of
	 * the framework's TabHost code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A surface that a SurfaceView's thread can draw on; it counts the bitmaps of each frame. */
	@Implements(SurfaceView.class)
	public static class DrawnSurfaceView extends ShadowSurfaceView {
		/**
		 * Written by the drawing thread on each post and read by the test thread inside waitFor,
		 * hence volatile.
		 */
		volatile int bitmapsInLastFrame;
		/**
		 * Replaces the holder Robolectric gives, so that a canvas exists to draw on and each
		 * frame's draws can be counted.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private int drawn;

			@Override
			public Canvas lockCanvas(Rect dirty) {
				// Each lock starts a new frame, so the count restarts at zero.
				drawn = 0;
				// A canvas that draws nothing; both bitmap overloads are counted, so a frame's
				// total does not depend on which one the view's code calls.
				return new Canvas() {
					@Override
					public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
						drawn++;
					}

					@Override
					public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
						drawn++;
					}
				};
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// The count is published only when the frame is posted, so a test never sees a
				// half-drawn frame.
				bitmapsInLastFrame = drawn;
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			// The view's code registers its callbacks on this holder, which is where create and
			// destroy find them.
			return holder;
		}

		/** The surface is created with the view's size, as a window gives it. */
		void create(SurfaceView view) {
			// Created comes before changed, and the view's measured size is used, so the view must
			// be laid out first; a callback registered after this call misses it.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
		}

		void destroy() {
			// Happens as when the app goes to the background; create must be called again to bring
			// the surface back.
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceDestroyed(holder);
		}
	}

	/**
	 * The app's data folder on Robolectric's file system; its databases subfolder holds the copied
	 * database.
	 */
	static final File DATA = new File("/data/data/fr.melronor.meteolocale");
	/**
	 * Folder served by the FTP server, one file per station; it is made once per run and emptied
	 * before each test.
	 */
	static File stations;
	/**
	 * Started on the first install and kept for the rest of the run.
	 */
	private static FtpServer server;
	/**
	 * The test's single fetcher: its binder answers the app's bindService, and the fetcher's
	 * started intents go to it as well.
	 */
	static ServiceController<WeatherDataFetcher> fetcher;
	/**
	 * Creation time, so the first start can be held back until at least a second after it.
	 */
	private static long fetcherCreated;

	/** A device as after install: data folder made, no database, the weather server up. */
	static void install() throws Exception {
		// Without its database the app's first start must copy it again, as on a new device.
		DATA.mkdirs();
		File[] databases = new File(DATA, "databases").listFiles();
		for (File f : databases == null ? new File[0] : databases)
			f.delete();
		// The server outlives tests; only its files are renewed.
		if (server == null) {
			stations = Files.createTempDirectory("stations").toFile();
			server = MetarFtpServer.start(stations);
		}
		// Otherwise reports left by an earlier test would be fetched.
		for (File f : stations.listFiles())
			f.delete();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Created now, before any activity binds, so every binding reaches this instance.
		fetcher = Robolectric.buildService(WeatherDataFetcher.class).create();
		fetcherCreated = System.currentTimeMillis();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), WeatherDataFetcher.class), fetcher.get().onBind(null));
	}

	/** Stops the services and the threads of the app that outlive a test. */
	static void uninstall() throws InterruptedException {
		// Taken before destroy, since the thread fields are read from the service afterwards.
		WeatherDataFetcher service = fetcher.get();
		fetcher.destroy();
		// Joining ensures no thread of this test is still running when the next install deletes
		// the database; arrays or threads that were never made are skipped.
		for (Thread[] threads : new Thread[][] { service.rpcUpdateThread, service.syncUpdateThread, { service.controlThread } })
			for (int i = 0; threads != null && i < threads.length; i++)
				if (threads[i] != null)
					threads[i].join();
	}

	/** The weather service's file for a station: its time in GMT, then its report. */
	static void station(String code, String time, String report) throws IOException {
		// One file per station, named by its code with .TXT: the time on the first line, the
		// report on the second.
		try (FileWriter w = new FileWriter(new File(stations, code + ".TXT"))) {
			w.write(time + "\n" + report + "\n");
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void fix(double lat, double lon) {
		LocationManager mgr = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled with the same position, so whichever one the app asks gives
		// this fix.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lon);
			shadowOf(mgr).setProviderEnabled(provider, true);
			shadowOf(mgr).setLastKnownLocation(provider, location);
		}
	}

	/** Runs the main thread's work until cond holds, the app's threads going on meanwhile. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Twenty seconds in all before it gives up with an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled before cond is checked, so even a cond that is already true gets
			// one pass of posted work; weatherFetched relies on this.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Lets the app's own threads run between passes.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the services the app started. The fetcher's first start comes after its timer's first
	 * run, as when the app starts it later than the binding created it.
	 */
	static void runStartedServices() throws InterruptedException {
		Intent intent;
		// Starts queued while this loop runs are handled in the same call.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(WeatherDataFetcher.class.getName())) {
				// Sleeps for whatever is left of the first second after creation: created at t and
				// started at t + 300 ms, it sleeps 700 ms; a start after that second does not
				// wait.
				Thread.sleep(Math.max(0, fetcherCreated + 1000 - System.currentTimeMillis()));
				// Every fetcher start reaches the instance bound in install, with start id 1.
				fetcher.withIntent(intent).startCommand(0, 1);
			} else {
				// Each widget intent gets a new service that is created, started and destroyed at
				// once.
				Robolectric.buildService(WeatherWidgetService.class, intent).create().startCommand(0, 1).destroy();
			}
		}
	}

	/** Waits for the weather service's batch under way, then runs what it posted. */
	static void weatherFetched() throws InterruptedException {
		// With no batch running the thread is null and there is nothing to wait for.
		Thread control = (Thread) fetcher.get().controlThread;
		if (control != null)
			control.join();
		// One pass of waitFor: posted results run and any services they start get their intents.
		waitFor(() -> true);
	}

	/** Fires the alarms that are set, each once it is due. */
	static void fireAlarms() throws InterruptedException {
		AlarmManager mgr = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = shadowOf(mgr).peekNextScheduledAlarm()) != null) {
			// Waits in real time until the alarm is due, then fires it and runs what it posted;
			// alarms set while firing are picked up by the same loop.
			Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
			shadowOf(mgr).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The launcher activity, started and resumed, its first-start copy done. */
	static ActivityController<LocalWeatherMain> startMain() throws InterruptedException {
		// setup creates, starts and resumes the activity.
		final ActivityController<LocalWeatherMain> main = Robolectric.buildActivity(LocalWeatherMain.class).setup();
		// The search box gets its adapter once the database is in place, which marks the
		// first-start copy as done.
		waitFor(() -> main.get().findViewById(R.id.LocationACTextView) != null
				&& ((android.widget.AutoCompleteTextView) main.get().findViewById(R.id.LocationACTextView)).getAdapter() != null);
		return main;
	}
}
