package fr.melronor.meteolocale;

import android.content.Context;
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Hosts a draw thread and an overlay maintainer thread. Both start when the surface is created and
 * are stopped and joined when it is destroyed.
 */
public class WorldSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{
	private WorldViewThread drawThread;
	private AdOverlayMaintainerThread maintainerThread;
	private Context mContext;
	/**
	 * sizeUp and sizeDown keep this within 1..5. setWidgetSize stores any value without that bound
	 * and without requesting a layout.
	 */
	private int mWidgetSize = 4;
	/**
	 * The maintainer thread replaces this whole list, and the draw thread reads it on every frame.
	 */
	private ArrayList<Ad> mOverlays;
	
	/**
	 * Constructor used when the view is created from code
	 * @param context
	 */
	public WorldSurfaceView(Context context) 
	{
		super(context);
		mContext = context;
		// init drawing thread
		init();
	}
	
	/**
	 * Constructor called from inflater for widget with AttributeSet
	 * @param context
	 * @param attrs
	 */
	public WorldSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() 
	{
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		drawThread = new WorldViewThread(holder, mContext);
		maintainerThread = new AdOverlayMaintainerThread();
		setFocusable(true);
	}
	
	/**
	 * Ignores the parent's measure specs. Size 4 gives 4*56-2 = 222 px square, and the range 1..5
	 * gives 54..278 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// square view, sized from the widget size
		int width = mWidgetSize * 56 - 2;
		int height = mWidgetSize * 56 - 2;
		setMeasuredDimension(width, height);
	}
	
	/*
	 * Callback invoked when surface changes size
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		// set new size to thread
		drawThread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when surface is created
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d("WorldSurfaceView", "Surface created.... starting draing and maintainer thread");
		// A Thread object can be started only once: when the surface comes back, new threads take
		// over the view's centre, zoom level and number of rows.
		if (drawThread.getState() == Thread.State.TERMINATED)
		{
			WorldViewThread oldDrawThread = drawThread;
			int nbRows = maintainerThread.mNbRows;
			drawThread = new WorldViewThread(holder, mContext);
			maintainerThread = new AdOverlayMaintainerThread();
			drawThread.mViewCenter = oldDrawThread.mViewCenter;
			drawThread.mZoomLevel = oldDrawThread.mZoomLevel;
			maintainerThread.mNbRows = nbRows;
		}
		drawThread.setRunning(true);
		drawThread.start();
		maintainerThread.setRunning(true);
		maintainerThread.start();
	}
	
	/*
	 * Callback invoked when surface is destroyed
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// tells thread to stop, and wait for it for good
		boolean retry = true;
		// Clear the run flag before joining so the draw loop exits. The join is retried on
		// interrupt so the surface is not drawn on after this method returns.
		drawThread.setRunning(false);
		while(retry)
		{
			try 
			{
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		
		retry = true;
		// The maintainer checks its flag only after its 100 ms sleep, so this join can wait that
		// long plus one repopulate.
		maintainerThread.setRunning(false);
		while(retry)
		{
			try 
			{
				maintainerThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}

	}
	
	// return thread
	public WorldViewThread getThread()
	{
		return drawThread;
	}
	
	public void sizeUp()
	{
		if(mWidgetSize < 5)
		{
			mWidgetSize++;
			requestLayout();
		}
	}

	public void sizeDown()
	{
		if(mWidgetSize > 1)
		{
			mWidgetSize--;
			requestLayout();
		}
	}

	/**
	 * The draw thread always returns true, so every touch event is consumed here.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return drawThread.onTouchEvent(event);
	}

	public void setZoomLevel(int zoomLevel)
	{
		drawThread.setZoomLevel(zoomLevel);
	}

	public void setWidgetSize(int size)
	{
		this.mWidgetSize = size;
	}
	/**
	 * Update center of the map with new position
	 * @param centerLong
	 */
	public void setCenterLong(double centerLong) 
	{
		drawThread.setCenterLong(centerLong);
	}

