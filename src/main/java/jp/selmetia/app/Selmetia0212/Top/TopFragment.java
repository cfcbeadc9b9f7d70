/*
 * Builds and runs a home screen that shows a headline, an unread badge, an optional ad, and the
 * item types scheduled for each of the next seven days, with a week strip and a month calendar
 * revealed by scrolling a cover upward. onCreateView scales every view from a 320-unit design
 * width, then loads plist data for ads, types, calendars, news and menu. The host must then call
 * initialize(), which builds the three-page week and month pagers and wires the touch handling.
 * Invisible touch scroll views receive the drags, and their callbacks mirror the scroll into the
 * visible pagers and rotate three reused page views. The methods share the fields today,
 * calendars, months/calendarIndex, the scrollingFlg/fling gesture state and the locked tap
 * debounce.
 */
package jp.selmetia.app.Selmetia0212.Top;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0212.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0212.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0212.UI.ScrollView2;
import jp.selmetia.app.Selmetia0212.Util.ItemCondition;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The fragment is its own gesture, scroll and touch listener, so a single GestureDetector and the
 * scroll callbacks can share the gesture-state fields directly.
 */
public class TopFragment extends Fragment implements GestureDetector.OnGestureListener, HorizontalScrollView2.HorizontalScrollViewListener, ScrollView2.ScrollViewListener, View.OnTouchListener {
	/**
	 * Set in onAttach, which runs before onCreateView; sizes, files, bitmaps, logging and
	 * navigation all go through it.
	 */
	private MainActivity mainActivity;
	private ProgressBar loading;
	/**
	 * Pixel sizes of the host container, plus the top area: 384 design units scaled, e.g. 1296 px
	 * when factor is 3.375.
	 */
	private int width, height, topAreaHeight;
	/**
	 * Captured once in loadCalendars. Every day label, week offset and month key is computed
	 * relative to this moment, so it does not advance while the view exists.
	 */
	public Date today;
	private HashMap<String, String> fileNames;
	/**
	 * Type records whose "legend" value is "1". They fill the legend list and also act as the
	 * whitelist of types that get an icon and a link in the day rows.
	 */
	private ArrayList<Object> legendArray;
	/**
	 * News filtered by area and sorted newest first; element 0 is the headline that toTopNews
	 * opens.
	 */
	private ArrayList<Object> itemArray;
	/**
	 * Year and 1-based month of today, set by initializeCalendars; they stay 0 until then.
	 */
	private int yearNow = 0, monthNow = 0;
	/**
	 * Scale from the 320-unit design width to pixels; sizes and margins read from the layout XML
	 * are multiplied by it.
	 */
	private float factor;
	/**
	 * Tap debounce. Taps that open a screen set it; setLock clears it after 500 ms, and
	 * onCreateView clears it when it finishes.
	 */
	private boolean locked;
	private FrameLayout topView, toolbar, coverView;
	private ScrollView2 coverScrollView;
	private ScrollView recentDaysScrollView;
	private LinearLayout recentDaysContent;
	/**
	 * Number of pixels (86 design units) by which the cover's scroll range falls short of the full
	 * cover height.
	 */
	private int coverScrollOffsetY;
	/**
	 * Top margin of the month calendar while the cover is closed, chosen so that the row of the
	 * displayed week lines up; onScrollChanged shrinks it toward 0 as the cover opens.
	 */
	private int calendarScopeOffsetY = 0;
	private View coverScrollViewSpace;
	private HorizontalScrollView calendarScrollView, weekScrollView;
	private FrameLayout calendarsView, legendView;
	private HorizontalScrollView2 touchWeekScrollView;
	private HorizontalScrollView2 touchCalendarScrollView;
	private ImageButton adButton;
	private LinearLayout calendarScrollViewContent, weekScrollViewContent, arrowsView;
	/**
	 * Top margin of the week strip while the cover is closed; onScrollChanged interpolates away
	 * from it.
	 */
	private int weekScrollViewOffsetY;
	/**
	 * calendars maps "yyyyMM" keys to that month's day dictionary, or to null when the month has
	 * no data. typeImages maps a typeID to its Bitmap, with "0" as the fallback image.
	 */
	private HashMap<String, Object> calendars, typeImages;
	/**
	 * In these four lists, index i belongs to the row for today plus i days.
	 */
	private ArrayList<FrameLayout> daysTypesView;
	private ArrayList<TextView> daysLabel0;
	private ArrayList<TextView> daysLabel;
	private ArrayList<WebView> daysTypesWebView;
	private boolean isSmallDisplay;
	private TextView weekLabel;
	private ImageView newImageView;
	/**
	 * Sorted keys of calendars; calendarIndex points at the month shown on the centre calendar
	 * page.
	 */
	Object[] months;
	private GestureDetector gestureDetector;
	private HashMap<String, String> ad;
	private boolean hasAd;
	/**
	 * Three reused pages per pager: 0 is the previous period, 1 is the one shown, 2 is the next.
	 * Paging rotates them and redraws only the page that changes.
	 */
	private CalendarView calendarView0, calendarView1, calendarView2;
	private WeekView weekView0, weekView1, weekView2;
    private FrameLayout touchView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// レイアウトファイルをインフレートする。
		View view = inflater.inflate(R.layout.fragment_top, container, false);
        // Reads the container's current size, so the container must already be measured when this
        // view is created.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Example: a 1080 px wide container gives factor 3.375, so a 62-unit row becomes about 209
        // px.
        factor = (float)width / 320f;

		topAreaHeight = (int)(384f * factor);

		loading = mainActivity.loading;

        topView = (FrameLayout)view.findViewById(R.id.top_view);
        // Kept hidden until initializeCalendars fades it in after the calendar pages are laid out.
        topView.setVisibility(View.INVISIBLE);

        // レイアウト
        toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        coverScrollView = (ScrollView2)view.findViewById(R.id.cover_scroll_view);
        recentDaysScrollView = (ScrollView)view.findViewById(R.id.recent_days_scroll_view);
        recentDaysScrollView.setVisibility(View.INVISIBLE);
        recentDaysContent = (LinearLayout)view.findViewById(R.id.recent_days_content);
        coverScrollViewSpace = view.findViewById(R.id.cover_scroll_view_space);
        LinearLayout touchCalendarContent = (LinearLayout)view.findViewById(R.id.touch_calendar_scroll_view_content);
        LinearLayout touchWeekContent = (LinearLayout)view.findViewById(R.id.touch_week_scroll_view_content);
        touchView = (FrameLayout)view.findViewById(R.id.touch_view);
        coverView = (FrameLayout)view.findViewById(R.id.cover_view);
        calendarsView = (FrameLayout)view.findViewById(R.id.calendars_view);
        calendarScrollView = (HorizontalScrollView)view.findViewById(R.id.calendar_scroll_view);
        touchCalendarScrollView = (HorizontalScrollView2)view.findViewById(R.id.touch_calendar_scroll_view);
        weekScrollView = (HorizontalScrollView)view.findViewById(R.id.week_scroll_view);
        weekScrollViewContent = (LinearLayout)view.findViewById(R.id.week_scroll_view_content);
        touchWeekScrollView = (HorizontalScrollView2)view.findViewById(R.id.touch_week_scroll_view);
        calendarScrollViewContent = (LinearLayout)view.findViewById(R.id.calendar_scroll_view_content);
        FrameLayout clippedCoverView = (FrameLayout)view.findViewById(R.id.clipped_cover_image_view);
        ImageView coverImageImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        ImageView weekBgImageView = (ImageView)view.findViewById(R.id.week_bg_image_view);
        ImageView arrowImageView = (ImageView)view.findViewById(R.id.arrow_image_view);
        legendView = (FrameLayout)view.findViewById(R.id.legend_view);
        ImageView topNewsImageView = (ImageView)view.findViewById(R.id.top_news_image_view);
        newImageView = (ImageView)view.findViewById(R.id.new_image_view);
        TextView topNewsLabel = (TextView)view.findViewById(R.id.top_news_label);

