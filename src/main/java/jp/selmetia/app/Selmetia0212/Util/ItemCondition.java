package jp.selmetia.app.Selmetia0212.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.selmetia.app.Selmetia0212.MainActivity;

/**
 * Says whether an item is shown: for the saved area, and until its last day.
 */
public class ItemCondition {
	private String areaID;
	private String today;

	public ItemCondition(MainActivity mainActivity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		areaID = prefs.getString("areaID", "");
		// Today's date is fixed when the object is built. An instance kept past midnight still
		// compares with the earlier day.
		today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	/**
	 * area is a comma-separated list of areaIDs, empty for every area. date3 is the last day the
	 * item is shown, "yyyy/MM/dd" possibly followed by a time, empty for no end. Such dates sort as
	 * strings, and a time after today's date still sorts after today.
	 */
	public boolean checkAttribute(String area, String date3) {
		// An element must equal areaID exactly: "1, 2" holds " 2", which does not match "2".
		if (area != null && !area.equals("") && !Arrays.asList(area.split(",")).contains(areaID)) {
			return false;
		}
		// Only a date3 that sorts before today hides the item, so the item is still shown on its
		// last day.
		if (date3 != null && !date3.equals("") && date3.compareTo(today) < 0) {
			return false;
		}
		return true;
	}
}
