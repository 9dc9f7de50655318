/*
 * Handles widget commands sent as start intents: each action either pans or zooms the widget's
 * stored map view, refreshes weather for the sources inside that view, or does nothing. The view
 * state is kept as string parameters (zoom level, canvas size, center, source count) read and
 * written through AdDatabaseLoader, so every command parses them again and writes back only what
 * it changes. After a change, forceWidgetUpdate asks LocalWeatherWidgetProvider to redraw the
 * widget through a short alarm. onStart must create the loader before it dispatches, and each
 * start ends with stopSelf for its own start id.
 */
package fr.melronor.meteolocale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeatherWidgetService extends Service {

	public static final String ACTION_DEFAULT = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_DEFAULT";
	private static final String TAG = "WeatherWidgetService";

	public static final String ACTION_WEATHER_UPDATE = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_WEATHER_UPDATE";
	public static final String ACTION_REFRESH = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_REFRESH";
	public static final String ACTION_UP = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_UP";
	public static final String ACTION_DOWN = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_DOWN";
	public static final String ACTION_RIGHT = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_RIGHT";
	public static final String ACTION_LEFT = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_LEFT";
	public static final String ACTION_ZOOMIN = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_ZOOMIN";
	public static final String ACTION_ZOOMOUT = 
		"fr.melronor.meteolocale.WeatherWidgetService.ACTION_ZOOMOUT";
	/**
	 * Created lazily in onStart before any command runs; every command method dereferences it, so
	 * none may be called before onStart.
	 */
	AdDatabaseLoader mAdLoader = null;
	/**
	 * Bounds for doCommandZoomIn and doCommandZoomOut; a step that would leave 1..18 is dropped
	 * and no redraw is asked.
	 */
	private static final int MAX_ZOOM_LEVEL = 18;
	private static final int MIN_ZOOM_LEVEL = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound: returning null refuses binding.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(null, startId);
		if (startId > 1)
			Log.d(TAG, "onStart called with startId > 1. bogus re-entrent call?");
		// Kept across starts of the same service instance and rebuilt only when the instance is
		// new.
		if (mAdLoader == null) {
			Log.d(TAG, "mAdLoader is null. Re-create");
			mAdLoader = new AdDatabaseLoader(this.getAssets(), this);
		}

		// Every start intent must carry an action; a null action throws here before stopSelf is
		// reached. A null intent, which a sticky service gets when it is restarted, is the default
		// command.
		String action = intent == null ? ACTION_DEFAULT : intent.getAction();
		if (action.equals(ACTION_DEFAULT)) {
			Log.d(TAG, "Service called with no or default command. Do nothing");
		} else if (action.equals(ACTION_UP)) {
			this.doCommandUp();
		} else if (action.equals(ACTION_DOWN)) {
			this.doCommandDown();
		} else if (action.equals(ACTION_LEFT)) {
			this.doCommandLeft();
		} else if (action.equals(ACTION_RIGHT)) {
			this.doCommandRight();
		} else if (action.equals(ACTION_ZOOMIN)) {
			this.doCommandZoomIn();
		} else if (action.equals(ACTION_ZOOMOUT)) {
			this.doCommandZoomOut();

		}else if (action.equals(ACTION_WEATHER_UPDATE)) {
			this.doWeatherUpdate(this);
		} 
		else if (action.equals(ACTION_REFRESH)){
			// Refresh redraws even when doWeatherUpdate found no sources or the fetch failed; when
			// it succeeded, this second alarm replaces the first because both use the same
			// PendingIntent.
			this.doWeatherUpdate(this);
			this.forceWidgetUpdate();			
		}

		// stopSelf with this id stops the service only if no later start has arrived, so a command
		// queued meanwhile is still handled.
		this.stopSelf(startId);
	}


	private void doWeatherUpdate(final Context context) {

		/* update the weather data for all visible airports */
		Log.d(TAG, "Updating Weather Data. This = " + this);
		
		// Without the database nothing is read or fetched and the widget is not redrawn.
		if (AdDatabaseLoader.dbExists()) {
			int mZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
			int mCanvasWidth = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_WIDTH")); 
			int mCanvasHeight = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_HEIGHT")); 

			Location mViewCenter = new Location("");
			mViewCenter.setLongitude(Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LONG")));
			mViewCenter.setLatitude(Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LAT")));
			int mWidgetNbSources = Integer.parseInt(mAdLoader.getParameter("WIDGET_NB_SOURCES"));

			// World size in pixels grows linearly with zoom, and each span is the share of 360 or
			// 180 degrees the canvas covers. Example: zoom 3 and a 512x256 canvas give a 2048x1024
			// world, so 90 degrees of longitude and 45 of latitude. The divisions here are done in
			// double.
			double mWorldWidthInPixel = (mZoomLevel+1) * 512;
			double mWorldHeightInPixel = (mZoomLevel+1) * 256;
			double mLongSpanDegree = (mCanvasWidth*360)/mWorldWidthInPixel;
			double mLatSpanDegree =  (mCanvasHeight*180)/mWorldHeightInPixel;

			ArrayList<Ad> mAdOverlay = mAdLoader.getAirportsOnAreaDeprec(mViewCenter, mLongSpanDegree, mLatSpanDegree, mWidgetNbSources);


			List<String> updateList = new ArrayList<String>(64);
			Iterator<Ad> i = mAdOverlay.iterator();

			while(i.hasNext()) {
				// Only the code id of each source is kept; the fetcher is given ids alone.
				updateList.add(i.next().getCodeId());
			}

			// An empty area skips both the fetch and the redraw.
			if (updateList.size()>0) {
				try {
					WeatherDataFetcher mWeatherDataFetcher = new WeatherDataFetcher(context);
					mWeatherDataFetcher.ensureUpdatedSync(updateList);
					forceWidgetUpdate();
				} catch (Exception e) {
					Log.d(TAG, "Got exception when querying for weather update");
					e.printStackTrace();
				}
			}
		}
		

	}

	private void doCommandZoomOut() {
		String strCurZoomLevel = mAdLoader.getParameter("WIDGET_ZOOM_LEVEL");
		int nZoomLevel = Integer.parseInt(strCurZoomLevel);
		// At the minimum the stored level stays as it is and no redraw is asked.
		if (nZoomLevel > MIN_ZOOM_LEVEL) {
			nZoomLevel--;
			mAdLoader.setParameter("WIDGET_ZOOM_LEVEL", Integer.toString(nZoomLevel));	
			this.forceWidgetUpdate();
		}
	}

	private void doCommandZoomIn() {
		String strCurZoomLevel = mAdLoader.getParameter("WIDGET_ZOOM_LEVEL");
		int nZoomLevel = Integer.parseInt(strCurZoomLevel);
		if (nZoomLevel < MAX_ZOOM_LEVEL) {
			nZoomLevel++;
			mAdLoader.setParameter("WIDGET_ZOOM_LEVEL", Integer.toString(nZoomLevel));	
			this.forceWidgetUpdate();
		}
	}
	
	private void doCommandRight() {
		int nZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
		int nCanvasWidth = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_WIDTH")); 
		double dCenterLong = Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LONG"));
		int nWorldWidthInPixel = (nZoomLevel+1) * 512;
		// Both operands are int, so the span is truncated before it becomes a double; a 512-pixel
		// canvas at zoom 3 gives 512*360/2048 = 90 exactly.
		double dLongSpanDegree = (nCanvasWidth*360)/nWorldWidthInPixel;

		// Moves the center east by half a span, clamped so the view's east edge stays at 180: with
		// a 90-degree span, center 0 goes to 45 and center 150 goes to 135.
		dCenterLong = Math.min(180.0-dLongSpanDegree/2, dLongSpanDegree/2+dCenterLong);
		mAdLoader.setParameter("WIDGET_CENTER_LONG", Double.toString(dCenterLong));	

		this.forceWidgetUpdate();

	}

	private void doCommandLeft() {
		int nZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
		int nCanvasWidth = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_WIDTH")); 
		double dCenterLong = Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LONG"));
		int nWorldWidthInPixel = (nZoomLevel+1) * 512;
		double dLongSpanDegree = (nCanvasWidth*360)/nWorldWidthInPixel;

		// Mirror of doCommandRight: west by half a span with the west edge held at -180, so center
		// -150 with a 90-degree span becomes -135.
		dCenterLong = Math.max(-180.0+dLongSpanDegree/2, dCenterLong-dLongSpanDegree/2);
		mAdLoader.setParameter("WIDGET_CENTER_LONG", Double.toString(dCenterLong));	

		this.forceWidgetUpdate();
	}

	private void doCommandDown() {
		int nZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
		int nCanvasHeight = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_HEIGHT")); 
		double dCenterLat = Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LAT"));
		int nWorldHeightInPixel = (nZoomLevel+1) * 256;
		double dLatSpanDegree = (nCanvasHeight*180)/nWorldHeightInPixel;

		// South by half the latitude span, south edge kept at -90; with a 45-degree span, center 0
		// becomes -22.5.
		dCenterLat = Math.max(-90.0+dLatSpanDegree/2, dCenterLat-dLatSpanDegree/2);
		mAdLoader.setParameter("WIDGET_CENTER_LAT", Double.toString(dCenterLat));	

		this.forceWidgetUpdate();

	}
	
	private void doCommandUp() {
		int nZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
		int nCanvasHeight = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_HEIGHT")); 
		double dCenterLat = Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LAT"));
		int nWorldHeightInPixel = (nZoomLevel+1) * 256;
		double dLatSpanDegree = (nCanvasHeight*180)/nWorldHeightInPixel;

		// North by half a span, north edge kept at 90; center 80 with a 45-degree span becomes
		// min(67.5, 102.5) = 67.5.
		dCenterLat = Math.min(90.0-dLatSpanDegree/2, dLatSpanDegree/2+dCenterLat);
		mAdLoader.setParameter("WIDGET_CENTER_LAT", Double.toString(dCenterLat));	

		this.forceWidgetUpdate();
	}
	

    /**
     * Schedules a one-shot broadcast of ACTION_FORCEUPDATE to LocalWeatherWidgetProvider 100 ms
     * ahead instead of sending it directly. Each call builds an equal intent with request code 0,
     * so it gets the same PendingIntent, and a new set replaces an alarm still pending, collapsing
     * close calls into one redraw.
     */
    private void forceWidgetUpdate() {

    	Intent alarmIntent = new Intent();
    	alarmIntent.setClass(this, LocalWeatherWidgetProvider.class);
    	alarmIntent.setAction(LocalWeatherWidgetProvider.ACTION_FORCEUPDATE);
    	
	       AlarmManager mgr=(AlarmManager) this.getSystemService(ALARM_SERVICE);
	       PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
	       mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, pi);		
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "----- Weather Widget Service is beeing destroyed----");

	}

}
