/*
 * Builds a screen for one article. It scales the inflated layout to the container width, loads the
 * article from the fragment arguments or from a plist data file, fills in the title, dates,
 * subject, place, address, text and an optional image, and records the article as read. Sizes from
 * the layout are multiplied by factor = width / 320, so they read as designed for a 320-pixel-wide
 * screen. Buttons open a map, the menu, the news screen or an image fragment, or close this modal,
 * and the shared locked flag from setLock drops repeat taps for half a second. onAttach must run
 * before onCreateView, because mainActivity is read throughout it.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Top.TopFragment;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

public class ArticleFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach; it supplies the container size, theme color, file-name table, lock and
	 * navigation calls used here.
	 */
	private MainActivity mainActivity;
	/**
	 * Maps keys such as "data:<viewCode>", "data:menu" and "image:<viewCode>/<itemID>" to file
	 * names inside the app's files directory.
	 */
	private HashMap<String, String> fileNames;
	/**
	 * String fields of the shown article, read by key: date, date2, time, time2, subject, lat,
	 * lng, place, address, text and itemID.
	 */
	private HashMap<String, String> article;
	/**
	 * Selects the menu entry whose name becomes the title, and forms part of the image key, the
	 * read key and the news check.
	 */
	private String viewCode;

	private int width;
	private int height;
	/**
	 * Example: a container 720 wide gives 2.25, so a 44-pixel toolbar height becomes 99.
	 */
	private float factor;

	/**
	 * True for 500 ms after setLock; while set, this fragment's buttons ignore clicks.
	 */
	private boolean locked = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_article, container, false);

		// The container must already be laid out, since getWidth returns 0 before layout and a
		// factor of 0 would collapse every scaled size.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept as it is.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		TextView label = (TextView)rootView.findViewById(R.id.title_label);
		// getTextSize returns pixels, so setting the size in COMPLEX_UNIT_PX scales the inflated
		// size with no second density conversion.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		label = (TextView)rootView.findViewById(R.id.date_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		// The margins are read from the label's old params while the new ones are built, and those
		// old params are only replaced at the setLayoutParams call below.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.TOP | Gravity.LEFT;
		llp.setMargins(
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).leftMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).topMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).rightMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).bottomMargin * factor));
		label.setLayoutParams(llp);

		label = (TextView)rootView.findViewById(R.id.subject_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.TOP | Gravity.LEFT;
		llp.setMargins(
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).leftMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).topMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).rightMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)label.getLayoutParams()).bottomMargin * factor));
		label.setLayoutParams(llp);

		LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.location_view);
		// Its scaled fixed height is replaced with WRAP_CONTENT further down when the article has
		// no coordinates.
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int)(ll.getLayoutParams().height * factor)));

		label = (TextView)rootView.findViewById(R.id.place_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		label = (TextView)rootView.findViewById(R.id.address_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		label = (TextView)rootView.findViewById(R.id.text_view);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		FrameLayout fl = (FrameLayout)rootView.findViewById(R.id.line_view);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int)(fl.getLayoutParams().height * factor));
		llp.gravity = Gravity.TOP | Gravity.LEFT;
		llp.setMargins(
				(int) (((ViewGroup.MarginLayoutParams)fl.getLayoutParams()).leftMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)fl.getLayoutParams()).topMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)fl.getLayoutParams()).rightMargin * factor),
				(int) (((ViewGroup.MarginLayoutParams)fl.getLayoutParams()).bottomMargin * factor));
		fl.setLayoutParams(llp);

		final ImageButton mapButton = (ImageButton)rootView.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Example: lat 35.0, lng 139.0 and place "Hall" give geo:0,0?q=35.0,139.0(Hall);
				// the label in parentheses is added only on API 14 and up and only for a non-empty
				// place.
				intent.setData(Uri.parse("geo:0,0?q=" + article.get("lat") + "," + article.get("lng")
						+ (Build.VERSION.SDK_INT >= 14 && article.get("place") != null && !article.get("place").equals("") ? "(" + article.get("place") + ")" : "")));
				startActivity(intent);
			}
		});

		final ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		// SRC_IN paints the theme color only where the icon is opaque, which keeps the icon's
		// shape.
		menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		// onTouch darkens the icon while it is pressed; the click listener below still receives
		// the tap.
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
		// The back icon is right_arrow rotated 180 degrees, then tinted by drawing the theme color
		// over it with SRC_IN.
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// The drawn size is a third of the bitmap size times factor; a 60-pixel bitmap at factor 2
		// is drawn at 40 pixels.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Inside the listener, this would be the listener, so the fragment is captured here for
		// removeModal.
		final ArticleFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		fileNames = mainActivity.fileNames;
		try {
			int i;
			// A pushed fragment gets its viewCode and article from the arguments and hides the
			// menu button; otherwise the activity's viewCode selects a plist file, and the back
			// button is hidden.
			if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
				viewCode = getArguments().getString("viewCode");
				menuButton.setVisibility(View.INVISIBLE);
				article = (HashMap<String, String>) getArguments().getSerializable("article");
			} else {
				viewCode = mainActivity.viewCode;
				backButton.setVisibility(View.INVISIBLE);
				PlistParser parser = new PlistParser();
				// If this file is missing, control jumps to the catch below and every content step
				// after it is skipped.
				InputStream inputStream = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
				article = (HashMap<String, String>) parser.parse(inputStream);
			}
			// タイトル
			PlistParser parser = new PlistParser();
			String fileName = fileNames.get("data:menu");
			InputStream stream = new FileInputStream(mainActivity.getFilesDir() + "/" + fileName);
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>) parser.parse(stream);
			// The loop does not stop at a match, so the last entry with this code sets the title;
			// every entry needs a "code" value, or equals throws.
			for (i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					label = (TextView) rootView.findViewById(R.id.title_label);
					label.setText(menu.get(i).get("name"));
				}
			}
			// 日付
			label = (TextView) rootView.findViewById(R.id.date_label);
			String labelString = "";
			labelString += (article.get("date") != null ? article.get("date") : "");
			// Example: date "4/1", date2 "4/3", time "10:00" and an empty time2 give
			// "4/1〜4/3（10:00〜）"; the time part appears whenever either time is non-empty.
			labelString += (article.get("date2") != null && !article.get("date2").equals("") ? "\u301c" + article.get("date2") : "");
			labelString += (article.get("time") != null && !article.get("time").equals("")) ||
					(article.get("time2") != null && !article.get("time2").equals("")) ?
					"\uff08" + (article.get("time") != null && !article.get("time").equals("") ? article.get("time") : "")
							+ "\u301c" + (article.get("time2") != null && !article.get("time2").equals("") ? article.get("time2") : "") + "\uff09" : "";
			label.setText(labelString);
			// An article with no date and no times hides the date row entirely.
			if (label.getText().equals("")) {
				label.setVisibility(View.GONE);
			}
			// 見出し
			label = (TextView) rootView.findViewById(R.id.subject_label);
			if (article.get("subject") != null && !article.get("subject").equals("")) {
				label.setText(article.get("subject"));
			} else {
				label.setVisibility(View.GONE);
			}
			// マップ
			if (article.get("lat") == null || article.get("lat").equals("") ||
					article.get("lng") == null || article.get("lng").equals("")) {
				mapButton.setVisibility(View.GONE);
				rootView.findViewById(R.id.map_spacing).setVisibility(View.GONE);
				ll.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ll.setPadding(0, 0, 0, (int)(8 * factor));
			}
			// 場所
			label = (TextView) rootView.findViewById(R.id.place_label);
			if (article.get("place") != null && !article.get("place").equals("")) {
				label.setText(article.get("place"));
				label.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				label.setVisibility(View.GONE);
			}
			// 住所
			label = (TextView) rootView.findViewById(R.id.address_label);
			if (article.get("address") != null && !article.get("address").equals("")) {
				label.setText(article.get("address"));
				label.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				label.setVisibility(View.GONE);
			}
			// テキスト
			label = (TextView) rootView.findViewById(R.id.text_view);
			label.setText(article.get("text"));
			// Turns web addresses, email addresses and phone numbers in the body into tappable
			// links.
			Linkify.addLinks(label, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			// 画像
			final String code = "image:" + viewCode + "/" + article.get("itemID");
			final ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.image_button);
			if (fileNames.get(code) != null) {
				Bitmap image = mainActivity.decodeFile(code);
				int width = imageButton.getLayoutParams().width;
				int height = imageButton.getLayoutParams().height;
				// An image wider than 4:3 keeps the layout width and derives its height, otherwise
				// the reverse; with a 240x180 slot, 800x400 gives 240x120 and 300x400 gives
				// 135x180, before factor is applied. Integer division rounds down.
				if (image.getHeight() < image.getWidth() * 0.75f) {
					height = width * image.getHeight() / image.getWidth();
				} else {
					width = height * image.getWidth() / image.getHeight();
				}
				imageButton.setImageBitmap(image);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						(int) (width * factor),
						(int) (height * factor));
				flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				flp.setMargins(
						(int) (((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).leftMargin * factor),
						(int) (((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).topMargin * factor),
						(int) (((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).rightMargin * factor),
						(int) (((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).bottomMargin * factor));
				imageButton.setLayoutParams(flp);
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (locked) return;
						// The activity-wide lock is checked as well, so a tap during another
						// screen's transition is dropped.
						if (mainActivity.locked) return;
						setLock();
						Bundle args = new Bundle();
						ImageFragment fragment = new ImageFragment();
						// The new fragment receives only the file key, not the decoded bitmap.
						args.putSerializable("code", code);
						args.putBoolean("pushed", true);
						fragment.setArguments(args);
						mainActivity.addModal(fragment);
					}
				});
			} else {
				imageButton.setVisibility(View.GONE);
			}

			// 既読
			ArrayList<String> readList = (ArrayList<String>) new PlistParser().parse(mainActivity.openFileInput("read.plist"));
			// Entries look like "news:12", so the same itemID under different view codes counts
			// separately.
			if (!readList.contains(viewCode + ":" + article.get("itemID"))) {
				readList.add(viewCode + ":" + article.get("itemID"));
				try {
					// The whole list is rewritten as a plist array, one string element per entry;
					// on an IOException the error is dropped and the article stays unread on disk.
					FileOutputStream fos = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);
					StringBuffer plistBuffer = new StringBuffer();
					for (i = 0; i < readList.size(); i++) {
						plistBuffer.append("<string>" + readList.get(i) + "</string>\n");
					}
					fos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
							"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
							"<plist version=\"1.0\">\n" +
							"<array>\n" +
							plistBuffer.toString() +
							"</array>\n" +
							"</plist>").getBytes());
					fos.close();
				} catch (IOException e) {}
			}
		} catch (FileNotFoundException e) {
			// Without the data file there is no article, and so no place to show on a map.
			if (article == null) mapButton.setVisibility(View.GONE);
		}

		final ImageButton newsButton = (ImageButton)rootView.findViewById(R.id.news_button);
		// The news shortcut appears only on the news article under the top menu, and then the
		// fragment in the main container must be a TopFragment, or the cast below throws.
		if (mainActivity.menuCode.equals("top") && viewCode.equals("news")) {
			newsButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
			newsButton.setLayoutParams(new FrameLayout.LayoutParams(
					(int) (newsButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.RIGHT));
			newsButton.setPadding(
					(int) (newsButton.getPaddingLeft() * factor), 0, (int) (newsButton.getPaddingRight() * factor), 0);
			newsButton.setOnTouchListener(this);
			newsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (locked) return;
					setLock();
					mainActivity.changeMainFragment("news");
				}
			});
			((TopFragment)mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId())).setNew();
		} else {
			newsButton.setVisibility(View.INVISIBLE);
		}

		// The icons are set even on hidden buttons; each is decoded from a key in the activity's
		// file table.
		newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		mapButton.setImageBitmap(mainActivity.decodeFile("image:to_map"));

		// Only a non-pushed article is the main fragment, so only it reports a fragment change to
		// the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}

		return rootView;
	}

	/**
	 * Each call posts its own 500 ms reset on the current thread's looper, so a later lock can be
	 * cleared early by an earlier post.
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
		// Opening slides this fragment in from the right and closing slides it out to the right;
		// all other transitions use the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter){
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		// The host must be MainActivity, or this cast throws a ClassCastException.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This darkens the icon while pressed and restores the theme tint on release or on a
		// cancelled gesture. Returning false lets the click listener still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
