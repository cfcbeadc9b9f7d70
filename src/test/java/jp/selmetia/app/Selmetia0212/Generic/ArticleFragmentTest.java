/*
 * Checks the article screen in two roles: pushed as a modal from a news anchor, with its back
 * button, links, map and image buttons and read record, and opened as the root "article" screen
 * from the menu. Helpers look up fragments by container, click views inside the modal, and parse
 * read.plist with PlistParser. The tests compare that file with the "code:itemID" entries they
 * expect, in the order the articles were opened.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0212.AppTest;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest extends AppTest {

	private void loaded() {
		this.start();
		// Only fileNames is awaited here; each test then changes or pushes its own screen.
		this.waitUntil(() -> this.activity.fileNames != null);
		this.idle(1000);
	}

	private Fragment fragment(int container) {
		return this.activity.getSupportFragmentManager().findFragmentById(container);
	}

	private View view(int container, int id) {
		return this.fragment(container).getView().findViewById(id);
	}

	private void click(int id) {
		// click always targets the modal container and idles afterwards, so the next lookup sees
		// the result of the click.
		this.view(R.id.modal_container, id).performClick();
		this.idle(1000);
	}

	private List<Object> read() throws Exception {
		// read.plist holds a list of strings such as "news:10".
		return (List<Object>) new PlistParser().parse(this.activity.openFileInput("read.plist"));
	}

	@Test
	public void pushedNewsArticleOpensImageAndMap() throws Exception {
		this.loaded();
		this.activity.pushMainFragment("news", 10, 0);
		this.idle(1000);
		assertTrue(this.fragment(R.id.modal_container) instanceof ArticleFragment);
		assertEquals(View.VISIBLE, this.view(R.id.modal_container, R.id.back_button).getVisibility());
		assertEquals(View.INVISIBLE, this.view(R.id.modal_container, R.id.menu_button).getVisibility());
		assertEquals(View.INVISIBLE, this.view(R.id.modal_container, R.id.news_button).getVisibility());
		List<String> texts = new ArrayList<String>();
		collect(this.fragment(R.id.modal_container).getView(), texts);
		// The first six texts of the modal's tree fix the header order: title, back label, date
		// line, subject, place and address.
		assertEquals(Arrays.asList("お知らせ", "戻る", "2026/12/10〜2026/12/25（9:00〜）", "年末年始のごみ収集について", "役場 環境課", "セルメティア町本町1-1"), texts.subList(0, 6));
		TextView text = (TextView) this.view(R.id.modal_container, R.id.text_view);
		assertEquals("https://www.town.selmetia.example.jp/gomi", text.getUrls()[0].getURL());
		assertEquals("tel:0123456789", text.getUrls()[1].getURL());
		// Opening the article records "news:10" as the only read entry.
		assertEquals(Arrays.asList("news:10"), this.read());

		this.click(R.id.map_button);
		// The map button starts an activity with a geo URI built from the article's coordinates
		// and place name.
		assertEquals("geo:0,0?q=43.0621,141.3544(役場 環境課)", shadowOf(this.activity).getNextStartedActivity().getData().toString());

		this.click(R.id.image_button);
		Fragment image = this.fragment(R.id.modal_container);
		assertTrue(image instanceof ImageFragment);
		// The image button pushes ImageFragment with the code "image:news/<itemID>", and its
		// bitmap must equal decodeFile of that same code.
		assertEquals("image:news/10", image.getArguments().getString("code"));
		assertTrue(this.activity.decodeFile("image:news/10").sameAs(((android.graphics.drawable.BitmapDrawable) ((ImageView) this.view(R.id.modal_container, R.id.image_view)).getDrawable()).getBitmap()));
		// The first back returns to the article, the second closes the modal altogether.
		this.click(R.id.back_button);
		assertTrue(this.fragment(R.id.modal_container) instanceof ArticleFragment);
		this.click(R.id.back_button);
		assertNull(this.fragment(R.id.modal_container));
	}

	@Test
	public void rootArticleScreenAndDateLines() throws Exception {
		this.loaded();
		this.activity.changeMainFragment("article");
		// Waiting for menuCode to become "article" confirms the menu change has finished before
		// the main container is read.
		this.waitUntil(() -> "article".equals(this.activity.menuCode));
		this.idle(1000);
		assertTrue(this.fragment(R.id.main_container) instanceof ArticleFragment);
		assertEquals("町の紹介", this.texts().get(0));
		assertEquals(View.VISIBLE, this.view(R.id.main_container, R.id.menu_button).getVisibility());
		assertEquals(View.INVISIBLE, this.view(R.id.main_container, R.id.back_button).getVisibility());
		// The root article hides its date, map and image views as GONE, so they take no space,
		// whereas the pushed article hides menu and news buttons as INVISIBLE.
		assertEquals(View.GONE, this.view(R.id.main_container, R.id.date_label).getVisibility());
		assertEquals(View.GONE, this.view(R.id.main_container, R.id.map_button).getVisibility());
		assertEquals(View.GONE, this.view(R.id.main_container, R.id.image_button).getVisibility());

		// no date2: （time〜time2）follows the date
		this.activity.pushMainFragment("news", 6, 0);
		this.idle(1000);
		assertTrue(this.texts().contains("2026/12/01（13:30〜15:00）"));
		// each article is recorded once, after the ones already read
		this.click(R.id.back_button);
		// Opening news 6 a second time adds no duplicate, and "article:1" comes first because the
		// root article was opened earlier in this test.
		this.activity.pushMainFragment("news", 6, 0);
		this.idle(1000);
		assertEquals(Arrays.asList("article:1", "news:6"), this.read());
	}

	@Test
	public void rootArticleWithoutItsDataFileHasNoMapButton() {
		this.loaded();
		// Deleting the file that data:article maps to leaves the screen able to open, but without
		// a map button.
		new File(this.activity.getFilesDir(), this.activity.fileNames.get("data:article")).delete();
		this.activity.changeMainFragment("article");
		this.waitUntil(() -> "article".equals(this.activity.menuCode));
		this.idle(1000);
		assertEquals(View.GONE, this.view(R.id.main_container, R.id.map_button).getVisibility());
	}
}
