package jp.selmetia.app.Selmetia0212.Top;

import android.view.View;

import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;

public class WeekView extends View {

	public int week;
	public boolean noData;

	public WeekView(MainActivity mainActivity, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
	}

	public void redraw(int week, boolean noData, Date today) {}
}
