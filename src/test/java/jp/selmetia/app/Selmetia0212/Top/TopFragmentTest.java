/*
 * Robolectric tests of the top screen for area 2. They cover the seven day rows, the week strip
 * and month calendar with their paging, the legend, the news headline, the ad banner, the buttons
 * that change screens, opening types, and opening an article from the intent. open() rewrites the
 * downloaded calendar and news so that their dates are relative to today, then picks area 2 as a
 * first start would. The tests that need no dated data save the area through prefs() before
 * starting instead. The week and month strips are three pages wide, with the shown page at child
 * 1. Scrolling a strip to 0 or to twice the container width moves it back or forward by one page.
 */
package jp.selmetia.app.Selmetia0212.Top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import jp.selmetia.app.Selmetia0212.AppTest;
import jp.selmetia.app.Selmetia0212.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0212.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0212.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0212.Global.ItemFragment;
import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0212.UI.ScrollView2;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;
import jp.selmetia.app.Selmetia0212.Util.PlistWriter;

/** The top screen of area 2 (南地区), with stubs/data and the calendar and news dates written from today. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest extends AppTest {

	/** Area 2's types from today on. */
	private static final String[] TYPES = {"", "", "3", "1", "2", "4", "1,3"};

	/** Saves the area (and the language, else the first start clears it) as the area screen does. */
	private SharedPreferences prefs() {
		// The values are committed before the activity starts, so its first read already sees area
		// 2.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("lang", "ja").putString("areaID", "2").commit();
		return prefs;
	}

	/**
	 * The unchecked cast lets callers assign the result to any View type without a cast of their
	 * own.
	 */
	private <T extends View> T v(int id) {
		return (T) this.activity.findViewById(id);
	}

	/**
	 * Looks up the view id by name. For example, day(2, "types_view") finds the id named
	 * day2_types_view.
	 */
	private <T extends View> T day(int i, String name) {
		return v(this.activity.getResources().getIdentifier("day" + i + "_" + name, "id", this.activity.getPackageName()));
	}

	private Fragment fragment(int container) {
		return this.activity.getSupportFragmentManager().findFragmentById(container);
	}

	/** "yyyy/MM/dd" of the day fromToday days from today, then time. */
	private static String date(int fromToday, String time) {
		// %< reuses the previous argument, so one Calendar fills the year, month and day. For
		// example, date(-1, " 07:00") is yesterday's date followed by " 07:00".
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		return String.format("%tY/%<tm/%<td", day) + time;
	}

	/** Starts the app, writes its calendar and news over the downloaded files, then picks 南地区 (area 2) as on the
	 * first start, which opens the top screen. */
	private void open() throws Exception {
		this.startLoaded();
		File dir = this.activity.getFilesDir();
		// months from last one to the one after next; area 1 has type 2 every day, area 2 has TYPES
		StringBuilder plist = new StringBuilder("<plist><array>");
		// The month loop starts on the first of last month and covers four months: last, this,
		// next and the one after.
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, -1);
		for (int m = 0; m < 4; m++, month.add(Calendar.MONTH, 1)) {
			String[] days = {"", ""};
			Calendar day = Calendar.getInstance();
			// Only the seven days from today are written, each into its own month's dictionary.
			// For example, on the 29th of a 30-day month, days 0 and 1 fall in this month and days
			// 2 to 6 in the next. Months without any of these days keep empty dictionaries but
			// still count as months with data.
			for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
				if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					days[0] += "<key>" + day.get(Calendar.DATE) + "</key><string>2</string>";
					days[1] += "<key>" + day.get(Calendar.DATE) + "</key><string>" + TYPES[i] + "</string>";
				}
			}
			plist.append(String.format("<dict><key>yearMonth</key><string>%1$tY%1$tm</string><key>areaArray</key><array>"
					+ "<dict><key>areaID</key><string>1</string><key>dateDictionary</key><dict>%2$s</dict></dict>"
					+ "<dict><key>areaID</key><string>2</string><key>dateDictionary</key><dict>%3$s</dict></dict></array></dict>", month, days[0], days[1]));
		}
		Files.write(new File(dir, this.activity.fileNames.get("data:calendar")).toPath(), (plist + "</array></plist>").getBytes("UTF-8"));
		// news: 24 (area 1) from today, 22 (area 2) from yesterday until yesterday, 23 (area 2) from 2 days ago until 8 days on
		File news = new File(dir, this.activity.fileNames.get("data:news"));
		ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(news));
		// Each entry is an itemID, a start date and an end date. An empty end means no end, and an
		// item whose end has passed is no longer shown.
		String[][] dates = {{"24", date(0, " 08:30"), ""}, {"22", date(-1, " 07:00"), date(-1, " 23:59")}, {"23", date(-2, " 17:00"), date(8, " 16:00")}};
		for (HashMap<String, String> item : items) {
			for (String[] d : dates) {
				if (d[0].equals(item.get("itemID"))) {
					item.put("date", d[1]);
					item.put("date3", d[2]);
				}
			}
		}
		// PlistWriter writes news.plist in the files dir. It is then moved over whatever name
		// fileNames gives the news data.
		new PlistWriter().write(this.activity, items, "news.plist");
		Files.move(new File(dir, "news.plist").toPath(), news.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ListView areas = v(R.id.area_list_view);
		// Position 1 of the area list is area 2.
		areas.performItemClick(areas.getChildAt(1), 1, 1);
		this.waitUntil(() -> this.fragment(R.id.main_container) instanceof TopFragment);
		this.idle(1000);
	}

	private void page(View strip, int x) {
		// The wait after scrolling gives the strip's scroll handling time to run before the labels
		// are read.
		strip.scrollTo(x, 0);
		this.idle(100);
	}

	@Test
	public void dayRowsShowTheSavedAreasTypes() throws Exception {
		this.open();
		String[] label0 = {"今日", "明日", "明後日", "3日後", "4日後", "5日後", "6日後"};
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			assertEquals(label0[i], ((TextView) day(i, "label0")).getText().toString());
			assertEquals(new SimpleDateFormat("M/d").format(cal.getTime()), ((TextView) day(i, "label")).getText().toString());
			cal.add(Calendar.DATE, 1);
			// The icon count must equal the number of comma-separated IDs, so "1,3" needs two
			// icons and "" needs none.
			assertEquals(TYPES[i].isEmpty() ? 0 : TYPES[i].split(",").length, ((ViewGroup) day(i, "types_view")).getChildCount());
			// the names, linked to their types
			ShadowWebView.LoadDataWithBaseURL names = shadowOf((WebView) day(i, "types_webview")).getLastLoadDataWithBaseURL();
			String links = "";
			// Each type name is an <a> whose href is the type ID. The IDs are joined in order and
			// must reproduce TYPES[i] exactly. A web view that was never loaded counts as "".
			for (Matcher m = Pattern.compile("<a href=\"(\\d+)\">[^<]+</a>").matcher(names == null ? "" : names.data); m.find(); ) {
				links += (links.isEmpty() ? "" : ",") + m.group(1);
			}
			assertEquals(TYPES[i], links);
		}
	}

	@Test
	public void weekStripPagesByWeekUpToWeeksWithoutData() throws Exception {
		this.open();
		View touch = v(R.id.touch_week_scroll_view);
		ViewGroup weeks = v(R.id.week_scroll_view_content);
		TextView label = v(R.id.week_label);
		int width = this.activity.mainContainer.getWidth();
		assertEquals("今週", label.getText().toString());
		for (String expected : new String[] {"来週", "2週後"}) {
			// Each scroll to the right edge moves forward one week, and the strip keeps the month
			// calendar at the container's width.
			this.page(touch, 2 * width);
			assertEquals(expected, label.getText().toString());
			assertEquals(width, v(R.id.calendar_scroll_view).getLayoutParams().width);
		}
		// After two moves forward, the centre week is week 2.
		assertEquals(2, ((WeekView) weeks.getChildAt(1)).week);
		// back: the weeks whose Sunday is in last month or later have data
		Calendar sunday = Calendar.getInstance();
		// first is last month as a month count (year × 12 + month). The Sunday is moved back 6 +
		// DAY_OF_WEEK days. For example, a Wednesday (4) goes back 10 days, to the Sunday of last
		// week.
		int first = sunday.get(Calendar.YEAR) * 12 + sunday.get(Calendar.MONTH) - 1;
		sunday.add(Calendar.DATE, -6 - sunday.get(Calendar.DAY_OF_WEEK));
		int back = 0;
		// back counts the weeks, starting with last week, whose Sunday is still in last month or
		// later.
		for (; sunday.get(Calendar.YEAR) * 12 + sunday.get(Calendar.MONTH) >= first; sunday.add(Calendar.DATE, -7)) {
			back++;
		}
		// From week 2, each scroll to 0 moves back one week, so the label steps through 1, 0, -1
		// and on down to -back.
		for (int week = 1; week >= -back; week--) {
			this.page(touch, 0);
			assertEquals(week == 1 ? "来週" : week == 0 ? "今週" : week == -1 ? "先週" : -week + "週前", label.getText().toString());
		}
		// the week before, which starts in a month without data, shows empty, and the strip goes no further back
		assertTrue(((WeekView) weeks.getChildAt(0)).noData);
		this.page(touch, 0);
		// One more scroll back does not move the strip: week -back stays in the centre and the
		// scroll position stays at 0.
		assertEquals(-back, ((WeekView) weeks.getChildAt(1)).week);
		assertEquals(0, touch.getScrollX());
	}

	@Test
	public void coverScrollsUpToTheMonthCalendarWhichPagesByMonth() throws Exception {
		this.open();
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DATE, 1);
		// CalendarView months are 1-based, so now is Calendar.MONTH + 1.
		int now = month.get(Calendar.MONTH) + 1;
		ScrollView2 cover = v(R.id.cover_scroll_view);
		HorizontalScrollView2 touch = v(R.id.touch_calendar_scroll_view);
		ViewGroup months = v(R.id.calendar_scroll_view_content);
		int width = this.activity.mainContainer.getWidth();
		assertEquals(View.INVISIBLE, touch.getVisibility());
		// The month calendar only becomes usable when the cover is scrolled up by its full height.
		// At that point the week strip's touch layer is hidden.
		cover.scrollTo(0, cover.getHeight());
		this.idle(100);
		assertEquals(View.VISIBLE, touch.getVisibility());
		assertEquals(View.VISIBLE, v(R.id.calendar_scroll_view).getVisibility());
		assertEquals(View.INVISIBLE, v(R.id.touch_week_scroll_view).getVisibility());
		assertEquals(now, ((CalendarView) months.getChildAt(1)).month);
		this.page(touch, 2 * width);
		month.add(Calendar.MONTH, 1);
		assertEquals(month.get(Calendar.MONTH) + 1, ((CalendarView) months.getChildAt(1)).month);
		assertEquals(month.get(Calendar.YEAR), ((CalendarView) months.getChildAt(1)).year);
		// the month after next, the last month with data, shows on the edge page and is never centred
		this.page(touch, 2 * width);
		assertEquals(month.get(Calendar.MONTH) + 1, ((CalendarView) months.getChildAt(1)).month);
		month.add(Calendar.MONTH, 1);
		assertEquals(month.get(Calendar.MONTH) + 1, ((CalendarView) months.getChildAt(2)).month);
		assertEquals(2 * width, touch.getScrollX());
		// closing returns to this month
		cover.scrollTo(0, 0);
		this.idle(100);
		assertEquals(now, ((CalendarView) months.getChildAt(1)).month);
		assertEquals(View.INVISIBLE, touch.getVisibility());
	}

	@Test
	public void legendButtonTogglesTheLegendOfLegendTypes() {
		// With the area already saved, the start opens the top screen directly, without the area
		// list.
		this.prefs();
		this.startLoaded();
		View legend = v(R.id.legend_view);
		assertEquals(View.INVISIBLE, legend.getVisibility());
		v(R.id.legend_button).performClick();
		assertEquals(View.VISIBLE, legend.getVisibility());
		// 粗大ごみ (legend "0") is left out
		ListView list = v(R.id.legend_list_view);
		ArrayList<String> types = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			types.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("typeID"));
		}
		// Only types 1 to 4 appear, in ID order.
		assertEquals(Arrays.asList("1", "2", "3", "4"), types);
		v(R.id.legend_close_button).performClick();
		assertEquals(View.INVISIBLE, legend.getVisibility());
	}

	@Test
	public void headlineShowsTheNewestShownNewsAndOpensIt() throws Exception {
		this.open();
		// newer items are left out: 24 is for area 1, 22 ended yesterday
		assertEquals("南地区 粗大ごみ臨時受付", ((TextView) v(R.id.top_news_label)).getText().toString());
		assertEquals(View.VISIBLE, v(R.id.new_image_view).getVisibility());
		// with every other item read, reading this one leaves no unread news
		ArrayList<Object> read = new ArrayList<Object>();
		for (Object item : (ArrayList<Object>) new PlistParser().parse(new FileInputStream(this.activity.getFilesDir() + "/" + this.activity.fileNames.get("data:news")))) {
			if (!"23".equals(((HashMap<String, String>) item).get("itemID"))) {
				read.add("news:" + ((HashMap<String, String>) item).get("itemID"));
			}
		}
		new PlistWriter().write(this.activity, read, "read.plist");
		v(R.id.to_top_news_view).performClick();
		this.idle(1000);
		Fragment article = this.fragment(R.id.modal_container);
		assertTrue(article instanceof ArticleFragment);
		// The article fragment receives the news item as its "article" argument.
		assertEquals("23", ((HashMap<String, String>) article.getArguments().getSerializable("article")).get("itemID"));
		assertEquals(View.INVISIBLE, v(R.id.new_image_view).getVisibility());
	}

	@Test
	public void adBannerShowsTheAdsInTurnAndATapOpensItsUrl() {
		SharedPreferences prefs = this.prefs();
		// a stored index past the 2 ads wraps round
		prefs.edit().putInt("adNumber", 3).commit();
		this.startLoaded();
		// The stored index reads 0 after start, and the tap logs "log:ad2" under the "hoge" tag.
		assertEquals(0, prefs.getInt("adNumber", -1));
		v(R.id.ad_button).performClick();
		assertTrue(ShadowLog.getLogsForTag("hoge").stream().anyMatch(l -> l.msg.equals("log:ad2")));
		Intent intent = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/selmetia/onsen/", intent.getDataString());
	}

	@Test
	public void newsAndDictionaryButtonsChangeTheMainScreen() {
		this.prefs();
		this.startLoaded();
		// The news button shows the image decoded from the "icon:news@2x" file.
		assertTrue(this.activity.decodeFile("icon:news@2x").sameAs(((BitmapDrawable) ((ImageView) v(R.id.news_button)).getDrawable()).getBitmap()));
		v(R.id.news_button).performClick();
		// news downloads the data again first
		this.waitUntil(() -> this.fragment(R.id.main_container) instanceof ItemFragment);
		// The test goes back to the top screen through the activity so that the dictionary button
		// can be tapped.
		this.activity.changeMainFragment("top");
		this.idle(1000);
		v(R.id.dictionary_button).performClick();
		this.idle(1000);
		assertTrue(this.fragment(R.id.main_container) instanceof DictionaryFragment);
		assertEquals("dictionary", this.activity.viewCode);
	}

	@Test
	public void typeIconAndNameOpenTheType() throws Exception {
		this.open();
		((ViewGroup) day(2, "types_view")).getChildAt(0).performClick();
		this.idle(100);
		Fragment type = this.fragment(R.id.modal_container);
		assertTrue(type instanceof TypeDetailFragment);
		assertEquals("3", ((HashMap<String, String>) type.getArguments().getSerializable("typeItem")).get("typeID"));
		this.idle(600);
		WebView names = day(6, "types_webview");
		// A link to dataPath plus a type ID is handled inside the app (true) and opens that type.
		// Day 6 includes type 1.
		assertTrue(shadowOf(names).getWebViewClient().shouldOverrideUrlLoading(names, this.activity.parameters.get("dataPath") + "1"));
		this.idle(100);
		type = this.fragment(R.id.modal_container);
		assertEquals("1", ((HashMap<String, String>) type.getArguments().getSerializable("typeItem")).get("typeID"));
	}

	@Test
	public void itemIdExtraOpensTheArticleOnce() {
		this.prefs();
		// An "itemID" extra on the starting intent opens that news article over the top screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("itemID", "10");
		this.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		this.activity = this.controller.get();
		this.waitUntil(() -> this.fragment(R.id.modal_container) != null);
		this.idle(1000);
		assertEquals("10", ((HashMap<String, String>) this.fragment(R.id.modal_container).getArguments().getSerializable("article")).get("itemID"));
		// After opening, the activity's itemID is set back to "0".
		assertEquals("0", this.activity.itemID);
		// built again (as when the menu closes), the top screen opens nothing more
		((TopFragment) this.fragment(R.id.main_container)).initialize();
		this.idle(1000);
		assertEquals(0, this.activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
