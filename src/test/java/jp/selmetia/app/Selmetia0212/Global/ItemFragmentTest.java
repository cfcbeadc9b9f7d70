/*
 * Tests the shared item list behind news, mail, information and the global FAQ: sort order,
 * keyword search, read marking, thumbnails and icons, area and date3 filtering, and the empty
 * view. open() starts the app only once per test, switches the main fragment by menu code, waits
 * for menuCode and an ItemFragment, and stores the list in the field that ids() and tap() read.
 * One test rewrites the news data file with PlistWriter and sets areaID before opening the
 * screens.
 */
package jp.selmetia.app.Selmetia0212.Global;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0212.AppTest;
import jp.selmetia.app.Selmetia0212.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0212.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;
import jp.selmetia.app.Selmetia0212.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
public class ItemFragmentTest extends AppTest {

	/**
	 * Set by open(); ids() and tap() always read the list of the screen opened last.
	 */
	private ListView list;

	/** Opens a list screen from the menu code, as the menu does, once the app has loaded. */
	private void open(String code) {
		// activity stays null until the first start, so a second open() in the same test reuses
		// the running app.
		if (this.activity == null) {
			this.loaded();
		}
		this.activity.changeMainFragment(code);
		// Both conditions must hold, so the list looked up below belongs to the newly opened
		// screen.
		this.waitUntil(() -> code.equals(this.activity.menuCode) && this.fragment(R.id.main_container) instanceof ItemFragment);
		this.idle(500);
		this.list = (ListView) this.fragment(R.id.main_container).getView().findViewById(R.id.item_list_view);
	}

	private void loaded() {
		this.start();
		this.waitUntil(() -> this.activity.fileNames != null);
		this.idle(1000);
	}

	private Fragment fragment(int container) {
		return this.activity.getSupportFragmentManager().findFragmentById(container);
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < this.list.getAdapter().getCount(); i++) {
			// Collects each row's itemID in adapter order, which also reflects any active search
			// filter.
			ids.add((String) ((HashMap<String, Object>) this.list.getAdapter().getItem(i)).get("itemID"));
		}
		return ids;
	}

	private void tap(int position) {
		this.list.performItemClick(this.list.getChildAt(position), position, 0);
		this.idle(1000);
	}

	@Test
	public void newsListSortsSearchesMarksReadAndOpensArticle() throws Exception {
		this.open("news");
		List<String> ids = this.ids();
		// Same date: menu order of the category ("1" before "2") beats itemID; without categories
		// itemID descends as text ("6" before "13"); no date goes last.
		List<String> kept = new ArrayList<String>(ids);
		// retainAll keeps list order, so this compares only the relative order of these six ids,
		// ignoring the rows between them.
		kept.retainAll(Arrays.asList("10", "9", "6", "13", "5", "3"));
		assertEquals(Arrays.asList("10", "9", "6", "13", "5", "3"), kept);
		assertEquals("3", ids.get(ids.size() - 1));
		// every listed item is recorded as read, once
		List<Object> read = (List<Object>) new PlistParser().parse(this.activity.openFileInput("read.plist"));
		// Equal sizes plus every id being present mean each listed item is recorded exactly once.
		assertEquals(ids.size(), read.size());
		for (String id : ids) {
			assertTrue(read.contains("news:" + id));
		}
		// thumbnail only where image:news/<itemID>_thumbnail exists
		assertEquals(View.VISIBLE, this.list.getChildAt(0).findViewById(R.id.attached_view).getVisibility());
		assertEquals(View.GONE, this.list.getChildAt(1).findViewById(R.id.attached_view).getVisibility());

		EditText bar = (EditText) this.fragment(R.id.main_container).getView().findViewById(R.id.keyword_search_bar);
		// The keyword matches only item 6; the text change filters the list without an idle before
		// the check.
		bar.setText("aed");
		assertEquals(Arrays.asList("6"), this.ids());
		bar.setText("年末年始");
		assertEquals(Arrays.asList("10", "9"), this.ids());
		bar.setText("");
		assertEquals(ids, this.ids());

		this.tap(0);
		Fragment article = this.fragment(R.id.modal_container);
		assertTrue(article instanceof ArticleFragment);
		assertEquals("10", ((HashMap<String, String>) article.getArguments().getSerializable("article")).get("itemID"));
		assertEquals("news", article.getArguments().getString("viewCode"));
		assertTrue(this.texts().contains("年末年始のごみ収集について"));
	}

	@Test
	public void mailIconsAndFAQItems() {
		this.open("mail");
		// Rows 0 to 2 use the weather, fire and default icons, compared bitmap to bitmap with
		// decodeFile("image:<kind>_mail_icon").
		String[] icons = {"weather", "fire", "default"};
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) this.list.getChildAt(i).findViewById(R.id.icon_image_view);
			assertTrue(this.activity.decodeFile("image:" + icons[i] + "_mail_icon").sameAs(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap()));
		}
		this.open("globalFAQ");
		// The FAQ ids come in descending order, so row 2 is item 1, which opens FAQDetailFragment
		// with that item as its "faq" argument.
		assertEquals(Arrays.asList("3", "2", "1"), this.ids());
		this.tap(2);
		Fragment faq = this.fragment(R.id.modal_container);
		assertTrue(faq instanceof FAQDetailFragment);
		assertEquals("住民票の写しはどこで取れますか？", ((HashMap<String, String>) faq.getArguments().getSerializable("faq")).get("subject"));
	}

	@Test
	public void areaAndDate3FilterAndNoDataView() throws Exception {
		this.loaded();
		// 8 ended (date3) yesterday, 7 ends today
		File news = new File(this.activity.getFilesDir(), this.activity.fileNames.get("data:news"));
		List<HashMap<String, String>> items = (List<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(news));
		for (HashMap<String, String> item : items) {
			Calendar day = Calendar.getInstance();
			// Item 8 gets yesterday's date and item 7 today's, written as year/month/day; %<t
			// reuses the same Calendar for each field.
			day.add(Calendar.DATE, item.get("itemID").equals("8") ? -1 : 0);
			if (item.get("itemID").matches("[78]")) {
				item.put("date3", String.format("%tY/%<tm/%<td", day));
			}
		}
		// PlistWriter writes news.plist into the files directory, and the move then replaces the
		// file that data:news maps to.
		new PlistWriter().write(this.activity, items, "news.plist");
		Files.move(new File(this.activity.getFilesDir(), "news.plist").toPath(), news.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// 東地区
		PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putString("areaID", "3").commit();
		this.open("news");
		// 11 is for areas 1,2 only and 8 has ended; 12 lists area 3; 7 is on its last day
		assertEquals(Arrays.asList("10", "9", "12", "6", "13", "5", "7", "3"), this.ids());
		List<Object> read = (List<Object>) new PlistParser().parse(this.activity.openFileInput("read.plist"));
		// Items removed by the filters are not recorded as read.
		assertFalse(read.contains("news:11") || read.contains("news:8"));
		assertEquals(View.GONE, this.fragment(R.id.main_container).getView().findViewById(R.id.no_data_view).getVisibility());
		// every information item is for another area
		this.open("information");
		// With no item for this area, the adapter is empty and the no-data text is shown.
		assertEquals(0, this.list.getAdapter().getCount());
		assertTrue(this.texts().contains("ニュースがありません"));
	}
}
