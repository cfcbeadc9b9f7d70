package jp.selmetia.app.Selmetia0212;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: start the app against the stub data server (stubs/server.py, which
 * .ci/run starts), let its main looper and background tasks run, and read the screen.
 */
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/** Builds and resumes MainActivity, as the launcher does. */
	protected MainActivity start() {
		// setup() runs create, start, post-create and resume, and makes the activity visible.
		this.controller = Robolectric.buildActivity(MainActivity.class).setup();
		this.activity = this.controller.get();
		return this.activity;
	}

	/** Starts the app and waits until its first screen is in main_container. */
	protected MainActivity startLoaded() {
		this.start();
		// Both must hold: the file names are loaded, and the fragment has created its view. The
		// fragment alone may still lack a view.
		this.waitUntil(() -> this.activity.fileNames != null && this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null
				&& this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView() != null);
		// A further second of looper time lets the first screen finish its posted work.
		this.idle(1000);
		return this.activity;
	}

	/** Runs the main looper for ms of its time. */
	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, with real time for background work, until the condition holds. */
	protected void waitUntil(BooleanSupplier condition) {
		// The limit is 20 seconds of wall time. On timeout, the message lists the shown texts.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; on screen: " + this.texts());
			}
			// idle moves the looper's clock, and the sleep gives background threads such as
			// AsyncTask real time to run.
			this.idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown TextViews (buttons included), in drawing order. */
	protected List<String> texts() {
		List<String> texts = new ArrayList<String>();
		if (this.activity != null) {
			collect(this.activity.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	public static void collect(View view, List<String> texts) {
		// isShown is false when the view or any ancestor isn't visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The first shown view whose text is the given one. */
	protected View viewWithText(String text) {
		return find(this.activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// The whole text must match. The search is depth-first, in child order.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
