// Stand-in for the Google Maps v1 library: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** @return the zoom level set, kept between 1 and the view's maximum */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
		mapView.invalidate();
		return mapView.zoom;
	}
}