	/**
	 * Update center of the map with new position
	 * @param centerLat
	 */
	public void setCenterLat(double centerLat) {
		drawThread.setCenterLat(centerLat);
	}

	public void setNbRow(int nbRows) 
	{
		maintainerThread.setNbRows(nbRows);
	}
	
	/**
	 * Retreive airports/metar informations for each visible part of the map
	 *
	 */
	class AdOverlayMaintainerThread extends Thread
	{
		private volatile boolean mMaintenerRun = false;
		private boolean bPositionChanged = true;
		/**
		 * The loader returns at most mNbRows squared entries, e.g. 6 gives 36.
		 */
		private int mNbRows = 6;
		private Location lastCenter;
		private double lastLatSpan;
		private double lastLongSpan;
		
		/**
		 * Field initializer uses the outer mContext, so this thread must be constructed after the
		 * view's constructor has set it, as init() does.
		 */
		private AdDatabaseLoader mAdLoader = new AdDatabaseLoader(mContext.getAssets(), mContext);
		public AdOverlayMaintainerThread()
		{
			super();
		}
		
		public void setNbRows(int nbRows)
		{
			mNbRows = nbRows;
			bPositionChanged = true;
		}

		public void run()
		{
			Log.d("AdOverayMaintainerThread", "AdOverayMaintainerThread starting");
			try 
			{
				// wait a bit before fetching metar data...
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			initPosition();
			
			while(true)
			{
				// Update Ad overlays, rythm it a litlle
				try
				{
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		
				// if we're not running anymore, quit
				if(!mMaintenerRun)
					break;

				// A pass either repopulates or checks, never both. A move detected on one pass is
				// loaded on the next, about 100 ms later.
				if(bPositionChanged)
				{
					rePopulateFromLocation(lastCenter, lastLatSpan, lastLongSpan);
					bPositionChanged= false;
				}
				else
				{
					checkPositionChanged();
				}
			}
		}
		
		private void initPosition()
		{
			// Copy the center, because getMapCenter returns the live object that touch handling
			// keeps changing.
			lastCenter = new Location(getThread().getMapCenter());
			lastLatSpan = getThread().getLatitudeSpan();
			lastLongSpan = getThread().getLongitudeSpan();
			bPositionChanged = true;
			rePopulateFromLocation(lastCenter, lastLatSpan, lastLongSpan);
		}

		public void setRunning(boolean run)
		{
			mMaintenerRun = run;
		}

		/**
		 * Skipped while a drag is in progress, so the list is reloaded only once the finger lifts.
		 */
		private boolean checkPositionChanged()
		{
			// if thread is motion free... 
			boolean moved = false;
			if(!getThread().isInMotion())
			{
				// check that old lat,long are within latspan and longspan of new lat,long
				Location mapCenter = getThread().getMapCenter();
				double centerLat = mapCenter.getLatitude();
				double centerLong = mapCenter.getLongitude();
				double mapLatSpan = getThread().getLatitudeSpan();
				double mapLongSpan = getThread().getLongitudeSpan();

				float[] moveInMeters = new float[1];					
				Location.distanceBetween(lastCenter.getLatitude(), lastCenter.getLongitude(), centerLat, centerLong, moveInMeters);
				float[] spanInMeters = new float[1];
				// Distance from the center to the corner half a span away, i.e. half the diagonal.
				// If that is 500 km, a center move over 50 km triggers a reload.
				Location.distanceBetween(centerLat, centerLong, centerLat - mapLatSpan/2, centerLong - mapLongSpan/2, spanInMeters);
				// if new center of the map moved more than 10% of the half span, or if the span changed, repopulate.
				if(moveInMeters[0] > spanInMeters[0] / 10 || mapLatSpan / lastLatSpan > 10 || mapLatSpan != lastLatSpan)
				{
					moved = true;
					bPositionChanged = true;
					lastCenter = new Location(getThread().getMapCenter());
					lastLatSpan = getThread().getLatitudeSpan();
					lastLongSpan = getThread().getLongitudeSpan();
				}
			}
			return moved;
		}
		
		/**
		 * Replace the ad overlay list with the airports found around the given
		 * location and spans, mNbRows*mNbRows at most.
		 * 
		 * @param center
		 * @param latitudeSpan
		 * @param longitudeSpan
		 */
		public void rePopulateFromLocation(Location center, double latitudeSpan, double longitudeSpan)
		{
			// Swap in the new list, then empty the old one under the holder's lock, which the draw
			// thread holds for a whole frame, so no frame sees the old list shrink.
			ArrayList<Ad> oldOverlayList;
			oldOverlayList = mOverlays;
			// The loader takes the longitude span before the latitude span, the reverse of this
			// method's parameters.
			mOverlays = mAdLoader.getAirportsOnAreaDeprec(center, longitudeSpan, latitudeSpan, mNbRows*mNbRows);
			if(oldOverlayList != null)
				synchronized (getHolder())
				{
					oldOverlayList.clear();
				}
		}
	}

	/**
	 * Bitmap clock-cycle. Each time we drag or zoom, we have to redraw the map according
	 * to the new Location (lat,long) span. Also add the ads from the current airport list. 
	 * @see WorldSurfaceView
	 */
	class WorldViewThread extends Thread 
	{
		// thread object
		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;
		
		/* Surface size.
		 * defaults are to avoid division by zero*/
		private int mCanvasHeight = 1;
		private int mCanvasWidth = 1;
		private static final int MIN_ZOOM_LEVEL = 1;
		private static final int MAX_ZOOM_LEVEL = 18;
		/**
		 * Bitmap pixel (0,0) is at 90 N, 180 W. x grows eastward and y grows southward, at the
		 * same pixels per degree on both axes.
		 */
		private static final int BITMAP_ORIG_LAT = 90;
		private static final int BITMAP_ORIG_LONG = -180;
		
		// bitmap & view params
		private volatile boolean mRun = false; 
		private int mZoomLevel = 2;
		/**
		 * Must match the decoded world bitmap's width, since source rectangles are computed from
		 * it. 1024/360 is about 2.84 px per degree.
		 */
		private int mBitmapWidth = 1024;

		// lat, longitude that lies in the middle of the geomap view part
		private Location mViewCenter;
		private double mLongSpanDegree;
		private double mLatSpanDegree;
		private double mPixelDegreeRatio;
		
		// convenient points
		private int mWorldWidthInPixel;
		private int mWorldHeightInPixel;
		private double mTopLeftLatitude;
		private double mTopLeftLongitude;
		private double mTopLeftImageX;
		private double mTopLeftImageY;
		private double mBottomRightLatitude;
		private double mBottomRightLongitude;
		private double mBottomRightImageX;
		private double mBottomRightImageY;
		
		private boolean mInGesture = false;
		private float mGestureBeginX;
		private float mGestureBeginY;
		private float mGestureBeginLong;
		private float mGestureBeginLat;
		private float curX;
		private float curY;
		private float deltaX;
		private float deltaY;
		
		// paints
		private Paint mCityNamePaint;
		private Paint mMapBitmapPaint;
		private Bitmap mWorldBitmap;
		
		private Drawable mDefaultDrawable;
		private boolean bTempCelsius;

		public WorldViewThread(SurfaceHolder surfaceHolder, Context context) 
		{
			// create bitmap from res
			mSurfaceHolder = surfaceHolder;
			mContext = context;
			
			mWorldBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.land_1024);

			mCityNamePaint = new Paint();
			mCityNamePaint.setAntiAlias(true);
			mCityNamePaint.setTextAlign(Paint.Align.CENTER);
			mCityNamePaint.setARGB(255, 180, 180, 180);

			mMapBitmapPaint = new Paint();
			mMapBitmapPaint.setFilterBitmap(true);

			mViewCenter = new Location("");
			mViewCenter.setLongitude(0);
			mViewCenter.setLatitude(0);
			mLatSpanDegree = 0;
			mLongSpanDegree = 0;
		}

		public boolean isInMotion()
		{
			return mInGesture;
		}
		
		public double getLongitudeSpan() {
			return mLongSpanDegree;
		}

		public double getLatitudeSpan() {
			return mLatSpanDegree;
		}

		public Location getMapCenter()
		{
			return mViewCenter;
		}
		/**
		 * We get motion event here, from	 the overload of WorldView onTouch
		 */
		public boolean onTouchEvent(MotionEvent event)
		{
			// ok, we only manage drag, or over-drag
			curX = event.getX();
			curY = event.getY();
			
			// Computed before the switch from the last ACTION_DOWN point; on ACTION_DOWN itself
			// the result is discarded. Dragging right moves the center west and dragging down
			// moves it north. At 222 px and a 52 degree span, a 111 px drag right is -26 degrees.
			deltaX = -(float)((curX-mGestureBeginX) * mLongSpanDegree / mCanvasWidth) ;
			deltaY = (float)((curY-mGestureBeginY) * mLatSpanDegree / mCanvasHeight) ;
			
			float Long = mGestureBeginLong + deltaX;
			float Lat = mGestureBeginLat + deltaY;
			
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mInGesture = true;
				mGestureBeginX = event.getX();
				mGestureBeginY = event.getY();
				mGestureBeginLong = (float)mViewCenter.getLongitude();
				mGestureBeginLat = (float)mViewCenter.getLatitude();
				break;
			case MotionEvent.ACTION_UP:
				// check long/lat limit before setting
				if(Long > 180.0f-mLongSpanDegree/2.0f)
					Long = (float)(180.0f-mLongSpanDegree/2.0f);          
				if(Long < -180.0f+mLongSpanDegree/2.0f)
					Long = (float)(-180.0f+mLongSpanDegree/2.0f);
	        	if(Lat > 90.0f-mLatSpanDegree/2.0f)
	        		Lat = (float)(90.0f-mLatSpanDegree/2.0f);
	        	if(Lat < -90.0f+mLatSpanDegree/2.0f)
	        		Lat = (float)(-90.0f+mLatSpanDegree/2.0f);

        		mViewCenter.setLongitude(Long);
        		mViewCenter.setLatitude(Lat);
        		recalcCoords();

		        mInGesture = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// check long/lat limit before setting
				if(Long > 180.0f-mLongSpanDegree/2.0f)
					Long = (float)(180.0f-mLongSpanDegree/2.0f);          
				if(Long < -180.0f+mLongSpanDegree/2.0f)
					Long = (float)(-180.0f+mLongSpanDegree/2.0f);
	        	if(Lat > 90.0f-mLatSpanDegree/2.0f)
	        		Lat = (float)(90.0f-mLatSpanDegree/2.0f);
	        	if(Lat < -90.0f+mLatSpanDegree/2.0f)
	        		Lat = (float)(-90.0f+mLatSpanDegree/2.0f);
		        // intermediary move
		        mViewCenter.setLongitude(Long);
		        mViewCenter.setLatitude(Lat);
		        recalcCoords();
		        
				break;
			// Leaves the center where the last ACTION_MOVE put it.
			case MotionEvent.ACTION_CANCEL:
				mInGesture = false;
				break;
			}		
			return true;
		}
		
