/*
 * Draws a home-screen widget showing a cropped world map with weather icons and temperatures for
 * the Ad entries that AdDatabaseLoader returns. onUpdate renders every instance in an updating
 * state and then starts WeatherWidgetService with ACTION_WEATHER_UPDATE. An ACTION_FORCEUPDATE
 * broadcast re-renders all instances with the icons and temperatures each Ad reports. buildViews
 * reads zoom, canvas size, center and source count from the database through recalcCoords, which
 * fills the shared coordinate fields that coordsToPixels then uses to place each icon. An empty
 * database short-circuits to a text message asking the user to run the main app.
 */
package fr.melronor.meteolocale;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocalWeatherWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "LocalWeatherWidgetProvider";

    /**
     * Canvas size and zoom start at 1, 1 and 5 and are replaced from database parameters in
     * recalcCoords before any drawing.
     */
    private int mCanvasHeight = 1;
    private int mCanvasWidth  = 1;
    private int mZoomLevel    = 5;
    
    /**
     * Width in pixels assumed for the world map bitmap; spread over 360 degrees it gives
     * mPixelDegreeRatio, about 2.84 pixels per degree.
     */
    private int mBitmapWidth  = 1024;

    /**
     * Geographic position of the world bitmap's top-left pixel, longitude -180 and latitude 90, so
     * image x grows eastward and image y grows southward.
     */
    private static final int BITMAP_ORIG_LONG = -180;
    private static final int BITMAP_ORIG_LAT = 90;
    
    /**
     * Spans of the view in degrees and the virtual world size in pixels at the current zoom, all
     * set by recalcCoords.
     */
    private double mLatSpanDegree, mLongSpanDegree;
    private int    mWorldWidthInPixel;
    private int    mWorldHeightInPixel;
    private double mPixelDegreeRatio;
    
    /**
     * Edges of the shown sector, clamped to the world's limits, and the matching source rectangle
     * in world-bitmap pixels; coordsToPixels uses the geographic edges, buildViews the image ones.
     */
    private double mTopLeftLongitude;
    private double mTopLeftLatitude;
    private double mBottomRightLongitude;
    private double mBottomRightLatitude;
    private double mTopLeftImageX;
    private double mTopLeftImageY;
    private double mBottomRightImageX;
    private double mBottomRightImageY;
    
    private Location mViewCenter;
 
    /**
     * Count read from WIDGET_NB_SOURCES and passed to the area query as its last argument.
     */
    private int      mWidgetNbSources;
    
    /**
     * Created lazily in buildViews once the database exists; recalcCoords needs it to be non-null.
     */
    private AdDatabaseLoader mAdLoader;
    
    /**
     * Result of the area query in recalcCoords; buildViews iterates it right after, skipping null
     * entries.
     */
    ArrayList<Ad> mAdOverlay;
    
    /**
     * Broadcast action that makes onReceive redraw every instance with weather icons instead of
     * the updating message.
     */
    public static final String ACTION_FORCEUPDATE = "fr.melronor.meteolocale.LocalWeatherWidgetProvider.ACTION_FORCEUPDATE";
    
    private Drawable mDefaultDrawable;
    
    /**
     * True unless the temp_unit preference is "F"; any other or missing value means Celsius.
     */
    private boolean bTempCelsius;
    
    public LocalWeatherWidgetProvider() {
        mAdLoader = null;
    }
    
	/**
	 * Renders first so the user sees the map with the updating message, then starts the weather
	 * service; only the drawing time is logged.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG,"onUpdate");
        long deb, fin;
        deb = System.currentTimeMillis();
        buildViews(context, appWidgetManager, appWidgetIds, true);
        fin = System.currentTimeMillis();
        ensureWeatherUpdated(context);
        Log.d(TAG,"onUpdate done. buildViews took " + (fin - deb) + "ms");
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// others, so the branch below only adds a redraw for the custom action.
		super.onReceive(context, intent);
        Log.d(TAG,"onReceive. intent :  " + intent);
        if( intent.getAction().equals(ACTION_FORCEUPDATE) ) {

            // The custom broadcast carries no instance ids, so they are looked up for this
            // provider; the weather service is not started again here.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetProvider = new ComponentName(context, LocalWeatherWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
            
            // Force next update
            long deb, fin;
            deb = System.currentTimeMillis();
            buildViews(context, appWidgetManager, appWidgetIds, false);
            fin = System.currentTimeMillis();
            Log.d(TAG,"force update done. buildViews took " + (fin - deb) + "ms");
        }
    }
    
	@Override 
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG,"onDeleted");
	}

	@Override 
	public void onEnabled(Context context) {
		Log.d(TAG,"onEnabled");
	}
	
	@Override
	public void onDisabled(Context context) {
		Log.d(TAG,"onDisabled");
	}
    
    /**
	 * Update all active widget instances by calculating the widget map sector
	 * to be displayed according to user settings and drawing airports on it.
	 * When bUpdating is set, weather icons are not drawn yet because performing
	 * the weather update might take some time, so views show an
	 * "updating data" message instead.
	 */
    private void buildViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean bUpdating) {
        // Update each requested appWidgetId
        final int count = appWidgetIds.length;

        // Without a database there is nothing to place, so each instance only gets an instruction
        // message, with no buttons and no map.
        if(!AdDatabaseLoader.dbExists()) {
            for (int i = 0; i < count; i++) {
                int appWidgetId = appWidgetIds[i];
                
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                views.setCharSequence(R.id.WidgetTitleText, "setText", "GlobalWeather - Database is empty. Please run main application to initialize it first");
                views.setFloat(R.id.WidgetTitleText, "setTextSize", 20);

                Log.d(TAG, "Building views but database isn't ready. Inform user to start main app for widget id: " + appWidgetId);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            return;
        }
        
        // Open the airport database
        if(mAdLoader == null) {
            // Created once per provider instance and reused by recalcCoords for parameters and the
            // area query.
            mAdLoader = new AdDatabaseLoader(context.getAssets(), context);
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Load temperature unit
        String strTempUnit = prefs.getString("temp_unit", "C");
        if(strTempUnit.equals("F")) {
            bTempCelsius = false;
        } else {
            bTempCelsius = true;
        }

        /*
         * Build local time to display along with widget
         */
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // One timestamp shared by every instance in this pass, formatted in the device's default
        // time zone.
        String strUpdateTime = format1.format(new Date());
        
        // Each instance is pushed twice: a quick version with title and buttons, then a full one
        // with the map bitmap.
        for (int i = 0; i < count; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        	
            views.setCharSequence(R.id.WidgetTitleText, "setText", "last update : " + strUpdateTime);

            // Setup button for displaying main activity
            Intent mainActivityIntent = new Intent(context, LocalWeatherMain.class);

            PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
            views.setOnClickPendingIntent(R.id.WidgetLocationSelectButton, mainActivityPendingIntent);

            // Setup button for displaying preferences
            Intent configActivityIntent = new Intent(context, WidgetConfigActivity.class);

            PendingIntent configActivityPendingIntent = PendingIntent.getActivity(context, 0, configActivityIntent, 0);
            views.setOnClickPendingIntent(R.id.WidgetPrefsButton, configActivityPendingIntent);

            /*
             * Push a first version so widget shows quickly something to the user
             */
            appWidgetManager.updateAppWidget(appWidgetId, views);
            
        	// Force widget reload
            Intent reloadIntent = new Intent(context, WeatherWidgetService.class);
            // The reload button sends ACTION_REFRESH to WeatherWidgetService; it is set only on
            // the second push of the views.
            reloadIntent.setAction(WeatherWidgetService.ACTION_REFRESH);
            PendingIntent reloadPendingIntent = PendingIntent.getService(context, 0, reloadIntent, 0);
            views.setOnClickPendingIntent(R.id.WidgetReloadButton, reloadPendingIntent);
            
            // Parameters are re-read for every instance, so all instances show the same sector and
            // the same overlay.
            recalcCoords(context);

            // Source rectangle cut from the world bitmap, truncated to whole pixels; left -16.5
            // and top 59 give about x 465, y 88.
            Rect src = new Rect((int)mTopLeftImageX,
                            (int)mTopLeftImageY,
                            (int)mBottomRightImageX,
                            (int)mBottomRightImageY);

            Rect dest = new Rect(0, 0, mCanvasWidth, mCanvasHeight);
    
            // A fresh bitmap the size of the configured canvas; the cropped map is scaled into it
            // with filtering, so any aspect difference between source rectangle and canvas
            // stretches the map.
            Bitmap bmp = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Bitmap worldBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.land_1024);

            Paint mapBitmapPaint = new Paint();
            mapBitmapPaint.setFilterBitmap(true);

            c.drawBitmap(worldBitmap, src, dest, mapBitmapPaint);
            views.setBitmap(R.id.WidgetImage, "setImageBitmap", bmp);
            
            /*
             * Icon used while weather data is being updated.
             */
            mDefaultDrawable = context.getResources().getDrawable(R.drawable.help);

            PointF p = new PointF(0.0f, 0.0f);

            // Every entry gets the help icon while updating, otherwise the icon it gives for "M";
            // icons are anchored by their top-left corner at the entry's position.
            for(Ad ad: mAdOverlay) {
                Drawable iconToDisplay = mDefaultDrawable;
                
                if(ad == null)
                    continue;
                
                // Find appropriate icon for this airport
                Ad.MetarInfo info = ad.getMetarInfo();
                if(bUpdating == false) {
                	iconToDisplay = ad.getMetarIcon("M");
                }

                // Display airport icon + temperature value
                p = coordsToPixels(ad.getGeoLong(), ad.getGeoLat(), p);
                // Bounds start at the computed point and extend by the icon's intrinsic size, so
                // the marker lies right of and below the true position.
                iconToDisplay.setBounds((int) p.x, (int) p.y, (int) (p.x + iconToDisplay.getIntrinsicWidth()), (int) (p.y + iconToDisplay.getIntrinsicHeight()));
                iconToDisplay.draw(c);
                // Temperature is drawn only after an update and when the entry carries one, with
                // its baseline 16 px below the point.
                if(bUpdating == false && info != null && info.bHasTemperature) {
                    Paint paint = new Paint();
                    paint.setARGB(255, 255, 128, 32);
                    paint.setARGB(255, 12, 12, 12);
                    paint.setTextSize(16);
                    paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                    if(bTempCelsius)
                        c.drawText(" " + info.temp + "°C", p.x, p.y + 16, paint);
                    else {
                    	// Celsius to Fahrenheit, truncated toward zero: 21 gives 69.8, shown as
                    	// 69; -20 gives -4.
                    	int fTemp = (int) (info.temp * 1.8 + 32.0);
                    	c.drawText(" " + fTemp + "°F", p.x, p.y + 16, paint);
                    }
                }
                
            }
            
            // The message is centered on the canvas, on top of the map and icons already drawn.
            if (bUpdating) {
            	// display text indicating an update is in progress
                Paint paint = new Paint();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setTextSize(32);
				c.drawText(" ... updating data ... ", mCanvasWidth / 2,
						mCanvasHeight / 2, paint);
            }
            
            // The second push replaces the quick version with the drawn map.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    	
    }
    
    /*
     * This methods converts an airport position in lat/long coordinates to a canvas position
     * using the spans of the drawn map sector, which the world's edges may have cut. The result is
     * put into PointF 'p' provided by the caller. 'p' is also returned by this method.
     */
    private PointF coordsToPixels(double geoLong, double geoLat, PointF p) {
        // Linear mapping over the clamped edges: with edges -16.5 to 20.5 and a 320 px canvas,
        // longitude 2 maps to 18.5 × 320 / 37 = 160 px. Points outside the sector get negative or
        // oversized values and fall off the canvas.
        p.x = (float)((geoLong - mTopLeftLongitude) * (mCanvasWidth / (mBottomRightLongitude - mTopLeftLongitude)));
        // Latitude grows northward but y grows downward, hence top minus point: latitude 45
        // between 59 and 31 on 240 px gives 14 × 240 / 28 = 120.
        p.y = (float)((mTopLeftLatitude - geoLat) * (mCanvasHeight / (mTopLeftLatitude - mBottomRightLatitude)));
        return p;
    }
    
    /*
     * This method makes sure widget service is running. This service updates
     * weather information.
     */
    private void ensureWeatherUpdated(Context context) {
        // Start widget service which updates weather.
        Intent WeatherUpdateIntent = new Intent(context, WeatherWidgetService.class);
        WeatherUpdateIntent.setAction(WeatherWidgetService.ACTION_WEATHER_UPDATE);
        // Calling startService on a running service delivers the intent to it again rather than
        // starting a second copy.
        context.startService(WeatherUpdateIntent);
    }
    
    /**
     * Must run before coordsToPixels and before mAdOverlay is read, since it sets every field they
     * use. Each parameter is parsed from the database, and a value that is not a number makes
     * parsing throw and stops the whole redraw.
     */
    private void recalcCoords(Context context) {
        mZoomLevel = Integer.parseInt(mAdLoader.getParameter("WIDGET_ZOOM_LEVEL"));
        mCanvasWidth = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_WIDTH"));
        mCanvasHeight = Integer.parseInt(mAdLoader.getParameter("WIDGET_CANVAS_HEIGHT"));
        mViewCenter = new Location("");
        
        mViewCenter   .setLongitude(Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LONG")));
        mViewCenter   .setLatitude(Double.parseDouble(mAdLoader.getParameter("WIDGET_CENTER_LAT")));
        
        mWidgetNbSources = Integer.parseInt(mAdLoader.getParameter("WIDGET_NB_SOURCES"));

        mLatSpanDegree = 0;
        mLongSpanDegree = 0;

        // Virtual world made of 256-px units: zoom 5 gives 3072 × 1536 pixels, twice as wide as
        // tall to match 360 by 180 degrees.
        mWorldWidthInPixel = ((mZoomLevel + 1) * 256 * 2);
        mWorldHeightInPixel = ((mZoomLevel + 1) * 256);

        mPixelDegreeRatio = mBitmapWidth / 360.0;
        // Integer arithmetic, so spans are whole degrees: a 320 × 240 canvas at zoom 5 gives
        // 115200 / 3072 = 37 and 43200 / 1536 = 28.
        mLongSpanDegree = (mCanvasWidth * 360 / mWorldWidthInPixel);
        mLatSpanDegree = (mCanvasHeight * 180 / mWorldHeightInPixel);

        // Calculate top area
        mTopLeftLatitude = Math.min(90f, mViewCenter.getLatitude() + (mLatSpanDegree / 2.0));
        mTopLeftLongitude = Math.max(-180f, mViewCenter.getLongitude() - (mLongSpanDegree / 2.0));
        mBottomRightLatitude = Math.max(-90f, mViewCenter.getLatitude() - (mLatSpanDegree / 2.0));
        mBottomRightLongitude = Math.min(180f, mViewCenter.getLongitude() + (mLongSpanDegree / 2.0));
        
        // Geographic edges become world-bitmap pixels at 1024/360 per degree: left -16.5 gives
        // 163.5 × 2.84 ≈ 465, top 59 gives 31 × 2.84 ≈ 88. The same ratio serves for y, so the
        // bitmap is taken to be half as tall as wide.
        mTopLeftImageX  = (mTopLeftLongitude - BITMAP_ORIG_LONG) * mPixelDegreeRatio;
        mTopLeftImageY  = (BITMAP_ORIG_LAT - mTopLeftLatitude) * mPixelDegreeRatio;
        
        mBottomRightImageX  = (mBottomRightLongitude - BITMAP_ORIG_LONG) * mPixelDegreeRatio;
        mBottomRightImageY  = (BITMAP_ORIG_LAT - mBottomRightLatitude) * mPixelDegreeRatio;

        // The query gets the unclamped center and spans, not the clamped edges used for drawing.
        mAdOverlay  = mAdLoader.getAirportsOnAreaDeprec(mViewCenter, mLongSpanDegree, mLatSpanDegree, mWidgetNbSources);
    }
}
