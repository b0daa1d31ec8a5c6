/*
 * Picks the slide direction for each flip: showNext loads the push-left pair of animations and
 * showPrevious the push-right pair, then defers to ViewFlipper. Loading them on every call means
 * mixed forward and back flips always slide the right way.
 */
package com.zensatro.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.zensatro.R;

/**
 * A ViewFlipper that slides the next view in from the right and the previous one in from the left.
 */
public class AnimatedViewFlipper extends ViewFlipper {

	public AnimatedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void showNext() {
		// The animations must be set before super.showNext, which plays whatever in and out
		// animations are set at that moment.
		setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in));
		setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out));
		super.showNext();
	}

	@Override
	public void showPrevious() {
		setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in));
		setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out));
		super.showPrevious();
	}
}
