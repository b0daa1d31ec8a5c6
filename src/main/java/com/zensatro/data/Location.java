/*
 * Holds a latitude and longitude pair, prints it as "lat,lng", and builds the URL of a map image
 * centred on it from the asset server.
 */
package com.zensatro.data;

import com.zensatro.ZensaTroClient;

/**
 * A point attached to a message.
 */
public class Location {
	double latitude;
	double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean isValid() {
		// Only the point 0,0 counts as unset; every other pair, including one with a single zero
		// coordinate, is valid.
		return latitude != 0 || longitude != 0;
	}

	/**
	 * @return the URL of a map image of this point on the asset server.
	 */
	public String getDrawableURL() {
		// The doubles use Java's default printing, so 45.5 and -122.6 give "center=45.5,-122.6".
		return ZensaTroClient.getResourceUrl("maps/staticmap.png?center=" + latitude + "," + longitude);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
