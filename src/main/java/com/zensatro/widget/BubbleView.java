/*
 * Inflates the bubble layout into itself and keeps its text view, so callers set the hint by
 * string resource and toggle the whole bubble with show and hide.
 */
package com.zensatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensatro.R;

/**
 * A hint bubble over a tab's content, such as "no messages" or "log in first".
 */
public class BubbleView extends FrameLayout {
	TextView text;

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.bubble_view, this, true);
		// The lookup must follow the inflation, since the text view exists only once the layout is
		// attached to this frame.
		text = (TextView) findViewById(R.id.bubble_text);
	}

	public void setText(int resid) {
		text.setText(resid);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		// GONE, not INVISIBLE, so the hidden bubble takes no layout space.
		setVisibility(GONE);
	}
}
