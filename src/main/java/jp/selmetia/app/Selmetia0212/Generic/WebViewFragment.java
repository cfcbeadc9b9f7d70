/*
 * Loads the page at the url argument in the layout's WebView, with a scaled toolbar whose title
 * follows the page. The back button closes the modal at once, while goBack, called from outside,
 * first steps back through the page history. webView is set in onCreateView, so goBack needs the
 * view to exist.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;

/**
 * A web page (`url`) in a WebView, opened as a modal for the `webview` screens. Links
 * stay in the WebView and the toolbar shows the page's title. The back key (MainActivity.onKeyDown)
 * calls goBack(): back in the WebView's history, or closing the modal when there is none.
 */
public class WebViewFragment extends Fragment {

	private MainActivity mainActivity;
	private WebView webView;

	private float factor;

	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		// Scale from a 320-unit base width, e.g. a 720-px container gives 2.25 and a 44-px toolbar
		// becomes 99 px.
		factor = mainActivity.mainContainer.getWidth() / 320f;

		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));

		final TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		final Button backButton = (Button)rootView.findViewById(R.id.back_button);
		Bitmap backImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// Rotated to point left, then tinted with the app colour through SRC_IN, which keeps the
		// arrow's alpha.
		backImage = Bitmap.createBitmap(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), matrix, true);
		Canvas canvas = new Canvas(backImage);
		canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
		BitmapDrawable backButtonIcon = new BitmapDrawable(mainActivity.getResources(), backImage);
		// Drawn at a third of the bitmap's size times factor, e.g. a 60-px arrow at 2.25 gives 45
		// px.
		backButtonIcon.setBounds(0, 0, (int)(backImage.getWidth() * factor / 3f), (int)(backImage.getHeight() * factor / 3f));
		backButton.setCompoundDrawables(backButtonIcon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		final WebViewFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 500 ms lock keeps a double tap from removing the modal twice.
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		webView = (WebView)rootView.findViewById(R.id.web_view);
		// With a WebViewClient set, links load in this WebView rather than being handed to another
		// app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Runs whenever a page reports its title, so the label follows navigation.
				titleLabel.setText(title);
			}
		});
		// The url arrives as a Serializable and is cast to String; any other type throws.
		webView.loadUrl((String) getArguments().getSerializable("url"));

		return rootView;
	}

	public void goBack() {
		// History first: the modal closes only when there is no earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			mainActivity.removeModal(this);
		}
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
		// Only this fragment's own entry and exit slide, in from and out to the right; other cases
		// keep the default.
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
