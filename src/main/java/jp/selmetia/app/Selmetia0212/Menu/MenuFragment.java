/*
 * Shows the entries of data:menu in a list and switches the main screen on a tap. reloadMenuData
 * reads the file into menu, and reloadMenu builds a new adapter over that list, so the click
 * handler and the rows index the same entries by position. Header rows are disabled and drawn in
 * the app colour; the rest are dark rows with white text. A tap is ignored while this fragment's
 * 500 ms lock or the activity's lock is set.
 */
package jp.selmetia.app.Selmetia0212.Menu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The side menu in menu_container: data:menu as a list, 80% of the screen wide. Codes of the form
 * "N/" are section headers; a tap on any other entry changes the main screen to its code.
 */
public class MenuFragment extends Fragment {

	private MainActivity mainActivity;
	/**
	 * Starts empty, so the list is empty until the file is read; reloadMenuData replaces the list
	 * rather than changing it in place.
	 */
	private ArrayList<HashMap<String, String>> menu = new ArrayList<HashMap<String, String>>();
	private ArrayAdapter<HashMap<String, String>> adapter;
	private ListView menuListView;
	private float factor;

	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

		// Uses the display width; the list takes 80% of it, e.g. 1080 px gives an 864-px list and
		// a factor of 3.375.
		int width = mainActivity.getDisplaySize().x;
		factor = width / 320f;

		menuListView = (ListView) rootView.findViewById(R.id.menu_list_view);
		menuListView.setLayoutParams(new FrameLayout.LayoutParams((int) (width * 0.8f), FrameLayout.LayoutParams.MATCH_PARENT));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				// The activity's lock also blocks a tap.
				if (mainActivity.locked) return;
				setLock();
				// position indexes menu, the same list the adapter shows; disabled header rows
				// never reach this listener.
				mainActivity.changeMainFragment(menu.get(position).get("code"));
			}
		});

		reloadMenuData();

		return rootView;
	}

	/**
	 * Reads data:menu again, then redraws the list.
	 */
	public void reloadMenuData() {
		// If the file cannot be opened, menu keeps its earlier entries and the list is still
		// redrawn.
		try {
			menu = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
		} catch (FileNotFoundException e) {}
		reloadMenu();
	}

	/**
	 * Redraws the list from the menu already read.
	 */
	public void reloadMenu() {
		// A new adapter over the current menu list, so a replaced list is picked up.
		adapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, menu) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = mainActivity.getLayoutInflater().inflate(R.layout.menu_cell, null);
					// Rows are 44 base units high, e.g. 148 px at factor 3.375; size, text and
					// padding are scaled only on first inflation, since recycled rows are already
					// scaled.
					view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (44 * factor)));
					TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
					nameLabel.setPadding((int) (nameLabel.getPaddingLeft() * factor), 0, (int) (nameLabel.getPaddingRight() * factor), 0);
				}
				TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
				nameLabel.setText(this.getItem(position).get("name"));
				nameLabel.setEllipsize(TextUtils.TruncateAt.END);
				// Colours are set on every call, because a recycled row may have been a header
				// before.
				if (isEnabled(position)) {
					view.setBackgroundColor(0xff333333);
					nameLabel.setTextColor(0xffffffff);
				} else {
					view.setBackgroundColor(mainActivity.color);
					nameLabel.setTextColor(0xffffffff);
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				// Disabled rows are the headers; they take no taps and get the app colour.
				return !isHeader(this.getItem(position).get("code"));
			}
		};
		menuListView.setAdapter(adapter);
	}

	private static boolean isHeader(String code) {
		// Whole-string match: "12/" is a header, while "12/3" and "/" are not.
		return code.matches("[0-9]+/");
	}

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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}
}