        // リサイズ
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height*factor)));
        // 86 * 3.375 = 290.25, which truncates to 290 px at the example factor.
        coverScrollOffsetY = (int)(86.0f * factor);


        adButton = (ImageButton)view.findViewById(R.id.ad_button);
        hasAd = false;
        fileNames = mainActivity.fileNames;
        // When the ad file is missing, hasAd stays false and the button is hidden below, which
        // also returns its height to the recent-days list.
        try {
            // 広告
            ArrayList<Object> ads = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:ad")));
            hasAd = ads.size() > 0;
            if (hasAd) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                // The ad shown is chosen round-robin. The index used now is read, and the next one
                // is saved right away. For example, with 3 ads and a stored 2, ad 2 is shown and 0
                // is saved; a stored index past a shrunk list wraps round.
                int n = prefs.getInt("adNumber", 0) % ads.size();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("adNumber", (n + 1) % ads.size());
                editor.commit();

                ad = (HashMap<String, String>) ads.get(n);
                // The ad image is looked up by a key built from the record's adID.
                adButton.setImageBitmap(mainActivity.decodeFile("image:ad" + ad.get("adID")));

                adButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps during the 500 ms lock, so a quick double tap starts only
                        // one viewer intent.
                        if (locked == true) {
                            return;
                        }
                        setLock();

                        mainActivity.log("ad" + ad.get("adID"));
                        String url = ad.get("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
        } catch (FileNotFoundException e) {
            ;
        } catch(NullPointerException e) {
            ; // plistパースエラーの場合
        }
        // GONE rather than INVISIBLE, so the hidden button takes no space in the bottom-anchored
        // layout.
        adButton.setVisibility(hasAd ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)adButton.getLayoutParams().height*factor));
        adLayoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
        adButton.setLayoutParams(adLayoutParams);

        // 大きさ
        int coverScrollViewHeight = topAreaHeight - toolbar.getLayoutParams().height;
        coverScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverScrollViewHeight));

        // The recent-days list fills what is left below the cover and toolbar, minus the ad when
        // present. Example: height 1800, cover 1100, toolbar 150 and ad 200 give 350 px.
        FrameLayout.LayoutParams recentDaysLayoutParams = new FrameLayout.LayoutParams(
                width
                , height
                    - coverScrollView.getLayoutParams().height
                    - toolbar.getLayoutParams().height
                    - (hasAd ? adButton.getLayoutParams().height : 0)
        );
        recentDaysLayoutParams.gravity = Gravity.TOP;
        // A top margin equal to cover plus toolbar places the list directly under them;
        // onScrollChanged later grows this margin to slide the list away.
        recentDaysLayoutParams.setMargins(0, coverScrollView.getLayoutParams().height+toolbar.getLayoutParams().height, 0, 0);
        recentDaysScrollView.setLayoutParams(recentDaysLayoutParams);

        FrameLayout.LayoutParams recentDaysContentLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)recentDaysContent.getLayoutParams().height*factor));
        recentDaysContent.setLayoutParams(recentDaysContentLayoutParams);

        Log.e("hoge", "height:" + recentDaysContent.getLayoutParams().height);

        // The spacer is 2 × cover height − offset tall, so the cover can scroll by cover − offset.
        // Example: a 1100 px cover with offset 290 gives a 1910 px spacer and an 810 px range
        // (scrH in the paging code).
        coverScrollViewSpace.setLayoutParams(new FrameLayout.LayoutParams(width, coverScrollView.getLayoutParams().height*2-coverScrollOffsetY));

		// The invisible touch calendar gets an empty child three widths wide, matching the three
		// calendar pages, so that it has the same horizontal range to scroll.
		touchCalendarContent.setLayoutParams(new FrameLayout.LayoutParams(width*3, coverScrollView.getLayoutParams().height));
		LinearLayout.LayoutParams calendarViewLayoutParams = new LinearLayout.LayoutParams(width*3, coverScrollView.getLayoutParams().height);
		View vCalendar = new View(mainActivity);
		vCalendar.setLayoutParams(calendarViewLayoutParams);
		touchCalendarContent.addView(vCalendar);
		// It stays hidden until setTouch shows it once the cover is fully open.
		touchCalendarScrollView.setVisibility(View.INVISIBLE);
		scrollingFlg = 0;

		// Same three-width proxy for the week strip, so the touch and visible week scrolls share x
		// coordinates.
		touchWeekContent.setLayoutParams(new FrameLayout.LayoutParams(width*3, touchWeekScrollView.getLayoutParams().height));
		LinearLayout.LayoutParams weekViewLayoutParams = new LinearLayout.LayoutParams(width*3, touchWeekScrollView.getLayoutParams().height);
		View vWeek = new View(mainActivity);
		vWeek.setLayoutParams(weekViewLayoutParams);
		touchWeekContent.addView(vWeek);
		
		FrameLayout.LayoutParams coverViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)coverView.getLayoutParams().height*factor));
		coverViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The cover view is anchored to the bottom of the cover scroll area by giving it a top
		// margin equal to the area height minus its own height.
		coverViewLayoutParams.setMargins(0, coverScrollView.getLayoutParams().height-coverViewLayoutParams.height, 0, 0);
		coverView.setLayoutParams(coverViewLayoutParams);

		FrameLayout.LayoutParams touchWeekScrollViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)touchWeekScrollView.getLayoutParams().height*factor));
		touchWeekScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The touch week strip sits on the bottom edge of coverView, over the visible week strip.
		touchWeekScrollViewLayoutParams.setMargins(0, coverView.getLayoutParams().height-touchWeekScrollViewLayoutParams.height, 0, 0);
		touchWeekScrollView.setLayoutParams(touchWeekScrollViewLayoutParams);
		
		// Compares the room left below the toolbar and the scaled top margin with the scaled
		// design height. It takes the room when that is larger and the unscaled design height
		// otherwise, then multiplies the chosen value by factor.
		FrameLayout.LayoutParams calendarsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)(((topAreaHeight - (toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin*factor) > calendarsView.getLayoutParams().height*factor ? topAreaHeight - (toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin*factor) : calendarsView.getLayoutParams().height) * factor)));
		calendarsViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		calendarsViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin*factor), 0, 0);
		calendarsView.setLayoutParams(calendarsViewLayoutParams);
		
		weekScrollView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)((float)weekScrollView.getLayoutParams().height*factor)));
		clippedCoverView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)((float)clippedCoverView.getLayoutParams().height*factor)));
		coverImageImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)((float)coverImageImageView.getLayoutParams().height*factor)));
		FrameLayout.LayoutParams weekBgImageViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)weekBgImageView.getLayoutParams().height*factor));
		weekBgImageViewLayoutParams.gravity = Gravity.LEFT|Gravity.TOP;
		weekBgImageViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)weekBgImageView.getLayoutParams()).topMargin*factor), 0, 0);
		weekBgImageView.setLayoutParams(weekBgImageViewLayoutParams);
		
		FrameLayout.LayoutParams arrowImageViewLayoutParams = new FrameLayout.LayoutParams((int)((float)arrowImageView.getLayoutParams().width*factor), (int)((float)arrowImageView.getLayoutParams().height*factor));
		arrowImageViewLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		arrowImageViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)arrowImageView.getLayoutParams()).topMargin*factor), 0, 0);
		arrowImageView.setLayoutParams(arrowImageViewLayoutParams);
		
		// Scales the seven weekday heading labels in size, margins and font.
		int[] tags = {R.id.week_day_label1, R.id.week_day_label2, R.id.week_day_label3, R.id.week_day_label4, R.id.week_day_label5, R.id.week_day_label6, R.id.week_day_label7};
		for (int i = 0; i < tags.length; i = i + 1) {
			TextView tv = (TextView)view.findViewById(tags[i]);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)((float)tv.getLayoutParams().width*factor), (int)((float)tv.getLayoutParams().height*factor));
			layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			layoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).topMargin*factor), 0, 0);
			tv.setLayoutParams(layoutParams);
			// getTextSize returns pixels, so multiplying by factor and setting the result in
			// COMPLEX_UNIT_PX keeps the design proportion.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()*factor);
		}

		weekLabel = (TextView)view.findViewById(R.id.week_label);
		FrameLayout.LayoutParams weekLabelLayoutParams = new FrameLayout.LayoutParams((int)((float)weekLabel.getLayoutParams().width*factor), (int)((float)weekLabel.getLayoutParams().height*factor));
		weekLabelLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		weekLabelLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).topMargin*factor), 0, 0);
		weekLabel.setLayoutParams(weekLabelLayoutParams);
        weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekLabel.getTextSize()*factor);
		
		arrowsView = (LinearLayout)view.findViewById(R.id.arrows_view);
		FrameLayout.LayoutParams arrowsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)arrowsView.getLayoutParams().height * factor));
		arrowsViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The arrows start at the touch week strip's position inside the cover; onScrollChanged
		// moves them down by the opened fraction.
		arrowsViewLayoutParams.setMargins(0, (((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin), 0, 0);
		arrowsView.setLayoutParams(arrowsViewLayoutParams);

		LinearLayout toTopNewsView = (LinearLayout)view.findViewById(R.id.to_top_news_view);
		FrameLayout.LayoutParams toTopNewsViewLayoutParams = new FrameLayout.LayoutParams(width, (int)((float)toTopNewsView.getLayoutParams().height * factor));
		toTopNewsViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		toTopNewsViewLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)toTopNewsView.getLayoutParams()).topMargin*factor), 0, 0);
		toTopNewsView.setLayoutParams(toTopNewsViewLayoutParams);

		// Tapping the headline area opens the newest filtered article through toTopNews.
		toTopNewsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toTopNews();
			}
		});

        FrameLayout.LayoutParams newImageViewLayoutParams = new FrameLayout.LayoutParams((int)(newImageView.getLayoutParams().width * factor), (int)(newImageView.getLayoutParams().height * factor));
		newImageViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		newImageViewLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).topMargin*factor), 0, 0);
		newImageView.setLayoutParams(newImageViewLayoutParams);
        topNewsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, topNewsLabel.getTextSize()*factor);
		
		// These four lists are filled in parallel, one entry per day row, and read by index in
		// initializeCalendars.
		daysLabel0 = new ArrayList<TextView>();
		daysLabel = new ArrayList<TextView>();
		daysTypesView = new ArrayList<FrameLayout>();
		daysTypesWebView = new ArrayList<WebView>();
		Resources resource = getResources();
		for (int i = 0; i < 7; i=i+1) {
			// IDs are resolved by name ("day0_view" … "day6_types_webview"), so the layout must
			// define every one of the 28 IDs; a missing one resolves to 0 and findViewById returns
			// null.
			int layoutID = resource.getIdentifier("day"+i+"_view", "id", mainActivity.getPackageName());
			LinearLayout layout = (LinearLayout) view.findViewById(layoutID);
			
			layoutID = resource.getIdentifier("day"+i+"_label0", "id", mainActivity.getPackageName());
			TextView label0 = (TextView)view.findViewById(layoutID);
			daysLabel0.add(label0);
			
			layoutID = resource.getIdentifier("day"+i+"_label", "id", mainActivity.getPackageName());
			TextView tv = (TextView)view.findViewById(layoutID);
			daysLabel.add(tv);
			
			layoutID = resource.getIdentifier("day"+i+"_types_view", "id", mainActivity.getPackageName());
            FrameLayout eachDayTypesView = (FrameLayout)view.findViewById(layoutID);
			daysTypesView.add(eachDayTypesView);

			layoutID = resource.getIdentifier("day"+i+"_types_webview", "id", mainActivity.getPackageName());
			WebView eachDayTypesWebView = (WebView)view.findViewById(layoutID);
			daysTypesWebView.add(eachDayTypesWebView);

			// Each day row keeps its design height scaled, is stretched to the full width and
			// anchored at the bottom.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, (int)((float)layout.getLayoutParams().height * factor));
			layoutParams.gravity = Gravity.BOTTOM;
			layout.setLayoutParams(layoutParams);

			// Reuses the label's existing params object and scales its margins in place before
			// setting it back.
			FrameLayout.LayoutParams labelLayoutParams = (FrameLayout.LayoutParams)tv.getLayoutParams();
			labelLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			labelLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).topMargin*factor), 0, 0);
            tv.setLayoutParams(labelLayoutParams);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * factor);

			labelLayoutParams = (FrameLayout.LayoutParams)label0.getLayoutParams();
			labelLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			labelLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)label0.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)label0.getLayoutParams()).topMargin*factor), 0, 0);
			label0.setLayoutParams(labelLayoutParams);
			label0.setTextSize(TypedValue.COMPLEX_UNIT_PX, label0.getTextSize()*factor);
		}
		
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // The toolbar icons are tinted with the app colour; onTouch darkens them while pressed and
        // restores this same tint on release.
        menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)((float)menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)((float)menuButton.getPaddingLeft()*factor), 0, (int)((float)menuButton.getPaddingRight()*factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.showMenu();
			}
		});

		ImageButton newsButton = (ImageButton)view.findViewById(R.id.news_button);
        newsButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams newsButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)newsButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		newsButtonLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		newsButtonLayoutParams.setMargins((int)((float)((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).leftMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).topMargin*factor), 0, 0);
		newsButton.setLayoutParams(newsButtonLayoutParams);
		newsButton.setPadding((int)((float)newsButton.getPaddingLeft()*factor), 0, (int)((float)newsButton.getPaddingRight()*factor), 0);
		newsButton.setOnTouchListener(this);
		newsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the lock is set without setLock's timer, so it stays set until the next
				// onCreateView resets it.
				if(locked == true) {return;}
				locked = true;
				mainActivity.changeMainFragment("news");
			}
		});
		
		ImageButton legendButton = (ImageButton)view.findViewById(R.id.legend_button);
        legendButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams legendButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)legendButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		legendButtonLayoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
		legendButtonLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).topMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).rightMargin*factor), 0);
		legendButton.setLayoutParams(legendButtonLayoutParams);
		legendButton.setPadding((int)((float)legendButton.getPaddingLeft()*factor), 0, (int)((float)legendButton.getPaddingRight()*factor), 0);
		legendButton.setOnTouchListener(this);
		legendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The legend toggle honours the lock but does not set it, so repeated taps simply
				// show and hide the panel.
				if(locked == true) {return;}
				toggleLegend();
			}
		});

		Button closeButton = (Button)view.findViewById( R.id.legend_close_button);
		FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)closeButton.getLayoutParams().width * factor), (int)((float)closeButton.getLayoutParams().height * factor));
		closeButtonLayoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		closeButtonLayoutParams.setMargins(0, 0, 0, (int)((float)((ViewGroup.MarginLayoutParams)closeButton.getLayoutParams()).bottomMargin*factor));
		closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize()*factor);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locked == true) {return;}
				toggleLegend();
			}
		});
		
		ImageButton dictionaryButton = (ImageButton)view.findViewById(R.id.dictionary_button);
        dictionaryButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams dictionaryButtonLayoutParams = new FrameLayout.LayoutParams((int)((float)dictionaryButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
		dictionaryButtonLayoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
		dictionaryButtonLayoutParams.setMargins(0, (int)((float)((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).topMargin*factor), (int)((float)((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).rightMargin*factor), 0);
		dictionaryButton.setLayoutParams(dictionaryButtonLayoutParams);
		dictionaryButton.setPadding((int)((float)dictionaryButton.getPaddingLeft()*factor), 0, (int)((float)dictionaryButton.getPaddingRight()*factor), 0);
		dictionaryButton.setOnTouchListener(this);
		dictionaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locked == true) {return;}
				locked = true;
				mainActivity.changeMainFragment("dictionary");
			}
		});

		isSmallDisplay = toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin + calendarsView.getLayoutParams().height > height-recentDaysScrollView.getLayoutParams().height;
		
		legendArray = new ArrayList<Object>();
		
		// From here on, a missing file or a null parse result skips the rest of the block through
		// the catches below, leaving the remaining images, news and badge unset.
		fileNames = mainActivity.fileNames;
		try{
			dictionaryButton.setVisibility(View.VISIBLE);
			
			// typeImages
			typeImages = new HashMap<String, Object>();

			mainActivity.log("homeGarbage");
			
			ArrayList<Object> types = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:type")));
			// The fallback image under "0" is loaded first so that legend cells and day icons
			// always have something to draw for an unknown type.
			typeImages.put("0", mainActivity.decodeFile("image:type0"));
			for(int i = 0; i < types.size(); i++) {
				// The null check runs first, so records without a "legend" key are skipped rather
				// than compared.
				if(((HashMap<String, Object>)types.get(i)).get("legend") != null && ((String)(((HashMap<String, Object>)types.get(i)).get("legend"))).equals("1")) {
					legendArray.add(types.get(i));
					String thisID = (String)(((HashMap<String, Object>)types.get(i)).get("typeID"));
					typeImages.put(thisID,mainActivity.decodeFile("image:type"+thisID));
				}
			}
				FrameLayout v = ((FrameLayout)view.findViewById(R.id.legend_background_view));
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)v.getLayoutParams();
				// Scales the legend panel's margins in place, keeping the same params object.
				p.setMargins((int)(p.leftMargin*factor), (int)(p.topMargin*factor), (int)(p.rightMargin*factor), (int)(p.bottomMargin*factor));
				v.setLayoutParams(p);

				ListView lv = (ListView)view.findViewById(R.id.legend_list_view);
				FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams)lv.getLayoutParams();
				p2.setMargins((int)(p2.leftMargin*factor), (int)(p2.topMargin*factor), (int)(p2.rightMargin*factor), (int)(p2.bottomMargin*factor));
				lv.setLayoutParams(p2);
				// The resource ID 0 is never inflated because getView is overridden; isEnabled
				// returning false makes every row non-clickable.
				lv.setAdapter(new ArrayAdapter<Object>(mainActivity, 0 , legendArray) {
					@Override
					public boolean isEnabled(int position) {
						return false; 
					}
					@Override
					public View getView(int position, View view, ViewGroup parent) {
						// Only freshly inflated cells have their text size scaled. A recycled cell
						// already carries the scaled size and would be scaled again on each reuse.
						if(view==null) {
							view = mainActivity.getLayoutInflater().inflate(R.layout.type_cell, null);
							int cellWidth = (int)(240.0f * factor);
							int cellHeight = (int)(36.0f * factor);
							view.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
							TextView label = (TextView)view.findViewById(R.id.type_label);
							label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize()*factor);
						}
						HashMap<String, String> item = (HashMap<String, String>)this.getItem(position);
						ImageView iconView = (ImageView)view.findViewById(R.id.icon_view);
						String thisID = item.get("typeID");
						// A typeID with no decoded image falls back to the "0" image.
						iconView.setImageBitmap((Bitmap)(typeImages.containsKey(thisID) ? typeImages.get(thisID) : typeImages.get("0")));
						((TextView)view.findViewById(R.id.type_label)).setText(item.get("name"));
						return view;
					}
				});
			
			// loadCalendars() must run before the calendars are built, because it sets today and
			// fills calendars for the chosen area.
			loadCalendars();
			
			// Notifies the host after the calendar data is in place, before the images and news
			// are loaded.
			mainActivity.onFragmentChanged();
			
			coverImageImageView.setImageBitmap(mainActivity.decodeFile("image:cover3"));
			arrowImageView.setImageBitmap(mainActivity.decodeFile("image:arrow"));
			menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
			legendButton.setImageBitmap(mainActivity.decodeFile("icon:legend@2x"));
			dictionaryButton.setImageBitmap(mainActivity.decodeFile("icon:dictionary@2x"));
			newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
			newImageView.setImageBitmap(mainActivity.decodeFile("image:new"));
			weekBgImageView.setImageBitmap(mainActivity.decodeFile("image:week_bg"));
			topNewsImageView.setImageBitmap(mainActivity.decodeFile("image:top_news"));
 			// news リアルタイムヘッドライン
			ArrayList<Object> newsItems = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));

			itemArray = new ArrayList<Object>();
			ItemCondition ic = new ItemCondition(mainActivity);
			for(int i = 0; i < newsItems.size(); i++) {
				// 対象地域別フィルタ
				if(ic.checkAttribute(((HashMap<String, String>)(newsItems.get(i))).get("area"), ((HashMap<String, String>)(newsItems.get(i))).get("date3"))) {

					itemArray.add(newsItems.get(i));	
				}
			}

			ArrayList<Object> menuItems = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// 記事並び替え
			final HashMap<String, Integer> order = new HashMap<String, Integer>();
			// Maps a category to its menu position. "" maps to -1 and "0" to 0. A menu code such
			// as "7/" at index 3 stores "7" → 3, and a later duplicate code overwrites the earlier
			// position.
			order.put("", -1);
			order.put("0", 0);
			for(int i = 0; i < menuItems.size(); i = i + 1) {
				Matcher m;

				// pick up カテゴリ
				Pattern pattern = Pattern.compile("^([0-9]+)/$");
				m = pattern.matcher(((HashMap<String, String>)(menuItems.get(i))).get("code"));

				if (m.find()) {
					order.put(m.group(1), i);
				}
			}
			
			// Sorts newest first by date string, then by menu position of the category, then by
			// itemID in descending order. Example: same date, categories at positions 1 and 4 put
			// the position-1 item first.
			Collections.sort(itemArray, new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					// A missing date becomes "", which sorts after every non-empty date because
					// the comparison is descending.
					String   aDate = (((HashMap<String, String>)a).get("date") != null) ? (((HashMap<String, String>)a).get("date")) : "";
					String   bDate = (((HashMap<String, String>)b).get("date") != null) ? (((HashMap<String, String>)b).get("date")) : "";
					if (bDate.compareTo(aDate) != 0) {
						return (bDate.compareTo(aDate));

					} else { // 日付の時刻以下が同じだったらカテゴリのindex順。さらに同じだったらID。
						// The category order is used only when both categories are non-empty, both
						// are in the order map and their positions differ; otherwise it falls
						// through to the itemID comparison.
						if(((HashMap<String,String>)a).get("category") != null && !((HashMap<String,String>)a).get("category").equals("") && ((HashMap<String,String>)b).get("category") != null && !((HashMap<String,String>)b).get("category").equals("") && order.get(((HashMap<String,String>)a).get("category")) != null && order.get(((HashMap<String,String>)b).get("category")) != null && order.get(((HashMap<String,String>)a).get("category")).compareTo(order.get(((HashMap<String,String>)b).get("category"))) != 0) {
							return (order.get(((HashMap<String,String>)a).get("category")).compareTo(order.get(((HashMap<String,String>)b).get("category"))));
						} else {
							// itemIDs are compared as strings in descending order, so "9" comes
							// before "10" because '9' > '1'.
							return ((HashMap<String,String>)b).get("itemID").compareTo(((HashMap<String,String>)a).get("itemID"));
						}
					}
				}
			});

			if(itemArray.size() > 0) {
				// The headline is the first sorted item; long subjects are cut with an ellipsis at
				// the end.
				topNewsLabel.setText(((HashMap<String, String>) itemArray.get(0)).get("subject"));
				topNewsLabel.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				topNewsLabel.setText(getString(R.string.ニュースがありません));
			}

			// Decides the unread badge from the same filtered news and the read list.
			setNew();
			
		}catch(FileNotFoundException e) {
			
		} catch (NullPointerException e) {

		}

		
		// Any lock left from an earlier view is released once the view is built.
		locked = false;
		return view;
	}
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
	    // Open transitions slide in from the right and out to the left; close transitions do the
	    // reverse. Any other transit uses the default.
	    if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
	        if(enter) {
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
	        }else{
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
	        }
	    }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
	        if(enter) {
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
	        }else{
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
	        }
	    }
	    return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	private void loadCalendars() {
		
		// Fixes today, which every later date computation in this fragment starts from.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.setTimeZone(TimeZone.getDefault());
		today = cal.getTime();

		try {
			// areaID
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			ArrayList<Object> areas = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));
			// areaID stays null unless the stored preference matches an area in the list. With
			// null, no areaArray entry equals it, so calendars stays empty and every month shows
			// no data.
			String areaID = null;
			for(int i = 0; i < areas.size(); i=i+1) {
				if(((HashMap<String, String>)areas.get(i)).get("areaID").equals(prefs.getString("areaID",""))) {
					areaID = prefs.getString("areaID","");
					break;
				}
			}
			
			// Rebuilt on each call, so entries from an earlier area do not linger.
			calendars = new HashMap<String, Object>();
			
			ArrayList<Object> calendarsLocal = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:calendar")));
			for(int i = 0; i < calendarsLocal.size(); i=i+1) {
				HashMap<String, Object> hash = (HashMap<String, Object>)calendarsLocal.get(i);
				
				String yearMonth = (String)hash.get("yearMonth");
				ArrayList<Object> areaArray = (ArrayList<Object>)hash.get("areaArray");
				
				for(int j = 0; j < areaArray.size(); j=j+1) {
					
					// Only the first entry matching the area in each month is used; the inner loop
					// breaks there.
					if(((HashMap<String, Object>)(areaArray.get(j))).get("areaID").equals(areaID)) {
						
						// The day dictionary maps unpadded day-of-month strings ("1" to "31") to
						// comma-separated typeIDs, as initializeCalendars reads it.
						calendars.put(yearMonth, ((HashMap<String, Object>)(areaArray.get(j))).get("dateDictionary"));
						
						break;
					}
				}
			}
			
			
		} catch (FileNotFoundException e) {
			
		}
	}
	
	/**
	 * Must run after onCreateView has loaded calendars and types. initializeWeeks comes first
	 * because it sets calendarScopeOffsetY, which initializeCalendars uses for the calendar's
	 * margin.
	 */
	public void initialize() {
		initializeWeeks();
		initializeCalendars();
		setPager();
		setTouch();
		
		// An itemID other than "0" is a pending article request for this screen.
		if(!mainActivity.itemID.equals("0")) {
			Handler h = new Handler();
			// A zero delay still defers the call to a later message on the main thread, after the
			// current setup work.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					toNews(mainActivity.itemID);
					// Resetting to "0" keeps the article from reopening on the next initialize.
					mainActivity.itemID = "0";
				}
			}, 0);
		}
	}
	
	private void initializeWeeks() {
		// The closed-cover week position is the cover height minus 62 design units minus the
		// calendar's top margin.
		weekScrollViewOffsetY = (int)(coverScrollView.getLayoutParams().height - 62.0f * factor - ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin);
		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		weekScrollViewLayoutParams.setMargins(0, weekScrollViewOffsetY, 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		
		// Week 0 is the current week: its label is set and the calendar scope is aligned to
		// today's row.
		setWeekLabelText(0);
		setCalendarScopeOffset(0);
		
		// The centre of the three pages starts at x = width; the visible strip and its touch proxy
		// must share x.
		weekScrollView.scrollTo(width, 0);
		touchWeekScrollView.scrollTo(width, 0);
		
		// Nulling the three views makes setWeeks create new pages instead of redrawing old ones.
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;

		setWeeks(0);

		weekScrollViewContent.removeAllViews();
		weekScrollViewContent.addView(weekView0);
		weekScrollViewContent.addView(weekView1);
		weekScrollViewContent.addView(weekView2);
		// The scroll is repeated in a posted Runnable so it applies after the newly added pages
		// are laid out.
		weekScrollView.post(new Runnable() {
			@Override
			public void run() {
				weekScrollView.scrollTo(width, 0);
				touchWeekScrollView.scrollTo(width, 0);
			}
		});
	}
	
	/**
	 * Moves to a day of the target week and, when that day is in today's month, sets
	 * calendarScopeOffsetY from its week-of-month row.
	 */
	private void setCalendarScopeOffset(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		// This local shadows the today field and holds the weekday number (Sunday 1 … Saturday 7).
		int today = cal.get(Calendar.DAY_OF_WEEK);
        // Forward weeks land on their Sunday and backward weeks on their Saturday. Example for a
        // Wednesday (4): offset 1 gives 7 + (1 − 4) = +4 days, and offset −1 gives −7 + (7 − 4) =
        // −4 days.
        cal.add(Calendar.DATE, offset * 7 + (offset > 0 ? (1 - today) : (offset < 0 ? (7 - today) : 0)));

        // When the target week is outside the current month, the previous calendarScopeOffsetY is
        // kept. Offset 0 always updates it.
        if(offset == 0 || (yearNow == cal.get(Calendar.YEAR) && monthNow == cal.get(Calendar.MONTH) + 1)) {
            int w = cal.get(Calendar.WEEK_OF_MONTH);
            // Example at factor 1 with week row 3: cover height − 43 − 186 px, which shifts the
            // grid up by three 62-unit rows.
            calendarScopeOffsetY = (int)(coverScrollView.getLayoutParams().height - 43.0f * factor - 62.0f * factor * w);
        }
	}
	
	private void initializeCalendars() {
        // Only rebuilds while the cover is closed; with the cover open or moving, the pages are
        // left as they are.
        if(coverScrollView.getScrollY() != 0) {return;}
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(today);
		
		yearNow = cal.get(Calendar.YEAR);
		monthNow = cal.get(Calendar.MONTH) + 1;
		
		// Previous month: (m + 10) % 12 + 1, so January (1) gives 11 % 12 + 1 = 12, with the year
		// lowered by one.
		int year = yearNow - (monthNow == 1 ? 1 : 0);
		int month = ((monthNow + 10) % 12 + 1);
		// Previous, current and next months get a key even without data, so that months includes
		// them and the three pages can be built.
		if(calendars.containsKey(String.format("%04d%02d", year, month)) == false) {
			calendars.put(String.format("%04d%02d", year, month), null);
		}
		if(calendars.containsKey(String.format("%04d%02d", yearNow, monthNow)) == false) {
			calendars.put(String.format("%04d%02d", yearNow, monthNow), null);
		}

		year = yearNow + (monthNow == 12 ? 1 : 0);
		// Next month: m % 12 + 1, so December (12) gives 1, with the year raised by one.
		month = (monthNow % 12 + 1);
		if(calendars.containsKey(String.format("%04d%02d", year, month)) == false) {
			calendars.put(String.format("%04d%02d", year, month), null);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("M/d");
		
		for(int i = 0; i < 7; i=i+1) {
			FrameLayout eachDayTypesView = daysTypesView.get(i);
			WebView eachDayTypesWebView = daysTypesWebView.get(i);
			TextView eachLabel0 = daysLabel0.get(i);
			// Rows 0 to 2 use fixed words; row i from 3 on uses the "n days later" format with i.
			eachLabel0.setText((i == 0 ? mainActivity.getString(R.string.今日) : (i == 1 ? mainActivity.getString(R.string.明日) : (i == 2 ? mainActivity.getString(R.string.明後日) : String.format(mainActivity.getString(R.string.n日後), i)))));
			
			TextView label = daysLabel.get(i);
			// The calendar is reset to today before adding i, since cal is reused across rows.
			cal.setTime(today);
			cal.add(Calendar.DATE, i);
			Date date = cal.getTime();
			label.setText(sdf.format(date));
			
			ArrayList<String> types = new ArrayList<String>();
            String typesString;
			// For a month key holding null or missing, the row keeps only its labels: no icons and
			// no WebView content.
			if(calendars.get(String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) +1)) != null) {
            	typesString = ((HashMap<String, String>)(calendars.get(String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) +1)))).get("" + cal.get(Calendar.DAY_OF_MONTH));
                // A day absent from the dictionary becomes "", which the guard below treats as
                // having no types.
                typesString = (typesString != null ? typesString : "");
            	
                String[] typesArray = typesString.split(",");

            	int mainIconSize = 36; int margin = 1;
            	// icons are laid out in a 60 x 40 area
            	int areaWidth = 60; int areaHeight = 40;

            	// Icons are laid out in a near-square grid in the 60x40 design area with 1-unit
            	// gaps. For example, 5 types give columns = 3 and row = 2. The size is then
            	// min(floor(58/3), floor(39/2)) = 19, unit = 20, and both centring margins are 0.
            	int columns = (int)Math.ceil(Math.sqrt((float)typesArray.length));
            	
            	int size = 0;
            	// Splitting "" gives one empty element, so columns is at least 1; the empty-string
            	// check is what stops an empty day from drawing.
            	if(columns > 0 && !typesString.equals("")) {
            		int row = (int)Math.ceil((float)typesArray.length / (float)columns);
            		size = (int)Math.floor(((float)areaWidth - (float)(margin * (columns-1)))/(float)columns);
            		size = (int)Math.min((float)size, Math.floor(((float)areaHeight-(float)(row-1)*margin)/(float)row));
            		// The size floors to 0 only with more than 30 columns; it is then clamped to 1
            		// unit.
            		if(size == 0){size = 1;}
                	// A single type is drawn at 36 units instead of the computed min(60, 40) = 40.
                	if(typesArray.length == 1) {size = mainIconSize;}
                	float unit = (float)size + margin;
                	
                	// Centres the grid. For one type: unit 37, hMargin (60 − 36) / 2 = 12 and
                	// vMargin (40 − 36) / 2 = 2.
                	int hMargin = (int)(((float)areaWidth - ((float)columns*unit-margin))/2.0f);
                	int vMargin = (int)(((float)areaHeight - ((float)row*unit-margin))/2.0f);
                	
                    int x,y;


                    for(int j=0; j < typesArray.length; j++) {
                        // The cell position comes from j, so a type missing from the legend leaves
                        // an empty slot in the grid.
                        x = (int)((float)(j % columns) * unit + (float)hMargin);
                        y = (int)((float)(j / columns) * unit + (float)vMargin);

                        // Each typeID is looked up in the legend list; only legend types produce
                        // an icon and a link, and the loop stops at the first match.
                        for(int k = 0; k < legendArray.size(); k=k+1) {
                            String legendID = ((HashMap<String, String>)legendArray.get(k)).get("typeID");
                            if(legendID.equals(typesArray[j]) == false) { continue; }

                            // The link target is the bare typeID; the WebView client below turns
                            // the resolved URL back into it.
                            types.add(String.format("<a href=\"%s\">%s</a>", legendID, ((HashMap<String, String>)legendArray.get(k)).get("name")));

                            ImageButton button = new ImageButton(mainActivity);
                            button.setScaleType(ImageView.ScaleType.FIT_XY);
                            button.setImageBitmap((Bitmap)(typeImages.get(typesArray[j])));
                            // Size and position are computed in design units, then scaled to
                            // pixels at this point.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)((float)size*factor), (int)((float)size*factor));
                            layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
                            layoutParams.setMargins((int)((float)x*factor), (int)((float)y*factor), 0, 0);
                            button.setLayoutParams(layoutParams);

                            // Copied into a local so the click listener can capture it.
                            String typeID = typesArray[j];

                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setPadding(0,0,0,0);


                            eachDayTypesView.addView(button);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    toTypeDetail(typeID);
                                }
                            });
                            button.setOnTouchListener (new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                                        ((ImageButton) v).setColorFilter(Color.argb(100, 0, 0, 0));
                                    } else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                                        ((ImageButton)v).setColorFilter(null);
                                    }
                                    // Returning false lets the click still fire after the press
                                    // tint.
                                    return false;
                                }
                            });

                            break;
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    for(int j = 0; j < types.size(); j=j+1) {
                    	// Joins the type links with the Japanese comma "、".
                    	if(j != 0) {buffer.append("、");}
                    	buffer.append(types.get(j));
                    }
                    
                    // An initial scale of 100 × factor makes the page's 230 px body map onto the
                    // design width of the row.
                    eachDayTypesWebView.setInitialScale((int)(100.0f*factor));
                    eachDayTypesWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    // The one-cell table is 40 px high, matching the 40-unit icon area, so the
                    // text sits alongside the icons.
                    String html = String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<style type=\"text/css\">\nbody{width:%dpx;margin:0;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}\ntd{font-size:12px;line-height:18px;}\na:link,a:visited,a:hover,a:active{color:#000;text-decoration:none}\n</style>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n</head>\n<body>\n<table border=\"0\" cellpadding=\"0\" cellpadding=\"0\" height=\"40\"><tr><td>%s</td></tr></table></body></html>"
                            , 230
                            , buffer.toString());

                    // Relative hrefs resolve against dataPath, so a tapped link arrives as
                    // dataPath followed by the typeID.
                    String dataPath = mainActivity.parameters.get("dataPath");
                    eachDayTypesWebView.loadDataWithBaseURL(dataPath, html, "text/html", "UTF-8", null);
                    eachDayTypesWebView.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Removes the base prefix to get the typeID; a URL without the prefix
                            // is passed on unchanged.
                            if(url.indexOf(dataPath) == 0) {
                                url = url.replace(dataPath, "");
                            }

                            toTypeDetail(url);
                            // Returning true stops the WebView from navigating; the tap only opens
                            // the type detail.
                            return true;
                        }
                    });
                }
            }
		}

		// calendar
		String period = new SimpleDateFormat("yyyyMM").format(today);
		
		// Zero-padded four-digit year and two-digit month keys sort in calendar order when sorted
		// as strings.
		months = calendars.keySet().toArray();
		Arrays.sort(months);
		// 1 is the fallback index when the current month is not found among the keys.
		calendarIndex = 1;
		for(int i = 0; i < months.length; i=i+1) {
			if(period.equals(months[i])) {
				calendarIndex = i;
				break;
			}
		}
		
		FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarsView.getLayoutParams().height);
		calendarScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The calendar starts at the closed-cover offset computed by setCalendarScopeOffset.
		calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);
		
		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		
		// Centres the month pager on today's month, with its neighbours on pages 0 and 2.
		setCalendars(yearNow, monthNow);

		calendarScrollViewContent.removeAllViews();
		calendarScrollViewContent.addView(calendarView0);
		calendarScrollViewContent.addView(calendarView1);
		calendarScrollViewContent.addView(calendarView2);
		// A trailing strip one width wide and 1 px high is added, making the content four widths
		// long.
		LinearLayout.LayoutParams calendarViewLayoutParams = new LinearLayout.LayoutParams(width , 1);
		View vCalendar = new View(mainActivity);
		vCalendar.setLayoutParams(calendarViewLayoutParams);
		calendarScrollViewContent.addView(vCalendar);
		calendarScrollView.post(new Runnable() {
			@Override
			public void run() {
				// Only the first build fades the screen in over 500 ms; later rebuilds just
				// recentre the pager.
				if(topView.getVisibility() == View.INVISIBLE) {
					topView.setVisibility(View.VISIBLE);
					AlphaAnimation a = new AlphaAnimation(0, 1);
					a.setDuration(500);
					a.setFillAfter(true);
					topView.startAnimation(a);
					recentDaysScrollView.startAnimation(a);
				}
				calendarScrollView.scrollTo(width,  0);
			}
		});

		touchCalendarScrollView.post(new Runnable() {
			@Override
			public void run() {
				touchCalendarScrollView.scrollTo(width, 0);
			}
		});
	}
	
	/**
	 * Pending snap for the next finger-up: 0 none, 1 open cover, 2 close cover, 3/4 calendar
	 * back/forward, 5/6 week back/forward. onFling sets it and the scroll callbacks reset it.
	 */
	private int fling = 0;
	/**
	 * Runs on finger-up from every touch proxy. It applies the fling chosen by onFling, or rounds
	 * each scroller to its nearest resting point when there was no fling.
	 */
	private void flingScroll() {
		if(fling == 0) { // OFF
			coverPaging();
			calendarPaging();
			weekPaging();
		} else if (fling == 1){ // CALENDAR OPEN
			// Opening scrolls to the end of the cover range, spacer height minus cover height (810
			// px in the spacer example).
			coverScrollView.smoothScrollTo(0, coverScrollViewSpace.getLayoutParams().height-coverScrollView.getLayoutParams().height);
			calendarPaging();
			weekPaging();
		} else if (fling == 2){ // CALENDAR CLOSE
			coverScrollView.smoothScrollTo(0, 0);
			calendarPaging();
			weekPaging();
		} else if (fling == 3){ // CALENDAR BACK
			// floor moves to the page at or before x. Example with width 1080: x = 700 gives page
			// 0, the previous month.
			touchCalendarScrollView.scrollTo((int)Math.floor(touchCalendarScrollView.getScrollX()/(float)width)*width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 4){ // CALENDAR FORWARD
			// ceil moves to the page at or after x. Example: x = 1300 gives page 2 → 2160, the
			// next month.
			touchCalendarScrollView.scrollTo((int)Math.ceil(touchCalendarScrollView.getScrollX()/(float)width)*width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 5){ // WEEK BACK
			touchWeekScrollView.scrollTo((int)Math.floor(touchWeekScrollView.getScrollX()/(float)width)*width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 6){ // WEEK FORWARD
			touchWeekScrollView.scrollTo((int)Math.ceil(touchWeekScrollView.getScrollX()/(float)width)*width, 0);
			coverPaging();
			weekPaging();
		}

	}
	
	private void setPager() {
		gestureDetector = new GestureDetector(mainActivity, this);
		// The visible calendar swallows every touch, so it moves only by mirroring the touch
		// proxy's scroll.
		calendarScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		touchCalendarScrollView.setOnScrollViewListener(this);
		touchCalendarScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each event also goes to the detector so onFling can record a direction; on
				// finger-up the snap runs and the cover may intercept again.
				boolean ret = gestureDetector.onTouchEvent(event);
				if ( event.getAction() == event.ACTION_UP ) {
					flingScroll();
					coverScrollView.requestDisallowInterceptTouchEvent(false);
					return true;
				}
				return ret;
			}
		});
		touchWeekScrollView.setOnScrollViewListener(this);
		touchWeekScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = gestureDetector.onTouchEvent(event);
				if ( event.getAction() == event.ACTION_UP ) {
					flingScroll();
					coverScrollView.requestDisallowInterceptTouchEvent(false);
					return true;
				}
				return ret;
			}
		});
		coverScrollView.setOnScrollViewListener(this);
		// The cover feeds the same detector, so vertical flings on it open or close the calendar.
		coverScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = gestureDetector.onTouchEvent(event);
				if ( event.getAction() == event.ACTION_UP ) {
					flingScroll();
					return true;
				}
				return ret;
			}
		});
		
		// Being clickable makes touchView receive the whole gesture, while returning false still
		// passes each event on.
		touchView.setClickable(true);
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
	}
	
	/**
	 * The same halfway rule as coverPaging but without animation; it is used when the scroll is
	 * within 5 px of an end.
	 */
	private void coverPagingImmediately() {
		int scrH = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		// Example: a range of 810 px has its threshold at 405; at 406 the cover snaps open and at
		// 405 it snaps closed.
		if(coverScrollView.getScrollY() > scrH/2) {
			coverScrollView.scrollTo(0, scrH);
		} else {
			coverScrollView.scrollTo(0, 0);
		}
	}
	
	private void coverPaging() {
		int scrH = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		if(coverScrollView.getScrollY() > scrH/2) {
			coverScrollView.smoothScrollTo(0, scrH);
		} else {
			coverScrollView.smoothScrollTo(0, 0);
		}
	}
	
	private void calendarPaging() {
		// Rounds to the nearest page. Example with width 1080: x = 1700 gives floor(1.574 + 0.5) =
		// 2, so the scroll moves to 2160.
		int page = (int)Math.floor((float)touchCalendarScrollView.getScrollX()/(float)width+0.5f);
		touchCalendarScrollView.scrollTo(page*width, 0);
	}
	
	private void weekPaging() {
		int page = (int)Math.floor((float)touchWeekScrollView.getScrollX()/(float)width+0.5f);
		touchWeekScrollView.scrollTo(page*width, 0);
	}
	
	/**
	 * Records the fling kind only; flingScroll carries it out when the finger lifts. The
	 * thresholds scale with factor, e.g. 337.5 px/s at factor 3.375.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A vertical fling counts only while nothing or only the cover is scrolling, and when the
		// vertical speed is the larger one.
		if( (scrollingFlg == 1 || scrollingFlg == 0) && (Math.abs(velocityY) > 100.0f * factor) && Math.abs(velocityY) > Math.abs(velocityX)) {
			if(velocityY < 0) { // 縦に引っ張った->上に飛んでいく->カレンダー開く
				fling = 1;
			} else { // 縦に引っ張った->下に飛んでいく->カレンダー閉じる
				fling = 2;
			}
		}else if(scrollingFlg != 1 && Math.abs(velocityX) > 100.0f * factor && Math.abs(velocityY) < Math.abs(velocityX)) {
			if(velocityX > 0.0f) { // 引っ張った->飛んでいく->左に向かってスライド
				// A positive x velocity is a rightward fling toward the previous page: 3 while the
				// calendar is scrolling (flag 2), otherwise 5 for the week strip.
				fling = (scrollingFlg == 2 ? 3 : 5);
			} else { // 引っ張った->飛んでいく->右に向かってスライド
				fling = (scrollingFlg == 2 ? 4 : 6);
			}
		}
		// Returning true reports every fling as consumed.
		return true;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
		
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreateView, so mainActivity is available there.
		mainActivity = (MainActivity)activity;
	}

	private int scrollingFlg = 0; // 0: OFF, 1: MAIN, 2: CALENDAR, 3: WEEKS
	@Override
	public void onScrollChanged(ScrollView2 scrollView2, int x, int y, int oldx, int oldy) {
		// Any cover movement marks the main scroll, which blocks horizontal fling kinds in onFling
		// until the flag is reset.
		scrollingFlg = 1;

		float scroll = (float)(coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
		// per runs from 1 (closed, y = 0) to 0 (fully open). Example: a range of 810 at y = 405
		// gives 0.5.
		float per = (scroll - y) / scroll;
		
		// topY is the week strip's margin when per is 0, relative to the calendar scope.
		float topY = coverScrollView.getLayoutParams().height - 83.0f * factor - calendarScopeOffsetY;

		FrameLayout.LayoutParams weekScrollViewLayoutParams = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
		weekScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// Linear blend: at per 0.5 the margin is halfway between weekScrollViewOffsetY and topY.
		weekScrollViewLayoutParams.setMargins(0, (int)((weekScrollViewOffsetY - topY) * per + topY), 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewLayoutParams);
		// A zero-length animation with fill-after sets the strip's opacity to per, fading it out
		// as the cover opens.
		AlphaAnimation a = new AlphaAnimation(per, per);
		a.setDuration(0);
		a.setFillAfter(true);
		weekScrollView.startAnimation(a);

		FrameLayout.LayoutParams calendarScrollViewLayoutParams = (FrameLayout.LayoutParams)calendarScrollView.getLayoutParams();
		calendarScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The calendar margin shrinks from calendarScopeOffsetY to 0 as the cover opens.
		calendarScrollViewLayoutParams.setMargins(0, (int)(per * (float)calendarScopeOffsetY ), 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);

		FrameLayout.LayoutParams arrowsViewLayoutParams = new FrameLayout.LayoutParams(width, arrowsView.getLayoutParams().height);
		arrowsViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		// The arrows slide down by (1 − per) times the distance from the week strip down past the
		// cover.
		arrowsViewLayoutParams.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin + (1.0f - per) * ((float)(coverScrollView.getLayoutParams().height) + 79.0f*factor - (float)((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin)), 0, 0);
		arrowsView.setLayoutParams(arrowsViewLayoutParams);

		// The clamp affects only the list and ad steps below; the three placements above used the
		// unclamped value.
		per = (per > 1.0f ? 1.0f : per);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, recentDaysScrollView.getLayoutParams().height);
        layoutParams.gravity = Gravity.TOP;
        // At per 0 the list is moved down by the full height below toolbar and cover, taking it
        // off screen; at per 1 it stays in place.
        float diffY = (((float)height - (float)toolbar.getLayoutParams().height - (float)coverScrollView.getLayoutParams().height) * (1.0f-per));
		layoutParams.setMargins(0, (int)(coverScrollView.getLayoutParams().height + toolbar.getLayoutParams().height + diffY), 0, 0);
		recentDaysScrollView.setLayoutParams(layoutParams);

        if(hasAd) {
            FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(width, adButton.getLayoutParams().height);
            adLayoutParams.gravity = Gravity.BOTTOM;
            // A negative bottom margin pushes the ad down by the same fraction of the list and ad
            // heights.
            adLayoutParams.setMargins(0, 0, 0, (int)(-(1.0f-per) * (recentDaysScrollView.getLayoutParams().height + (hasAd ? adButton.getLayoutParams().height : 0))));
            adButton.setLayoutParams(adLayoutParams);
        }

		// Fully closed: if the centre calendar still shows today's month, the week strip is made
		// fully opaque again; otherwise the calendar is rebuilt around today.
		if(y == 0) {
			if(yearNow == calendarView1.year && monthNow == calendarView1.month) {
				a = new AlphaAnimation(1, 1);
				a.setDuration(0);
				a.setFillAfter(true);
				weekScrollView.startAnimation(a);
			} else {
			
				initializeCalendars();
				loading.setVisibility(View.INVISIBLE);
			}
			// The touch calendar is recentred and the gesture state cleared for the next drag.
			touchCalendarScrollView.scrollTo(width, 0);
			scrollingFlg = 0;
			fling = 0;
		} else if(y <= 5) {
			coverPagingImmediately();
		} else if(y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) {
			scrollingFlg = 0;
			fling = 0;
			clipCoverView();
		} else if(y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height >= -5) {
			coverPagingImmediately();
		}
		// Visibility is updated on every scroll step, so the touch proxies are active only at the
		// two ends.
		setTouch();
	}
	
	/**
	 * Closed: the touch week proxy is active and the month calendar hidden. Fully open: the touch
	 * calendar is active and the week pages hidden. In between, both touch proxies are hidden.
	 */
	private void setTouch() {
		weekScrollViewContent.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.INVISIBLE : View.VISIBLE);
		touchWeekScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.VISIBLE : View.INVISIBLE);
		calendarScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
		touchCalendarScrollView.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void clipCoverView() {
        // Does nothing with the cover closed.
        if(coverScrollView.getScrollY() == 0) {return;}
		// When the user had paged the week strip away from the current week, it is rebuilt at week
		// 0; otherwise it is only recentred.
		if(weekView1.week != 0) {
			initializeWeeks();		
		} else {
			weekScrollView.scrollTo(width, 0);
			touchWeekScrollView.scrollTo(width, 0);
		}
	}
	
	/**
	 * True when the Sunday-to-Saturday span of the week at the offset touches a month with no
	 * data.
	 */
	private boolean weekHasNoData(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(today);
		cal.add(Calendar.DATE, offset * 7);
		// Steps back to Sunday: DAY_OF_WEEK runs from Sunday = 1, so a Wednesday (4) moves by −3
		// days.
		cal.add(Calendar.DATE, 1 - cal.get(Calendar.DAY_OF_WEEK));
		Calendar cal2 = (Calendar)cal.clone();
		cal2.add(Calendar.DATE, 6);

		String key = String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
		String key2 = String.format("%04d%02d", cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH)+1);
		
		// A week spanning two months needs both month keys to hold data; a missing key or a null
		// placeholder makes it noData.
		return calendars.get(key) == null || calendars.get(key2) == null;
	}
	
	/**
	 * Makes the three week pages show offset − 1, offset and offset + 1, creating missing ones and
	 * redrawing only pages whose week differs.
	 */
	private void setWeeks(int offset) {

		if(weekView0 == null) {
			weekView0 = new WeekView(mainActivity, offset - 1, weekHasNoData(offset-1), today, calendars, typeImages, false);
		} else if((offset - 1) != weekView0.week){
			weekView0.redraw((offset - 1), weekHasNoData(offset-1), today);
		}
		
		if(weekView1 == null) {
			weekView1 = new WeekView(mainActivity, offset, weekHasNoData(offset), today, calendars, typeImages, false);
		} else if(offset != weekView1.week){
			weekView1.redraw(offset, weekHasNoData(offset), today);
		}
		
		if(weekView2 == null) {
			weekView2 = new WeekView(mainActivity, offset + 1, weekHasNoData(offset+1), today, calendars, typeImages, false);
		} else if(offset + 1 != weekView2.week){
			weekView2.redraw(offset + 1, weekHasNoData(offset+1), today);
		}

	}
	
	/**
	 * Index in months of the month on the centre calendar page; set in initializeCalendars and
	 * moved by setCalendarScrollOffset.
	 */
	private int calendarIndex;
	/**
	 * offset is the page change (−1, 0 or 1) relative to the centre week; week0 is the centre
	 * page's week relative to today.
	 */
	private void setWeekScrollOffset(int offset) {
		int week0 = weekView1.week;
		setWeekLabelText(week0 + offset);

		setCalendarScopeOffset(week0+offset);
		
		// The calendar margin is reapplied only while the cover is closed, when the calendar's
		// position follows the shown week.
		if(coverScrollView.getScrollY() == 0) {	
			FrameLayout.LayoutParams calendarScrollViewLayoutParams = new FrameLayout.LayoutParams(width, calendarScrollView.getLayoutParams().height);
			calendarScrollViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			calendarScrollViewLayoutParams.setMargins(0, calendarScopeOffsetY, 0, 0);
			calendarScrollView.setLayoutParams(calendarScrollViewLayoutParams);
		}


		// No page change, or a move toward a week without data, leaves the pages as they are.
		if((offset == 0) || (offset == -1 && weekView0.noData) || (offset == 1 && weekView2.noData)) {
			return;
		}
		
		// Forward: pages shift left and the old previous page is reused as the new next page, to
		// be redrawn by setWeeks.
		if(offset == 1) {
			WeekView tmp0 = weekView0;
			weekView0 = weekView1;
			weekView1 = weekView2;
			weekView2 = tmp0;
			
			weekScrollViewContent.removeAllViews();
			weekScrollViewContent.addView(weekView0);
			weekScrollViewContent.addView(weekView1);
			weekScrollViewContent.addView(weekView2);
			
		} else if(offset == -1) {
			WeekView tmp2 = weekView2;
			weekView2 = weekView1;
			weekView1 = weekView0;
			weekView0 = tmp2;
			
			weekScrollViewContent.removeAllViews();
			weekScrollViewContent.addView(weekView0);
			weekScrollViewContent.addView(weekView1);
			weekScrollViewContent.addView(weekView2);
		}
		// Redraws whichever page now holds the wrong week, then recentres the touch proxy.
		setWeeks(week0+offset);
		touchWeekScrollView.scrollTo(width, 0);
	}
	
	/**
	 * Relative wording: −1, 0 and 1 use fixed words; others fill a count, e.g. 3 gives "n weeks
	 * later" with 3 and −2 gives "n weeks ago" with 2.
	 */
	private void setWeekLabelText(int offset) {
		if(offset == 1) {
			weekLabel.setText(mainActivity.getString(R.string.来週));
		} else if(offset == 0) {
			weekLabel.setText(mainActivity.getString(R.string.今週));
		} else if(offset == -1) {
			weekLabel.setText(mainActivity.getString(R.string.先週));
		} else  if(offset > 0) {
			weekLabel.setText(String.format(mainActivity.getString(R.string.n週後), offset));
		} else {
			weekLabel.setText(String.format(mainActivity.getString(R.string.n週前), -offset));
		}
	}
	
	/**
	 * Moves calendarIndex by offset. At the first and last index a ±1 correction is added, because
	 * there the resting page is 0 or 2 rather than the centre.
	 */
	private void setCalendarScrollOffset(int offset) {
		int previousIndex = calendarIndex;
		// Example with five months: index 2 and offset 1 give (2 + 1 + 5 + 0) % 5 = 3; index 4 and
		// offset 0 give (4 + 0 + 5 − 1) % 5 = 3.
		calendarIndex = (calendarIndex + offset + months.length + (calendarIndex == 0 ? 1 : (calendarIndex == months.length - 1 ? -1 : 0))) % months.length;
		// A result equal to the old index or at either end returns without rebuilding, but the new
		// index is kept.
		if(calendarIndex == previousIndex || calendarIndex == 0 || calendarIndex == months.length - 1) {return;}

		// The key is parsed as a decimal integer; yearMonth / 100 is the year and yearMonth % 100
		// the month.
		int yearMonth = Integer.parseInt((String)months[calendarIndex], 10);

		// Forward: calendar pages rotate left and the spacer is appended again after the three
		// pages.
		if(offset == 1) {
			CalendarView tmp0 = calendarView0;
			calendarView0 = calendarView1;
			calendarView1 = calendarView2;
			calendarView2 = tmp0;
			
			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);
			LinearLayout.LayoutParams calendarViewLayoutParams = new LinearLayout.LayoutParams(width, 1);
			View vCalendar = new View(mainActivity);
			vCalendar.setLayoutParams(calendarViewLayoutParams);
			calendarScrollViewContent.addView(vCalendar);
		} else if(offset == -1) {
			CalendarView tmp2 = calendarView2;
			calendarView2 = calendarView1;
			calendarView1 = calendarView0;
			calendarView0 = tmp2;
			
			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);
			LinearLayout.LayoutParams calendarViewLayoutParams = new LinearLayout.LayoutParams(width, 1);
			View vCalendar = new View(mainActivity);
			vCalendar.setLayoutParams(calendarViewLayoutParams);
			calendarScrollViewContent.addView(vCalendar);
		}
		// Redraws whichever pages no longer match the new centre month.
		setCalendars(yearMonth / 100, yearMonth % 100);

		calendarScrollView.scrollTo(width, 0);
		touchCalendarScrollView.scrollTo(width, 0);
	
		// Hides the loading indicator that setCalendars showed.
		loading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the loading indicator, then creates or redraws the previous, current and next month
	 * pages; a page is marked noData when its month key is missing or null.
	 */
	private void setCalendars(int year, int month) {
		loading.setVisibility(View.VISIBLE);
		// The same previous-month rule as in initializeCalendars: March gives February, January
		// gives December of the year before.
		int month0 = (month + 10) % 12 + 1;
		int year0 = year - (month == 1 ? 1 : 0);
		if(calendarView0 == null) {
			calendarView0 = new CalendarView(mainActivity, year0, month0, calendars.get(String.format("%04d%02d", year0, month0)) == null, today, calendars, typeImages, false);
		} else if(year0 != calendarView0.year || month0 != calendarView0.month) {
			calendarView0.redraw(year0, month0, calendars.get(String.format("%04d%02d", year0, month0)) == null, today);
		}
		
		if(calendarView1 == null) {
			calendarView1 = new CalendarView(mainActivity, year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today, calendars, typeImages, false);
		} else if(year != calendarView1.year || month != calendarView1.month) {
			calendarView1.redraw(year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today);
		}
		
		int month2 = (month % 12 + 1);
		int year2 = year + (month == 12 ? 1 : 0);
		if(calendarView2 == null) {
			calendarView2 = new CalendarView(mainActivity, year2, month2, calendars.get(String.format("%04d%02d", year2, month2)) == null, today, calendars, typeImages, false);
		} else if(year2 != calendarView2.year || month2 != calendarView2.month) {
			calendarView2.redraw(year2, month2, calendars.get(String.format("%04d%02d", year2, month2)) == null, today);
		}
	}
	
	/**
	 * Flips the legend panel between visible and invisible.
	 */
	private void toggleLegend() {
		legendView.setVisibility(legendView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Mirrors a touch proxy's horizontal scroll onto its visible pager and, when a scroll lands
	 * exactly on a page edge, pages the week or month.
	 */
	@Override
	public void onHorizontalScrollChanged(HorizontalScrollView2 scrollView2, int x, int y, int oldx, int oldy) {
		int previousScrollingFlg = scrollingFlg;
		// diff is the resting x: normally the centre page. It is 0 when the previous week has no
		// data or the calendar is at the first month, and 2 × width when the next week has no data
		// or the calendar is at the last month.
		int diff = width;
		if(scrollView2 == touchWeekScrollView) {
			if(weekView0.noData) {
				diff = 0;
			} else if(weekView2.noData) {
				diff = width * 2;
			}
		}
		if(scrollView2 == touchCalendarScrollView) {
			if(calendarIndex == 0) {
				diff = 0;
			} else if(calendarIndex == months.length - 1) {
				diff = width * 2;
			}
		}
		// Once the drag moves more than 20 design units from rest, the cover is told not to
		// intercept, so it does not take over the horizontal drag.
		if(Math.abs(x - diff) > 20.0f*factor) {
			coverScrollView.requestDisallowInterceptTouchEvent(true);
		}
		
		if(scrollView2 == touchCalendarScrollView) {
			scrollingFlg = 2;
			// The visible pager follows the proxy with a smooth scroll to the same x.
			calendarScrollView.smoothScrollTo(x, 0);
		}
		if(scrollView2 == touchWeekScrollView) {
			scrollingFlg = 3;
			weekScrollView.smoothScrollTo(x, 0);
		}
		// Paging happens only when x lands exactly on a page boundary.
		if(x % width != 0) {return;}
		// Example with width 1080: x = 2160 gives page 2, so the offset passed on is +1.
		final int page = x / width;

		if(scrollView2 == touchWeekScrollView) {
			// Posted so the page rotation runs after this scroll callback has returned.
			scrollView2.post(new Runnable() {
				@Override
				public void run() {
					setWeekScrollOffset(page - 1);
				}
			});
		}
		if(scrollView2 == touchCalendarScrollView) {
			scrollView2.post(new Runnable() {
				@Override
				public void run() {
					setCalendarScrollOffset(page - 1);
				}
			});
		}

		// Reaching a page edge ends the gesture; if a scroll was in progress at entry, the cover
		// may intercept touches again.
		fling = 0;
		scrollingFlg = 0;
		if(previousScrollingFlg != scrollingFlg) {
			coverScrollView.requestDisallowInterceptTouchEvent(false);
		}
	}
	
	/**
	 * Sets the debounce and posts its release 500 ms later on the main thread.
	 */
	private void setLock() {
		locked = true;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	/**
	 * Opens the detail for a typeID tapped in the icons or text links, re-reading the type file
	 * each time.
	 */
	private void toTypeDetail(String typeID) {
		if(locked == true) {return;}
		setLock();
		
		try{
			ArrayList<Object> source = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:type")));
			for(int i = 0; i < source.size(); i=i+1) {
				HashMap<String, String> item = (HashMap<String, String>)source.get(i);

				// When no record matches, nothing opens and the lock simply expires.
				if(item.get("typeID").equals(typeID)) {
					mainActivity.viewCode = "type";
					Fragment fragment = new TypeDetailFragment();
					Bundle bundle = new Bundle();
					// The whole type record is handed to the detail screen.
					bundle.putSerializable("typeItem", item);
					bundle.putString("viewCode", mainActivity.viewCode	);
					fragment.setArguments(bundle);
					mainActivity.addModal(fragment);

					mainActivity.log("type");
					break;
				}
			}
			
		}catch(FileNotFoundException e) {
			
		}
	}

    private void toTopNews() {
        if(locked == true) {return;}
        setLock();
        // With no filtered news the lock is released at once, so the next tap is not blocked.
        if(itemArray.size() == 0) {locked = false;return;}
        mainActivity.viewCode = "news";
        HashMap<String, Object> item = (HashMap<String, Object>)itemArray.get(0);

        Fragment fragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("pushed", true);
        bundle.putString("viewCode", mainActivity.viewCode	);
        bundle.putSerializable("article", item);
        fragment.setArguments(bundle);
        mainActivity.addModal(fragment);
        mainActivity.log("news");
    }


    /**
     * Opens an article by itemID, searching the full news file, so items outside the area filter
     * can still open.
     */
    private void toNews(String id) {
		if(locked == true) {return;}
		setLock();

		try {
			ArrayList<Object> arr = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));

			HashMap<String, Object> item = null;
			for(int i = 0; i < arr.size(); i=i+1) {
				if(((String)((HashMap<String,Object>)arr.get(i)).get("itemID")).equals(id)) {
					item = (HashMap<String,Object>)arr.get(i);
					break;
				}
			}

			// An unknown ID releases the lock at once and opens nothing.
			if(item == null) {
				locked = false;
				return;
			}

			mainActivity.viewCode = "news";

			Fragment fragment = new ArticleFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("pushed", true);
			bundle.putString("viewCode", mainActivity.viewCode	);
			bundle.putSerializable("article", item);
			fragment.setArguments(bundle);
			mainActivity.addModal(fragment);

			mainActivity.log("news");

		} catch (FileNotFoundException e) {
		}
	}
	
	/**
	 * Shows the badge when any area-filtered news item is missing from the read list, and hides it
	 * otherwise.
	 */
	public void setNew() {
		
		try{
			// 未読の有無判断
			ArrayList<Object> itemArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() +"/"+ fileNames.get("data:news")));
			ArrayList<Object> filteredArray = new ArrayList<Object>();
			ItemCondition ic = new ItemCondition(mainActivity);
			for(int i = 0; i < itemArray.size(); i = i + 1) {
				// 対象地域別フィルタ
				if(ic.checkAttribute((String)((HashMap<String, Object>)itemArray.get(i)).get("area"), (String)((HashMap<String, Object>)itemArray.get(i)).get("date3"))) {

					filteredArray.add(itemArray.get(i));	
				}
			}
			
			// With no filtered items the badge is hidden without reading the read list.
			if(filteredArray.size() > 0) {
				// read.plistを取得
				ArrayList<Object> read = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));

				// 全記事が既読かどうかチェックする
				for(int i = 0; i < filteredArray.size(); i=i+1) {
				
					// Read entries are stored as "news:" followed by the itemID; the first unread
					// item shows the badge and ends the scan.
					if(!read.contains(("news:" + (String)((HashMap<String,Object>)filteredArray.get(i)).get("itemID")))) {
						// 未読の記事を発見
						newImageView.setVisibility(View.VISIBLE);
						

						return;
					}
				}

				// Reached only when every filtered item is in the read list.
				newImageView.setVisibility(View.INVISIBLE);
			} else {
				newImageView.setVisibility(View.INVISIBLE);
			}
			
		}catch(FileNotFoundException e) {
			
		}
	}

	/**
	 * Shared press feedback for the toolbar buttons: darken on press and restore the app tint on
	 * release or cancel. Returning false lets the click listener run.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            ((ImageView)v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
	/**
	 * Drops the references to views, bitmaps, data and pagers so they can be collected; the next
	 * onCreateView rebuilds all of them.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		fileNames = null;
		topView.removeAllViews(); topView = null;
		coverScrollView = null;
		recentDaysScrollView.removeAllViews(); recentDaysScrollView = null;
		coverView = null;
		calendarsView = null;
		calendarScrollView = null;
		touchCalendarScrollView = null;
		weekScrollView = null;
		touchWeekScrollView = null;
		calendarScrollViewContent = null;
		weekScrollViewContent = null;
		coverScrollViewSpace = null;
		arrowsView = null;
		legendView = null;
		daysTypesView = null;
		daysLabel0 = null;
		daysLabel = null;
		daysTypesWebView = null;
		weekLabel = null;
		newImageView = null;
		loading = null;
		calendars = null;
		typeImages = null;
		legendArray = null;
		today = null;
		months = null;
		gestureDetector = null;
		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;
	}
}