		@Override
		public void run() 
		{
			// Read once per thread start. "F" selects Fahrenheit and any other value Celsius.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String tu = prefs.getString("temp_unit", "C");
			if(tu.equals("F"))
				bTempCelsius = false;
			else
				bTempCelsius = true;
			
			// Must be loaded before the first frame, since doDraw uses it for every overlay.
			mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.info);
			
			while (mRun) 
			{
				Canvas c = null;
				try 
				{
					// will block & wait for lock
					c = mSurfaceHolder.lockCanvas(null);
					// Same lock as recalcCoords and setSurfaceSize, so a frame never sees
					// half-updated coordinates.
					synchronized (mSurfaceHolder) 
					{
						// create drawing
						doDraw(c);
					}
				} finally 
				{
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) 
					{
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) 
		{
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) 
			{
				mCanvasWidth = width;
				mCanvasHeight = height;

				// each coords value means lat / lon degrees from top-left corner
				recalcCoords();
			}
		}

		/**
		 * képadjuk újra a World Bitmap alapján számított koordinátákat,
		 * pl. zoomváltozás, mérethagválozás, pan után*/
		private void recalcCoords() 
		{
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder)
			{
				mWorldWidthInPixel = (mZoomLevel+1) * 512;   				// at zoom level two, we handle 1536x768 bitmap
				mWorldHeightInPixel = (mZoomLevel+1) * 256;

				// pixel/degree ratio of the bitmap
				mPixelDegreeRatio = (double)mBitmapWidth / 360.0f;
				
				// Integer division, so spans are whole degrees. A 222 px canvas at zoom 2 gives
				// 222*360/1536 = 52. A canvas narrower than mWorldWidthInPixel/360 pixels gives 0.
				mLongSpanDegree = mCanvasWidth * 360 / mWorldWidthInPixel ;
				mLatSpanDegree = mCanvasHeight * 180 / mWorldHeightInPixel ; 
				
				// calculate new coordinates after zoom
				mTopLeftLatitude = Math.min(BITMAP_ORIG_LAT, mViewCenter.getLatitude()+(mLatSpanDegree / 2.0f));
				mTopLeftLongitude = Math.max(BITMAP_ORIG_LONG, mViewCenter.getLongitude()-(mLongSpanDegree / 2.0f));
				mBottomRightLatitude = Math.max(-BITMAP_ORIG_LAT, mViewCenter.getLatitude()-(mLatSpanDegree / 2.0f));
				mBottomRightLongitude = Math.min(-BITMAP_ORIG_LONG, mViewCenter.getLongitude()+(mLongSpanDegree / 2.0f));
				
				// Zoom enters only through the span. A 52 degree span takes about 148 source
				// pixels and scales them to 222.
				mTopLeftImageX = (mTopLeftLongitude - BITMAP_ORIG_LONG) * mPixelDegreeRatio;
				mTopLeftImageY = (BITMAP_ORIG_LAT - mTopLeftLatitude) * mPixelDegreeRatio;
				mBottomRightImageX = (mBottomRightLongitude - BITMAP_ORIG_LONG) * mPixelDegreeRatio;
				mBottomRightImageY = (BITMAP_ORIG_LAT - mBottomRightLatitude) * mPixelDegreeRatio;
			}
		}

