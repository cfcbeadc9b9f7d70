/*
 * Tests the article list: its category headers and article rows when opened from the menu, and how
 * pushMainFragment("articleList", anchor, subAnchor) chooses between scrolling the list and
 * opening one article. push() first closes any open modal with its back button, so each call
 * inspects a fresh push. It returns the itemID from the pushed fragment's "article" argument, or
 * null when the list itself was pushed.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0212.AppTest;
import jp.selmetia.app.Selmetia0212.R;

@RunWith(RobolectricTestRunner.class)
public class ArticleListFragmentTest extends AppTest {

	private void loaded() {
		this.start();
		this.waitUntil(() -> this.activity.fileNames != null);
		this.idle(1000);
	}

	private Fragment modal() {
		return this.activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
	}

	private ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.article_list_view);
	}

	/** pushMainFragment("articleList", anchor, subAnchor), then the itemID of the pushed article or null. */
	private String push(int anchor, int subAnchor) {
		if (this.modal() != null) {
			// Closing the old modal first makes modal() refer to the new push below.
			this.modal().getView().findViewById(R.id.back_button).performClick();
			this.idle(1000);
		}
		this.activity.pushMainFragment("articleList", anchor, subAnchor);
		this.idle(1000);
		HashMap<String, String> article = (HashMap<String, String>) this.modal().getArguments().getSerializable("article");
		// A pushed list carries no "article" argument, which gives null here.
		return (article != null) ? article.get("itemID") : null;
	}

	@Test
	public void listsCategoriesAndOpensArticle() {
		this.loaded();
		this.activity.changeMainFragment("articleList");
		this.waitUntil(() -> "articleList".equals(this.activity.menuCode));
		this.idle(1000);
		ListView list = this.list(this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
		assertEquals("施設案内", this.texts().get(0));
		assertEquals(15, list.getAdapter().getCount());
		assertEquals("公共施設", this.texts().get(1));
		// Row 4 is a category header: it is disabled and carries "category" instead of article
		// data.
		assertFalse(list.getAdapter().isEnabled(4));
		assertEquals("子育て施設", ((HashMap<String, Object>) list.getAdapter().getItem(4)).get("category"));
		// Row 5 is the first article under that header; clicking it opens ArticleFragment with
		// viewCode "articleList".
		list.performItemClick(list.getChildAt(5), 5, 0);
		this.idle(1000);
		assertTrue(this.modal() instanceof ArticleFragment);
		assertEquals("articleList", this.modal().getArguments().getString("viewCode"));
		assertTrue(this.texts().contains("町立保育園"));
	}

	@Test
	public void pushMainFragmentAnchors() {
		this.loaded();
		// a category alone scrolls the list to its header
		assertNull(this.push(2, 0));
		assertTrue(this.modal() instanceof ArticleListFragment);
		// Anchor 2 alone scrolls the list so that its header, row 4, is the first visible row.
		assertEquals(4, this.list(this.modal()).getFirstVisiblePosition());
		// subAnchor matches an itemID, or the number after the "-" of one
		assertEquals("3-12", this.push(3, 12));
		assertEquals("7", this.push(2, 7));
		assertEquals("2-4", this.push(2, 4));
		// an article of another category falls back to the category, an unknown category to the top
		assertNull(this.push(2, 12));
		assertEquals(4, this.list(this.modal()).getFirstVisiblePosition());
		assertNull(this.push(9, 1));
		assertEquals(0, this.list(this.modal()).getFirstVisiblePosition());
	}
}
