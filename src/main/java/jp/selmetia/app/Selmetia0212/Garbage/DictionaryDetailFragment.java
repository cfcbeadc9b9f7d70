/*
 * Shows a single dictionary entry, passed in the arguments, as a modal. onCreateView scales the
 * toolbar and four text views, builds a back arrow by rotating and tinting the right-arrow image,
 * and fills the name and linkified text from the entry. It then titles the screen from data:menu
 * using the viewCode argument and finds the entry's type in data:type for the type name and icon.
 * The back button removes this fragment through removeModal, guarded by a 500 ms lock.
 */
package jp.selmetia.app.Selmetia0212.Garbage;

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
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * One dictionary entry (`dictionary` argument): its name, the icon and name of its type from
 * data:type, and its text. It is always a modal with a back button.
 */
public class DictionaryDetailFragment extends Fragment {

	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	/**
	 * The entry from the "dictionary" argument; its "name", "text" and "typeID" are read.
	 */
	private HashMap<String, String> dictionary;
	private String viewCode;

	/**
	 * Container width over 320, applied to every size below.
	 */
	private float factor;

	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_dictionary_detail, container, false);

		factor = mainActivity.mainContainer.getWidth() / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		// One variable is reused to scale the title, subject, type and text views in turn.
		TextView label = (TextView)rootView.findViewById(R.id.title_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		label = (TextView)rootView.findViewById(R.id.subject_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		label = (TextView)rootView.findViewById(R.id.type_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		label = (TextView)rootView.findViewById(R.id.text_view);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

		final Button backButton = (Button)rootView.findViewById(R.id.back_button);
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		// A 180 degree turn makes the right arrow point left for the back button.
		matrix.postRotate(180f);
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		// SRC_IN repaints every visible pixel in the activity color and keeps the arrow's
		// transparent background.
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// setCompoundDrawables uses these bounds as given: a third of the bitmap size times
		// factor, e.g. a 60 px image at factor 1.5 gives 30 px.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Kept so the click listener can hand this fragment to removeModal.
		final DictionaryDetailFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		fileNames = mainActivity.fileNames;
		// The caller must supply arguments holding a "dictionary" entry, as DictionaryFragment
		// does; this runs outside the try, so a missing one throws.
		viewCode = getArguments().getString("viewCode");
		dictionary = (HashMap<String, String>)getArguments().getSerializable("dictionary");

		((TextView)rootView.findViewById(R.id.subject_label)).setText(dictionary.get("name"));
		label = (TextView)rootView.findViewById(R.id.text_view);
		label.setText(dictionary.get("text"));
		// Web addresses, email addresses and phone numbers in the text become tappable links.
		Linkify.addLinks(label, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

		try {
			// タイトル
			ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// The last menu entry whose code matches the viewCode argument sets the title.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.get(i).get("code").equals(viewCode)) {
					((TextView)rootView.findViewById(R.id.title_label)).setText(menu.get(i).get("name"));
				}
			}
			// 種類
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:type")));
			for (int i = 0; i < types.size(); i++) {
				// The first type with the entry's typeID sets the type label and the icon, whose
				// key is "image:type" plus the typeID, e.g. "image:type3"; the break stops the
				// search there.
				if (types.get(i).get("typeID").equals(dictionary.get("typeID"))) {
					((TextView)rootView.findViewById(R.id.type_label)).setText(types.get(i).get("name"));
					((ImageView)rootView.findViewById(R.id.icon_image_view)).setImageBitmap(
							mainActivity.decodeFile("image:type" + dictionary.get("typeID")));
					break;
				}
			}
		} catch (FileNotFoundException e) {}

		return rootView;
	}

	/**
	 * Sets locked for 500 ms so a second back tap in that window is ignored.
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
		// Slides in from the right when opened and out to the right when closed.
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
		// The host must be a MainActivity for this cast to succeed.
		mainActivity = (MainActivity) activity;
	}
}
