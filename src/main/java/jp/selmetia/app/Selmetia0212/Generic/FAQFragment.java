/*
 * Lists the questions read from a downloaded plist, each category's header row followed by its
 * questions, with every size scaled to the container width. onAttach stores the MainActivity.
 * onCreateView sizes the toolbar and buttons, chooses the menu or back button from the pushed
 * argument, sets the title from data:menu, and calls loadData. loadData fills the list, scrolls to
 * the anchored category, and makes a tap on a question push a FAQDetailFragment carrying that
 * question's map. The fragment's own locked flag and the activity's locked flag together keep
 * repeated taps from acting twice.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
 * The questions of data:<viewCode> under their categories. The `anchor` argument (a categoryID)
 * scrolls the list to that category. A tap on a question pushes its FAQDetailFragment.
 */
public class FAQFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	private String viewCode;
	private ListView listView;

	/**
	 * Container width in pixels, read once and reused by the adapter for each row's width.
	 */
	private int width;
	/**
	 * For example, a 640 px container gives 2.0, so a 44-unit question row becomes 88 px.
	 */
	private float factor;

	/**
	 * Set by setLock and cleared 500 ms later; the buttons and the list's item click all check it.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

		// Needs a laid-out container; a width of 0 would scale every size below to 0.
		width = mainActivity.mainContainer.getWidth();
		// Every size below is for a 320-wide screen and multiplied by this factor.
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		TextView label = (TextView)rootView.findViewById(R.id.title_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		final ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		// SRC_IN fills the icon's opaque pixels with the activity's color.
		menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		// onTouch dims the icon while pressed and does not consume the event, so onClick still
		// fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		final Button backButton = (Button)rootView.findViewById(R.id.back_button);
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// The arrow is rotated 180° to point left and tinted in place through the Canvas with
		// SRC_IN.
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// The drawable is drawn at these exact bounds: a third of the bitmap size times factor.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Captures the fragment, since `this` inside the listener is the listener itself.
		final FAQFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		listView = (ListView)rootView.findViewById(R.id.item_list_view);

		fileNames = mainActivity.fileNames;
		// A pushed list takes its view code from the arguments and shows the back button;
		// the main one uses the activity's view code and shows the menu button.
		boolean pushed = getArguments() != null && getArguments().getBoolean("pushed", false);
		if (pushed) {
			viewCode = getArguments().getString("viewCode");
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			viewCode = mainActivity.viewCode;
			backButton.setVisibility(View.INVISIBLE);
		}
		// タイトル
		try {
			// The last menu entry whose code equals viewCode sets the title. With no match, or no
			// file, the layout text remains.
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for (int i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					((TextView)rootView.findViewById(R.id.title_label)).setText(menu.get(i).get("name"));
				}
			}
		} catch (FileNotFoundException e) {}

		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

		// Must follow the viewCode assignment, because loadData builds its file key from it.
		loadData();

		if (!pushed) {
			// Only the main list notifies the activity; a pushed copy does not.
			mainActivity.onFragmentChanged();
		}

		return rootView;
	}

	/**
	 * Builds the flat row list. For example, with category A holding 4 questions and category B
	 * holding 2, anchoring B gives position 5, which is A's header plus its 4 questions.
	 */
	private void loadData() {
		// One header row per category (it holds only "category"), followed by its questions.
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Stays 0, the first row, without arguments or a match. The last matching category wins.
		int anchorPosition = 0;
		try {
			ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
			for (int i = 0; i < categories.size(); i++) {
				// A missing anchor argument reads as 0 and matches a category whose categoryID is
				// "0". The categoryID must be a numeric string for parseInt.
				if (getArguments() != null && Integer.parseInt((String)categories.get(i).get("categoryID")) == getArguments().getInt("anchor", 0)) {
					anchorPosition = rows.size();
				}
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("category", (String)categories.get(i).get("category"));
				rows.add(header);
				// The question maps are appended as parsed; their "QAID" key is what tells them
				// apart from headers.
				rows.addAll((ArrayList<HashMap<String, String>>)categories.get(i).get("QandA"));
			}
		} catch (FileNotFoundException e) {}

		// Resource id 0 is never used, because getView builds every row.
		listView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, rows) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Text sizes are scaled only when a row is inflated, not again when it is reused.
				if (getItemViewType(position) == 0) {
					if (view == null) {
						view = mainActivity.getLayoutInflater().inflate(R.layout.category_cell, null);
						// Headers are 28 base units tall, for example 56 px at factor 2.
						view.setLayoutParams(new ListView.LayoutParams(width, (int)(28 * factor)));
						((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView)view).getTextSize() * factor);
					}
					((TextView)view).setText(getItem(position).get("category"));
				} else {
					if (view == null) {
						view = mainActivity.getLayoutInflater().inflate(R.layout.list_cell, null);
						// Question rows are a fixed 44 base units tall, so long subjects are cut
						// with an ellipsis instead of wrapping.
						view.setLayoutParams(new ListView.LayoutParams(width, (int)(44 * factor)));
						TextView textLabel = (TextView)view.findViewById(R.id.text_label);
						textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
						textLabel.setEllipsize(TextUtils.TruncateAt.END);
						// The list cell's icon is hidden, so the subject takes the row.
						view.findViewById(R.id.icon_image_view).setVisibility(View.GONE);
					}
					((TextView)view.findViewById(R.id.text_label)).setText(getItem(position).get("subject"));
				}
				return view;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// Any row map without "QAID" is drawn as a header.
				return getItem(position).get("QAID") == null ? 0 : 1;
			}

			@Override
			public boolean isEnabled(int position) {
				// Only question rows take taps, so a tap on a header never reaches the click
				// listener below.
				return getItemViewType(position) == 1;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				// mainActivity.locked blocks the tap as well, so no detail opens while the
				// activity holds its own lock.
				if (mainActivity.locked) return;
				setLock();
				Fragment fragment = new FAQDetailFragment();
				Bundle bundle = new Bundle();
				// The row's HashMap is Serializable, so the detail screen receives the same
				// subject and text through its arguments.
				bundle.putSerializable("faq", (HashMap<String, String>)parent.getItemAtPosition(position));
				bundle.putBoolean("pushed", true);
				// Passing viewCode lets the detail screen look up the same title in data:menu.
				bundle.putString("viewCode", viewCode);
				fragment.setArguments(bundle);
				mainActivity.addModal(fragment);
			}
		});
		// Brings the anchored header to the top of the list.
		listView.setSelection(anchorPosition);
	}

	private void setLock() {
		// The flag is cleared by the Runnable posted to the main thread's Looper 500 ms later.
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
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
			// Slides in from the right on open and out to the right on close; other transitions
			// use the default.
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a MainActivity.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Alpha 100 of 255 gives a translucent black while pressed; up or cancel restores the
		// tint.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
