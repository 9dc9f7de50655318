package fr.melronor.meteolocale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Shows airports around the map view as METAR icons with their temperature, and keeps that set in
 * step with panning and zooming through a background thread.
 */
public class AdOverlay extends ItemizedOverlay<AdOverlayItem> {
	Point p;
	LocationView ctx;
	private MapView map;
	private Location mRefLoc;
	private AdOverlayMaintainerThread maintainerThread;
	private ArrayList<AdOverlayItem> mOverlays;
	private AdDatabaseLoader loader;
	private ProgressBar mProgressBar;
	private int nbRows = 5;
	private boolean bTempCelsius = true;
	private String mHint1, mHint2, mHint3, mClose;
	private boolean bUpdating = false;
	/**
	 * The weather service calls this back once a requested update is done; the work is handed to
	 * doWeatherUpdated on the UI thread, which draws and taps the list, under this overlay's lock.
	 */
	private WeatherDataFetcherCallback mCallback = new WeatherDataFetcherCallback.Stub() {

		@Override
		public void weatherUpdated() throws RemoteException {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					doWeatherUpdated();
				}
			});
		}
	};

	public AdOverlay(LocationView ctx
			, MapView map
			, ProgressBar progressBar
			, Location ref) {
		// Each item is drawn with the help icon centred on its point unless it has its own METAR
		// icon.
		super(boundCenter(ctx.getResources()
				.getDrawable(R.drawable.help)));
		this.ctx = ctx;
		this.map = map;
		mProgressBar = progressBar;
		mRefLoc = ref;
		mProgressBar.setVisibility(ProgressBar.INVISIBLE);

		SharedPreferences sharedPref = PreferenceManager
		.getDefaultSharedPreferences(ctx);
		// Initializing number of rows to display according to user pref.
		try{
			// The preference is a total count, and its square root gives the rows; "36" gives 6
			// rows, so at most 6 * 6 = 36 airports are asked for.
			nbRows = (int) Math.sqrt(Integer.parseInt(sharedPref.getString("nb_AdOnMap", "36")));
		} catch(Exception e){
			nbRows = 36;
		}
		// Initializing Temp unit according to user pref.
		if (sharedPref.getString("temp_unit", "C").equals("F"))
			bTempCelsius = false;
		// Loading data, using the context (LocationView) and its assets.
		loader = new AdDatabaseLoader(ctx.getAssets(), ctx);
		mOverlays = new ArrayList<AdOverlayItem>();
		Resources res = ctx.getResources();
		mHint1 = res.getString(R.string.AdOverlayHint1);
		mHint2 = res.getString(R.string.AdOverlayHint2);
		mHint3 = res.getString(R.string.AdOverlayHint3);
		mClose = res.getString(R.string.AdOverlayClose);
		//Launching AdOverlayMaintainer Thread
		maintainerThread = new AdOverlayMaintainerThread();
		// The thread sleeps 500 ms before its first check, so the initPosition call below sets its
		// fields before the loop reads them.
		maintainerThread.start();
		// Initializing datas according to MapView position.
		maintainerThread.initPosition(map);
		// Final initilization
		p = new Point();
	}

	/**
	 * Cleaning Thread activity in case of direct application closing
	 */	
	@Override
	protected void finalize() throws Throwable {
		// Stops the polling thread if onStop was never called.
		maintainerThread.mustStop(true);
		super.finalize();
	}
	
	/**
	 * Cleaning Thread activity
	 */	
	public void onStop(){
		Log.d("AdOverlay", "OnStop");
		maintainerThread.mustStop(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView){
		boolean result = false;
		try{
			// Errors from the base handler are logged and dropped, and the event is then reported
			// as not consumed.
			result = super.onTouchEvent(event, mapView);
		} catch(Exception e){
			Log.d("AdOverlay", "onTouchEvent trapped error : " + e);
		}
		return result;
	}
	
	/**
	 * Click on the map screen : manage display of METAR
	 */
	@Override
	public synchronized boolean onTap(GeoPoint p, MapView mapView){
		boolean result = false;
		try{
			synchronized (mOverlays) {
				ArrayList<AdOverlayItem> tmpList = mOverlays;
				for(int i = 0; i < tmpList.size(); i++){
					AdOverlayItem ad = tmpList.get(i);
					// We get Airports GeoPoint location
					GeoPoint loc = ad.getPoint();
					Point adPoint = new Point();
					// We get an approx airport position on the map (just the overall area, not details because of the icon)
					adPoint = mapView.getProjection().toPixels(loc, adPoint);
					// We get the position of the user touch action
					Point clickPoint = new Point();
					clickPoint = this.map.getProjection().toPixels(p, clickPoint);
					// We compare position of airport and touch action location. If delta is approx less than the airport icon, METAR are displayed.
					if(Math.abs(adPoint.x - clickPoint.x) < 32 && Math.abs(adPoint.y - clickPoint.y) < 32){
						// We launch a dialog box and display decoded METAR info.
						AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
						builder.setMessage(ad.getDecodedMetar())
						.setCancelable(false)
						.setPositiveButton(mClose, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						result = true;
						break;
					}
				}
			}
		} catch(Exception e){
			Log.d("AdOverlay", "onTap trapped error : " + e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Main method to draw/redraw map screen.
	 * 
	 */
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		/**
		 * Nothing is drawn in the shadow pass
		 */
		if (shadow)
			return;
		// bUpdating is set by ensureWeatherUpdated and cleared by doWeatherUpdated or a failed
		// request, so the bar stays visible while a request is pending.
		if (bUpdating)
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
		ArrayList<AdOverlayItem> tmpList = mOverlays;
		for(int i = 0; i < tmpList.size(); i++){
			AdOverlayItem ad = tmpList.get(i);
			Ad.MetarInfo info = null;
			// Default icon displayed on map screen if METAR null
			Drawable drawable = boundCenter(
					ctx.getResources().getDrawable(R.drawable.help)
					);

			if (ad != null){
				info = ad.getMetarInfo();
				GeoPoint loc = ad.getPoint();
				// One Point is reused for every item to avoid an allocation per frame.
				p = this.map.getProjection().toPixels(loc, p);
				// Displaying METAR icon if exists (and not null)
				drawable = boundCenter(ad.getMetarIcon());
			}
			Overlay.drawAt(canvas, drawable, p.x, p.y, false);
			if (info != null) {
				// Displaying temperature next to METAR icon if available
				// C or F, according to user pref
				Paint paint = new Paint();
				paint.setARGB(255, 255, 128, 32);
				paint.setARGB(255, 12, 12, 12);
				paint.setTextSize(16);
				paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
				if (info.bHasTemperature){
					if (this.bTempCelsius)
						canvas.drawText(" " + info.temp + "°C", p.x - 16, p.y, paint);
					else
						canvas.drawText(" " + (int)(1.8 * info.temp + 32) + "°F"
								, p.x - 16
								, p.y + 16
								, paint);
				}
			}
		}
		// Displaying User help on the bottom of the screen
		Paint paint = new Paint();
		paint.setARGB(128, 32, 32, 32);
		// The hint band covers the bottom 128 px. On an 800 px canvas it starts at 672, and the
		// three hint lines sit at 688, 704 and 720.
		canvas.drawRect(0, canvas.getHeight() - 80 - 48, canvas.getWidth(), canvas.getHeight(), paint);
		paint.setARGB(255, 200, 200, 200);
		paint.setTextSize(16);
		paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		canvas.drawText(mHint1, 90, canvas.getHeight() - 64 - 48, paint);
		canvas.drawText(mHint2, 90, canvas.getHeight() - 48 - 48, paint);
		canvas.drawText(mHint3, 90, canvas.getHeight() - 32 - 48, paint);
		if (!bUpdating)
			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	protected AdOverlayItem createItem(int i) {
		// Called by populate() for each index below size(), so it reads the list that was in place
		// when populate() ran.
		return mOverlays.get(i);
	}

	@Override
	public synchronized int size() {
		synchronized (mOverlays) {
			int size = 0;
			// Read under the list lock so the count matches the list being swapped in by the
			// maintainer thread.
			if (mOverlays != null)
				size = mOverlays.size();
			return size;
		}
	}
	
	public void initPosition(MapView view){
		this.maintainerThread.initPosition(view);
	}
	
	/**
	 *  Class responsible for interacting with map (at least with zoom and drag operations) 
	 *  and modifiyng mOverlays datas (AdOverlayItems)
	 *  then, sending data to display on screen
	 *
	 */
	private class AdOverlayMaintainerThread extends Thread{
		private boolean bMustStop = false;
		private boolean bPositionChanged;
		GeoPoint lastCenter;
		double lastLatSpan, lastLongSpan;

		/**
		 * Polls every 100 ms. A stop request therefore takes effect within about one sleep, and
		 * any pending refresh is skipped.
		 */
		public void run(){
			Log.d("AdOverayMaintainerThread", "AdOverayMaintainerThread starting");
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while(true){
				try {
					sleep(100, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (this.bMustStop){
					Log.d("AdOverlay", "AdOverayMaintainerThread has received stop message.... exiting run() method");
					return;
				}
				if(this.bPositionChanged){
					rePopulateFromLocation(lastCenter, lastLatSpan, lastLongSpan);
					map.postInvalidate();
					this.bPositionChanged = false;
				} else this.checkPositionChanged(map);
			}
		}
		
		/**
		 * Initilization method activated at application launch
		 * 
		 * @param pView
		 */
		public void initPosition(MapView pView){
			// Displaying airports around initial center of the map
			this.lastCenter = pView.getMapCenter();
			// MapView spans are in microdegrees, so 2,500,000 becomes 2.5 degrees.
			this.lastLatSpan = pView.getLatitudeSpan()/1000000.;
			this.lastLongSpan = pView.getLongitudeSpan()/1000000.;
			// Forces a full repopulate on the next poll, whatever the distance moved.
			this.bPositionChanged = true;
		}
		
		/**
		 * Method called at application exit to clean Thread activity
		 * 
		 * @param bPrmMustStop
		 */
		public void mustStop(boolean bPrmMustStop){
			this.bMustStop = bPrmMustStop;
		}

		/**
		 * Responsible to check if display needs to be refresh according to map position
		 * 
		 * @param pView
		 * @return true if the display needs to be refreshed
		 */
		public boolean checkPositionChanged(MapView pView) {
			boolean pChange = false;
			// Récupération de toutes les infos sur le visuel de la cartes
			GeoPoint ptCenterMap = pView.getMapCenter();
			double curLat = ptCenterMap.getLatitudeE6()/1000000.; // Identique centre de la carte
			double curLong = ptCenterMap.getLongitudeE6()/1000000.; // Identique au centre de la carte
			double latSpan = pView.getLatitudeSpan()/1000000.; // Identique à la hauteur de la carte
			double longSpan = pView.getLongitudeSpan()/1000000.; // Identique à la largeur de la carte
			// Calcul de la distance en mètre entre la position du dernier rafraichissement du visuel et celle du déclenchement
			// de cette méthode
			float deplMeters[] = new float[1];
			Location.distanceBetween(this.lastCenter.getLatitudeE6()/1000000.,
					this.lastCenter.getLongitudeE6()/1000000.,
					curLat,
					curLong,
					deplMeters);
			// Récupération de la distance en mètres entre le centre de la carte et un de ses bords ; sera utilisée pour définir si le déplacement est
			// suffisant pour déclencher un raffraichissement du visuel
			float spanMeters[] = new float[1];
			Location.distanceBetween(curLat,
					curLong,
					curLat - latSpan / 2.,
					curLong - longSpan / 2.,
					spanMeters);
			// Si le déplacement depuis le dernier refresh dépasse le dixième
			// de cette distance, ou si le niveau de zoom a changé...
			if (deplMeters[0] > spanMeters[0] / 10.
					|| 	latSpan / this.lastLatSpan > 10
					||  latSpan != this.lastLatSpan) {
				this.bPositionChanged = true;
				// The new center and spans become the reference for the next comparison.
				this.lastCenter = pView.getMapCenter();
				this.lastLatSpan = pView.getLatitudeSpan()/1000000.;
				this.lastLongSpan = pView.getLongitudeSpan()/1000000.;
				pChange = true;
			}
			return pChange;
		}
		
		/**
		 * Refresh dataset according to new position or new zoom level.
		 * 
		 * @param curCenter : MapView mapCenter
		 * @param latSpan : MapView latSpan
		 * @param longSpan : MapView longSpan
		 */
		public synchronized void rePopulateFromLocation(GeoPoint curCenter,
				double latSpan,
				double longSpan){
			// Création d'une localisation "virtuelle" pour récupérer les terrains autour
			ArrayList<AdOverlayItem> tmpOverlay = new ArrayList<AdOverlayItem>();
			Location loc = new Location("");
			loc.setLongitude(curCenter.getLongitudeE6()/1000000.);
			loc.setLatitude(curCenter.getLatitudeE6()/1000000.);
			// Asks for at most nbRows * nbRows airports in the area around the center.
			Iterator<Ad> i = AdOverlay.this.loader.getAirportsOnAreaDeprec(loc, longSpan, latSpan, nbRows * nbRows).iterator();
			while (i.hasNext()){
				Ad curAd = i.next();
				// Degrees to microdegrees, truncated: 48.5 becomes 48,500,000.
				GeoPoint point = new GeoPoint(
						(int) (curAd.getGeoLat() * 1E6), 
						(int) (curAd.getGeoLong() * 1E6));
				tmpOverlay.add(
						new AdOverlayItem(curAd, 
								point, 
								curAd.getAdName(), 
								curAd.getAdName() + "-" + curAd.getOrgName()
								, ctx)
				);
			}
			// The new list is built outside the lock and swapped in under it: the overlay's own
			// lock, which draw, onTap and doWeatherUpdated hold, so none of them reads the old
			// list while it is emptied. populate() must follow the swap so the base overlay reads
			// the new items and count.
			synchronized (AdOverlay.this) {
				ArrayList<AdOverlayItem> tmp = mOverlays;
				mOverlays = tmpOverlay;
				populate();
				if (tmp != null)
					tmp.clear();
			}
			// Outside the lock, so the UI thread need not wait for the weather service.
			ensureWeatherUpdated();
		}

		private synchronized void ensureWeatherUpdated() {
			synchronized (mOverlays) {
				List<String> updateList = new ArrayList<String>(64);
				Iterator<AdOverlayItem> i = mOverlays.iterator();
				long now = System.currentTimeMillis();
				while (i.hasNext()) {
					AdOverlayItem curAd = i.next();
					Ad.MetarInfo info = curAd.getMetarInfo();
					if (info == null) {
						// No METAR or no observation time means the airport has never been
						// fetched, so it is always requested.
						updateList.add(curAd.getCodeId());
						continue;
					}
					if (info.metarObservationTime == null) {
						updateList.add(curAd.getCodeId());
						continue;
					}
					//
					// Get a new value if the last update is more than 35 minutes old.
					//
					Date d = curAd.getLastUpdateTime();
					// 35 minutes is 2,100,000 ms. Older data is refetched.
					if ((now - d.getTime()) > (35*60*1000)) // in millis
						updateList.add(curAd.getCodeId());
				}
				if (updateList.size()>0) {
					try {
						Log.v("AdOverlay", "Requesting updates. " + ctx.mWeatherDataService);
						// Set before the remote call so the next draw shows the progress bar.
						bUpdating = true;
						map.postInvalidate();
						ctx.mWeatherDataService.ensureUpdated(
								updateList, mCallback);
					} catch (Exception e) {
						// A failed call, or a service not bound yet, brings no callback.
						bUpdating = false;
						Log.d("LocalWeatherMain", "Got remote exception when querying for update");
						e.printStackTrace();
					}
				}
			}
		}
	}

	private synchronized void doWeatherUpdated() {
		Iterator<AdOverlayItem> i = mOverlays.iterator();
		ArrayList<AdOverlayItem> tmpList = new ArrayList<AdOverlayItem>(mOverlays.size());
		while (i.hasNext()) {
			AdOverlayItem ad = i.next();
			// Each item is rebuilt from the loader to pick up the fresh METAR. Its point and names
			// are kept, so positions do not move.
			Ad theAd = loader.getAd(ad.getCodeId(), mRefLoc);
			tmpList.add(new AdOverlayItem(theAd, 
					ad.getPoint(), 
					ad.getAdName(), 
					ad.getAdName() + "-" + ad.getOrgName()
					, ctx)
			);
		}
		mOverlays = tmpList;
		populate();
		bUpdating = false;
		map.postInvalidate();
	}
}
