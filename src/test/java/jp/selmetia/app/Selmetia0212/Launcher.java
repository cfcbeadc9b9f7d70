package jp.selmetia.app.Selmetia0212;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the host's part of starting the app (README). Builds and resumes MainActivity, lets
 * it load from the stub data server, optionally opens a screen, saves a screenshot of the window to
 * target/screenshot.png and prints the texts on screen.
 *
 *   mvn -q test -Dtest=Launcher [-Darea=1] [-Dscreen=news]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void launch() throws Exception {
		// With no area given, the preferences are left as they are, and a first start shows the
		// area selection.
		String area = System.getProperty("area", "");
		if (!area.isEmpty()) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("lang", "ja").putString("areaID", area).commit();
		}
		// Waits until the app has loaded from the stub data server.
		this.startLoaded();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			this.activity.changeMainFragment(screen);
			// Gives the opened screen time to load and lay out before the capture.
			this.idle(3000);
		}
		// The window as a screen shows it now. Robolectric runs view animations without drawing,
		// so the frames that end them never come: the window's drawing time stands still, and views
		// removed under an animation are still kept for drawing.
		View root = this.activity.getWindow().getDecorView();
		clearDisappearingChildren(root);
		// mAttachInfo is a hidden field reached by reflection. Setting its drawing time to now
		// lets finished animations be drawn in their end state.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// The window's current size; it must be laid out, as a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
		for (String text : this.texts()) {
			System.out.println("text: " + text);
		}
	}

	/**
	 * Walks the whole view tree, because views removed under an animation can sit at any depth.
	 */
	private static void clearDisappearingChildren(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearDisappearingChildren(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
