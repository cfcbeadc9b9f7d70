/*
 * Robolectric tests of the side menu and the back key in MainActivity, each starting from a loaded
 * app. The private helpers read the main container's x position in the window, find a menu row by
 * its "code", tap it once it has been scrolled into view, and send a full back-key press. Opening
 * the menu is judged by the main container shifting right and the menu container becoming visible.
 * Closing it is judged by the shift returning to 0. Back is then checked against a fixed order:
 * modal, then menu, then the top screen, then leaving the activity.
 */
package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.selmetia.app.Selmetia0212.Garbage.ConfigAlertTimeFragment;
import jp.selmetia.app.Selmetia0212.Generic.FAQFragment;
import jp.selmetia.app.Selmetia0212.Top.TopFragment;

/** The side menu and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

	/**
	 * Reads the main container's x in window coordinates. The tests expect 256 while the menu is
	 * open and 0 once it has closed.
	 */
	private int mainX() {
		int[] x = new int[2];
		this.activity.mainContainer.getLocationInWindow(x);
		return x[0];
	}

	/**
	 * Each adapter item is a HashMap, and its "code" entry names the menu entry. An unknown code
	 * throws an AssertionError naming that code, so the test fails at once rather than tapping an
	 * index of -1.
	 */
	private int position(ListView list, String code) {
		for (int i = 0; i < list.getCount(); i++) {
			if (code.equals(((java.util.HashMap<String, String>) list.getItemAtPosition(i)).get("code"))) {
				return i;
			}
		}
		throw new AssertionError(code);
	}

	/**
	 * Tapping needs the row's view as well as its adapter position.
	 */
	private void tap(ListView list, String code) {
		int i = this.position(list, code);
		// setSelection scrolls the row into view first, because a ListView only holds child views
		// for visible rows.
		list.setSelection(i);
		this.idle(100);
		// The child index is the adapter position minus the first visible position. For example,
		// item 12 with row 5 showing first is child 7.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
	}

	/** A press of the back key: down, then up (the activity leaves on the up it tracked). */
	private boolean back() {
		// Only the down event's result is returned. The up event is still dispatched so that the
		// press completes.
		boolean handled = this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	@Test
	public void menuSlidesInWithSectionsAndAnEntryChangesTheScreen() {
		this.startLoaded();
		this.activity.findViewById(R.id.menu_button).performClick();
		this.idle(1000);
		assertEquals(View.VISIBLE, this.activity.menuContainer.getVisibility());
		// The open menu pushes the main container 256 pixels to the right.
		assertEquals(256, this.mainX());
		ListView menu = (ListView) this.activity.findViewById(R.id.menu_list_view);
		// Section rows such as "1/" are disabled in the adapter, while ordinary entries such as
		// "dictionary" can be clicked.
		assertFalse(menu.getAdapter().isEnabled(this.position(menu, "1/")));
		assertTrue(menu.getAdapter().isEnabled(this.position(menu, "dictionary")));

		this.tap(menu, "event");
		this.idle(1000);
		// The "event" entry does not change the screen. It only shows a dialog with this title.
		assertEquals("Coming soon...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		this.tap(menu, "alertTime");
		// A real entry replaces the fragment in the main container. Once it is shown, the menu has
		// slid back and been hidden.
		this.waitUntil(() -> this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ConfigAlertTimeFragment);
		this.idle(1000);
		assertEquals(0, this.mainX());
		assertEquals(View.INVISIBLE, this.activity.menuContainer.getVisibility());
	}

	@Test
	public void menuIsReadAgainWhenItsSerialChanges() throws Exception {
		this.startLoaded();
		// fileNames maps the data key "data:menu" to the downloaded menu file's name, relative to
		// the files dir.
		File menuFile = new File(this.activity.getFilesDir(), this.activity.fileNames.get("data:menu"));
		String menu = new String(Files.readAllBytes(menuFile.toPath()), StandardCharsets.UTF_8);
		// One label in the stored menu is renamed so that a later read of the file can be seen on
		// screen.
		Files.write(menuFile.toPath(), menu.replace("<string>イベント</string>", "<string>催し</string>").getBytes(StandardCharsets.UTF_8));
		// Forcing the activity's private menuSerial to "0" makes it differ from the downloaded
		// serial. Changing the screen then has to read the menu again, and the wait ends once the
		// field is back to "1".
		ReflectionHelpers.setField(this.activity, "menuSerial", "0");

		this.activity.changeMainFragment("news");
		this.waitUntil(() -> "1".equals(ReflectionHelpers.getField(this.activity, "menuSerial")));
		this.idle(1000);
		this.activity.showMenu();
		this.idle(1000);
		ListView list = (ListView) this.activity.findViewById(R.id.menu_list_view);
		// Scrolling to the last row makes the ListView create views for the rows near the end,
		// where the renamed entry is expected.
		list.setSelection(list.getCount() - 1);
		this.idle(100);
		assertTrue(this.texts().contains("催し"));
	}

	@Test
	public void backClosesTheModalThenTheMenuThenGoesToTopThenLeaves() {
		this.startLoaded();
		// FAQ opens in the modal container rather than the main one, so the first back press has a
		// modal to close.
		this.activity.pushMainFragment("FAQ", 0, 0);
		this.waitUntil(() -> this.activity.getSupportFragmentManager().findFragmentById(R.id.modal_container) instanceof FAQFragment);
		this.idle(1000);
		// Each press is handled until the last one. The first press removes the modal, the second
		// closes the menu (x back to 0), and the third replaces the screen with the top screen.
		assertTrue(this.back());
		this.idle(1000);
		assertNull(this.activity.getSupportFragmentManager().findFragmentById(R.id.modal_container));

		this.activity.showMenu();
		this.idle(1000);
		assertTrue(this.back());
		this.idle(1000);
		assertEquals(0, this.mainX());

		assertTrue(this.back());
		this.waitUntil(() -> this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof TopFragment);
		this.idle(2000);
		// Even on the top screen the activity is still running after the third press. Only the
		// fourth press finishes it, and that press's handled result is not checked.
		assertFalse(this.activity.isFinishing());
		this.back();
		assertTrue(this.activity.isFinishing());
	}
}
