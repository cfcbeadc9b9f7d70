/*
 * Builds a sectioned article list from the plist named by "data:<viewCode>". That plist holds
 * categories, each with an "articles" array, and they are flattened into one row list with each
 * header before its articles. The adapter picks a header or article layout by the "articles" key,
 * disables header rows, and shows an optional date, a category icon and a thumbnail. Tapping an
 * article sends a new ArticleFragment holding that article's map and viewCode to
 * MainActivity.addModal. As on the type list, "pushed" chooses between the back button and the
 * menu button, and the locked flag debounces taps.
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
 * Lists the articles of data:<viewCode> under their category headers. The "anchor" argument (a
 * categoryID) scrolls its header to the top, and a tap pushes the article.
 */
public class ArticleListFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach; every step of onCreateView reads it.
	 */
	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	private String viewCode;

	/**
	 * Container width in pixels, used for every row's width; factor is this divided by 320.
	 */
	private int width;
	private float factor;

	/**
	 * Set for 500 ms by setLock and checked by the menu, back and row handlers.
	 */
	private boolean locked = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);

		// A 720-pixel container gives factor 2.25; a container not yet laid out gives 0.
		width = mainActivity.mainContainer.getWidth();
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		// Text sizes are read and written in pixels, so density is not applied twice.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		final ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		// onTouch returns false, so this click listener still runs after the press tint.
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
		// Rotating right_arrow by 180 degrees gives the back arrow.
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		// SRC_IN tints only the arrow's opaque pixels with the theme colour.
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// The icon is drawn at a third of its bitmap size times factor.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		final ArticleListFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		fileNames = mainActivity.fileNames;
		// The try covers the whole setup. A missing data file, or a null such as a category
		// without "articles", stops setup there and leaves the list without an adapter. The menu
		// icon and onFragmentChanged below still run.
		try {
			if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
				viewCode = getArguments().getString("viewCode");
				menuButton.setVisibility(View.INVISIBLE);
			} else {
				viewCode = mainActivity.viewCode;
				backButton.setVisibility(View.INVISIBLE);
			}
			// タイトル
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for (int i = 0; i < menu.size(); i++) {
				// No break, so with duplicate codes the last matching name becomes the title.
				if (menu.get(i).get("code").equals(viewCode)) titleLabel.setText(menu.get(i).get("name"));
			}

			// 一覧: each category's header row is followed by its article rows. A header is told
			// apart from an article by its "articles" key.
			ArrayList<HashMap<String, Object>> categoryArray = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
			// "anchor" is a categoryID as an int; 0 or no arguments means no anchor and the list
			// starts at the top.
			int anchor = (getArguments() != null) ? getArguments().getInt("anchor", 0) : 0;
			int anchorPosition = 0;
			ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < categoryArray.size(); i++) {
				// The anchor gets the index the header is about to take. Example: with categories
				// of 2 and 3 articles, the third header lands at 1+2+1+3 = 7.
				if (anchor != 0 && Integer.parseInt((String) categoryArray.get(i).get("categoryID")) == anchor) anchorPosition = rows.size();
				rows.add(categoryArray.get(i));
				// The header map keeps its "articles" list, and that key is how the adapter tells
				// headers from articles.
				rows.addAll((ArrayList<HashMap<String, Object>>) categoryArray.get(i).get("articles"));
			}

			ListView listView = (ListView)rootView.findViewById(R.id.article_list_view);
			listView.setAdapter(new ArrayAdapter<HashMap<String, Object>>(mainActivity, 0, rows) {
				@Override
				public int getViewTypeCount() {
					// Two view types keep the ListView from handing a recycled header view to an
					// article row or the other way round. This lets getView cast the recycled view
					// by row kind.
					return 2;
				}

				@Override
				public int getItemViewType(int position) {
					// 0 is a header row, 1 an article row.
					return (getItem(position).get("articles") != null) ? 0 : 1;
				}

				@Override
				public View getView(int position, View view, ViewGroup parent) {
					HashMap<String, Object> item = getItem(position);
					// 見出し
					if (item.get("articles") != null) {
						if (view == null) {
							view = mainActivity.getLayoutInflater().inflate(R.layout.article_category_cell, null);
							// Headers are 28 units high, 63 pixels at factor 2.25; the cell itself
							// is the TextView.
							view.setLayoutParams(new ListView.LayoutParams(width, (int)(28 * factor)));
							((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView)view).getTextSize() * factor);
						}
						((TextView)view).setText((CharSequence)item.get("category"));
						return view;
					}
					// 記事: the same row as ItemFragment's lists
					if (view == null) {
						view = mainActivity.getLayoutInflater().inflate(R.layout.item_cell, null);
						view.setLayoutParams(new ListView.LayoutParams(width, (int)(44 * factor)));
						TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
						dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
						TextView textLabel = (TextView)view.findViewById(R.id.text_label);
						textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
					}
					TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
					// A missing or empty date hides the label with GONE, so the subject takes its
					// space; both branches run because rows are recycled.
					if (item.get("date") != null && !item.get("date").equals("")) {
						dateLabel.setVisibility(View.VISIBLE);
						dateLabel.setText((CharSequence)item.get("date"));
					} else {
						dateLabel.setVisibility(View.GONE);
					}
					TextView textLabel = (TextView)view.findViewById(R.id.text_label);
					textLabel.setText((CharSequence)item.get("subject"));
					// Long subjects end with an ellipsis.
					textLabel.setEllipsize(TextUtils.TruncateAt.END);

					// The icon key comes from the item's "category": "a" gives
					// "image:a_colored_icon". A missing or empty category gives the default key,
					// and so does a key not listed in fileNames.
					String imageName = "image:" + ((item.get("category") != null && !item.get("category").equals("")) ? (String)item.get("category") : "default") + "_colored_icon";
					if (fileNames.get(imageName) == null) imageName = "image:default_colored_icon";
					((ImageView)view.findViewById(R.id.icon_image_view)).setImageBitmap(mainActivity.decodeFile(imageName));

					// The thumbnail key is built from viewCode and itemID, such as
					// "image:<viewCode>/12_thumbnail"; the thumbnail is shown only if fileNames
					// lists that key.
					String attachedImageName = "image:" + viewCode + "/" + item.get("itemID") + "_thumbnail";
					LinearLayout attachedView = (LinearLayout)view.findViewById(R.id.attached_view);
					LinearLayout labelsView = (LinearLayout)view.findViewById(R.id.labels_view);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
					if (fileNames.get(attachedImageName) != null) {
						attachedView.setVisibility(View.VISIBLE);
						((ImageView)view.findViewById(R.id.attached_image_view)).setImageBitmap(mainActivity.decodeFile(attachedImageName));
						// The labels' weight drops from 217 to 149 to make room for the thumbnail.
						// Both branches set it because a recycled row keeps the last value.
						layoutParams.weight = 149;
					} else {
						attachedView.setVisibility(View.GONE);
						layoutParams.weight = 217;
					}
					labelsView.setLayoutParams(layoutParams);
					return view;
				}

				@Override
				public boolean isEnabled(int position) {
					// Header rows are disabled, so only article rows reach the click listener
					// below.
					return getItem(position).get("articles") == null;
				}
			});
			// Scrolls the anchored header to the first visible position; it stays 0 when no
			// category matched.
			listView.setSelection(anchorPosition);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (locked) return;
					if (mainActivity.locked) return;
					setLock();
					Bundle args = new Bundle();
					ArticleFragment fragment = new ArticleFragment();
					// The tapped row's map is passed whole as the article.
					args.putSerializable("article", (HashMap<String, Object>)parent.getItemAtPosition(position));
					args.putBoolean("pushed", true);
					args.putString("viewCode", viewCode);
					fragment.setArguments(args);
					mainActivity.addModal(fragment);
				}
			});
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {}

		// Runs even when setup stopped early, so the menu button always gets its icon.
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

		// Repeats the pushed test from the try, since that result is not kept; only the main
		// screen calls onFragmentChanged.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}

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
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// On open, the entering screen slides in from the right while the covered one slides out
		// to the left; on close the directions reverse.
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
		// The host must be MainActivity, or this cast throws.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press darkens the menu icon with a black filter of alpha 100, and release or cancel
		// puts back the theme tint.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		// False leaves the touch unconsumed so the click still fires.
		return false;
	}
}
