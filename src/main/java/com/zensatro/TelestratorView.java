/*
 * Lets a finger draw red strokes over a picture. Touch events grow one Path, and every change
 * drops the drawing cache and invalidates, so onDraw repaints white, then the background stretched
 * to the view, then the path. The drawing cache is enabled in the constructor so the finished
 * picture can be read from it, and clear() empties the path and the cache together.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the user's finger strokes over a background picture. The drawing cache holds the result.
 */
public class TelestratorView extends View {
	/**
	 * The constructor gives strokes rounded caps, width 6 and red, drawn as outlines rather than
	 * filled shapes.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private Bitmap background;

	public TelestratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setDrawingCacheEnabled(true);
	}

	public void setBackground(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}

	public void clear() {
		path.reset();
		destroyDrawingCache();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN starts a new subpath, so separate strokes are not joined by a line.
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			break;
		default:
			// Any other action, such as a cancel, leaves the path and cache untouched and is not
			// consumed.
			return false;
		}
		// The cache is dropped before invalidating so the next read of it includes the new
		// segment.
		destroyDrawingCache();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (background != null) {
			// A null source rect with a destination the size of the view scales the whole bitmap
			// to fill the view, whatever its aspect ratio.
			canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		canvas.drawPath(path, paint);
	}
}
