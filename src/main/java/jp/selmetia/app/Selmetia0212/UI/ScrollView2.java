/*
 * The vertical counterpart: passes each scroll change of this ScrollView to the listener, if one
 * is set, after the base class has handled it, with new offsets x, y and previous oldx, oldy.
 */
package jp.selmetia.app.Selmetia0212.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollView2 extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ScrollView2 scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public ScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; null stops the forwarding.
	 */
	public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (this.scrollViewListener != null) {
			this.scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
