/*
 * Shows a scrollable list of items from one data set, picked by a view code, with a keyword filter
 * and a tap that opens a detail screen. onCreateView sizes the toolbar from the container width,
 * reads the view code, builds menu-order ranks, then loads, filters and sorts the items. It also
 * records every listed item as read in read.plist and stores an upper-cased copy of each subject.
 * loadData then rebuilds the adapter from itemArray and the current keyword; search calls it only
 * when the keyword really changes. The shared locked flag, set by setLock for 500 ms, ignores
 * repeated taps on menu, back and list rows.
 */
package jp.selmetia.app.Selmetia0212.Global;

import android.app.Activity;
import android.content.Context;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0212.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0212.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.ItemCondition;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * 指定したデータのアイテム一覧を表示するFragment
 */
public class ItemFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onAttach; onCreateView reads the container size, colour, file map and view code from
     * it, so it must be attached first.
     */
    private MainActivity mainActivity;

    /**
     * Container size in pixels, read once when the view is created; factor is width over a
     * 320-unit design width and scales every size here.
     */
    private int width;
    private int height;
    private float factor;

    private EditText keywordSearchBar;
    private Button cancelButton;

    /**
     * Maps logical keys such as "data:menu" or "image:..." to stored file names; a key with no
     * entry means that file is absent.
     */
    private HashMap<String, String> fileNames;
    /**
     * Items that passed the condition check, sorted, each given a "name_reduced" key; loadData
     * filters this list but never changes it.
     */
    private ArrayList<Object> itemArray;
    /**
     * Menu code number to menu position, used to rank categories when two items share a date.
     */
    private HashMap<String, Integer> orders;
    private ListView itemListView;
    private ArrayAdapter<Object> adapter = null;
    private FrameLayout noDataView;
    private String viewCode;
    /**
     * Upper-cased search text, or null for no filter; tmpKeyword keeps the value last applied so
     * unchanged input is skipped.
     */
    private String keyword;
    private String tmpKeyword;

    /**
     * True for 500 ms after a handled tap, so a second quick tap is ignored.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_item, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Example: a 640-pixel-wide container gives factor 2.0, so a 44-unit row becomes 88
        // pixels.
        factor = width / 320.0F;

        TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
        ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap first checks and sets the shared lock, so a double tap cannot open the
                // menu twice.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });
        final Button backButton = (Button)rootView.findViewById(R.id.back_button);
        // The arrow resource is rotated 180 degrees to point left, then painted with SRC_IN so
        // only its opaque pixels take the theme colour.
        Bitmap srcImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), matrix, true);
        Canvas canvas = new Canvas(rotatedBitmap);
        canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
        Drawable rotatedDrawable = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        // Drawn at a third of the bitmap size times factor; a 60-pixel bitmap with factor 2.0
        // gives 40 pixels.
        rotatedDrawable.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * factor / 3.0F), (int)(rotatedBitmap.getHeight() * factor / 3.0F));
        backButton.setCompoundDrawables(rotatedDrawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        TextView noDataLabel = (TextView)rootView.findViewById(R.id.no_data_label);
        noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);
        ImageView dictionaryIcon = (ImageView)rootView.findViewById(R.id.dictionary_icon);
        dictionaryIcon.setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
        keywordSearchBar = (EditText)rootView.findViewById(R.id.keyword_search_bar);
        cancelButton = (Button)rootView.findViewById(R.id.cancel_button2);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only hides the keyboard; the text and the current filter stay as they
                        // are.
                        InputMethodManager manager = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
        );
        keywordSearchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                try {
                    // Runs the search on the Done action or on an Enter key event, then hides the
                    // keyboard; returning true consumes the action either way.
                    if (actionID == EditorInfo.IME_ACTION_DONE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        String keyword = textView.getText().toString();
                        search(keyword);
                        InputMethodManager manager = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                catch (Exception e) {
                }
                return true;
            }
        });
        keywordSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit filters at once; search skips the reload when the upper-cased text
                // matches the filter already applied.
                String keyword = editable.toString();
                search(keyword);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });

        // Kept so the click handler can pass this fragment, not the anonymous listener, to
        // removeModal.
        final ItemFragment self = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(self);
            }
        });

        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        fileNames = mainActivity.fileNames;
        try {
            // A screen opened with "pushed" set takes its view code from its arguments and shows
            // back instead of menu; otherwise it uses the activity's current view code and shows
            // menu.
            if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");
                menuButton.setVisibility(View.INVISIBLE);
            }
            else {
                viewCode = mainActivity.viewCode;
                backButton.setVisibility(View.INVISIBLE);
            }

            // メニュー並び順
            ArrayList<HashMap<String,Object>> menuArray = (ArrayList<HashMap<String,Object>>)(new PlistParser()).parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            orders = new HashMap<String, Integer>();
            // Menu codes of the form digits then slash, such as "3/", map the digits to that
            // entry's menu index, so category "3" ranks by where "3/" sits in the menu.
            orders.put("", -1);
            orders.put("0", 0);
            for (int i = 0; i < menuArray.size(); i ++) {
                // The title comes from the menu entry whose code equals the view code; with no
                // match the layout's own title stays.
                if (((String)menuArray.get(i).get("code")).equals(viewCode)) titleLabel.setText((CharSequence)menuArray.get(i).get("name"));
                Pattern pattern = Pattern.compile("^([0-9]+)/$");
                Matcher matcher = pattern.matcher((String)menuArray.get(i).get("code"));
                if (matcher.find()) orders.put(matcher.group(1), i);
            }

            ArrayList<HashMap<String,Object>> itemArrayBuf = (ArrayList<HashMap<String,Object>>)(new PlistParser()).parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            itemArray = new ArrayList<Object>();

            ItemCondition itemCondition = new ItemCondition(mainActivity);
            for (int i = 0; i < itemArrayBuf.size(); i ++) {
                // Only items for which checkAttribute accepts their "area" and "date3" values are
                // kept for display.
                if (itemCondition.checkAttribute((String)itemArrayBuf.get(i).get("area"), (String)itemArrayBuf.get(i).get("date3"))) itemArray.add(itemArrayBuf.get(i));
            }

            // 降順でソート
            Collections.sort(itemArray, new Comparator<Object>() {
                // Sorts by "date" descending as plain strings, a missing date counting as empty
                // and so going last. On equal dates, two items with non-empty categories that both
                // appear in orders go by ascending menu position; otherwise, or when those ranks
                // are equal, by "itemID" descending. Example: same date, categories "2" at index 5
                // and "1" at index 7 put the "2" item first.
                public int compare(Object item1, Object item2) {
                    String date1 = (((HashMap<String,Object>)item1).get("date") != null) ? (String)((HashMap<String,Object>)item1).get("date") : "";
                    String date2 = (((HashMap<String,Object>)item2).get("date") != null) ? (String)((HashMap<String,Object>)item2).get("date") : "";
                    if (date2.compareTo(date1) != 0) return date2.compareTo(date1);
                    else {
                        if (((HashMap<String,Object>)item1).get("category") != null && !((String)((HashMap<String,Object>)item1).get("category")).equals("") &&
                            ((HashMap<String,Object>)item2).get("category") != null && !((String)((HashMap<String,Object>)item2).get("category")).equals("")) {
                            if (orders.get(((HashMap<String,Object>)item1).get("category")) != null && orders.get(((HashMap<String,Object>)item2).get("category")) != null) {
                                if (orders.get(((HashMap<String,Object>)item1).get("category")).compareTo(orders.get(((HashMap<String,Object>)item2).get("category"))) != 0) {
                                    return orders.get(((HashMap<String,Object>)item1).get("category")).compareTo(orders.get(((HashMap<String,Object>)item2).get("category")));
                                }
                            }
                        }
                        return ((String)((HashMap<String,Object>)item2).get("itemID")).compareTo((String)((HashMap<String,Object>)item1).get("itemID"));
                    }
                }
            });

            // 表示済みのチェック
            boolean updateFile = false;
            // read.plist holds "viewCode:itemID" strings; every item listed here is added, so
            // opening the screen marks all of them read.
            ArrayList<Object> readArray = (ArrayList<Object>)(new PlistParser()).parse(mainActivity.openFileInput("read.plist"));
            for (int i = 0; i < itemArray.size(); i ++) {
                if (!readArray.contains(viewCode + ":" + (String)((HashMap<String,Object>)itemArray.get(i)).get("itemID"))) {
                    readArray.add(viewCode + ":" + (String)((HashMap<String,Object>)itemArray.get(i)).get("itemID"));
                    updateFile = true;
                }
            }
            // The whole file is rewritten only when a new entry was added, as a plist holding one
            // string array.
            if (updateFile) {
                try {
                    FileOutputStream output = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);
                    String xmlText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                            "<plist version=\"1.0\">\n" +
                            "<array>\n";
                    StringBuffer textBuf = new StringBuffer();
                    for (int j = 0; j < readArray.size(); j++) textBuf.append("<string>" + readArray.get(j) + "</string>\n");
                    xmlText += textBuf.toString() + "</array>\n</plist>";
                    output.write(xmlText.getBytes());
                    output.close();
                } catch (IOException e) {
                }
            }

            for (int i = 0; i < itemArray.size(); i ++) {
                HashMap<String,Object> itemMap = (HashMap<String,Object>)itemArray.get(i);
                // Stored once so each keyword filter compares against an upper-cased subject,
                // making the match case-insensitive.
                itemMap.put("name_reduced", ((String)itemMap.get("subject")).toUpperCase());
            }

            noDataView = (FrameLayout)rootView.findViewById(R.id.no_data_view);
            itemListView = (ListView)rootView.findViewById(R.id.item_list_view);
            loadData();
        }
        catch (FileNotFoundException e) {
        }
        catch (NullPointerException e) {
        }

        // Only the top-level screen reports a fragment change to the activity; a pushed screen
        // does not.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) mainActivity.onFragmentChanged();

        return rootView;
    }


    private void search(String keyword) {
        // Upper-casing the input matches the upper-cased subjects, and empty text becomes null
        // meaning no filter.
        this.keyword = keyword.toUpperCase();

        if (this.keyword.equals("")) this.keyword = null;
        // Returns early when old and new are both null, or both set and equal; otherwise it
        // records the new value and reloads. Example: "ab" after "AB" is skipped, while "" after
        // "AB" clears the filter and reloads.
        if ((tmpKeyword != null || this.keyword == null) && (tmpKeyword == null || this.keyword != null)) {
            if (tmpKeyword == null) return;
            else if (this.keyword == null || this.keyword.equals(tmpKeyword)) return;
        }
        tmpKeyword = this.keyword;

        loadData();
    }


    private void loadData() {
        // The old adapter is emptied before a new one with the filtered list replaces it.
        if (adapter != null) adapter.clear();

        ArrayList<Object> array = new ArrayList<Object>();
        for (int i = 0; i < itemArray.size(); i ++) {
            HashMap<String,Object> map = (HashMap<String, Object>)itemArray.get(i);
            String name_reduced = (String)map.get("name_reduced");
            // A null keyword keeps every item; otherwise an item stays when its upper-cased
            // subject contains the keyword anywhere.
            if (keyword == null || name_reduced.indexOf(keyword) != -1) array.add(map);
        }

        adapter = new ArrayAdapter<Object>(mainActivity, 0, array) {
            public View getView(int position, View view, ViewGroup parent) {
                // Sizes are scaled only when a row is first inflated; a recycled row keeps its
                // scaled text, so sizes are not multiplied again.
                if (view == null) {
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    view = inflater.inflate(R.layout.item_cell, null);
                    view.setLayoutParams(new ListView.LayoutParams(width, (int)(44 * factor)));
                    TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
                    dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
                    TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                    textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                }

                HashMap<String,Object> item = (HashMap<String,Object>)this.getItem(position);

                TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
                // The date label is hidden for a missing or empty date, so a recycled row never
                // shows an old date.
                if (item.get("date") != null && !((String)item.get("date")).equals("")) {
                    dateLabel.setVisibility(View.VISIBLE);
                    dateLabel.setText((CharSequence)item.get("date"));
                } else {
                    dateLabel.setVisibility(View.GONE);
                }

                TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                textLabel.setText((CharSequence)item.get("subject"));
                textLabel.setEllipsize(TextUtils.TruncateAt.END);

                String imageName;
                // Mail rows pick an icon by the item's "code" and others by "category", each
                // falling back to the default icon when fileNames has no such image.
                if (viewCode.equals("mail")) {
                    imageName = "image:" + ((item.get("code") != null && !((String)item.get("code")).equals("")) ? (String)item.get("code") : "default") + "_mail_icon";
                    if (fileNames.get(imageName) == null) imageName = "image:default_mail_icon";
                }
                else {
                    imageName = "image:" + ((item.get("category") != null && !((String)item.get("category")).equals("")) ? (String)item.get("category") : "default") + "_colored_icon";
                    if (fileNames.get(imageName) == null) imageName = "image:default_colored_icon";
                }
                ImageView iconImageView = (ImageView)view.findViewById(R.id.icon_image_view);
                iconImageView.setImageBitmap(mainActivity.decodeFile(imageName));

                // A thumbnail exists only if fileNames has "image:viewCode/itemID_thumbnail"; then
                // the labels get weight 149 to leave room, else 217 and the thumbnail area is
                // gone.
                String attachedImageName = "image:" + viewCode + "/" + (String)item.get("itemID") + "_thumbnail";
                LinearLayout attachedView = (LinearLayout)view.findViewById(R.id.attached_view);
                LinearLayout labelsView = (LinearLayout)view.findViewById(R.id.labels_view);
                if (fileNames.get(attachedImageName) != null) {
                    attachedView.setVisibility(View.VISIBLE);
                    ImageView attachedImageView = (ImageView)view.findViewById(R.id.attached_image_view);
                    attachedImageView.setImageBitmap(mainActivity.decodeFile(attachedImageName));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                    layoutParams.weight = 149;
                    labelsView.setLayoutParams(layoutParams);
                }
                else {
                    attachedView.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                    layoutParams.weight = 217;
                    labelsView.setLayoutParams(layoutParams);
                }

               return view;
            }

            public boolean isEnabled(int position) {
                return true;
            }
        };

        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Taps are ignored while either this fragment or the activity is locked.
                if (locked) return;
                if (mainActivity.locked) return;
                setLock();

                ListView listView = (ListView)parent;
                HashMap<String,Object> item = (HashMap<String,Object>)listView.getItemAtPosition(position);
                Fragment fragment;
                Bundle bundle = new Bundle();
                // The "globalFAQ" view opens an FAQ detail under the key "faq"; every other view
                // opens an article under "article". Both get "pushed" and the view code.
                if (viewCode.equals("globalFAQ")) {
                    fragment = new FAQDetailFragment();
                    bundle.putSerializable("faq", item);
                }
                else {
                    fragment = new ArticleFragment();
                    bundle.putSerializable("article", item);
                }
                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
                fragment.setArguments(bundle);
                mainActivity.addModal(fragment);
            }
        });

        // The no-data view shows when the filter leaves no rows, whether from an empty data set or
        // an unmatched keyword.
        noDataView.setVisibility((array.size() > 0) ? View.GONE : View.VISIBLE);
    }


    /**
     * アニメーション
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and the old one out left; closing
        // reverses it. Other transitions use the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    /**
     * ロック機能
     */
    private void setLock() {
        // The Handler posts to the thread that created it, so the flag is cleared 500 ms later on
        // that same thread.
        locked = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }


    /**
     * 初期化
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity)activity;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Darkens the image with a half-transparent black while pressed and restores the theme
        // colour on release or cancel.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0,0,0));
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
        }
        // Returning false lets the click listener still get the tap.
        return false;
    }
}
