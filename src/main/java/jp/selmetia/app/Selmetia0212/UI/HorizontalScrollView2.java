/*
 * Forwards each horizontal scroll change to the one listener, if set, once HorizontalScrollView
 * has applied it; x and y are the new scroll offsets and oldx and oldy the previous ones.
 */
package jp.selmetia.app.Selmetia0212.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollView2 extends HorizontalScrollView {

	public interface HorizontalScrollViewListener {
		void onHorizontalScrollChanged(HorizontalScrollView2 scrollView, int x, int y, int oldx, int oldy);
	}

	private HorizontalScrollViewListener scrollViewListener = null;

	public HorizontalScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; null stops the forwarding.
	 */
	public void setOnScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Runs first, so the view's own scroll handling is done before the listener sees the
		// change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (this.scrollViewListener != null) {
			this.scrollViewListener.onHorizontalScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
