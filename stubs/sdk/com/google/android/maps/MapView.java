// Stand-in for the Google Maps v1 library: a plain map view (no tiles) that fills a light background,
// draws its overlays through its Projection and hands taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean builtInZoomControls;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setBuiltInZoomControls(boolean on) {
		// The flag is only stored and no zoom buttons appear, unlike the Maps library.
		builtInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 236, 224));
		for (Overlay overlay : overlays) {
			// Only the shadow-false pass runs; the Maps library first draws every overlay with
			// shadow true.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (Overlay overlay : overlays) {
				if (overlay.onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}
}
