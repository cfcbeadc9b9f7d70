/*
 * Shows one address, or all addresses of a screen, as markers on a Google map and as rows of a
 * list. onCreateView scales the toolbar, texts and rows by factor, reads the screen's plist into
 * addresses, fills the list and only then asks the activity to check Google Play services, so
 * addresses is ready before initialize reads it. The answer arrives in initialize, which either
 * shows noMapLabel or builds a MapView and places the markers once the map is ready. From then on
 * the fragment's lifecycle calls are passed on to the MapView, and they skip it while mapView is
 * null.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The chosen addresses on a map: categoryID and addressID are indexes in data:<viewCode>, -1 and -1
 * stand for every address of every category. The map is shown once Google Play services answers
 * through MainActivity.mapInitialize; without it the screen says so and keeps the address list.
 */
public class MapDetailFragment extends Fragment {
	private MainActivity mainActivity;
	private String viewCode;
	/**
	 * Rows to show, each a map of strings read by key (name, address, lat, lng); the list adapter
	 * and the map callback share it.
	 */
	private ArrayList<HashMap<String, String>> addresses;
	private FrameLayout mapFrame;
	private TextView noMapLabel;
	/**
	 * Null until initialize builds it and again after onDestroyView.
	 */
	private MapView mapView;

	/**
	 * Set by setLock for 500 ms so that a second tap on back cannot remove the modal twice.
	 */
	private boolean locked = false;

