package jp.selmetia.app.Selmetia0212.Top;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;

/**
 * One month page of the top screen's calendar: a 43-unit header with the month, then one 62-unit
 * row per week with each day's date and the icons of its types. A month without data shows only
 * its header.
 */
public class CalendarView extends View {

	public int year;
	public int month;
	public boolean noData;
	private MainActivity mainActivity;
	private Date today;
	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private int width;
	private float factor;
	private Paint paint;

	public CalendarView(MainActivity mainActivity, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.calendars = calendars;
		this.typeImages = typeImages;
		width = mainActivity.mainContainer.getWidth();
		// Drawing is in units of a 320-wide page. A 1080-pixel container gives factor 3.375, so a
		// 62-unit week row is about 209 pixels. The width is read once here, so the container must
		// already be laid out.
		factor = (float)width / 320f;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.year = year;
		this.month = month;
		this.noData = noData;
		this.today = today;
	}

	/**
	 * Reuses this view for another month. Width, factor and the two maps stay as they were built.
	 */
	public void redraw(int year, int month, boolean noData, Date today) {
		this.year = year;
		this.month = month;
		this.noData = noData;
		this.today = today;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One page wide, and tall enough for six weeks.
		setMeasuredDimension(width, (int)((43f + 62f * 6f) * factor));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14f * factor);
		paint.setColor(mainActivity.color);
		canvas.drawText(String.format(mainActivity.getString(R.string.n年n月), year, month), width / 2f, 38f * factor, paint);
		if(noData) {return;}

		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		// month is 1-based and Calendar's month is 0-based. Setting day 1 together with the month
		// keeps a day such as the 31st from rolling into the next month.
		cal.set(year, month - 1, 1);
		// The first row starts on Sunday, so the 1st sits in the column of its weekday.
		int column = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		for(int i = 0; i < days; i++) {
			cal.set(Calendar.DAY_OF_MONTH, i + 1);
			// Cell index column + i gives x by its remainder and the row by its quotient. With the
			// 1st on a Wednesday (column 3), the 10th is cell 12, which is Friday of row 1. There
			// are at most 6 + 31 = 37 cells, so six rows always suffice.
			drawDay(canvas, paint, cal, (column + i) % 7 * width / 7f, (43f + 62f * ((column + i) / 7)) * factor, width / 7f, factor, today, calendars, typeImages, mainActivity.color);
		}
	}

	/**
	 * Draws one 62-unit day cell at (x, y): the date (today on a tinted circle), then the icons of
	 * the day's types from calendars["yyyyMM"]["<day>"] in a near-square grid. Types without an
	 * icon in typeImages are left out.
	 */
	static void drawDay(Canvas canvas, Paint paint, Calendar cal, float x, float y, float cellWidth, float factor, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, int color) {
		// Today is matched by year and day of year, so the time of day in today doesn't matter.
		Calendar now = Calendar.getInstance();
		now.setTime(today);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		float cx = x + cellWidth / 2f;

		paint.setColor(Color.rgb(230, 230, 230));
		// The separator is drawn 1 pixel above the cell's bottom, so it stays inside the cell.
		canvas.drawLine(x, y + 62f * factor - 1f, x + cellWidth, y + 62f * factor - 1f, paint);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12f * factor);
		if(cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			paint.setColor(color);
			canvas.drawCircle(cx, y + 12f * factor, 10f * factor, paint);
			paint.setColor(Color.WHITE);
		} else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			paint.setColor(Color.rgb(224, 48, 42));
		} else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			paint.setColor(Color.rgb(48, 96, 200));
		} else {
			paint.setColor(Color.rgb(51, 51, 51));
		}
		// The 1st reads "M/1", which marks a month change inside a week row.
		canvas.drawText(day == 1 ? (cal.get(Calendar.MONTH) + 1) + "/1" : "" + day, cx, y + 16f * factor, paint);

		// Month keys are the year and the zero-padded month, six digits. Day keys are the day
		// number without padding, e.g. "5".
		HashMap<String, String> dateDictionary = (HashMap<String, String>)calendars.get(String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1));
		if(dateDictionary == null || dateDictionary.get("" + day) == null) {return;}
		ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
		String[] types = dateDictionary.get("" + day).split(",");
		for(int i = 0; i < types.length; i++) {
			// Type IDs without an icon are dropped. A repeated ID draws its icon twice.
			if(typeImages.get(types[i]) != null) {
				icons.add((Bitmap)typeImages.get(types[i]));
			}
		}
		if(icons.size() == 0) {return;}

		// The icons share a 40 x 36 area under the date with 2-unit gaps, at most 28 units each.
		int columns = (int)Math.ceil(Math.sqrt(icons.size()));
		int rows = (int)Math.ceil((float)icons.size() / columns);
		float size = Math.min(28f, Math.min((40f - 2f * (columns - 1)) / columns, (36f - 2f * (rows - 1)) / rows));
		// Centers the grid under the date. It starts 24 units below the cell top and is centered
		// in the 36-unit area, so a single 28-unit icon starts at 28 units.
		float left = cx - (columns * size + 2f * (columns - 1)) * factor / 2f;
		float top = y + (24f + (36f - rows * size - 2f * (rows - 1)) / 2f) * factor;
		for(int i = 0; i < icons.size(); i++) {
			float ix = left + (i % columns) * (size + 2f) * factor;
			float iy = top + (i / columns) * (size + 2f) * factor;
			// A null source rectangle scales the whole bitmap into the square.
			canvas.drawBitmap(icons.get(i), null, new RectF(ix, iy, ix + size * factor, iy + size * factor), paint);
		}
	}
}
