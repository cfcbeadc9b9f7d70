/*
 * Builds an SOS report form from the questions in the current screen's plist, lets the user fill
 * in text, choice, date, location and photo fields, and hands the answers to a mail app as a send
 * intent with attachments. onCreateView parses the data file and creates one row view per
 * question. It keeps the question maps in dicts and the row views in items, in the same order, and
 * also tracks photo rows in photos, with their saved files in the parallel list files. Each change
 * button stores a one-based row number in tmpIndex before starting an asynchronous gallery, camera
 * or location flow. The callbacks onActivityResult, onLocationChanged and setLocation then write
 * their result back to that row. tryToOpenMail checks the required rows and calls openMail only
 * when all of them are filled.
 */
package jp.selmetia.app.Selmetia0212.Generic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;

/**
 * The class is itself the Play services connection callback, the failure listener and the location
 * listener, so the same instance is passed to the client builder and to requestLocationUpdates;
 * onTouch casts its view to ImageView, so it may only be attached to image views.
 */
public class SOSDetailFragment extends Fragment implements View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Assigned in onAttach, which the framework calls before onCreateView, so every later method
     * can use it without a null check.
     */
    private MainActivity mainActivity;
    /**
     * Holds one slot per image question in form order; a slot stays null until saveResizedJpeg
     * writes that row's photo, and openMail attaches only the non-null slots.
     */
    private ArrayList<File> files;
    private FrameLayout processing;
    private TextView titleLabel;
    /**
     * Scale from a 320-pixel-wide design to the real container width; for example, a 1080 px
     * container gives 3.375, which is then applied to text sizes, heights, paddings and the arrow
     * icon.
     */
    private float factor;
    private int width;
    private int height;
    /**
     * Screen data parsed from the plist: the questions list, every sos_* label, the mail address,
     * and the maxpx and jpegcompression values that saveResizedJpeg reads.
     */
    private HashMap<String, Object> paramDict;
    private String viewCode;
    private HashMap<String, String> fileNames;
    private HashMap<String, String> parameters;
    /**
     * Question maps in plist order; tryToOpenMail and openMail walk this list and read items at
     * the same index, so items.get(i) must be the row built for dicts.get(i).
     */
    private ArrayList<Object> dicts;
    /**
     * Row views, one per question of a handled type, added in the same loop pass as dicts; image
     * rows appear here as well as in photos.
     */
    private ArrayList<Object> items;
    /**
     * Image rows only, parallel to files, so index n in one matches index n in the other.
     */
    private ArrayList<Object> photos;
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * One-based number of the row whose change button was tapped last: it counts within photos for
     * image rows and within items for location rows. Later callbacks subtract one to find their
     * row, so its value must not change between the tap and the result.
     */
    private int tmpIndex;
    /**
     * Set to true when the client connects and set back to false by the first fix; the ten-second
     * check in onConnected reads it to decide whether location has failed.
     */
    private boolean notLocationUpdated = false;
    /**
     * Tap guard set by setLock and cleared 500 ms later, so a quick double tap cannot open two
     * dialogs or remove the modal twice.
     */
    private boolean locked = false;
    private LatLng latLng;
    /**
     * MediaStore row created in openCamera as the camera's output target; onActivityResult deletes
     * it when the capture does not return RESULT_OK.
     */
    private Uri mPictureUri;
    private Location location;
    private Toast toast;

    /**
     * Scales the chrome by factor, finds the title in the menu plist, and builds one row per
     * question into sosView. The shape of each row depends on the question's type string or on its
     * GPS or date flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //変数を保持
        this.setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_sos_detail, container, false);

        // The container must already be laid out. A zero width would give factor 0 and shrink
        // every scaled size and text to nothing.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;//フォントのリサイズ係数
        titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX; any other unit
        // would apply density scaling a second time.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);//フォントリサイズ
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width stays as the layout declared it.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        final TextView cautionView = (TextView) view.findViewById(R.id.caution);
        cautionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cautionView.getTextSize()*factor);//フォントリサイズ

        final LinearLayout sosView = (LinearLayout) view.findViewById(R.id.sos_view);

        LinearLayout buttonView = (LinearLayout) view.findViewById(R.id.button_view);
        buttonView.setLayoutParams(new LinearLayout.LayoutParams(buttonView.getLayoutParams().width, (int)(buttonView.getLayoutParams().height * factor)));
        final Button sosButton = (Button) view.findViewById(R.id.sos_button);
        sosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sosButton.getTextSize()*factor);//フォントリサイズ
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the lock is set; the back button and every change button
                // share the same 500 ms lock.
                if (locked) return;
                setLock();

                // Validation comes first, and the mail intent is built only when no required field
                // is left empty.
                tryToOpenMail();
            }
        });
        processing = (FrameLayout) view.findViewById(R.id.processing_view);
        latLng = null;

        mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());

        Button backButton = (Button) view.findViewById(R.id.back_button);
        final Fragment fragment = this;

        // The right-pointing arrow is turned 180 degrees to make the back icon, and SRC_IN then
        // paints the theme color over its opaque pixels only, which keeps the shape.
        Bitmap arrowBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap bitmap = Bitmap.createBitmap(arrowBmp, 0, 0, arrowBmp.getWidth(), arrowBmp.getHeight(), matrix, true);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mainActivity.color, PorterDuff.Mode.SRC_IN);
        Drawable arrow = new BitmapDrawable(mainActivity.getResources(), bitmap);
        // The bounds are a third of the bitmap size times factor; for example, a 60 px bitmap with
        // factor 3 is drawn at 60 px.
        arrow.setBounds(0, 0, (int) (bitmap.getWidth() * factor / 3), (int) (bitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(arrow, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor),FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize()*factor);//フォントリサイズ
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                // The back button closes this screen as a modal through the activity rather than
                // popping the back stack here.
                mainActivity.removeModal(fragment);
            }
        });

        fileNames = mainActivity.fileNames;
        try {
            // A screen opened with the pushed argument takes its code from the arguments;
            // otherwise it uses the activity's current viewCode.
            if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");
            } else {
                viewCode = mainActivity.viewCode;
            }
            // fileNames maps keys of the form data:<code> to file names stored under the app's
            // files directory.
            paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));

            ArrayList<Object> menuItems = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Every menu entry whose code matches sets the title, so if codes are duplicated the
            // last match wins.
            for (int i = 0; i < menuItems.size(); i++) {
                if (((String) (((HashMap)menuItems.get(i)).get("code"))).equals(viewCode)) {
                    titleLabel.setText((String)((HashMap)(menuItems.get(i))).get("name"));
                }
            }

            AssetManager assetManager = getResources().getAssets();
            // The common parameters bundled with the app are kept for saveError's dialog title.
            parameters = (HashMap<String, String>) new PlistParser().parse(assetManager.open("plist/ParametersCommon.plist"));
            cautionView.setText((String) paramDict.get("caution"));

            files = new ArrayList<>();
            photos = new ArrayList<>();
            items = new ArrayList<>();
            dicts = new ArrayList<>();
            // tmpIndex starts at 0, which no button uses, because every tag is at least 1.
            tmpIndex = 0;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, which is why the date rows add 1 when they format
            // the month.
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            // This local list shadows the field; each map is also copied into this.dicts so the
            // send code can walk it later.
            final ArrayList<Object> dicts = ((ArrayList<Object>)paramDict.get("questions"));
            for (int j = 0; j < dicts.size(); j++) {
                HashMap<String, Object> dict = ((HashMap<String, Object>) dicts.get(j));
                Log.e("hoge", dict.toString());
                this.dicts.add(dict);

                // A row becomes a location row either when its type is GPS or when its GPS flag is
                // the string 1; this test runs before the type checks below, so the flag wins over
                // any type.
                if (dict.get("type").equals("GPS") || (dict.get("GPS") != null && dict.get("GPS").equals("1"))) {//type=="GPS"のとき
                    final LinearLayout itemView;

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(15.0f);
                    paint.setFakeBoldText(true);
                    paint.setAntiAlias(true);
                    // The description is measured at 15 px bold to choose between two row layouts.
                    float textWidth = paint.measureText((String) dict.get("description"));

                    // A description wider than 110 px gets the select_image_view2 layout; a
                    // shorter one gets select_image_view.
                    itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(textWidth > 110 ? R.layout.select_image_view2 : R.layout.select_image_view, null);
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    // The required key must be present as a string; the value 1 marks the label
                    // red.
                    if (((String) dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }
                    final TextView valueView = (TextView) itemView.findViewById(R.id.value);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize()*factor);//フォントリサイズ
                    valueView.setText((String) paramDict.get("sos_blank"));
                    final Button changeButton = (Button) itemView.findViewById(R.id.button);
                    changeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, changeButton.getTextSize()*factor);//フォントリサイズ
                    changeButton.setText((String) paramDict.get("sos_change"));

                    items.add(itemView);
                    // The tag is the row's one-based position in items taken right after it is
                    // added; for example, the third row gets 3, and setLocation later reads
                    // items.get(tmpIndex - 1).
                    changeButton.setTag("" + this.items.size());
                    changeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) return;
                            setLock();

                            tmpIndex = Integer.parseInt((String) changeButton.getTag());
                            final CharSequence[] items = {(String)paramDict.get("sos_here"), (String)paramDict.get("sos_map")};
                            new AlertDialog.Builder(mainActivity).setTitle((String)paramDict.get("sos_location")).setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choice 0 starts a fix from the device through tryGPS, and
                                    // choice 1 opens the map screen as a second modal.
                                    if (which == 0) {//現在地を利用
                                        tryGPS();
                                    } else if (which == 1) {//マップから選択
                                        SOSMapFragment fragment = new SOSMapFragment();
                                        mainActivity.addModal2(fragment);
                                    }
                                }
                            }).setNegativeButton((String)paramDict.get("sos_cancel"), null).show();
                        }
                    });

                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                } else if (dict.get("type").equals("date") || (dict.get("date") != null && dict.get("date").equals("1"))) {
                    final LinearLayout itemView;

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(15.0f);
                    paint.setFakeBoldText(true);
                    paint.setAntiAlias(true);
                    float textWidth = paint.measureText((String) dict.get("description"));

                    itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(textWidth > 110 ? R.layout.select_image_view2 : R.layout.select_image_view, null);
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    if (((String)dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }

                    final TextView valueView = (TextView) itemView.findViewById(R.id.value);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize()*factor);//フォントリサイズ
                    valueView.setText((String) paramDict.get("sos_blank"));
                    final Button changeButton = (Button) itemView.findViewById(R.id.button);
                    changeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, changeButton.getTextSize()*factor);//フォントリサイズ
                    changeButton.setText((String) paramDict.get("sos_change"));

                    ((TextView) itemView.findViewById(R.id.value)).setText(String.format("%04d/%02d/%02d", year, month + 1, day));

                    items.add(itemView);
                    changeButton.setTag("" + this.items.size());
                    changeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) return;
                            setLock();

                            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    ((TextView) itemView.findViewById(R.id.value)).setText(String.format("%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
                                }
                            };
                            // Splitting on a slash followed by any zeros drops the leading zeros,
                            // so month 03 and day 07 give 3 and 7 to parseInt; the month is then
                            // turned back to zero-based with - 1 for the picker.
                            String[] dateStr = ((TextView) itemView.findViewById(R.id.value)).getText().toString().split("/0*");
                            Dialog dialog = new DatePickerDialog(mainActivity, listener, Integer.parseInt(dateStr[0], 10), Integer.parseInt(dateStr[1], 10) - 1, Integer.parseInt(dateStr[2], 10));
                            dialog.show();
                        }
                    });
                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                } else if (dict.get("type").equals("textarea")) {
                    // Textarea rows have no button and no tag; send time reads their EditText
                    // directly.
                    LinearLayout itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.textarea_view, null);
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    if (((String)dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }
                    EditText valueView = (EditText) itemView.findViewById(R.id.value);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize()*factor);//フォントリサイズ

                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.items.add(itemView);

                } else if (dict.get("type").equals("text")) {
                    Log.e("hoge","a");
                    LinearLayout itemView;
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(15.0f);
                    paint.setFakeBoldText(true);
                    paint.setAntiAlias(true);
                    float textWidth = paint.measureText((String) dict.get("description"));

                    // Text rows pick between text_view2 and text_view using the same 110 px width
                    // rule as the other rows.
                    itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(textWidth > 110 ? R.layout.text_view2 : R.layout.text_view, null);
                    Log.e("hoge","b");
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    if (((String)dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }
                    final EditText valueView = (EditText) itemView.findViewById(R.id.value);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize()*factor);//フォントリサイズ
                    Log.e("hoge","d");
                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.items.add(itemView);
                } else if (dict.get("type").equals("image")) {
                    final LinearLayout itemView;

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(15.0f);
                    paint.setFakeBoldText(true);
                    paint.setAntiAlias(true);
                    float textWidth = paint.measureText((String) dict.get("description"));

                    itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(textWidth > 110 ? R.layout.select_image_view2 : R.layout.select_image_view, null);
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    if (((String)dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }
                    final TextView valueView = (TextView) itemView.findViewById(R.id.value);
                    valueView.setText((String) paramDict.get("sos_blank"));
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueView.getTextSize()*factor);//フォントリサイズ
                    final Button changeButton = (Button) itemView.findViewById(R.id.button);
                    changeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, changeButton.getTextSize()*factor);//フォントリサイズ
                    changeButton.setText((String) paramDict.get("sos_change"));

                    // A null slot is added to files at the same moment the row goes into photos,
                    // so both lists keep the same length and tag n maps to index n - 1 in each.
                    files.add(null);
                    photos.add(itemView);
                    // The tag counts image rows only, unlike location rows, whose tags count all
                    // rows in items.
                    changeButton.setTag(""+photos.size());

                    changeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) return;
                            setLock();

                            tmpIndex = Integer.parseInt((String) changeButton.getTag());
                            final CharSequence[] photoSources = {(String) paramDict.get("sos_attach"), (String) paramDict.get("sos_camera")};
                            new AlertDialog.Builder(mainActivity).setTitle((String)paramDict.get("sos_photo")).setItems(photoSources, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {//添付画像
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        // Request code 1 marks a gallery pick in onActivityResult.
                                        // Location permission also uses code 1, but that code
                                        // belongs to a different callback.
                                        startActivityForResult(Intent.createChooser(intent, (String) paramDict.get("sos_attach")), 1);
                                    } else if (which == 1) {//カメラ
                                        // On Android M and later the camera path first needs
                                        // storage write permission; request code 3 comes back to
                                        // onRequestPermissionsResult, which opens the camera once
                                        // permission is granted.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            // 許可されていないときの処理
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                        } else {
                                            openCamera();
                                        }
                                    }
                                }
                            }).setNegativeButton((String)paramDict.get("sos_cancel"), null).show();
                        }
                    });
                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Image rows also go into items, so the items index stays aligned with dicts
                    // for the send and validation loops.
                    this.items.add(itemView);

                } else if (dict.get("type").equals("select") || dict.get("type").equals("ym")) {
                    // A ym question gets a generated option list. It covers the ten years before
                    // this year up to this year, unless minY or maxY overrides a bound; these keys
                    // must be present, and an empty string keeps the default.
                    if (dict.get("type").equals("ym")) {
                        Calendar nowCal = Calendar.getInstance();
                        nowCal.setTimeZone(TimeZone.getDefault());
                        int thisYear = nowCal.get(Calendar.YEAR);
                        int minY = thisYear-10;
                        if (!dict.get("minY").equals("")){
                            minY = Integer.parseInt((String)dict.get("minY"));
                        }
                        int maxY = thisYear;
                        if (!dict.get("maxY").equals("")){
                            maxY = Integer.parseInt((String)dict.get("maxY"));
                        }
                        ArrayList<Object> yearMonthOptions = new ArrayList<>();
                        int startYear;
                        int endYear;
                        // Bounds given in reverse order are swapped, so a maxY below minY still
                        // produces an ascending range.
                        if (maxY < minY){
                            startYear = maxY;
                            endYear = minY;
                        }else{
                            startYear = minY;
                            endYear = maxY;
                        }
                        // Months are not padded, giving entries such as year/1 through year/12;
                        // the default span of 11 years gives 132 options.
                        for (int k=startYear; k<endYear+1; k++){
                            for (int l=1; l<13; l++){
                                yearMonthOptions.add(k+"/"+l);
                            }
                        }
                        // Storing the list back under options lets the select code below handle ym
                        // and select the same way.
                        dict.put("options", yearMonthOptions);
                    }
                    final ArrayList<Object> options = ((ArrayList<Object>) dict.get("options"));
                    LinearLayout itemView = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.select_view, null);
                    TextView keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyView.getTextSize()*factor);//フォントリサイズ
                    keyView.setText((String) dict.get("description"));
                    if (((String)dict.get("required")).equals("1")) {
                        keyView.setTextColor(getResources().getColor(R.color.red));
                    }

                    ArrayAdapter<Object> adapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The dash entry at position 0 is the unselected value that tryToOpenMail
                    // tests for.
                    adapter.add("—");
                    for (int i = 0; i < options.size(); i++) {
                        adapter.add((options.get(i)));
                    }

                    Spinner spinnerView = (Spinner) itemView.findViewById(R.id.spinner);
                    spinnerView.setAdapter(adapter);

                    sosView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.items.add(itemView);
                }
            }

            // The post button label is set only after every row has been built.
            sosButton.setText((String) paramDict.get("sos_post"));

        } catch(NullPointerException | IOException e) {
        }
        return view;
    }

    /**
     * Inserts an empty image entry into MediaStore to get a content URI, then asks the camera app
     * to write the photo there. Any exception while inserting or launching shows the unavailable
     * dialog instead.
     */
    private void openCamera() {
        try {
            // The current time in milliseconds makes each capture's title distinct.
            String fileName = "Selmetia0212_" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mPictureUri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
            // Request code 2 tells onActivityResult that the photo is already at mPictureUri.
            startActivityForResult(Intent.createChooser(intent, (String)paramDict.get("sos_camera")), 2);

        } catch (Exception e) {//カメラが使用不可の場合
            new AlertDialog.Builder(mainActivity).setTitle((String)paramDict.get("sos_unavailable")).setPositiveButton((String)paramDict.get("sos_OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Code 1 carries the picked URI in the result intent, while code 2 uses the URI that
     * openCamera stored; both lead to the same resize-and-save step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //結果を取得
        Uri uri = null;
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) return;
            uri = data.getData();
        } else if (requestCode == 2) {
            if (resultCode != Activity.RESULT_OK) {
                // A cancelled or failed capture removes the empty MediaStore entry so it does not
                // stay behind in the gallery.
                if (mPictureUri != null) {
                    mainActivity.getContentResolver().delete(mPictureUri, null, null);
                    mPictureUri = null;
                }
                return;
            }
            uri = mPictureUri;
        }

        // For any other request code uri stays null and nothing happens. For a photo, the overlay
        // and back lock stay on until saveResizedJpeg or saveError clears them.
        if (uri != null) {
            processing.setVisibility(View.VISIBLE);
            mainActivity.back_locked = true;
            saveResizedJpeg(uri);
        }
    }

    /**
     * Returns a new bitmap rotated clockwise by the given degrees, using the whole source; width
     * and height swap for 90 and 270.
     */
    private Bitmap rotate(Bitmap bm, int orientation) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Resolves a document, content or file URI to a filesystem path for ExifInterface on older
     * releases; it returns null for document authorities it does not handle and for other schemes.
     */
    public String getPathFromUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(mainActivity, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    // For example, a document ID of primary:DCIM/a.jpg becomes the external
                    // storage directory plus /DCIM/a.jpg.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // A volume other than primary is mapped by its volume name under /storage.
                    return "/storage/" + type + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                // The download document ID must be numeric, because it is parsed as a long and
                // appended to the public downloads URI.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return getDataColumn(contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                // The part of a media document ID after the colon is used as the _id in the
                // external files table.
                Uri contentUri = MediaStore.Files.getContentUri("external");

                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                return getDataColumn(contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Queries only the _data column and returns its value from the first row, or null when the
     * cursor is null or empty; the cursor is closed in every case.
     */
    public String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = mainActivity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Decodes the chosen image, corrects it for its EXIF rotation, scales its longer side to
     * maxpx, writes it as JPEG to the cache file for tmpIndex, and then records the file and marks
     * the row as set. Every failure ends in saveError.
     */
    private void saveResizedJpeg(Uri uri) {
        File file = null;
        boolean error = false;
        // maxpx is a number stored as a string in the plist, for example 800.
        int maxPx = Integer.parseInt((String) paramDict.get("maxpx"));

        try {
            InputStream is = mainActivity.getContentResolver().openInputStream(uri);
            ExifInterface exifInterface;
            // Above API 23 EXIF is read from the stream, which it consumes, so the stream is
            // opened again for the bounds pass; on older versions a file path is needed, which
            // getPathFromUri resolves from the content or document URI.
            if (Build.VERSION.SDK_INT > 23) {
                exifInterface = new ExifInterface(is);
                is.close();
                is = mainActivity.getContentResolver().openInputStream(uri);
            } else {
                exifInterface = new ExifInterface(getPathFromUri(uri));
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The bounds-only pass reads the dimensions without allocating pixel memory.
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            int sw = opts.outWidth;
            int sh = opts.outHeight;

            is = mainActivity.getContentResolver().openInputStream(uri);
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;// デフォルトはARGB_8888なのでRGB_565にすると容量が削減できる
            opts.inPurgeable = true; // 解放できるようにする

            //倍までサンプリングしない
            Bitmap bm;
            // A source more than twice maxPx on either side is decoded at half size; for example,
            // 4000x3000 with maxPx 800 becomes 2000x1500, while smaller sources decode at full
            // size.
            if (sw > maxPx*2 || sh > maxPx*2) {
                opts.inSampleSize = 2;
                bm = BitmapFactory.decodeStream(is, null, opts);
            } else {
                bm = BitmapFactory.decodeStream(is, null, opts);
            }
            is.close();

            // A missing tag defaults to 1, the normal orientation; mirrored orientations are not
            // listed in the switch and are left as decoded.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Log.e("hoge","orientation:90");
                    bm = rotate(bm, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Log.e("hoge","orientation:180");
                    bm = rotate(bm, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Log.e("hoge","orientation:270");
                    bm = rotate(bm, 270);
                    break;
            }

            //リサイズ
            float scaleWidth = (maxPx * 1.0f / bm.getWidth());
            if (bm.getWidth() < bm.getHeight()) {
                scaleWidth = (maxPx * 1.0f / bm.getHeight());
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*scaleWidth), (int)(bm.getHeight()*scaleWidth), true);

            // Each image row has its own cache file named after tmpIndex, so choosing a new photo
            // for a row overwrites that row's earlier file.
            file = new File(mainActivity.getCacheDir() + "/tmp/photo" + tmpIndex + ".jpg");

            try {
                File parent = new File(file.getAbsolutePath()).getParentFile();
                if(!parent.exists()){
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                // jpegcompression is a fraction; for example, 0.8 becomes JPEG quality 80.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, (int) (Float.parseFloat((String) paramDict.get("jpegcompression")) * 100), fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                error = true;
                Log.e("hoge", e.toString());
                saveError();
            }
            bm.recycle();
            resizedBitmap.recycle();

            // On success the row is marked as set and its file is recorded, which is what
            // validation and openMail use to decide on attachments.
            if (error == false) {
                processing.setVisibility(View.INVISIBLE);
                mainActivity.back_locked = false;
                files.set(this.tmpIndex - 1, file);
                ((TextView)((LinearLayout)photos.get(this.tmpIndex - 1)).findViewById(R.id.value)).setText((String)paramDict.get("sos_set"));
            }

        } catch (Exception e) {
            Log.e("hoge", e.toString());
            saveError();
        }
    }

    /**
     * Runs once the client is connected. On M and later, with either location permission missing,
     * it returns without requesting anything and without starting the timeout.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            //許可されていない時の処理
        } else {
            /* GPS処理 */
            if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient) != null) {
                // The last known location is kept in the field but is not shown; only a fresh fix
                // updates the row.
                location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            }
            // The flag marks that the first fix has not arrived yet; onLocationChanged clears it
            // and the delayed check below reports a failure if it is still set after 10 seconds
            // while the screen is still open.
            notLocationUpdated = true;
            // Updates are delivered to onLocationChanged on this instance until gpsError, tryGPS
            // or onDestroy removes them.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isAdded check stops a late timeout from showing a dialog after the
                    // screen has been removed.
                    if (notLocationUpdated == true && isAdded()) {
                        gpsError();
                    }
                }
            }, 10000);
        }
    }

    /**
     * Code 1 is the location request from tryGPS, and code 3 is the storage request from the
     * camera choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 使用が許可された
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("hoge", "Connecting");
                    // The client was already built in tryGPS before permission was requested, so
                    // connecting it here goes on to onConnected.
                    mLocationClient.connect();
                    toast = Toast.makeText(mainActivity, (String) paramDict.get("sos_GPS"), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // When permission is refused, the overlay is hidden and nothing else happens.
                    processing.setVisibility(View.INVISIBLE);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    /**
     * Every update refreshes the stored location, but only the first one after each connection
     * writes the row, because the flag is cleared here.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (notLocationUpdated == true) {
            notLocationUpdated = false;
            setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * A fresh request and client are built on every try; gpsError, or this method after a fix,
     * discards the old client, so a retry starts from a clean connection.
     */
    private void tryGPS() {
        processing.setVisibility(View.VISIBLE);
        // The request asks for high accuracy, with updates about every second, no faster than
        // every 500 ms, and no minimum distance.
        mLocationRequest = LocationRequest.create();
        // 取得間隔の設定(ミリ秒)
        mLocationRequest.setInterval(1000);//onLocationChangedを呼ぶ間隔
        // 最短取得間隔の設定(ミリ秒)
        mLocationRequest.setFastestInterval(500);
        // 最小変位の設定(メートル)
        mLocationRequest.setSmallestDisplacement(0);
        // 正確度の設定
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Any earlier client is stopped and disconnected before it is replaced, so two clients
        // never deliver updates to this listener at once.
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
        }
        // Create a new Location Client for retrieving location updates
        mLocationClient = new GoogleApiClient.Builder(mainActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        // Connect to the location services client
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // 許可されていないときの処理
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            mLocationClient.connect();
            toast = Toast.makeText(mainActivity, (String) paramDict.get("sos_GPS"), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Cancels the waiting toast, stops and drops the client, hides the overlay, and offers a
     * retry, which builds a new client through tryGPS.
     */
    private void gpsError() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }
        final CharSequence[] items = {getString(R.string.リトライ)};
        processing.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(mainActivity).setTitle(getString(R.string.位置情報取得に失敗しました)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //リトライ
                if (which == 0) {
                    tryGPS();
                }
            }
        }).setNegativeButton((String)paramDict.get("sos_cancel"), null).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        //Google Play service APK がない時と問題があるとき
        if (connectionResult.hasResolution()) {
            try {
                // Request code 9000 sends Play services' resolution result to the activity; when
                // the resolution cannot be sent, the failure is ignored and the overlay stays up.
                connectionResult.startResolutionForResult(mainActivity, 9000);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            // A failure with no resolution is reported with the same retry dialog as a timeout.
            gpsError();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Public, so callers outside this class can supply a point; it writes to items at tmpIndex -
     * 1, so a location row's button must have been tapped first. %f prints six decimals; for
     * example, latitude 12.5 shows as 12.500000.
     */
    public void setLocation(LatLng aLatLng) {
        this.latLng = aLatLng;
        final TextView valueView = (TextView) ((LinearLayout) items.get(tmpIndex - 1)).findViewById(R.id.value);
        valueView.setText(String.format(paramDict.get("sos_latitude") + ":%f\n" + paramDict.get("sos_longitude") + ":%f", this.latLng.latitude, this.latLng.longitude));
        processing.setVisibility(View.INVISIBLE);
    }

    /**
     * Scans every question and shows the sos_red alert if any required one is empty; otherwise it
     * sends.
     */
    private void tryToOpenMail() {
        //必須項目/必須項目の写真が全て入力/添付されているかをチェック
        boolean unfilled = false;
        // A separate counter is needed because files holds only image rows, while i counts every
        // question.
        int imageIndex = 0;
        for (int i = 0; i < dicts.size(); i++) {
            HashMap<String, Object> dict = (HashMap<String, Object>) dicts.get(i);
            if (dict.get("type").equals("image")) {
                if ("1".equals(dict.get("required"))) {
                    if (files.get(imageIndex) == null) {
                        unfilled = true;
                    }
                }
                imageIndex++;

            } else {
                // A required non-image row counts as empty when its location or date text is the
                // dash, its text or textarea is blank, or its spinner still shows the dash entry.
                if ("1".equals(dict.get("required")) &&
                        ((dict.get("type").equals("GPS") || (dict.get("GPS") != null) && dict.get("GPS").equals("1")) &&
                                ((TextView) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString().equals("—")
                                || (((dict.get("type").equals("date") || (dict.get("date") != null) && dict.get("date").equals("1"))) &&
                                ((TextView) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString().equals("—"))
                                || dict.get("type").equals("textarea") && ((EditText) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString().equals("")
                                || dict.get("type").equals("text") && ((EditText) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString().equals("")
                                || dict.get("type").equals("select") && ((Spinner) (((LinearLayout) items.get(i)).findViewById(R.id.spinner))).getSelectedItem().equals("—")
                                || dict.get("type").equals("ym") && ((Spinner) (((LinearLayout) items.get(i)).findViewById(R.id.spinner))).getSelectedItem().equals("—"))) {
                    unfilled = true;
                }
            }
        }

        if (unfilled == true) {
            new AlertDialog.Builder(mainActivity).setTitle((String)paramDict.get("sos_red")).setPositiveButton((String)paramDict.get("sos_OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            openMail();
        }
    }

    /**
     * Builds a multi-send intent addressed to the plist's mail value, uses the screen title as the
     * subject, and puts every answer into the body, with saved photos as stream attachments.
     */
    private void openMail() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) paramDict.get("mail")});
        intent.putExtra(Intent.EXTRA_SUBJECT, titleLabel.getText().toString());
        StringBuffer textBuffer = new StringBuffer("");
        StringBuffer subBuffer = new StringBuffer("");
        for (int i = 0; i < dicts.size(); i++) {
            HashMap<String, Object> dict = (HashMap<String, Object>) dicts.get(i);
            // Each answer is written as its description in corner brackets followed by the value;
            // location values start on a new line because they span two lines.
            if (dict.get("type").equals("GPS") || (dict.get("GPS") != null && dict.get("GPS").equals("1"))) {
                subBuffer.append("【" + dict.get("description") + "】\n"
                        + ((TextView) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString()
                        + "\n\n");

            } else if (dict.get("type").equals("date") || (dict.get("date") != null && dict.get("date").equals("1"))) {
                subBuffer.append("【" + dict.get("description") + "】" + ((TextView) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString()
                        + "\n\n");

            } else if (dict.get("type").equals("textarea")) {
                subBuffer.append("【" + dict.get("description") + "】" + ((EditText) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString()
                        + "\n\n");
            } else if (dict.get("type").equals("text")) {
                subBuffer.append("【" + dict.get("description") + "】" + ((EditText) (((LinearLayout) items.get(i)).findViewById(R.id.value))).getText().toString()
                        + "\n\n");
            } else if (dict.get("type").equals("select")) {
                subBuffer.append("【" + dict.get("description") + "】" + ((Spinner) (((LinearLayout) items.get(i)).findViewById(R.id.spinner))).getSelectedItem().toString()
                        + "\n\n");
            } else if (dict.get("type").equals("ym")) {
                subBuffer.append("【" + dict.get("description") + "】" + ((Spinner) (((LinearLayout) items.get(i)).findViewById(R.id.spinner))).getSelectedItem().toString()
                        + "\n\n");
            }

        }
        // The sos_mail_comment text follows the answers, and a label line for each attached photo
        // comes after it.
        textBuffer.append(subBuffer.toString() + "\n" + (String) paramDict.get("sos_mail_comment"));

        int count = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                count++;
                textBuffer.append("\n\n【" + ((TextView) (((LinearLayout) photos.get(i)).findViewById(R.id.key))).getText().toString() + "】");
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, textBuffer.toString());
        if (count == 0) {
            intent.setType("text/plain");
        } else {
            intent.setType("text/plain");
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    Log.e("hoge", files.get(i).toString());
                    // FileProvider turns each cache file into a content URI under the app's
                    // provider authority, so the receiving app can open it.
                    uris.add(FileProvider.getUriForFile(mainActivity, "jp.selmetia.app.Selmetia0212.fileprovider", files.get(i)));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Read access is granted to every activity that can handle the intent, because the
            // chooser decides the receiving app only after launch.
            List<ResolveInfo> resInfoList = mainActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                for (int i = 0; i < uris.size(); i++) {
                    mainActivity.grantUriPermission(packageName, uris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
        try {
            // If no app can handle the send, the exception is swallowed and the screen stays as it
            // is.
            startActivity(Intent.createChooser(intent, (String)paramDict.get("sos_mailer")));
        } catch (Exception e) {
            //アプリがない場合
        }
        processing.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the storage error title from the common parameters, then clears the overlay and back
     * lock that onActivityResult set.
     */
    private void saveError() {
        new AlertDialog.Builder(mainActivity)
                .setTitle(this.parameters.get("storageErrorTitle"))
                .setPositiveButton((String) paramDict.get("sos_OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        processing.setVisibility(View.INVISIBLE);
        mainActivity.back_locked = false;
    }

    /**
     * Opening slides the new screen in from the right and the old one out to the left, and closing
     * does the reverse; any other transit falls back to the default animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        //新規ページ push時
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);

            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
            //戻る/pop時
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Each tap posts its own unlock after 500 ms, so overlapping taps can clear the lock early,
     * counting from the first tap.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Darkens an image view while it is pressed and restores the theme color tint on release or
     * cancel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //タップした瞬間のフィルター処理
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
            //離したら元の色に戻す
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(mainActivity.color, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so click listeners on the view still fire.
        return false;
    }

    /**
     * Stops location updates and disconnects the client so it no longer calls back into a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            //接続している場合
            if (mLocationClient.isConnected()) {
                //位置情報更新を削除
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            //接続解除
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }
}
