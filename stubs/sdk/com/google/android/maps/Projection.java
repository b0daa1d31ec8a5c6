// Stand-in for the Google Maps v1 library: an equirectangular projection around the MapView's centre,
// the whole world 256 * 2^zoom pixels wide.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, mapView.zoom) / 360;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerDegree() / 1E6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		// Latitude maps linearly here, unlike the Maps library's Mercator projection, which
		// stretches it away from the equator.
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = 1E6 / pixelsPerDegree();
		return new GeoPoint((int) Math.round(mapView.center.getLatitudeE6() + (mapView.getHeight() / 2.0 - y) * scale),
				(int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * pixelsPerDegree() * 360 / EQUATOR_METERS);
	}
}
