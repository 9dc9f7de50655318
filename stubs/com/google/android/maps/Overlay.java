// Stand-in for the Google Maps add-on's Overlay: something drawn over a MapView that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws the drawable with its bounds taken relative to (x, y). */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		// shadow is ignored here; the add-on draws a slanted dark shadow when it is true.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
