/*
 * Builds a map screen that shows one map image for the current view code, a title looked up in the
 * "data:menu" plist, and a list of categories read from the plist named by "data:<viewCode>".
 * Choosing a category opens a MapAddressFragment with that row's addresses, and tapping the header
 * row opens a MapDetailFragment, both pushed through mainActivity.addModal. Every size is
 * multiplied by one width-based factor, computed before any view is sized. The "pushed" argument
 * decides whether the screen acts as a root screen (menu button, activity's viewCode) or a pushed
 * one (back button, viewCode from arguments). All tap handlers share one locked flag that setLock
 * clears after a delay.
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
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
 * Also serves as the touch listener of the menu button, dimming its icon while it is held.
 */
public class MapListFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Maps keys such as "data:menu" and "data:<viewCode>" to file names that are opened under
     * getFilesDir().
     */
    private HashMap<String, String> fileNames;

    /**
     * Chosen in onCreateView and handed on to every child screen, so they read the same data set.
     */
    private String viewCode;

    /**
     * Checked first by every click handler; setLock sets it and a delayed task clears it.
     */
    private boolean locked = false;

    private int width;
    private int height;
    /**
     * Container width over 320, so a 1080 px wide container gives 3.375 and every base size is
     * multiplied by that.
     */
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        final MapListFragment thisFragment = this;

        // The container must already be laid out, because getWidth returns 0 before layout and
        // every scaled size would then be 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();

        // scale relative to a 320-wide base layout
        factor = width / 320.0f;

        TextView title = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting the product in COMPLEX_UNIT_PX scales exactly; 16
        // px at factor 2 becomes 32 px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);

        // Only the height is scaled; the width is copied from the layout unchanged.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(linearLayoutParams);

        LinearLayout toMapDetailView = (LinearLayout) view.findViewById(R.id.to_map_detail_view);

        linearLayoutParams = new LinearLayout.LayoutParams(toMapDetailView.getLayoutParams().width, (int) (toMapDetailView.getLayoutParams().height * factor));
        toMapDetailView.setLayoutParams(linearLayoutParams);

        TextView mapLabel = (TextView) view.findViewById(R.id.map_label);
        mapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLabel.getTextSize() * factor);

        TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
        addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);

        LinearLayout toMapDetail = (LinearLayout) view.findViewById(R.id.to_map_detail_control);

        // Opens the detail screen with -1 for both IDs, whereas the list path passes the tapped
        // row position.
        toMapDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                // Locking before the fragment is built keeps a quick second tap from adding a
                // second modal.
                setLock();

                MapDetailFragment mapDetailFragment = new MapDetailFragment();

                Bundle args = new Bundle();
                args.putInt("categoryID", -1);
                args.putInt("addressID", -1);
                args.putBoolean("pushed", true);
                args.putString("viewCode", viewCode);

                mapDetailFragment.setArguments(args);

                mainActivity.addModal(mapDetailFragment);
            }
        });

        ImageView mapView = (ImageView) view.findViewById(R.id.map_image_view);

        ImageButton menu = (ImageButton) view.findViewById(R.id.menu_button);
        // The tint set here is the one onTouch restores when the press ends.
        menu.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);

        // Width scales with the factor while the height fills the toolbar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (menu.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        menu.setLayoutParams(params);
        menu.setPadding((int) (menu.getPaddingLeft() * factor), 0, (int) (menu.getPaddingRight() * factor), 0);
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
        // A 180 degree turn keeps width and height, so the new bitmap has the source size; true
        // smooths the resampling.
        Bitmap rotatedArrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);

        Canvas canvas = new Canvas(rotatedArrow);
        canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);

        Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), rotatedArrow);
        // setCompoundDrawables draws with the bounds already set, so they must be set first; a 60
        // px arrow at factor 2 becomes 40 px.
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
                // thisFragment is needed here because this inside the listener refers to the
                // listener, not the fragment.
                mainActivity.removeModal(thisFragment);
            }
        });

        fileNames = mainActivity.fileNames;

        FileInputStream file;

        try {
            // Missing arguments or a false "pushed" flag make this a root screen; INVISIBLE hides
            // the unused button but keeps its space in the toolbar.
            if (null != getArguments() && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");
                menu.setVisibility(ImageView.INVISIBLE);
            } else {
                viewCode = mainActivity.viewCode;
                back.setVisibility(Button.INVISIBLE);
            }

            mapView.setImageBitmap(mainActivity.decodeFile("image:" + viewCode));

            file = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            // The root is a list of dictionaries with "code" and "name"; every entry whose code
            // matches sets the title, so the last match wins and no match leaves the layout's
            // text.
            ArrayList<HashMap<String, Object>> menu_array = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(file);
            for (int i = 0; i < menu_array.size(); i++) {
                if (((String) menu_array.get(i).get("code")).equals(viewCode)) {
                    title.setText((CharSequence) menu_array.get(i).get("name"));
                }
            }

            Log.e("hoge", "data:" + viewCode);

            file = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
            // Rows carrying an "isCategory" key are headers; the others supply "category" text and
            // an "addresses" list.
            ArrayList<HashMap<String, Object>> categoryArray = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(file);

            ListView categoryList = (ListView) view.findViewById(R.id.category_list_view);
            categoryList.setAdapter(
                    new ArrayAdapter<HashMap<String, Object>>(mainActivity, 0, categoryArray) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            HashMap<String, Object> item = getItem(position);

                            // Scaling happens only on a fresh inflate; doing it on recycled rows
                            // would multiply the text size again each time.
                            if (null == convertView) {
                                convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_area_cell, null);

                                TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);

                                // A 320 by 32 base row, so factor 2 gives 640 by 64 px.
                                convertView.setLayoutParams(new AbsListView.LayoutParams((int) (320 * factor), (int) (32 * factor)));
                            }
                            TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                            textLabel.setText((String) item.get("category"));
                            textLabel.setEllipsize(TextUtils.TruncateAt.END);

                            return convertView;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            HashMap<String, Object> item = getItem(position);

                            // Any non-null value disables the row, even false, and disabled rows
                            // send no item clicks.
                            if (null != item.get("isCategory")) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
            );

            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked) {
                        return;
                    }
                    // Also honours the activity-wide lock, so a list tap is ignored while the
                    // activity is busy.
                    if (mainActivity.locked) {
                        return;
                    }
                    setLock();

                    HashMap<String, Object> item = (HashMap<String, Object>) ((ListView) parent).getItemAtPosition(position);

                    MapAddressFragment mapAddressFragment = new MapAddressFragment();

                    Bundle args = new Bundle();
                    // The position counts header rows too, since it indexes the whole list.
                    args.putInt("categoryID", position);
                    args.putSerializable("addresses", (ArrayList<HashMap<String, Object>>) item.get("addresses"));
                    args.putBoolean("pushed", true);
                    args.putString("viewCode", viewCode);

                    mapAddressFragment.setArguments(args);

                    mainActivity.addModal(mapAddressFragment);
                }
            });
        } catch (FileNotFoundException nf) {
            // nop
        } catch (NullPointerException ne) {
            // nop
        }

        // Runs even when the try block stopped early on a missing file or null value, so the icon
        // is always set while the list may stay empty.
        menu.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        // Only a root screen reports the change to the activity; pushed screens skip it.
        if (null == getArguments() || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On open the new screen slides in from the right and the old one out to the left; on
        // close the reverse; other transits use the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // ignores further taps for 500 ms
    private void setLock() {
        locked = true;
        // The Handler is bound to the calling thread's looper, so the clearing task runs on the UI
        // thread that reads the flag.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locked = false;
                }
            }, 500);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host must be a MainActivity or the cast throws; onAttach runs before onCreateView,
        // so the field is set when views are built.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the click listener still receives the tap. ACTION_CANCEL restores the
        // tint as ACTION_UP does, so a cancelled press leaves no dimmed filter.
        if( event.getAction() == MotionEvent.ACTION_DOWN ){
            ((ImageView)v).setColorFilter( Color.argb(100, 0, 0, 0) );
        }else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
            ((ImageView)v).setColorFilter( mainActivity.color, PorterDuff.Mode.SRC_IN );
        }
        // The dimming uses alpha 100 of 255 black, and the tint comes back on release.
        return false;
    }
}
