// Stand-in for the Google Maps add-on's MapController: sets the zoom of its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}
}
