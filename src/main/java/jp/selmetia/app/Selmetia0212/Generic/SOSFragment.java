/*
 * Builds an SOS screen whose header, footer and button text come from the plist named by
 * "data:<viewCode>", and whose title comes from the matching entry in the "data:menu" plist.
 * Pressing the button opens an SOSDetailFragment through mainActivity.addModal, passing only the
 * pushed flag and the view code. Sizes are scaled by the container width over 320, computed once
 * in onCreateView before any view is sized. The "pushed" argument picks between a root screen with
 * a menu button and a pushed screen with a back button. One locked flag shared by all tap handlers
 * ignores taps for 500 ms after each accepted one.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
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
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * Also the touch listener of the menu button, dimming it during a press.
 */
public class SOSFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;

    /**
     * Root dictionary of this screen's plist, read for the "header", "footer" and "sos_post"
     * strings.
     */
    private HashMap<String, String> paramDict;

    private String viewCode;

    private boolean locked = false;

    private int width;
    private int height;
    /**
     * Container width divided by 320; a 720 px container gives 2.25.
     */
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sos, container, false);

        final SOSFragment thisFragment = this;

        // Needs mainActivity from onAttach and a laid-out container, since getWidth is 0 before
        // layout.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();

        // scale relative to a 320-wide base layout
        factor = width / 320.0f;

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);

        // Height grows with the factor; the width keeps its layout value.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(linearLayoutParams);

        TextView title = (TextView) view.findViewById(R.id.title_label);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

        LinearLayout headerView = (LinearLayout) view.findViewById(R.id.header_view);
        linearLayoutParams = new LinearLayout.LayoutParams(headerView.getLayoutParams().width, (int) (headerView.getLayoutParams().height * factor));
        headerView.setLayoutParams(linearLayoutParams);

        LinearLayout sosView = (LinearLayout) view.findViewById(R.id.sos_view);
        linearLayoutParams = new LinearLayout.LayoutParams(sosView.getLayoutParams().width, (int) (sosView.getLayoutParams().height * factor));
        sosView.setLayoutParams(linearLayoutParams);

        TextView headerLabel = (TextView) view.findViewById(R.id.header_label);
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerLabel.getTextSize() * factor);

        Button sosButton = (Button) view.findViewById(R.id.sos_button);
        // Text sizes come back in pixels, so multiplying and setting in px keeps them in step with
        // the layout.
        sosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sosButton.getTextSize() * factor);

        TextView footerLabel = (TextView) view.findViewById(R.id.footer_label);
        footerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerLabel.getTextSize() * factor);

        // A tap during the lock window is dropped, so only one detail screen is added.
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();

                SOSDetailFragment sosDetailFragment = new SOSDetailFragment();

                Bundle args = new Bundle();
                args.putBoolean("pushed", true);
                args.putString("viewCode", viewCode);

                sosDetailFragment.setArguments(args);

                mainActivity.addModal(sosDetailFragment);
            }
        });

        ImageButton menu = (ImageButton) view.findViewById(R.id.menu_button);
        // This tint is restored by onTouch after each press.
        menu.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (menu.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        menu.setLayoutParams(params);
        menu.setPadding((int) (menu.getPaddingLeft() * factor), 0, (int) (menu.getPaddingRight() * factor), 0);
        // Touch runs before click, so the dim appears on press and the click still follows.
        menu.setOnTouchListener(this);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();
                mainActivity.showMenu();
            }
        });

        Button back = (Button) view.findViewById(R.id.back_button);

        // back arrow: the right arrow rotated by 180 degrees and tinted
        Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180.0f);
        // The rotation matrix makes a new bitmap of the same size, leaving the resource bitmap
        // unchanged.
        Bitmap rotatedArrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);

        Canvas canvas = new Canvas(rotatedArrow);
        canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), rotatedArrow);
        // Bounds must be set before setCompoundDrawables; a 90 px arrow at factor 1 is drawn 30 px
        // square.
        arrowDrawable.setBounds(0, 0, (int) (rotatedArrow.getWidth() * factor / 3.0f), (int) (rotatedArrow.getHeight() * factor / 3.0f));
        back.setCompoundDrawables(arrowDrawable, null, null, null);

        params = new FrameLayout.LayoutParams((int) (back.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        back.setLayoutParams(params);
        back.setPadding((int) (back.getPaddingLeft() * factor), 0, (int) (back.getPaddingRight() * factor), 0);
        back.setTextSize(TypedValue.COMPLEX_UNIT_PX, back.getTextSize() * factor);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();
                // Removes this fragment; the captured reference is needed because this inside the
                // listener is the listener.
                mainActivity.removeModal(thisFragment);
            }
        });

        fileNames = mainActivity.fileNames;

        FileInputStream file;

        try {
            // A pushed screen reads viewCode from its arguments and hides the menu; otherwise the
            // activity's viewCode is used and back is hidden.
            if (null != getArguments() && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");

                menu.setVisibility(ImageView.INVISIBLE);
            } else {
                viewCode = mainActivity.viewCode;

                back.setVisibility(Button.INVISIBLE);
            }

            // Read first, so a missing data file jumps to the catch and leaves title, texts,
            // button label and menu icon all unset.
            file = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
            paramDict = (HashMap<String, String>) new PlistParser().parse(file);

            file = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            // Every matching code sets the title, so the last matching entry decides it.
            ArrayList<HashMap<String, Object>> menu_array = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(file);
            for (int i = 0; i < menu_array.size(); i++) {
                if (((String) menu_array.get(i).get("code")).equals(viewCode)) {
                    title.setText((CharSequence) menu_array.get(i).get("name"));
                }
            }

            headerLabel.setText(paramDict.get("header"));
            footerLabel.setText(paramDict.get("footer"));
            // Linkify scans the text already set, so it has to come after setText; found phone
            // numbers become tappable.
            Linkify.addLinks(footerLabel, Linkify.PHONE_NUMBERS);
            // Linked numbers take the tint color instead of the default link color.
            footerLabel.setLinkTextColor(getResources().getColor(R.color.tint));
            menu.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
            sosButton.setText(paramDict.get("sos_post"));
        } catch (FileNotFoundException fe) {
            // nop
        }

        // Only a root screen notifies the activity of the change.
        if (null == getArguments() || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    // ignores further taps for 500 ms
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        // The delayed task runs on the thread that created the Handler, the UI thread that reads
        // the flag.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locked = false;
                }
            }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only entering on open and leaving on close get slides; the other two cases use the
        // default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The cast fails unless the host is a MainActivity; it is set before onCreateView runs.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The single-argument setColorFilter overlays black at alpha 100 of 255, darkening the
        // icon.
        if( event.getAction() == MotionEvent.ACTION_DOWN ){
            ((ImageView)v).setColorFilter( Color.argb(100, 0, 0, 0) );
        }else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
            ((ImageView)v).setColorFilter( mainActivity.color, PorterDuff.Mode.SRC_IN );
        }
        // Returning false leaves the event unconsumed so the click listener still fires.
        return false;
    }
}
