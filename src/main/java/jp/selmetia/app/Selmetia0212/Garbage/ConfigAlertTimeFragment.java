/*
 * Lets the user set the daily reminder time and keeps the saved time and the reminders in step
 * with it. onCreateView scales the toolbar and menu button by the container width, titles the
 * screen from data:menu, then loads the saved hour and minute into the picker before attaching its
 * listener. Every change the picker reports commits both values and calls setLocalNotifications.
 * The picker is set up outside the try, so it works even when the title cannot be read.
 */
package jp.selmetia.app.Selmetia0212.Garbage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.LocalNotificationManager;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The reminder time (`alertTime`): a 24-hour time picker showing the saved time ("alertHour" and
 * "alertMinute" in the default SharedPreferences; 7:00 until set, the default that
 * LocalNotificationManager uses). Each change saves the time and reschedules the reminders.
 */
public class ConfigAlertTimeFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach and used for sizes, colors, file names and the reminder scheduling.
	 */
	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	private String viewCode;

	/**
	 * Container width over 320: a 360 px container gives 1.125, so every design size grows by an
	 * eighth.
	 */
	private float factor;

	/**
	 * Guards only the menu button here; picker changes are never locked.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_config_alert_time, container, false);

		// A container not yet laid out has width 0, which makes every scaled size 0.
		factor = mainActivity.mainContainer.getWidth() / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		final ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

		fileNames = mainActivity.fileNames;
		viewCode = mainActivity.viewCode;
		// A missing data:menu file or a null in the lookup leaves the layout's title text.
		try {
			// タイトル
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// Without a break, the last entry whose code matches viewCode gives the title.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					titleLabel.setText(menu.get(i).get("name"));
				}
			}
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {
		}

		// 時刻
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		TimePicker timePicker = (TimePicker)rootView.findViewById(R.id.time_picker);
		// Shows hours 0 to 23, the same range that is stored in "alertHour".
		timePicker.setIs24HourView(true);
		// The initial values are set before the listener is attached, so showing the saved time
		// neither writes it back nor reschedules.
		timePicker.setCurrentHour(prefs.getInt("alertHour", LocalNotificationManager.DEFAULT_HOUR));
		timePicker.setCurrentMinute(prefs.getInt("alertMinute", LocalNotificationManager.DEFAULT_MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
				// Hour and minute go in one commit, so the stored pair always comes from the same
				// change.
				editor.putInt("alertHour", hourOfDay);
				editor.putInt("alertMinute", minute);
				editor.commit();
				// Runs for each change the picker reports, so moving the time through several
				// values reschedules each time.
				mainActivity.setLocalNotifications();
			}
		});

		mainActivity.onFragmentChanged();

		return rootView;
	}

	/**
	 * Locks the menu button for 500 ms; later calls inside the window do not push the end back.
	 */
	private void setLock() {
		locked = true;
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Slides in from the right on open and out to the right on close; other transitions keep
		// the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails with ClassCastException if the host is not a MainActivity.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the button while pressed and restores the activity color on release or cancel;
		// false lets the click still happen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
