/*
 * Lists the calendar's types with a reminder switch each and saves every flip straight away.
 * onCreateView scales the toolbar and menu button, titles the screen from data:menu, filters
 * data:type down to its legend types and binds them to a list of scaled rows. Each bind sets the
 * row's switch from the preferences with its listener detached, then attaches a listener for that
 * row's type, so scrolling never writes a value. A flip commits the flag and calls
 * setLocalNotifications.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The reminder types (`configTypeAlert`): the types of data:type that the calendar shows (legend
 * "1", as in TopFragment's legend), each with a switch. A switch saves "typeAlert<typeID>" in the
 * default SharedPreferences (a type never set counts as on) and reschedules the reminders.
 */
public class ConfigTypeAlertFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	private String viewCode;

	/**
	 * Container width in px, used as the row width; factor is it over 320.
	 */
	private int width;
	private float factor;

	/**
	 * Only the menu button uses this; the switches are not locked.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_config_type_alert, container, false);

		// A container not yet laid out gives width 0, and every scaled size becomes 0.
		width = mainActivity.mainContainer.getWidth();
		factor = width / 320f;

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
		// A missing file or a null in the lookups skips the rest: the title or the whole list
		// stays empty.
		try {
			// タイトル
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// The last entry with a matching code wins, since the loop does not break.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					titleLabel.setText(menu.get(i).get("name"));
				}
			}

			// 種類
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:type")));
			ArrayList<HashMap<String, String>> legendTypes = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < types.size(); i++) {
				// The literal comes first, so a type with no "legend" key is simply left out
				// instead of throwing.
				if ("1".equals(types.get(i).get("legend"))) {
					legendTypes.add(types.get(i));
				}
			}
			ListView typeListView = (ListView)rootView.findViewById(R.id.type_list_view);
			// Built on the filtered list only; resource id 0 is never used because getView
			// inflates type_alert_cell itself.
			typeListView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, legendTypes) {
				@Override
				public View getView(int position, View view, ViewGroup parent) {
					// Rows are scaled once, when inflated; recycled rows are already scaled.
					if (view == null) {
						// Inflated without a parent, so the row size comes from the ListView
						// params set just after.
						view = mainActivity.getLayoutInflater().inflate(R.layout.type_alert_cell, null);
						// Rows are the full container width and 44 design units tall, e.g. 88 px
						// at factor 2.
						view.setLayoutParams(new ListView.LayoutParams(width, (int)(44 * factor)));
						TextView textLabel = (TextView)view.findViewById(R.id.text_label);
						textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
					}
					// final so the listener below saves under the type this row shows now.
					final HashMap<String, String> type = getItem(position);
					((TextView)view.findViewById(R.id.text_label)).setText(type.get("name"));
					Switch alertSwitch = (Switch)view.findViewById(R.id.alert_switch);
					// The listener is cleared first so that a recycled row's setChecked saves nothing.
					alertSwitch.setOnCheckedChangeListener(null);
					// The key joins "typeAlert" and the typeID, e.g. typeID "3" reads
					// "typeAlert3".
					alertSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("typeAlert" + type.get("typeID"), true));
					// A fresh listener on every bind ties a recycled switch to its current type
					// rather than the one it showed before.
					alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
							editor.putBoolean("typeAlert" + type.get("typeID"), isChecked);
							// commit stores the flag before setLocalNotifications runs.
							editor.commit();
							mainActivity.setLocalNotifications();
						}
					});
					return view;
				}
			});
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {
		}

		mainActivity.onFragmentChanged();

		return rootView;
	}

	/**
	 * Sets locked for 500 ms; overlapping calls end at the first call's deadline.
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
		// Slides in from the right on open and out to the right on close.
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
		// Requires a MainActivity host; the cast throws otherwise.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press darkens the button, release or cancel restores its tint, and returning false keeps
		// the click working.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
