package jp.selmetia.app.Selmetia0212.Top;

import android.view.View;

import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;

public class CalendarView extends View {

	public int year;
	public int month;
	public boolean noData;

	public CalendarView(MainActivity mainActivity, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
	}

	public void redraw(int year, int month, boolean noData, Date today) {}
}
