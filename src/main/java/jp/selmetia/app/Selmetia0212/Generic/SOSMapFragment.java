/*
 * Lets the user tap one point on a Google map and hands it back to the SOS detail screen.
 * onCreateView scales the toolbar and buttons by factor, sets the title and the OK text from the
 * current screen's plist, and asks the activity to check Google Play services. The answer reaches
 * initialize, which builds a MapView whose taps replace a single marker and store the position in
 * point. OK passes point, if there is one, to the fragment in modal_container and then closes;
 * back closes without passing anything.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * Picks the SOS report's location on a map, as modal2 over SOSDetailFragment: a tap on the map
 * places the point and OK hands it to SOSDetailFragment.setLocation. Without Google Play services
 * it says that the map cannot be shown and closes.
 */
public class SOSMapFragment extends Fragment {
	private MainActivity mainActivity;
	/**
	 * Root of the current screen's plist, read as a dictionary; initialize also uses its sos_OK
	 * text for the alert button.
	 */
	private HashMap<String, Object> paramDict;
	private FrameLayout mapFrame;
	private MapView mapView;
	/**
	 * Last tapped position; null until the first tap, and OK then passes nothing.
	 */
	private LatLng point;

	/**
	 * Set for 500 ms after a tap on back or OK; both buttons check it.
	 */
	private boolean locked = false;

	private int width;
	private float factor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sos_map, container, false);
		final SOSMapFragment thisFragment = this;

		width = mainActivity.mainContainer.getWidth();
		// Scale from a 320-unit base width, e.g. a 1080-px container gives 3.375.
		factor = width / 320.0f;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

		TextView title = (TextView) view.findViewById(R.id.title_label);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

		Button back = (Button) view.findViewById(R.id.back_button);
		Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// Rotated to point left, then tinted with the app colour through SRC_IN, which keeps the
		// arrow's alpha.
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		Canvas canvas = new Canvas(arrow);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrow);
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
				mainActivity.removeModal2(thisFragment);
			}
		});

		Button ok = (Button) view.findViewById(R.id.ok_button);
		// Scaled width and full toolbar height, pinned to the right edge.
		ok.setLayoutParams(new FrameLayout.LayoutParams((int) (ok.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, ok.getTextSize() * factor);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the lock with back, so OK and back cannot both act within 500 ms.
				if (locked) return;
				setLock();
				if (point != null) {
					((SOSDetailFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.modal_container)).setLocation(point);
				}
				mainActivity.removeModal2(thisFragment);
			}
		});

		mapFrame = (FrameLayout) view.findViewById(R.id.map_frame);

		// The texts are the SOS screen's own (sos_map, sos_OK)
		try {
			paramDict = (HashMap<String, Object>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + mainActivity.viewCode)));
			title.setText((String) paramDict.get("sos_map"));
			ok.setText((String) paramDict.get("sos_OK"));
		} catch (FileNotFoundException e) {}

		// The answer comes back through mainActivity.mapInitialize, which calls initialize
		mainActivity.checkGooglePlayAvailability();

		return view;
	}

	/**
	 * Called by the activity with the Google Play result. Without it an alert is shown and the
	 * modal closes at once; the alert's button only dismisses it.
	 */
	public void initialize(boolean available) {
		if (!available) {
			new AlertDialog.Builder(mainActivity).setTitle(R.string.地図を表示できません)
					.setPositiveButton((String) paramDict.get("sos_OK"), null).show();
			mainActivity.removeModal2(this);
			return;
		}
		mapView = new MapView(mainActivity);
		mapView.onCreate(null);
		// Catches up onStart and onResume if the fragment is already resumed; otherwise the
		// overrides below pass them on.
		if (isResumed()) {
			mapView.onStart();
			mapView.onResume();
		}
		mapFrame.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				// Taps are handled only once the map is ready; until then point stays null.
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						// One point at a time
						googleMap.clear();
						googleMap.addMarker(new MarkerOptions().position(latLng));
						// point is what OK hands over, so the last tap wins.
						point = latLng;
					}
				});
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

	@Override
	public void onPause() {
		// Pause and stop reach the map before super.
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
		if (mapView != null) {
			mapView.onDestroy();
			// Clearing the field keeps later callbacks away from the destroyed map.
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
		// Only this fragment's own entry and exit slide, in from and out to the right; the screen
		// beneath keeps the default.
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
		mainActivity = (MainActivity) activity;
	}
}
