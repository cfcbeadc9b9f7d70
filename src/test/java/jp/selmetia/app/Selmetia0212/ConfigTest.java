/*
 * Drives the settings screens of a started app under Robolectric and checks what they save and
 * which reminders they leave in the shadow AlarmManager. Each test writes its own data:calendar
 * through load, with days counted from the real today, and compares alarms() with day() strings
 * built from the same clock.
 */
package jp.selmetia.app.Selmetia0212;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Settings screens and the garbage day reminders (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTest {

	@Test
	public void areaTapSavesTheAreaAndReschedules() throws Exception {
		// Area 1 has type 1 tomorrow and area 2 has type 4 the day after; the saved area starts as
		// 1.
		this.load("1", "1", 1, "1", "2", 2, "4");
		this.open("area");
		assertTrue(this.texts().containsAll(asList("北地区", "南地区", "東地区")));
		ListView list = (ListView) this.activity.findViewById(R.id.area_list_view);
		assertEquals(asList(true, false, false), this.marks(list));
		// Tapping the second row saves its areaID and reschedules, so only area 2's day remains,
		// at the default 7:00.
		list.performItemClick(list.getChildAt(1), 1, 0);
		this.idle(100);
		assertEquals("2", this.prefs().getString("areaID", ""));
		assertEquals(asList(this.day(2, "07:00 ペットボトル")), this.alarms());
		assertEquals(asList(false, true, false), this.marks(list));
	}

	@Test
	public void alertTimeIsSavedAndRescheduled() throws Exception {
		this.load("1", "1", 1, "1");
		this.open("alertTime");
		TimePicker picker = (TimePicker) this.activity.findViewById(R.id.time_picker);
		assertEquals(7, (int) picker.getCurrentHour());
		// a tap below the hour's middle row turns its wheel on by one; a screen draws the wheel as it turns
		View hour = picker.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
		long now = SystemClock.uptimeMillis();
		// A down and an up 5 pixels above the wheel's bottom edge, ten milliseconds apart, make a
		// tap.
		hour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, hour.getHeight() - 5, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, hour.getHeight() - 5, 0));
		Canvas screen = new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888));
		// Each pass runs the looper and redraws, which lets the wheel finish its turn and report
		// the new hour.
		for (int i = 0; i < 10; i++) {
			this.idle(100);
			picker.draw(screen);
		}
		assertEquals(8, (int) picker.getCurrentHour());
		// Only the hour changed, so the minute is saved as 0 and the single alarm moves to 8:00.
		assertEquals(8, this.prefs().getInt("alertHour", 0));
		assertEquals(0, this.prefs().getInt("alertMinute", -1));
		assertEquals(asList(this.day(1, "08:00 可燃ごみ")), this.alarms());
	}

	/** Only coming days of the saved area, named by their switched-on calendar types. */
	@Test
	public void typeSwitchesAreSavedAndOnlyOnTypesAreScheduled() throws Exception {
		// Triples: yesterday (already past), tomorrow with types 1 and 2, in two days type 2, in
		// three days type 5, which yields no switched-on name, and in four days type 1 but for
		// area 2; only tomorrow and the day after get alarms.
		this.load("1", "1", -1, "1", "1", 1, "1,2", "1", 2, "2", "1", 3, "5", "2", 4, "1");
		this.activity.setLocalNotifications();
		assertEquals(asList(this.day(1, "07:00 可燃ごみ・不燃ごみ"), this.day(2, "07:00 不燃ごみ")), this.alarms());
		this.open("configTypeAlert");
		assertTrue(this.texts().containsAll(asList("お知らせするごみ", "可燃ごみ", "不燃ごみ", "資源ごみ", "ペットボトル")));
		assertFalse(this.texts().contains("粗大ごみ"));
		Switch second = (Switch) ((ListView) this.activity.findViewById(R.id.type_list_view)).getChildAt(1).findViewById(R.id.alert_switch);
		assertTrue(second.isChecked());
		// Switching type 2 off saves typeAlert2 as false and reschedules: tomorrow keeps only
		// 可燃ごみ, and the day with only type 2 gets no alarm.
		second.performClick();
		assertFalse(this.prefs().getBoolean("typeAlert2", true));
		assertEquals(asList(this.day(1, "07:00 可燃ごみ")), this.alarms());
	}

	@Test
	public void alarmPostsTheDaysTypesAndOpensTheApp() throws Exception {
		// One day with types 1 and 4, whose names the message joins with ・.
		this.load("1", "1", 1, "1,4");
		this.activity.setLocalNotifications();
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE));
		// Firing the first scheduled alarm delivers its broadcast to the receiver.
		alarmManager.fireAlarm(alarmManager.getScheduledAlarms().get(0));
		this.idle(100);
		Notification notification = shadowOf((NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("今日のごみ", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("可燃ごみ・ペットボトル", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Starts the app, waits for its first screen, saves areaID and writes data:calendar as
	 * (areaID, days from today, typeIDs) triples. */
	private void load(String areaID, Object... days) throws Exception {
		this.start();
		// Unlike startLoaded, this doesn't wait for the fragment's view.
		this.waitUntil(() -> this.activity.fileNames != null && this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
		this.idle(1000);
		this.prefs().edit().putString("areaID", areaID).commit();
		StringBuilder plist = new StringBuilder("<plist><array>");
		// Each triple becomes its own top-level entry, even when two fall in the same month.
		for (int i = 0; i < days.length; i += 3) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, (Integer) days[i + 1]);
			// %1$tY%1$tm gives the yyyyMM yearMonth, and %1$te gives the day of month without a
			// leading zero, matching the "" + day keys the views look up.
			plist.append(String.format("<dict><key>yearMonth</key><string>%1$tY%1$tm</string><key>areaArray</key><array><dict><key>areaID</key><string>%2$s</string>"
					+ "<key>dateDictionary</key><dict><key>%1$te</key><string>%3$s</string></dict></dict></array></dict>", day, days[i], days[i + 2]));
		}
		// Overwrites the file the app named for data:calendar after its own start-up, so later
		// rescheduling reads this data.
		Files.write(new File(this.activity.getFilesDir(), this.activity.fileNames.get("data:calendar")).toPath(), (plist + "</array></plist>").getBytes("UTF-8"));
	}

	private void open(String code) {
		this.activity.changeMainFragment(code);
		this.idle(1000);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this.activity);
	}

	/** The scheduled reminders as "yyyy-MM-dd HH:mm message", in order. */
	private List<String> alarms() {
		List<String> alarms = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// %tF %<tR formats the trigger time as yyyy-MM-dd HH:mm, reusing the same argument.
			alarms.add(String.format("%tF %<tR ", alarm.triggerAtTime) + shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
		}
		// Sorting makes the list independent of map iteration order and request codes.
		Collections.sort(alarms);
		return alarms;
	}

	private String day(int fromToday, String timeAndMessage) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		return String.format("%tF ", day) + timeAndMessage;
	}

	private List<Boolean> marks(ListView list) {
		this.idle(100);
		List<Boolean> marks = new ArrayList<Boolean>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// The check image's visibility is read as the row's mark.
			marks.add(list.getChildAt(i).findViewById(R.id.check_image_view).isShown());
		}
		return marks;
	}
}
