/*
 * Drives the garbage screens through the running activity: the dictionary list and its keyword
 * search, a dictionary entry's detail, the list of garbage types and a type's detail, and the
 * anchors of pushMainFragment. Each test starts the app with ready(), switches or pushes a screen,
 * idles, and then reads the fragment in main_container or modal_container through the at, list and
 * names helpers. A pushed modal is removed again before the next push, so at(R.id.modal_container)
 * always returns the screen that was just pushed.
 */
package jp.selmetia.app.Selmetia0212.Garbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0212.AppTest;
import jp.selmetia.app.Selmetia0212.R;

@RunWith(RobolectricTestRunner.class)
public class GarbageTest extends AppTest {

	/** Starts the app and waits for its first screen (the area selection on a first start). */
	private void ready() {
		start();
		// Both conditions must hold, so no test looks up a main-container fragment that is still
		// null.
		waitUntil(() -> activity.fileNames != null && at(R.id.main_container) != null);
		idle(1000);
	}

	private Fragment at(int container) {
		return activity.getSupportFragmentManager().findFragmentById(container);
	}

	private ListView list(int container) {
		// The cast assumes the fragment's view holds item_list_view; any other screen fails here
		// with an exception.
		return (ListView) at(container).getView().findViewById(R.id.item_list_view);
	}

	/** The names in the list's adapter. */
	private List<String> names(int container) {
		List<String> names = new ArrayList<String>();
		ListView list = list(container);
		// The adapter is checked on every pass, so a list that has no adapter yet gives an empty
		// result instead of throwing; each row is read as a map and its "name" value kept.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}

	private void search(String keyword) {
		((EditText) at(R.id.main_container).getView().findViewById(R.id.keyword_search_bar)).setText(keyword);
		// Setting the text starts the list's filtering, and the short idle lets it finish before
		// names() is read.
		idle(100);
	}

	private String link(int id) {
		TextView text = (TextView) at(R.id.modal_container).getView().findViewById(id);
		// Only the first URLSpan's URL is returned; a text without any link throws here.
		return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	@Test
	public void dictionaryFromTheMenuFillsOnceTheMenuHasClosed() {
		ready();
		activity.showMenu();
		idle(1000);
		activity.changeMainFragment("dictionary");
		// Main-looper tasks run one at a time, at most 100 of them, stopping as soon as a
		// DictionaryFragment with a view is in place, so the next assertion sees the screen before
		// the rest of the queued work has run.
		for (int i = 0; i < 100 && (!(at(R.id.main_container) instanceof DictionaryFragment) || at(R.id.main_container).getView() == null); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The screen is there while the menu is still closing, its list not yet filled.
		assertNull(list(R.id.main_container).getAdapter());
		idle(1000);
		int[] x = new int[2];
		activity.mainContainer.getLocationInWindow(x);
		// After idling, the main container is back at the window's left edge, x 0.
		assertEquals(0, x[0]);
		assertEquals(9, names(R.id.main_container).size());
		assertTrue(texts().containsAll(Arrays.asList("ごみ分別辞典", "アルミ缶", "Tシャツ")));

		search("缶");
		assertEquals(Arrays.asList("アルミ缶", "スプレー缶"), names(R.id.main_container));
		assertTrue(texts().contains("スプレー缶"));
		// the search ignores the case of Latin letters
		search("t");
		assertEquals(Arrays.asList("Tシャツ"), names(R.id.main_container));
		search("ソファ");
		assertTrue(names(R.id.main_container).isEmpty());
		assertTrue(texts().contains("該当する品目がありません"));
		// An empty keyword brings back all 9 rows and hides no_data_view again.
		search("");
		assertEquals(9, names(R.id.main_container).size());
		assertEquals(View.GONE, at(R.id.main_container).getView().findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void dictionaryEntryShowsItsTypeAndText() {
		ready();
		activity.changeMainFragment("dictionary");
		idle(1000);
		// A click at position 4 with a null view opens that row's detail in the modal container.
		list(R.id.main_container).performItemClick(null, 4, 4);
		idle(1000);
		assertTrue(at(R.id.modal_container) instanceof DictionaryDetailFragment);
		assertTrue(texts().containsAll(Arrays.asList("ごみ分別辞典", "戻る", "自転車", "粗大ごみ")));
		assertNotNull(((ImageView) at(R.id.modal_container).getView().findViewById(R.id.icon_image_view)).getDrawable());
		assertEquals("tel:0299530530", link(R.id.text_view));
		viewWithText("戻る").performClick();
		idle(1000);
		// Back removes the detail, so the modal container is empty again.
		assertNull(at(R.id.modal_container));
	}

	@Test
	public void typesListWithIconsAndOpenTheirDetail() {
		ready();
		activity.changeMainFragment("type");
		idle(1000);
		assertEquals(Arrays.asList("可燃ごみ", "不燃ごみ", "資源ごみ", "ペットボトル", "粗大ごみ"), names(R.id.main_container));
		// Row 2 is the third child, 資源ごみ; its icon must be drawn before the row is clicked.
		View row = list(R.id.main_container).getChildAt(2);
		assertNotNull(((ImageView) row.findViewById(R.id.icon_image_view)).getDrawable());
		list(R.id.main_container).performItemClick(row, 2, 2);
		idle(1000);
		assertTrue(at(R.id.modal_container) instanceof TypeDetailFragment);
		assertTrue(texts().containsAll(Arrays.asList("ごみの種類", "資源ごみ", "びん、缶、新聞・雑誌などです。種類ごとに分けて、資源ごみの日に出してください。")));
		assertNotNull(((ImageView) at(R.id.modal_container).getView().findViewById(R.id.icon_image_view)).getDrawable());
	}

	/** pushMainFragment(code, anchor, 0), then what it pushed; the modal is closed again. */
	private Fragment push(String code, int anchor) {
		// subAnchor is always 0; the pushed fragment is captured before removeModal so the caller
		// can still check its class once the modal has been cleared.
		activity.pushMainFragment(code, anchor, 0);
		idle(1000);
		Fragment pushed = at(R.id.modal_container);
		activity.removeModal(pushed);
		idle(1000);
		return pushed;
	}

	@Test
	public void anchorsOpenTheDetailAndZeroOrUnknownTheList() {
		ready();
		// Anchor 5 opens the same entry, 自転車, that list position 4 opened in
		// dictionaryEntryShowsItsTypeAndText.
		activity.pushMainFragment("dictionary", 5, 0);
		idle(1000);
		assertTrue(at(R.id.modal_container) instanceof DictionaryDetailFragment);
		assertTrue(texts().containsAll(Arrays.asList("自転車", "粗大ごみ")));
		activity.removeModal(at(R.id.modal_container));
		idle(1000);
		// A pushed list fills itself and has a back button.
		activity.pushMainFragment("dictionary", 0, 0);
		idle(1000);
		assertEquals(9, names(R.id.modal_container).size());
		assertTrue(texts().contains("戻る"));
		activity.removeModal(at(R.id.modal_container));
		idle(1000);
		// A dictionary anchor that matches no entry (99) pushes the list; for types, 3 opens a
		// detail, while 0 and 99 both give the list.
		assertTrue(push("dictionary", 99) instanceof DictionaryFragment);
		assertTrue(push("type", 3) instanceof TypeDetailFragment);
		assertTrue(push("type", 0) instanceof TypeFragment);
		assertTrue(push("type", 99) instanceof TypeFragment);
	}
}