		public void setRunning(boolean run) 
		{
			mRun = run;
		}

		private void doDraw(Canvas canvas) 
		{
			Rect src = new Rect
						(
							(int)mTopLeftImageX, (int)mTopLeftImageY, 			// top left point
							(int)mBottomRightImageX, (int)mBottomRightImageY	// bottom right point
						);

			Rect dest = new Rect(0, 0, mCanvasWidth, mCanvasHeight);  // this canvas sized dest
			canvas.drawBitmap(mWorldBitmap, src, dest, mMapBitmapPaint);

			PointF p = new PointF(0,0);
			
			if(mOverlays != null)
			{
				// Local reference, because the maintainer may replace mOverlays during the frame.
				ArrayList<Ad> tmpList = mOverlays;
				for(int i=0; i<tmpList.size(); i++)
				{
					// draw ad
					Ad ad = tmpList.get(i);
					// Every overlay uses the same drawable. A null entry is drawn at the previous
					// entry's position, or at (0,0) if it comes first.
					Drawable drawable = mDefaultDrawable;

					if(ad != null)
					{
						// center displayed object to the calculated centerpoint
						p = coordsToPixels(ad.getGeoLong(), ad.getGeoLat(), p);
						ad.getMetarInfo();
					}
					drawable.setBounds((int)(p.x-(drawable.getIntrinsicHeight()/2)),
										(int)(p.y-(drawable.getIntrinsicHeight()/2)),
										(int)(p.x+(drawable.getIntrinsicWidth()/2)),
										(int)(p.y+(drawable.getIntrinsicHeight()/2)));
					drawable.draw(canvas);
				}
			}
		}
		
