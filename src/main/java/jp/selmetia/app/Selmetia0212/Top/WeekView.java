package jp.selmetia.app.Selmetia0212.Top;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;

/**
 * One page of the top screen's week strip: a 62-unit row from Sunday to Saturday of the week
 * `week` weeks from today's week, each day with its date and the icons of its types. A week
 * without data shows empty.
 */
public class WeekView extends View {

	public int week;
	public boolean noData;
	private MainActivity mainActivity;
	private Date today;
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private int width;
	private float factor;
	private Paint paint;

	public WeekView(MainActivity mainActivity, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.calendars = calendars;
		this.typeImages = typeImages;
		width = mainActivity.mainContainer.getWidth();
		factor = (float)width / 320f;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.week = week;
		this.noData = noData;
		this.today = today;
	}

	public void redraw(int week, boolean noData, Date today) {
		this.week = week;
		this.noData = noData;
		this.today = today;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One week row, 62 units at the 320-unit scale.
		setMeasuredDimension(width, (int)(62f * factor));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if(noData) {return;}

		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		// Shifting by whole weeks first and then to Sunday lets Calendar carry across month and
		// year ends. DAY_OF_WEEK runs from 1 (Sunday) to 7, so a Wednesday (4) moves back 3 days.
		cal.add(Calendar.DATE, week * 7);
		// This moves back to that week's Sunday.
		cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
		// drawDay reads cal before each step, so a week spanning two months looks up each day
		// under its own month's key.
		for(int i = 0; i < 7; i++) {
			CalendarView.drawDay(canvas, paint, cal, i * width / 7f, 0f, width / 7f, factor, today, calendars, typeImages, mainActivity.color);
			cal.add(Calendar.DATE, 1);
		}
	}
}
