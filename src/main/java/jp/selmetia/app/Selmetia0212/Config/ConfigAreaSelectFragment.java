package jp.selmetia.app.Selmetia0212.Config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * The area choice of the first start (and of "areaSelect"): data:area as a list. A tap saves the
 * areaID and opens the top screen.
 */
public class ConfigAreaSelectFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private float factor;

	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_area, container, false);

		int width = mainActivity.mainContainer.getWidth();
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int) (toolbar.getLayoutParams().height * factor)));

		TextView label = (TextView) rootView.findViewById(R.id.title_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		final ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding(
				(int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		final HashMap<String, String> fileNames = mainActivity.fileNames;
		final String viewCode = mainActivity.viewCode;
		ArrayList<HashMap<String, String>> areas = new ArrayList<HashMap<String, String>>();
		try {
			PlistParser parser = new PlistParser();
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) parser.parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for (int i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					label.setText(menu.get(i).get("name"));
				}
			}
			areas = (ArrayList<HashMap<String, String>>) parser.parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));
		} catch (FileNotFoundException e) {}

		ListView areaListView = (ListView) rootView.findViewById(R.id.area_list_view);
		areaListView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, areas) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = mainActivity.getLayoutInflater().inflate(R.layout.area_cell, null);
					view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (44 * factor)));
					TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
				}
				((TextView) view.findViewById(R.id.name_label)).setText(this.getItem(position).get("name"));
				return view;
			}
		});
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				if (mainActivity.locked) return;
				setLock();
				HashMap<String, String> area = (HashMap<String, String>) parent.getItemAtPosition(position);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
				editor.putString("areaID", area.get("areaID"));
				editor.commit();
				mainActivity.changeMainFragment("top");
			}
		});

		mainActivity.onFragmentChanged();

		return rootView;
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			((ImageView) v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