	private int width;
	/**
	 * Scale from a 320-unit base width to the container's pixel width, e.g. 1080 px gives 3.375.
	 */
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_detail, container, false);
		final MapDetailFragment thisFragment = this;

		// Read from the container's current width, so the container must already be laid out; a
		// width of 0 makes every scaled size 0.
		width = mainActivity.mainContainer.getWidth();
		factor = width / 320.0f;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// Keeps the layout's width and scales its height, e.g. 44 * 3.375 = 148.5, truncated to
		// 148.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

		TextView title = (TextView) view.findViewById(R.id.title_label);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

		Button back = (Button) view.findViewById(R.id.back_button);
		Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// Turns the right arrow 180 degrees so it points left.
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		Canvas canvas = new Canvas(arrow);
		// SRC_IN keeps the arrow's alpha and replaces its colour with the app colour.
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrow);
		// A third of the bitmap's size times factor; setCompoundDrawables draws with the bounds as
		// set here, e.g. a 60-px arrow at 3.375 becomes 67 px.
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

		// Selects the data file through fileNames under the key "data:" + viewCode.
		viewCode = getArguments().getString("viewCode");
		mapFrame = (FrameLayout) view.findViewById(R.id.map_frame);
		mapFrame.setLayoutParams(new LinearLayout.LayoutParams(mapFrame.getLayoutParams().width, (int) (mapFrame.getLayoutParams().height * factor)));
		noMapLabel = (TextView) view.findViewById(R.id.no_map_label);
		noMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noMapLabel.getTextSize() * factor);

		int categoryID = getArguments().getInt("categoryID");
		int addressID = getArguments().getInt("addressID");
		addresses = new ArrayList<HashMap<String, String>>();
		// If a file cannot be opened, the catch leaves addresses empty, so the list and the map
		// show nothing and the title keeps its layout text.
		try {
			ArrayList<HashMap<String, Object>> categoryArray = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
			if (categoryID == -1) {
				// Every address of every category; section rows (isCategory) hold none. The title is
				// the screen's menu name.
				ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser().parse(
						new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
				for (int i = 0; i < menuArray.size(); i++) {
					// Every entry whose code matches sets the title, so with duplicate codes the
					// last one wins.
					if (((HashMap<String, String>) menuArray.get(i)).get("code").equals(viewCode)) {
						title.setText(((HashMap<String, String>) menuArray.get(i)).get("name"));
					}
				}
				for (int i = 0; i < categoryArray.size(); i++) {
					// Entries with any isCategory value are section rows and are skipped; the
					// address lists of the others are appended in their order.
					if (categoryArray.get(i).get("isCategory") == null) {
						addresses.addAll((ArrayList<HashMap<String, String>>) categoryArray.get(i).get("addresses"));
					}
				}
			} else {
				// Only the chosen address, so the list has a single row and the title is that
				// address's name.
				addresses.add(((ArrayList<HashMap<String, String>>) categoryArray.get(categoryID).get("addresses")).get(addressID));
				title.setText(addresses.get(0).get("name"));
			}
		} catch (FileNotFoundException e) {}

		ListView addressList = (ListView) view.findViewById(R.id.address_list_view);
		// Layout resource 0 is never inflated, because getView is overridden.
		addressList.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, addresses) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Sizes are scaled only when a row is first inflated; a recycled row is
					// already scaled, and scaling it again would make it grow on each reuse.
					convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_address_cell, null);
					TextView label = (TextView) convertView.findViewById(R.id.text_label);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
					label = (TextView) convertView.findViewById(R.id.address_label);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
					// A row is 320 by 48 base units.
					convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), (int) (48 * factor)));
				}
				// Texts are set on every call, for new and recycled rows alike.
				TextView label = (TextView) convertView.findViewById(R.id.text_label);
				label.setText(getItem(position).get("name"));
				label.setEllipsize(TextUtils.TruncateAt.END);
				label = (TextView) convertView.findViewById(R.id.address_label);
				label.setText(getItem(position).get("address"));
				label.setEllipsize(TextUtils.TruncateAt.END);
				return convertView;
			}
		});

		// The answer comes back through mainActivity.mapInitialize, which calls initialize
		mainActivity.checkGooglePlayAvailability();

		return view;
	}

	/**
	 * Called by the activity with the result of the Google Play check; on false the label replaces
	 * the map while the address list stays.
	 */
	public void initialize(boolean available) {
		if (!available) {
			noMapLabel.setText(R.string.地図を表示できません);
			noMapLabel.setVisibility(View.VISIBLE);
			return;
		}
		mapView = new MapView(mainActivity);
		// No saved state is passed, so the map starts fresh each time it is built.
		mapView.onCreate(null);
		// If the fragment is already resumed, its onStart and onResume have passed, so the map is
		// brought up to date here; otherwise those overrides pass the calls on later.
		if (isResumed()) {
			mapView.onStart();
			mapView.onResume();
		}
		mapFrame.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				LatLngBounds.Builder bounds = new LatLngBounds.Builder();
				LatLng latLng = null;
				// latLng keeps the last point, which is the only one when there is a single
				// address. A missing or non-numeric lat or lng makes parseDouble throw.
				for (int i = 0; i < addresses.size(); i++) {
					latLng = new LatLng(Double.parseDouble(addresses.get(i).get("lat")), Double.parseDouble(addresses.get(i).get("lng")));
					googleMap.addMarker(new MarkerOptions().position(latLng).title(addresses.get(i).get("name")).snippet(addresses.get(i).get("address")));
					bounds.include(latLng);
				}
				// One address: centre on it at zoom 16. Several: fit them all into the map frame
				// with 40 * factor padding, e.g. 135 px at factor 3.375. None: the camera stays
				// where it is.
				if (addresses.size() == 1) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
				} else if (addresses.size() > 1) {
					// Giving the frame's pixel width and height lets the bounds be applied without
					// the map's own layout size.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), mapFrame.getWidth(), mapFrame.getHeight(), (int) (40 * factor)));
				}
			}
		});
	}

	// The MapView gets the fragment's lifecycle
	@Override
	public void onStart() {
		super.onStart();
		if (mapView != null) mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) mapView.onResume();
	}

	/**
	 * Pause, stop and destroy reach the map before super, the reverse order of start and resume.
	 */
	@Override
	public void onPause() {
		if (mapView != null) mapView.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		if (mapView != null) mapView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Clearing the field makes later callbacks skip the destroyed map; a new view gets a new
		// MapView from initialize.
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) mapView.onLowMemory();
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
		// Opening: this screen slides in from the right while the one beneath slides out to the
		// left; closing reverses both. Other transits use the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_right : R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.slide_in_left : R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}
}
