/*
 * Robolectric tests of start-up: the first-run area choice, the content sync against files.plist,
 * the download-failure dialog with its retry, and rebuilding the top screen when the day changes.
 * A start without a saved area lands on the area list. Tapping an area saves its ID, schedules
 * reminders from the calendar data and opens the top screen. Later starts compare the server's
 * files.plist versions with the local copy. They download only the files whose versions changed
 * and delete the local files that are no longer listed.
 */
package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.selmetia.app.Selmetia0212.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0212.Top.TopFragment;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;
import jp.selmetia.app.Selmetia0212.Util.PlistWriter;

/** Start, content sync, the download error and the first-run area choice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	private Object mainFragment() {
		return this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	@Test
	public void firstStartShowsAreasAndATapOpensTheTopScreen() throws Exception {
		this.startLoaded();
		// Without a saved area the first screen is the area list, which shows three areas.
		assertTrue(this.mainFragment() instanceof ConfigAreaSelectFragment);
		assertTrue(this.texts().containsAll(java.util.Arrays.asList("北地区", "南地区", "東地区")));

		// a collection day of 南地区 tomorrow, whose reminder the tap schedules
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The calendar is replaced by one month, tomorrow's, holding one collection day for area
		// 2. %1$tY%1$tm gives yyyyMM, and %1$te gives the unpadded day, such as 5 and not 05.
		Files.write(new File(this.activity.getFilesDir(), this.activity.fileNames.get("data:calendar")).toPath(), String.format("<plist><array><dict>"
				+ "<key>yearMonth</key><string>%1$tY%1$tm</string><key>areaArray</key><array><dict><key>areaID</key><string>2</string>"
				+ "<key>dateDictionary</key><dict><key>%1$te</key><string>1</string></dict></dict></array></dict></array></plist>", tomorrow).getBytes("UTF-8"));
		ListView areas = (ListView) this.activity.findViewById(R.id.area_list_view);
		// Position 1 of the list is area "2". Saving it schedules exactly one alarm, the reminder
		// for tomorrow's collection.
		areas.performItemClick(areas.getChildAt(1), 1, 1);
		this.waitUntil(() -> this.mainFragment() instanceof TopFragment);
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(this.activity).getString("areaID", ""));
		assertEquals(1, shadowOf((AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// A later start goes to the top screen directly.
		this.controller.pause().stop().destroy();
		this.startLoaded();
		assertTrue(this.mainFragment() instanceof TopFragment);
	}

	@Test
	public void secondStartDownloadsOnlyWhatChangedAndRemovesWhatIsNoLongerListed() throws Exception {
		this.startLoaded();
		File dir = this.activity.getFilesDir();
		// After a first sync, both the root lists and the language files exist in the files dir.
		for (String name : new String[] {"files.plist", "list_plus.plist", "read.plist", "ja/menu.plist", "ja/area.plist"}) {
			assertTrue(name, new File(dir, name).exists());
		}
		// files.plist maps each relative path to a version string. area.plist starts at "1".
		HashMap<String, String> files = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(new File(dir, "files.plist")));
		assertEquals("1", files.get("ja/area.plist"));

		// Dropping area.plist's local version to "0" makes it look stale. Listing gone.plist, and
		// creating it, gives the sync a local file that the server does not list.
		files.put("ja/area.plist", "0");
		files.put("ja/gone.plist", "1");
		assertTrue(new PlistWriter().write(this.activity, files, "files.plist"));
		File gone = new File(dir, "ja/gone.plist");
		assertTrue(gone.createNewFile());
		File area = new File(dir, "ja/area.plist");
		File menu = new File(dir, "ja/menu.plist");
		// The modification times act as markers: a file that is downloaded again gets a new time,
		// and an untouched one keeps this value.
		area.setLastModified(1000000);
		menu.setLastModified(1000000);

		this.controller.pause().stop().destroy();
		this.startLoaded();
		// Only area.plist is fetched again. menu.plist's version matched, and gone.plist is
		// deleted.
		assertNotEquals(1000000, area.lastModified());
		assertEquals(1000000, menu.lastModified());
		assertFalse(gone.exists());
	}

	@Test
	public void failedDownloadOffersARetryThatWorksOnceTheServerIsBack() throws Exception {
		// start() is used instead of startLoaded so that dataPath can be pointed at a missing
		// folder before the download runs.
		this.start();
		String dataPath = this.activity.parameters.get("dataPath");
		this.activity.parameters.put("dataPath", dataPath + "missing/");
		this.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ダウンロードに失敗しました", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		// While the failure dialog is up, no screen has been placed in the main container.
		assertEquals(null, this.mainFragment());

		// The real path is restored before retrying, so the retry download succeeds and reaches
		// the area list.
		this.activity.parameters.put("dataPath", dataPath);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.waitUntil(() -> this.mainFragment() instanceof ConfigAreaSelectFragment);
	}

	@Test
	public void restartOnALaterDayRebuildsTheTopScreen() {
		// A saved language and area make the start go straight to the top screen. commit writes
		// them before the activity reads them.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("lang", "ja").putString("areaID", "1").commit();
		this.startLoaded();
		TopFragment top = (TopFragment) this.mainFragment();
		// Moving the fragment's day back 24 hours makes the restart look like it happened on a
		// later day.
		top.today = new java.util.Date(top.today.getTime() - 24 * 60 * 60 * 1000L);
		this.controller.pause().stop();
		this.controller.restart().resume();
		// The wait only ends when a new TopFragment instance has replaced the old one, which
		// proves the screen was rebuilt.
		this.waitUntil(() -> this.mainFragment() instanceof TopFragment && this.mainFragment() != top);
	}
}
