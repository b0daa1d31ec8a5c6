/*
 * Shows a map centred on a latitude, longitude and radius read from the intent extras, falling
 * back to fixed values when they are absent. One overlay draws a translucent circle of the radius,
 * a pin and the business name on a rounded backdrop. Tapping within the hit distance of the centre
 * opens a geo URI for that place. The overlay reads the pin, name and coordinates from the
 * enclosing activity, so onCreate must set them before the overlay is built.
 */
package com.zensatro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MapViewActivity extends MapActivity {

  MapView          mapView;
  GeoPoint         geoPoint;
  Bitmap           pin;
  String           locationName;
  double           latitude;
  double           longitude;
  float            radius;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_view);

    mapView = (MapView) findViewById(R.id.map_view);

    // Get location arguments
    Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
    // These values are used when there are no extras or a key is missing; the radius is in metres,
    // since the overlay converts it with metersToEquatorPixels.
    this.latitude = arguments.getDouble("latitude", 39.828175);
    this.longitude = arguments.getDouble("longitude", -98.5795);
    this.radius = arguments.getFloat("radius", 5000);

    // Create the map
    MapController controller = mapView.getController();
    // GeoPoint takes whole microdegrees, so the degrees are scaled by one million and truncated;
    // for example, 39.828175 becomes 39828175.
    geoPoint = new GeoPoint((int) (this.latitude * 1E6), (int) (this.longitude * 1E6));
    controller.setCenter(geoPoint);
    mapView.setBuiltInZoomControls(true);
    int zoom = mapView.getMaxZoomLevel();
    // The zoom is set eight levels below the maximum; with a maximum of 21 the map opens at 13.
    controller.setZoom(zoom - 8);

    // Load and create the pin
    pin = BitmapFactory.decodeResource(getResources(), R.drawable.placemark);
    // The name must be read before the overlay is built, because the constructor measures its
    // width.
    this.locationName = ZensaTroClient.getBusinessName();

    MapCircleOverlay myLocationOverlay = new MapCircleOverlay(this.geoPoint, this.radius);
    mapView.getOverlays().add(myLocationOverlay);
  }

  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }

  private class MapCircleOverlay extends Overlay {

    private GeoPoint point;
    private float radius;
    /**
     * This is the tap hit distance in metres; it falls back to 1000 when the radius is zero or
     * negative, so a tap near the pin still counts even when no circle shows.
     */
    private float target;
    private Paint stroke;
    private Paint fill;
    private Paint text;
    private Paint label;
    private float textWidth;

    public MapCircleOverlay(GeoPoint point, float radius) {
      super();
      this.point = point;
      this.radius = radius;
      this.target = radius > 0 ? radius : 1000;
      this.stroke = new Paint();
      this.stroke.setARGB(128, 0, 0, 255);
      this.stroke.setStrokeWidth(2);
      this.stroke.setStrokeCap(Paint.Cap.ROUND);
      this.stroke.setAntiAlias(true);
      this.stroke.setDither(false);
      this.stroke.setStyle(Paint.Style.STROKE);
      this.fill = new Paint();
      this.fill.setARGB(64, 0, 0, 255);
      this.text = new Paint();
      this.text.setTextAlign(Paint.Align.CENTER);
      this.text.setAntiAlias(true);
      this.text.setTextSize(24);
      this.text.setTypeface(Typeface.DEFAULT_BOLD);
      this.label = new Paint();
      this.label.setARGB(255, 255, 255, 255);
      int color = Color.argb(128, 0, 0, 0);
      this.label.setShadowLayer(8.f, 0, 2, color);
      // The label width is measured once here and reused on each draw to size the backdrop around
      // the centred text.
      this.textWidth = text.measureText(MapViewActivity.this.locationName);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      // drawn once, in the pass without shadow
      if (shadow) return;
      Point screenPoint = mapView.getProjection().toPixels(this.point, null);
      // The radius is converted with the projection's scale at the equator and recomputed on every
      // draw, so the circle follows zoom changes.
      float screenRadius = mapView.getProjection().metersToEquatorPixels(this.radius);
      canvas.drawCircle(screenPoint.x, screenPoint.y, screenRadius, this.fill);
      // The pin is anchored at its bottom centre; a 32x48 pin at (100, 200) is drawn from (84,
      // 152).
      canvas.drawBitmap(MapViewActivity.this.pin, screenPoint.x - MapViewActivity.this.pin.getWidth() / 2, screenPoint.y
          - MapViewActivity.this.pin.getHeight(), null);
      // The backdrop adds 8 pixels on each side of the text and spans from 4 to 36 pixels below
      // the point; with a width of 100 at x = 100, it runs from 42 to 158, and the 24-pixel text
      // sits on a baseline at +28.
      RectF labelRect = new RectF(screenPoint.x - this.textWidth / 2 - 8, screenPoint.y + 4, screenPoint.x + this.textWidth / 2
          + 8, screenPoint.y + 36);
      canvas.drawRoundRect(labelRect, 8, 8, this.label);
      canvas.drawText(MapViewActivity.this.locationName, screenPoint.x, screenPoint.y + 28, this.text);
    }

    @Override
    public boolean onTap(GeoPoint point, MapView view) {
      boolean tapped = false;
      // The tap point is turned back from microdegrees into degrees so that it can be compared
      // with the stored centre.
      double lat = point.getLatitudeE6() / 1E6;
      double lng = point.getLongitudeE6() / 1E6;
      float[] distance = new float[1];
      // distanceBetween writes the distance in metres into distance[0].
      Location.distanceBetween(MapViewActivity.this.latitude, MapViewActivity.this.longitude, lat, lng, distance);
      // Only taps within the hit distance are consumed; returning false lets the map handle any
      // other tap. The geo URI puts the coordinates first and the URI-encoded name after q.
      if (distance[0] < this.target) {
        // The tap was on the circle, launch google maps
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + MapViewActivity.this.latitude + ","
            + MapViewActivity.this.longitude + "?q=" + Uri.encode(MapViewActivity.this.locationName)));
        startActivity(intent);
        tapped = true;
      }
      return tapped;
    }

  }

}
