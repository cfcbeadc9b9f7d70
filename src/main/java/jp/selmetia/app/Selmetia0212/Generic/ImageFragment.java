/*
 * Shows one downloaded image under a toolbar whose sizes are scaled to the container width.
 * onAttach stores the MainActivity, and onCreateView reads its width and color to build the
 * left-pointing back button. It loads the bitmap whose key comes in the "code" argument. The back
 * button removes this modal through removeModal, guarded by the 500 ms lock that setLock raises.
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

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;

/**
 * Shows one downloaded image (the "code" argument, e.g. "image:news/10") at full width, with a
 * back button that closes the modal.
 */
public class ImageFragment extends Fragment {

	private MainActivity mainActivity;

	/**
	 * Container width in pixels; here it is used only to derive factor.
	 */
	private int width;
	private float factor;

	/**
	 * True for 500 ms after a back tap, so a second tap is ignored.
	 */
	private boolean locked = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_image, container, false);

		width = mainActivity.mainContainer.getWidth();
		// Sizes are given for a 320-wide screen; for example, a 720 px container gives 2.25.
		factor = width / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		final Button backButton = (Button)rootView.findViewById(R.id.back_button);
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// The right arrow is rotated 180° so it points left, then painted with SRC_IN in the
		// activity color.
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// A third of the bitmap size times factor, for example 60 px at factor 1.5 gives 30 px,
		// because setCompoundDrawables uses these bounds unchanged.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Captures the fragment, since `this` inside the listener is the listener.
		final ImageFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		// decodeFile already narrows an image wider than the screen to the screen width.
		ImageView imageView = (ImageView)rootView.findViewById(R.id.image_view);
		// Arguments are read without a null check, so a Bundle with "code" is required.
		imageView.setImageBitmap(mainActivity.decodeFile(getArguments().getString("code")));

		return rootView;
	}

	private void setLock() {
		// Cleared by a Runnable posted to the calling thread's Looper after 500 ms.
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
		// Slides in from the right on open and out to the right on close; other transitions use
		// the default.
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
		// Throws ClassCastException unless the host is a MainActivity.
		mainActivity = (MainActivity) activity;
	}
}
