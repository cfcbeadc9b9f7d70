/*
 * Lists the addresses of one map category, taken from the arguments, with a title and sizes
 * derived from the container width. onAttach stores the MainActivity. onCreateView scales the
 * toolbar and back button, and reads viewCode, categoryID and the address list from the arguments.
 * It then names the screen after the category at that index in data:<viewCode> and binds the
 * addresses to the list. A tap pushes a MapDetailFragment identified by the category index and the
 * row index. The back button and the row taps share the locked flag that setLock raises.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * The addresses of one map category (categoryID is its index in data:<viewCode>); a tap pushes
 * MapDetailFragment for that address.
 */
public class MapAddressFragment extends Fragment {
	private MainActivity mainActivity;
	private String viewCode;
	/**
	 * Used as a list index, both into the parsed category array and in the detail screen's
	 * arguments.
	 */
	private int categoryID;
	/**
	 * The list passed under "addresses"; the adapter shows it as is, in that order.
	 */
	private ArrayList<HashMap<String, String>> addresses;

	private boolean locked = false;

	private int width;
	/**
	 * Container width divided by 320; for example, a 480 px container gives 1.5.
	 */
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_address, container, false);
		final MapAddressFragment thisFragment = this;

		width = mainActivity.mainContainer.getWidth();
		factor = width / 320.0f;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

		TextView title = (TextView) view.findViewById(R.id.title_label);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

		Button back = (Button) view.findViewById(R.id.back_button);
		Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// The right arrow is rotated 180° to point left and tinted in place through the Canvas
		// with SRC_IN.
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		Canvas canvas = new Canvas(arrow);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrow);
		// Drawn at a third of the bitmap size times factor, since setCompoundDrawables takes these
		// bounds as they are.
		arrowDrawable.setBounds(0, 0, (int) (arrow.getWidth() * factor / 3f), (int) (arrow.getHeight() * factor / 3f));
		back.setCompoundDrawables(arrowDrawable, null, null, null);
		back.setLayoutParams(new FrameLayout.LayoutParams((int) (back.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		back.setPadding((int) (back.getPaddingLeft() * factor), 0, (int) (back.getPaddingRight() * factor), 0);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, back.getTextSize() * factor);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(thisFragment);
			}
		});

		// Arguments are read without a null check; the caller must supply viewCode, categoryID and
		// addresses.
		viewCode = getArguments().getString("viewCode");
		categoryID = getArguments().getInt("categoryID");
		addresses = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("addresses");

		// The title is the category's name
		try {
			ArrayList<HashMap<String, Object>> categoryArray = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
			// categoryID is a position in the parsed array, so it must be below the array's size.
			title.setText((String) categoryArray.get(categoryID).get("category"));
		} catch (FileNotFoundException e) {}

		ListView addressList = (ListView) view.findViewById(R.id.address_list_view);
		// The addresses list backs the adapter directly, with no header rows, so a row position
		// equals an address index.
		addressList.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, addresses) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_address_cell, null);
					TextView label = (TextView) convertView.findViewById(R.id.text_label);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
					label = (TextView) convertView.findViewById(R.id.address_label);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
					// A row is 320 by 48 base units.
					convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), (int) (48 * factor)));
				}
				TextView label = (TextView) convertView.findViewById(R.id.text_label);
				label.setText(getItem(position).get("name"));
				// Both labels are single ellipsized lines, because the row height is fixed.
				label.setEllipsize(TextUtils.TruncateAt.END);
				label = (TextView) convertView.findViewById(R.id.address_label);
				label.setText(getItem(position).get("address"));
				label.setEllipsize(TextUtils.TruncateAt.END);
				return convertView;
			}
		});
		addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				// The activity's own lock also blocks the tap, so no detail opens while it is
				// held.
				if (mainActivity.locked) return;
				setLock();

				MapDetailFragment mapDetailFragment = new MapDetailFragment();
				Bundle args = new Bundle();
				args.putInt("categoryID", categoryID);
				// The detail screen gets only indexes, a category position and a row position, and
				// no address map.
				args.putInt("addressID", position);
				args.putBoolean("pushed", true);
				args.putString("viewCode", viewCode);
				mapDetailFragment.setArguments(args);
				mainActivity.addModal(mapDetailFragment);
			}
		});

		return view;
	}

	// ignores further taps for 500 ms
	private void setLock() {
		locked = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Slides in from the right when opened and out to the left under the detail screen; closing
		// reverses it.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			// OPEN with enter false is this screen leaving as the detail screen is pushed over it.
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a MainActivity.
		mainActivity = (MainActivity) activity;
	}
}