		/**
		 * Linear from the clamped top-left corner, reusing p with no allocation per overlay.
		 * Centered at (0,0) with a 52 degree span, (0,0) maps to 26*222/52 = 111 px.
		 */
		private PointF coordsToPixels(double geoLong, double geoLat, PointF p) 
		{
			double dlong = (geoLong-this.mTopLeftLongitude);
			double dlat = (this.mTopLeftLatitude-geoLat);
			// The spans of the drawn sector, which the world's edges may have cut
			p.x = (float)(dlong * (this.mCanvasWidth/(this.mBottomRightLongitude-this.mTopLeftLongitude)));
			p.y = (float)(dlat * (this.mCanvasHeight/(this.mTopLeftLatitude-this.mBottomRightLatitude)) );
		return p;
		}

		/**
		 * Print extra info for debugging only
		 * @param canvas
		 */
		private void doDrawDebugInfo(Canvas canvas) 
		{
			Paint p = new Paint();
			// draw stats in background
			p.setARGB(128, 32, 32, 32);
			canvas.drawRect(0,0,mCanvasWidth, 160, p);
			
			p.setARGB(255, 200, 200, 200);
			p.setTextSize(16);
			p.setTypeface(Typeface.create(Typeface.SERIF,Typeface.BOLD));
			canvas.drawText("WorldSurfaceView center:"+(float)(int)(mViewCenter.getLatitude()*100)/100
									+ "/"+(float)(int)mViewCenter.getLongitude()*100/100.0f , 10, 16, p);
			canvas.drawText("LatSan:"+mLatSpanDegree+"° LongSpan : "+mLongSpanDegree+"°" , 10, 32, p);
			canvas.drawText("Zoom Level: "+mZoomLevel, 10, 48, p);
			Rect src = new Rect
			(
				(int)mTopLeftImageX, (int)mTopLeftImageY, 
				(int)mBottomRightImageX, (int)mBottomRightImageY
			);
			canvas.drawText("srcRect : "+src, 10, 64, p);
			canvas.drawText("Pixel/Degree Ratio : "+mPixelDegreeRatio, 10, 80, p);
			canvas.drawText("in Motion :"+mInGesture, 10, 96, p);
			canvas.drawText("Gesture begin:"+mGestureBeginX+","+mGestureBeginY, 10, 112, p);
			canvas.drawText("Gesture cur pos:"+curX+","+curY, 10, 128, p);
			canvas.drawText("Delta:"+deltaX+","+deltaY, 10, 144, p);

		}
		
