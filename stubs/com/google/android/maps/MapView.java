// Stand-in for the Google Maps add-on's MapView. It draws no map tiles: it holds a centre and a zoom,
// gives spans and a projection from its size (256 << zoom pixels for 360 degrees, the same scale on
// both axes), draws its overlays, pans on drag and passes a tap to its overlays' onTap.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int TAP_SLOP = 10;
	private volatile int mLatitudeE6 = 0;
	private volatile int mLongitudeE6 = 0;
	private volatile int mZoom = 1;
	private boolean mSatellite = false;
	private float mDownX, mDownY, mLastX, mLastY;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private double microDegreesPerPixel() {
		return 360e6 / (256L << mZoom);
	}

	int setZoom(int zoomLevel) {
		mZoom = Math.max(1, Math.min(21, zoomLevel));
		postInvalidate();
		return mZoom;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mLatitudeE6, mLongitudeE6);
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * microDegreesPerPixel());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * microDegreesPerPixel());
	}

	/**
	 * Linear in latitude, where the add-on uses the Mercator projection, so points away from the
	 * equator land on other pixels than on its maps.
	 */
	public Projection getProjection() {
		final double scale = microDegreesPerPixel();
		final int latitudeE6 = mLatitudeE6;
		final int longitudeE6 = mLongitudeE6;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - longitudeE6) / scale);
				out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - latitudeE6) / scale);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint((int) (latitudeE6 - (y - getHeight() / 2) * scale),
						(int) (longitudeE6 + (x - getWidth() / 2) * scale));
			}
		};
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	/**
	 * Does nothing here, where the add-on shows zoom buttons when on is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(40, 60, 40) : Color.rgb(232, 224, 200));
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			if (overlay.onTouchEvent(event, this))
				return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Dragging right shows what lies west, dragging down what lies north.
			double scale = microDegreesPerPixel();
			mLongitudeE6 -= (int) ((x - mLastX) * scale);
			mLatitudeE6 += (int) ((y - mLastY) * scale);
			mLastX = x;
			mLastY = y;
			if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(x - mDownX) < TAP_SLOP && Math.abs(y - mDownY) < TAP_SLOP) {
				GeoPoint p = getProjection().fromPixels((int) x, (int) y);
				for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
					if (overlay.onTap(p, this))
						break;
				}
			}
			invalidate();
			break;
		}
		return true;
	}
}
