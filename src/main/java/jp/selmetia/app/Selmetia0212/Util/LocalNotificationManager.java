package jp.selmetia.app.Selmetia0212.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.selmetia.app.Selmetia0212.MainActivity;

/**
 * (Re)schedules the garbage day reminders. It cancels the alarms that it set before and sets one
 * AlarmManager alarm for each coming day of data:calendar in the saved area ("areaID") that has a
 * switched-on type, at the reminder time of that day. At the alarm LocalNotificationReceiver posts
 * a notification naming the day's switched-on types (names from data:type).
 *
 * Defaults, from what the code implies: the reminder time is "alertHour":"alertMinute" (ints) and
 * is 7:00 on the collection day until ConfigAlertTimeFragment saves one; a type is switched on
 * ("typeAlert<typeID>", boolean) until ConfigTypeAlertFragment switches it off; only types with
 * legend "1" count, since only those are shown on the calendar (TopFragment's legend) and get a
 * switch. A day counts as coming when its reminder time is still ahead. The alarms use request
 * codes 0..n-1, and n is kept as "alertCount" so that the next call can cancel them.
 */
public class LocalNotificationManager {

	public static final int DEFAULT_HOUR = 7;
	public static final int DEFAULT_MINUTE = 0;

	public LocalNotificationManager(MainActivity mainActivity) {
		Context context = mainActivity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		// PendingIntents match by request code and intent, not by extras, so each lookup finds the
		// alarm set before with its message.
		for (int i = 0; i < prefs.getInt("alertCount", 0); i++) {
			alarmManager.cancel(PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE));
		}

		int count = 0;
		try {
			// Names of the switched-on types
			HashMap<String, String> names = new HashMap<String, String>();
			// A missing file ends the try, and the count reached so far is still saved below.
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:type")));
			for (int i = 0; i < types.size(); i++) {
				String typeID = types.get(i).get("typeID");
				// "1".equals also covers a type with no legend.
				if ("1".equals(types.get(i).get("legend")) && prefs.getBoolean("typeAlert" + typeID, true)) {
					names.put(typeID, types.get(i).get("name"));
				}
			}

			String areaID = prefs.getString("areaID", "");
			Calendar now = Calendar.getInstance();
			ArrayList<HashMap<String, Object>> calendars = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:calendar")));
			for (int i = 0; i < calendars.size(); i++) {
				String yearMonth = (String) calendars.get(i).get("yearMonth");
				ArrayList<HashMap<String, Object>> areaArray = (ArrayList<HashMap<String, Object>>) calendars.get(i).get("areaArray");
				for (int j = 0; j < areaArray.size(); j++) {
					if (!areaID.equals(areaArray.get(j).get("areaID"))) {
						continue;
					}
					// HashMap order is unspecified, so request codes don't follow the dates.
					Iterator<Map.Entry<String, String>> days = ((HashMap<String, String>) areaArray.get(j).get("dateDictionary")).entrySet().iterator();
					while (days.hasNext()) {
						Map.Entry<String, String> day = days.next();
						Calendar time = Calendar.getInstance();
						// clear() zeroes the seconds and milliseconds, so the alarm falls on the
						// exact minute.
						time.clear();
						// yearMonth is "yyyyMM", and Calendar's month is 0-based. Day keys parse
						// with or without a leading zero.
						time.set(Integer.parseInt(yearMonth.substring(0, 4)), Integer.parseInt(yearMonth.substring(4, 6)) - 1, Integer.parseInt(day.getKey()),
								prefs.getInt("alertHour", DEFAULT_HOUR), prefs.getInt("alertMinute", DEFAULT_MINUTE));
						// A reminder time at or before now is skipped, so today's reminder is set
						// only while it is still ahead.
						if (!time.after(now)) {
							continue;
						}
						String message = "";
						String[] typeIDs = day.getValue().split(",");
						for (int k = 0; k < typeIDs.length; k++) {
							if (names.containsKey(typeIDs[k])) {
								// Names join with "・" in the day's order: "1,2" with both types on
								// gives name1・name2. Unknown and switched-off IDs are left out.
								message += (message.equals("") ? "" : "・") + names.get(typeIDs[k]);
							}
						}
						// A day with no switched-on type gets no alarm and uses no request code.
						if (message.equals("")) {
							continue;
						}
						// A copy per alarm keeps each message. Distinct request codes keep the
						// alarms apart, and FLAG_UPDATE_CURRENT puts the new message into an
						// existing PendingIntent with the same code.
						Intent alarm = new Intent(intent);
						alarm.putExtra("message", message);
						// set() is inexact from API 19, so the alarm may come somewhat after the
						// time.
						alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
								PendingIntent.getBroadcast(context, count, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
						count++;
					}
				}
			}
		} catch (FileNotFoundException | NullPointerException e) {}

		// The count is saved even when zero, so the next call cancels exactly what was set.
		prefs.edit().putInt("alertCount", count).commit();
	}
}
