package jp.selmetia.app.Selmetia0212.UI;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * A TranslateAnimation that knows the view it moves. The offsets are in pixels, relative to where
 * the view is laid out.
 */
public class TranslateAnimationEx extends TranslateAnimation {

	private View view;

	public TranslateAnimationEx(View view, int duration, int fromX, int toX, int fromY, int toY) {
		// The ints widen to the float constructor, whose values are absolute pixels.
		super(fromX, toX, fromY, toY);
		this.view = view;
		this.setDuration(duration);
	}

	/**
	 * Moves the view by (dx, dy) from where it is.
	 */
	public TranslateAnimationEx(View view, int duration, int dx, int dy) {
		this(view, duration, 0, dx, 0, dy);
	}

	/**
	 * Shows the view and starts the animation on it.
	 */
	public void animate() {
		// The view is made visible first, so a hidden view shows while it moves. Without
		// fillAfter, it is drawn back at its laid-out place when the animation ends.
		this.view.setVisibility(View.VISIBLE);
		this.view.startAnimation(this);
	}
}
