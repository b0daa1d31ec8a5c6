/*
 * Downloads and decodes one image from a URL on the calling thread, blocking until done; any
 * failure, from a bad URL to a network or read error, is logged and turned into null.
 */
package com.zensatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image over HTTP.
 */
public class ImageDownloader {
	private static final String TAG = "ZensaTro.ImageDownloader";

	/**
	 * @return the decoded image, or null when it cannot be fetched or decoded.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream itself returns null for data it cannot decode, so null may also
				// come back without a log line.
				return BitmapFactory.decodeStream(in);
			} finally {
				// The finally closes the stream whether decoding returns or throws.
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "could not fetch " + url + ": " + e);
			return null;
		}
	}
}