		public void zoomIn() 
		{
			// Zoom stays within 1..18 here and in zoomOut.
			if(mZoomLevel < MAX_ZOOM_LEVEL)
			{
				mZoomLevel++;
				recalcCoords();
			}
		}

		public void zoomOut() 
		{
			if(mZoomLevel > MIN_ZOOM_LEVEL)
			{
				mZoomLevel--;
				recalcCoords();
			}
		}

		/**
		 * Get actual zoom scale level
		 * @return zoomlevel
		 */
		public int getZoomLevel() 
		{
			return mZoomLevel;
		}

		/**
		 * Set zoom level
		 * @param zoomLevel
		 */
		public void setZoomLevel(int zoomLevel) 
		{
			// No range check here, unlike zoomIn and zoomOut.
			this.mZoomLevel = zoomLevel;
			recalcCoords();
		}

		/**
		 * Update center of the map with new position
		 * @param centerLong
		 */
		public void setCenterLong(double centerLong) {
			// Not clamped to the world as drag positions are.
			this.mViewCenter.setLongitude(centerLong);
			recalcCoords();
		}

		/**
		 * Update center of the map with new position
		 * @param centerLat
		 */
		public void setCenterLat(double centerLat) {
			this.mViewCenter.setLatitude(centerLat);
			recalcCoords();
		}
	}
}
