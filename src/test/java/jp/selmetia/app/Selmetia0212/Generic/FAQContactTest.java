/*
 * Exercises the FAQ, contact and trader screens: listing by category, opening an answer, link
 * spans in texts, and anchor handling in pushMainFragment. top() reads the row at the first
 * visible position to show where a pushed list has scrolled, and links() gathers every URLSpan
 * target in a text. push() removes any open modal first, so each check sees only the newest push.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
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
public class FAQContactTest extends AppTest {

	/** Starts the app and waits for its first screen (the area selection on a first start). */
	private void ready() {
		start();
		waitUntil(() -> activity.fileNames != null && at(R.id.main_container) != null);
		idle(1000);
	}

	private Fragment at(int container) {
		return activity.getSupportFragmentManager().findFragmentById(container);
	}

	private ListView list(int container) {
		return (ListView) at(container).getView().findViewById(R.id.item_list_view);
	}

	/** The row at the top of the list: a category's name, or a question's or contact's. */
	private String top(int container) {
		ListView list = list(container);
		HashMap<String, String> row = (HashMap<String, String>) list.getAdapter().getItem(list.getFirstVisiblePosition());
		// Keys are tried in the order category, name, subject, so a row that carries a category is
		// always reported by it.
		return row.containsKey("category") ? row.get("category") : row.containsKey("name") ? row.get("name") : row.get("subject");
	}

	/** The link targets in a text. */
	private static List<String> links(TextView text) {
		List<String> links = new ArrayList<String>();
		// The span search covers the whole text, so every link is collected; a text without links
		// gives an empty list.
		for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
			links.add(span.getURL());
		}
		return links;
	}

	private void push(String code, int anchor, int subAnchor) {
		if (at(R.id.modal_container) != null) {
			// Clearing the old modal keeps at(R.id.modal_container) on the screen pushed next.
			activity.removeModal(at(R.id.modal_container));
			idle(1000);
		}
		activity.pushMainFragment(code, anchor, subAnchor);
		idle(1000);
	}

	@Test
	public void faqListsQuestionsByCategoryAndOpensTheAnswer() {
		ready();
		activity.changeMainFragment("garbageFAQ");
		idle(1000);
		assertTrue(texts().containsAll(Arrays.asList("ごみのよくある質問", "出し方", "何時までに出せばいいですか？", "分別", "粗大ごみ")));
		// Position 2 with a null view opens that question's answer as FAQDetailFragment.
		list(R.id.main_container).performItemClick(null, 2, 2);
		idle(1000);
		assertTrue(at(R.id.modal_container) instanceof FAQDetailFragment);
		assertTrue(texts().containsAll(Arrays.asList("ごみのよくある質問", "戻る", "指定袋はどこで買えますか？")));
		TextView answer = (TextView) at(R.id.modal_container).getView().findViewById(R.id.text_view);
		assertTrue(answer.getText().toString().startsWith("町内のスーパーとコンビニで販売しています。"));
		// The answer carries exactly one link.
		assertEquals(Arrays.asList("https://www.town.midori.example.jp/gomi/fukuro.html"), links(answer));
	}

	@Test
	public void faqAnchorsScrollToTheCategoryAndQAIDOpensTheAnswer() {
		ready();
		// Anchor 2 with subAnchor 0 scrolls the pushed list to the 子育て header.
		push("FAQ", 2, 0);
		assertTrue(at(R.id.modal_container) instanceof FAQFragment);
		assertEquals("子育て", top(R.id.modal_container));
		// subAnchor 8 in category 3 matches a question, so the answer opens instead of the list.
		push("FAQ", 3, 8);
		assertTrue(at(R.id.modal_container) instanceof FAQDetailFragment);
		assertTrue(texts().containsAll(Arrays.asList("図書館の開館時間は？", "9時から19時までです。月曜日は休館です。")));
		// A question that is not found keeps the category scroll; an unknown category leaves the
		// list at its first row, 手続き.
		push("FAQ", 2, 99);
		assertEquals("子育て", top(R.id.modal_container));
		push("FAQ", 99, 0);
		assertEquals("手続き", top(R.id.modal_container));
	}

	@Test
	public void contactsShowLinkedTextsAndScrollToAnchors() {
		ready();
		activity.changeMainFragment("contact");
		idle(1000);
		assertTrue(texts().containsAll(Arrays.asList("連絡先", "役場", "総務課", "電話：0299-12-3401\n住所：みどり町本町1-1", "住民課")));
		View row = list(R.id.main_container).getChildAt(2);
		// Row 2's text turns its phone and mail lines into tel: and mailto: spans, in that order.
		assertEquals(Arrays.asList("tel:0299123402", "mailto:jumin@town.midori.example.jp"), links((TextView) row.findViewById(R.id.text_view)));
		push("contact", 2, 0);
		assertEquals("消防・警察", top(R.id.modal_container));
		// For contacts a nonzero subAnchor scrolls to that entry's row rather than opening a
		// detail screen.
		push("contact", 2, 2);
		assertEquals("みどり警察署", top(R.id.modal_container));
		// "trader" pushed with both anchors 0 shows the whole trader list with a back button.
		push("trader", 0, 0);
		assertTrue(texts().containsAll(Arrays.asList("収集業者", "戻る", "みどり清掃株式会社", "浄化槽の清掃", "みどり衛生社")));
	}
}
