// Stand-in for the Google Maps v1 library: something drawn on a MapView that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) { }

	/** @return true when the tap is used up */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
