/*
 * A plain LinearLayout used as the top bar; it adds no behaviour, so its buttons are whatever
 * child views activities add or remove.
 */
package com.zensatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar across the top of a screen. Activities add their buttons to it with addView and take
 * them off with removeView.
 */
public class ActionBar extends LinearLayout {

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
