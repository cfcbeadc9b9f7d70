/*
 * Lists dictionary entries from the file keyed "data:" plus the view code and narrows them as the
 * user types. onCreateView scales the toolbar, both top buttons, the search bar and the no-data
 * label, then decides from the "pushed" argument which view code and which top button to use.
 * initialize reads the entries and adds an upper-cased copy of each name; search upper-cases the
 * keyword; loadData rebuilds the adapter with the matches and shows the no-data view when there
 * are none. dictionaryArray is null until initialize runs, so initialize must come before any
 * search or loadData. A tapped row opens its detail as a modal.
 */
package jp.selmetia.app.Selmetia0212.Garbage;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
 * The garbage dictionary: the entries of data:<viewCode>, searched by a keyword in their name.
 * The list is filled by initialize(), which MainActivity calls once the menu has closed; a pushed
 * one fills itself. A tap pushes the entry's DictionaryDetailFragment.
 */
public class DictionaryFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	private String viewCode;
	/**
	 * Null until initialize; then the parsed entries, each with "name_reduced" added, or an empty
	 * list when the file is missing.
	 */
	private ArrayList<HashMap<String, String>> dictionaryArray;
	/**
	 * Upper-cased search text, or null when the bar is empty so that loadData keeps every entry.
	 */
	private String keyword;

	/**
	 * The list whose adapter loadData replaces on every search.
	 */
	private ListView listView;
	/**
	 * Shown in place of the list when no entry matches.
	 */
	private FrameLayout noDataView;

	/**
	 * Container width in px, also used as the row width.
	 */
	private int width;
	private float factor;

	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_dictionary, container, false);

		// A container not yet laid out gives width 0, and every scaled size below becomes 0.
		width = mainActivity.mainContainer.getWidth();
		// Every size below is for a 320-wide screen and multiplied by this factor.
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		TextView label = (TextView)rootView.findViewById(R.id.title_label);
		// getTextSize is in px, so COMPLEX_UNIT_PX applies the factor without a second density
		// conversion.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		// Tinted and scaled like the other screens; hidden when the dictionary is pushed.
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

		final Button backButton = (Button)rootView.findViewById(R.id.back_button);
		// The back arrow is the right arrow turned 180 degrees and painted with SRC_IN in the
		// activity color, keeping its transparency.
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// setCompoundDrawables needs these bounds: a third of the bitmap size times factor, e.g.
		// 60 px at factor 2 gives 40 px.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Lets the click listener pass this fragment to removeModal.
		final DictionaryFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		// 検索バー
		ImageView dictionaryIcon = (ImageView)rootView.findViewById(R.id.dictionary_icon);
		// Tints the search icon in the activity color like the menu button.
		dictionaryIcon.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		EditText keywordSearchBar = (EditText)rootView.findViewById(R.id.keyword_search_bar);
		keywordSearchBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, keywordSearchBar.getTextSize() * factor);
		keywordSearchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
				// Done on the keyboard or Enter runs the search once more and hides the keyboard;
				// the text watcher has already filtered for what was typed.
				if (actionID == EditorInfo.IME_ACTION_DONE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					search(textView.getText().toString());
					InputMethodManager manager = (InputMethodManager)mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// True for every action, so the editor never gets its default handling of any
				// action.
				return true;
			}
		});
		// The list follows every edit of the keyword.
		keywordSearchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				search(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Only hides the keyboard; the keyword and the filtered list stay as they are.
		Button cancelButton = (Button)rootView.findViewById(R.id.cancel_button2);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager)mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		label = (TextView)rootView.findViewById(R.id.no_data_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		// Both views are found once here and updated by each loadData.
		noDataView = (FrameLayout)rootView.findViewById(R.id.no_data_view);
		listView = (ListView)rootView.findViewById(R.id.item_list_view);

		fileNames = mainActivity.fileNames;
		// A pushed dictionary takes its view code from the arguments and shows the back button;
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
			// Only a missing file is caught; the title text then stays as in the layout.
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for (int i = 0; i < menu.size(); i++) {
				// The last entry matching viewCode sets the title, as the loop does not break.
				if (menu.get(i).get("code").equals(viewCode)) {
					((TextView)rootView.findViewById(R.id.title_label)).setText(menu.get(i).get("name"));
				}
			}
		} catch (FileNotFoundException e) {}

		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

		// Only the main dictionary calls onFragmentChanged; a pushed one skips it and fills its
		// list at once.
		if (pushed) {
			initialize();
		} else {
			mainActivity.onFragmentChanged();
		}

		return rootView;
	}

	/**
	 * Reads the entries and fills the list with those that match the keyword.
	 */
	public void initialize() {
		// Set to an empty list first, so a missing file leaves nothing to show and loadData
		// displays the no-data view.
		dictionaryArray = new ArrayList<HashMap<String, String>>();
		try {
			dictionaryArray = (ArrayList<HashMap<String, String>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
			// The search runs over the upper-cased name, so it ignores the case of Latin letters.
			for (int i = 0; i < dictionaryArray.size(); i++) {
				// Uses the default locale; "pet bottle" is stored as "PET BOTTLE".
				dictionaryArray.get(i).put("name_reduced", dictionaryArray.get(i).get("name").toUpperCase());
			}
		} catch (FileNotFoundException e) {}
		// Runs with the current keyword, so a reloaded list keeps the filter already typed.
		loadData();
	}

	/**
	 * Typing "bot" stores "BOT", which then matches the upper-cased names.
	 */
	private void search(String keyword) {
		// An empty keyword shows every entry.
		this.keyword = keyword.equals("") ? null : keyword.toUpperCase();
		loadData();
	}

	private void loadData() {
		ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dictionaryArray.size(); i++) {
			// A substring match anywhere in the name, e.g. "BOT" matches "PET BOTTLE"; matches
			// keep their file order.
			if (keyword == null || dictionaryArray.get(i).get("name_reduced").indexOf(keyword) != -1) {
				array.add(dictionaryArray.get(i));
			}
		}

		// A new adapter over the matches replaces the old one on each call; resource id 0 is
		// unused because getView inflates list_cell.
		listView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, array) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Text sizes are scaled only when a row is inflated, not again when it is reused.
				if (view == null) {
					// Inflated without a parent, so the row size comes from the params set next.
					view = mainActivity.getLayoutInflater().inflate(R.layout.list_cell, null);
					view.setLayoutParams(new ListView.LayoutParams(width, (int)(44 * factor)));
					TextView textLabel = (TextView)view.findViewById(R.id.text_label);
					textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
					// Long names are cut with an ellipsis at the end.
					textLabel.setEllipsize(TextUtils.TruncateAt.END);
					// The icon is removed from the layout, not just hidden, so the text takes its
					// space.
					view.findViewById(R.id.icon_image_view).setVisibility(View.GONE);
				}
				((TextView)view.findViewById(R.id.text_label)).setText(getItem(position).get("name"));
				return view;
			}
		});
		// getItemAtPosition reads the current adapter, so the position refers to the filtered
		// list, not to dictionaryArray.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				// Taps are also ignored while the activity holds its lock.
				if (mainActivity.locked) return;
				setLock();
				Fragment fragment = new DictionaryDetailFragment();
				Bundle bundle = new Bundle();
				// HashMap is Serializable, so the whole entry, "name_reduced" included, goes into
				// the bundle.
				bundle.putSerializable("dictionary", (HashMap<String, String>)parent.getItemAtPosition(position));
				bundle.putBoolean("pushed", true);
				// The detail screen titles itself from this viewCode.
				bundle.putString("viewCode", viewCode);
				fragment.setArguments(bundle);
				// The detail's back button calls removeModal to return to this list.
				mainActivity.addModal(fragment);
			}
		});

		// The no-data view stands in for a list that has nothing for the keyword.
		noDataView.setVisibility(array.size() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sets locked and clears it after 500 ms; a second call in that window does not extend it.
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
		// The cast requires a MainActivity host.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press darkens with black at alpha 100; release or cancel restores the tint; returning
		// false keeps the click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
