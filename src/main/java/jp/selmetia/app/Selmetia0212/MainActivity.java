/*
 * Boots the app, keeps its downloaded content in sync and routes every screen change. On creation
 * it clears leftover fragments, reads the bundled common parameters and resets stored state when
 * the UI language differs from the saved one. After a one-second delay it starts the sync chain
 * load, loadData, loadFile and allFilesLoaded. That chain fetches a language-specific manifest,
 * downloads each entry whose serial differs from the local index, then writes the manifest and
 * index before start builds the screen. Navigation uses view codes whose last segment picks a
 * fragment: changeMainFragment replaces the main screen, and pushMainFragment opens a detail
 * screen in the modal layer. The shared flags locked and transitionLocked block input while
 * animations or reloads run, and a nonzero x position of the main container in the window means
 * the side menu is open.
 */
package jp.selmetia.app.Selmetia0212;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0212.Config.ConfigAreaFragment;
import jp.selmetia.app.Selmetia0212.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0212.Garbage.ConfigAlertTimeFragment;
import jp.selmetia.app.Selmetia0212.Garbage.ConfigTypeAlertFragment;
import jp.selmetia.app.Selmetia0212.Garbage.DictionaryDetailFragment;
import jp.selmetia.app.Selmetia0212.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0212.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0212.Garbage.TypeFragment;
import jp.selmetia.app.Selmetia0212.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0212.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0212.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0212.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0212.Generic.FAQFragment;
import jp.selmetia.app.Selmetia0212.Generic.MapAddressFragment;
import jp.selmetia.app.Selmetia0212.Generic.MapDetailFragment;
import jp.selmetia.app.Selmetia0212.Generic.MapListFragment;
import jp.selmetia.app.Selmetia0212.Generic.SOSFragment;
import jp.selmetia.app.Selmetia0212.Generic.SOSMapFragment;
import jp.selmetia.app.Selmetia0212.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0212.Global.ItemFragment;
import jp.selmetia.app.Selmetia0212.Menu.MenuFragment;
import jp.selmetia.app.Selmetia0212.Top.TopFragment;
import jp.selmetia.app.Selmetia0212.UI.TranslateAnimationEx;
import jp.selmetia.app.Selmetia0212.Util.FcmIntentService;
import jp.selmetia.app.Selmetia0212.Util.LocalNotificationManager;
import jp.selmetia.app.Selmetia0212.Util.PlistParser;
import jp.selmetia.app.Selmetia0212.Util.PlistWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainActivity extends FragmentActivity {

	/**
	 * Key/value pairs from the bundled ParametersCommon.plist; this class reads dataPath as the
	 * download base URL and res_version to judge whether stored content may be reused.
	 */
	public HashMap<String, String> parameters;
	/**
	 * Maps a content code such as "data:area" or "pdf:<viewCode>" to a file name relative to the
	 * files directory; start rebuilds it from list_plus.plist after each sync.
	 */
	public HashMap<String, String> fileNames;
	/**
	 * True while the side-menu slide runs or while onRestart reloads the top screen; showMenu,
	 * hideMenu and both navigation methods return early while it is set.
	 */
	public boolean locked;
	public FrameLayout mainContainer;
	public FrameLayout menuContainer;
	/**
	 * Holds the screen pushed by pushMainFragment or changeMainFragment ("webview"); it stays
	 * non-clickable until addModal puts a fragment in it, so touches reach the main screen.
	 */
	public FrameLayout modalContainer;
	/**
	 * Second modal layer, stacked above modalContainer by addModal2.
	 */
	public FrameLayout modalContainer2;
	public ProgressBar loading;
	/**
	 * First fragment added to the modal layer; non-null means a modal is open. Later pushes
	 * replace it on the back stack, so this field keeps pointing at the first one.
	 */
	private Fragment modalFragment;
	private Fragment modalFragment2;
	/**
	 * View code of the screen now shown in the main container, adopted from viewCode in
	 * onFragmentChanged; changeMainFragment only closes the menu when asked for this same code.
	 */
	public String menuCode;
	/**
	 * View code being navigated to; it becomes menuCode once onFragmentChanged runs.
	 */
	public String viewCode;
	public final int color = 0xff11a687;
	private Context context;
	private final String SENDER_ID = "YOUR_FCM_SENDER_ID";
	/**
	 * Splash overlay. Its visibility marks the first start: start fades it out once, and
	 * hideInitialView makes it invisible for good.
	 */
	private FrameLayout initialView;
	private MenuFragment menuFragment;
	/**
	 * Fragment waiting to be installed in the main container by goToNextFragment; null means
	 * nothing to switch to.
	 */
	private Fragment nextFragment;
	/**
	 * Manifest saved by the previous successful sync. An empty list tells the error dialogs that
	 * no stored data exists to fall back on.
	 */
	private ArrayList<Object> list;
	/**
	 * Manifest downloaded in this sync. It stays empty until the download succeeds, so the retry
	 * buttons use its size to choose between refetching the manifest and resuming file downloads.
	 */
	private ArrayList<Object> newList;
	/**
	 * Index of stored files, name to serial, persisted as files.plist; it decides which manifest
	 * entries must be downloaded again.
	 */
	private HashMap<String, String> files;
	private HttpClient httpClient;
	/**
	 * Short-lived guard against overlapping transitions. setLock clears it after 500 ms;
	 * onFragmentChanged and hideMenu also clear it.
	 */
	private boolean transitionLocked;
	/**
	 * Position in newList of the next entry loadFile will check; on retry it still points at the
	 * entry that failed.
	 */
	private int counter;
	private String readPath;
	public boolean back_locked;
	private ProgressBar progressView;
	/**
	 * Item identifier passed to the top screen, taken from the launching intent's "itemID" extra
	 * or "0" when absent.
	 */
	public String itemID = "0";
	/**
	 * Serial of the "data:menu" manifest entry from the last start; when a later sync brings a
	 * different serial, the menu data is reloaded.
	 */
	private String menuSerial;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// HTTPClient
		this.httpClient = new DefaultHttpClient();
        final HttpParams httpParams = this.httpClient.getParams();
        // Connect and socket timeouts are both 2 * 60 * 1000 = 120,000 ms, so one stalled request
        // can hold a sync step for up to two minutes.
        HttpConnectionParams.setConnectionTimeout(httpParams, 2 * 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 2 * 60 * 1000);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
		
		this.setContentView(R.layout.activity_main);

		// Initialize fragment
		FragmentManager manager = this.getSupportFragmentManager();
		// After recreation the fragment manager restores earlier fragments. Popping the whole back
		// stack and removing whatever sits in each container lets start add a fresh set without
		// stacking duplicates.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (manager.findFragmentById(R.id.modal_container) != null) {
			manager.beginTransaction().remove(
				manager.findFragmentById(R.id.modal_container)
			).commit();
		}
		if (manager.findFragmentById(R.id.menu_container) != null) {
			manager.beginTransaction().remove(
				manager.findFragmentById(R.id.menu_container)
			).commit();
		}
		if (manager.findFragmentById(R.id.main_container) != null) {
			manager.beginTransaction().remove(
				manager.findFragmentById(R.id.main_container)
			).commit();
		}
		
		this.mainContainer = (FrameLayout) this.findViewById(R.id.main_container);
		this.menuContainer = (FrameLayout) this.findViewById(R.id.menu_container);
		this.modalContainer = (FrameLayout) this.findViewById(R.id.modal_container);
		this.modalContainer2 = (FrameLayout) this.findViewById(R.id.modal_container2);
		// Views are cleared as well, so nothing left from an earlier layout shows under the new
		// fragments.
		this.mainContainer.removeAllViews();
		this.menuContainer.removeAllViews();
		this.modalContainer.removeAllViews();
		this.modalContainer2.removeAllViews();
		// Navigation methods treat a non-clickable main container as blocked, so it starts
		// clickable. The modal layers start non-clickable so they do not swallow touches while
		// empty.
		this.mainContainer.setClickable(true);
		this.menuContainer.setClickable(true);
		this.modalContainer.setClickable(false);
		this.modalContainer2.setClickable(false);
		this.initialView = (FrameLayout) this.findViewById(R.id.initial_view);
		this.loading = (ProgressBar) this.findViewById(R.id.loading);
		this.progressView = (ProgressBar) this.findViewById(R.id.progress_view);
		this.loading.setVisibility(View.INVISIBLE);
		this.progressView.setVisibility(View.INVISIBLE);

		((ImageView) this.findViewById(R.id.splash_image_view)).getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
            	// Global layout callbacks fire on every layout pass; this flag makes the splash
            	// rescale happen only on the first one.
            	private boolean splashImageViewResized = false;
                @Override
                public void onGlobalLayout() {
                    if (this.splashImageViewResized) {
                    	return;
                    }
                    this.splashImageViewResized = true;
                    
            		ImageView imageView = (ImageView) MainActivity.this.findViewById(R.id.splash_image_view);
            		BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        			options.inPurgeable = true;
        			options.inDither = true;
            		
        			Bitmap source = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        			// Scales the splash to the display width and keeps its aspect ratio. Example:
        			// a 640x960 source on a 1080-wide display gives 1080 x 1080*960/640 =
        			// 1080x1620.
        			Bitmap bitmap = Bitmap.createScaledBitmap(source, MainActivity.this.getDisplaySize().x, (int) ((float) MainActivity.this.getDisplaySize().x * source.getHeight() / source.getWidth()), true);
        			
        			imageView.setImageBitmap(bitmap);
        			
                	// Scale factor against a 320-unit-wide design; at 1080 px it is 3.375, so the
                	// -20 offset below becomes a margin of -67 px.
                	float ratio = ((float) MainActivity.this.getDisplaySize().x / 320.0f);
        			
                	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                	// width*3 > height*2 means the screen is wider than 2:3. Example: 1080x1500
                	// gives 3240 > 3000, so the splash is pinned top-left and shifted up; taller
                	// screens keep the default placement.
                	if (MainActivity.this.getDisplaySize().x * 3 > MainActivity.this.getDisplaySize().y * 2) {
                		layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                		layoutParams.setMargins(0, (int) (-20.0f * ratio), 0, 0);
                	}
                	MainActivity.this.findViewById(R.id.splash_image_view).setLayoutParams(layoutParams);
                }
            }
        );
		
		// Load parameters
		AssetManager assetManager = this.getResources().getAssets();
		try {
			PlistParser parser = new PlistParser();
			this.parameters = (HashMap<String, String>) parser.parse(assetManager.open("plist/ParametersCommon.plist"));
		} catch (IOException e) {}

		// Reset the stored state when the language has changed
		this.context = this.getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// An empty or different saved language clears res_version and areaID. The user then has to
		// pick an area again, and the error dialogs will not fall back to stored data until a full
		// sync completes. The read list file is deleted as well.
		if (sharedPreferences.getString("lang", "").equals("") || !sharedPreferences.getString("lang", "").equals(this.getString(R.string.lang))) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("res_version", "");
			editor.putString("areaID", "");
			editor.putString("lang", this.getString(R.string.lang));
			editor.commit();
			
			// The messaging registration is refreshed on a language change, and otherwise only
			// while the "FCMregistered" flag is not yet set.
			this.updateRegistration();
			this.readPath = "read.plist";
			if (this.getFileStreamPath(this.readPath).exists()) {
				this.deleteFile(this.readPath);
			}
		} else {
			if (!sharedPreferences.getBoolean("FCMregistered", false)) {
				this.updateRegistration();
			}
		}
		
		this.modalFragment = null;
		this.modalFragment2 = null;
		this.locked = false;
		this.transitionLocked = false;
		this.menuCode = "";
		Handler handler = new Handler(); 
		// The one-second delay keeps the splash on screen before the sync starts.
		handler.postDelayed(new Runnable() {
            @Override 
            public void run() {
            	MainActivity.this.load();
            }
         }, 1000); 
		
		this.log("start");
	}
	
	/**
	 * Starts a sync. It runs on first launch, from changeMainFragment for news, mail and
	 * information screens, and from onRestart when the date has changed. start later decides
	 * whether to build the first screen or just switch to nextFragment.
	 */
	private void load() {
		// Read if the list already stored
		this.list = new ArrayList<Object>();
		this.newList = new ArrayList<Object>();
		this.files = new HashMap<String, String>();
		// Read failures are ignored and leave an empty index or list, which makes every manifest
		// entry look new.
		if (this.getFileStreamPath("files.plist").exists()) {
			try {
				this.files = ((HashMap<String, String>) new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/files.plist")));
			} catch (IOException e) {}
		}
		if (this.getFileStreamPath("list_plus.plist").exists()) {
			try {
				this.list = ((ArrayList<Object>) new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/list_plus.plist")));
			} catch (IOException e) {}
		}

		String lang = this.getString(R.string.lang);
		// Makes sure a subfolder named after the language code exists under the files directory,
		// e.g. files/ja, so downloads into it can be written.
		File file = new File(this.getFilesDir() + "/" + lang);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		this.loading.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler(); 
		// Posting loadData with zero delay lets the spinner become visible before the sync work
		// begins.
		handler.postDelayed(new Runnable() {
            @Override 
            public void run() {
            	MainActivity.this.loadData();
            }
         }, 0); 
	}
	
	/**
	 * Runs after a finished sync, or when the user chooses stored data after an error. The
	 * manifest lists are released here, since fileNames is rebuilt from the file on disk.
	 */
	private void start() {
		this.list = null;
		this.newList = null;

		this.loading.setVisibility(View.INVISIBLE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		String res_version = sharedPreferences.getString("res_version", "");
		// A missing or differing stored res_version is replaced with the bundled one. Example:
		// after an update bundles "6" while "5" is stored, "6" is written here, so later errors
		// may offer stored data again.
		if (!res_version.equals("") && res_version.equals(this.parameters.get("res_version"))) {
			// Do nothing
		} else {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("res_version", this.parameters.get("res_version"));
			editor.commit();
		}
		
		try {
			ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/list_plus.plist")));
			this.fileNames = new HashMap<String, String>();
			String menuSerial = "";
			for (int i = 0; i < parsed.size(); i++) {
				this.fileNames.put(((HashMap<String, String>) parsed.get(i)).get("code"), ((HashMap<String, String>) parsed.get(i)).get("name"));
				// The "data:menu" serial is kept so a later sync can tell whether the menu content
				// changed.
				if (((HashMap<String, String>) parsed.get(i)).get("code").equals("data:menu")) {
					menuSerial = ((HashMap<String, String>) parsed.get(i)).get("serial");
				}
			}

			// A visible splash means this is the first start of the activity, which builds both
			// the main and the menu fragments; later calls only swap the main screen.
			if (this.initialView.getVisibility() == View.VISIBLE) {
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(final Animation animation) {
						MainActivity.this.hideInitialView();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
				});
				alpha.setDuration(500);
				alpha.setFillAfter(true);
				this.initialView.startAnimation(alpha);
				
				ArrayList<Object> areas = (ArrayList<Object>) (new PlistParser().parse(
					new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:area"))
				));
				
				String areaID = null;
				for (int i = 0; i < areas.size(); i++) {
					// The saved areaID counts only if it still appears in the area data. Example:
					// a stored "12" found there leads to the top screen, while "" (cleared on a
					// language change) or an ID no longer listed leads to area selection.
					if (((HashMap<String, String>) areas.get(i)).get("areaID").equals(sharedPreferences.getString("areaID", ""))) {
						areaID = sharedPreferences.getString("areaID", "");
						break;
					}
				}
				
				// Main
				this.menuSerial = menuSerial;
				this.menuFragment = new MenuFragment();
				if (areaID != null) {
					this.itemID = this.getIntent().getStringExtra("itemID");
					if (this.itemID == null) {
						this.itemID = "0";
					}
					
					this.nextFragment = new TopFragment();
					this.viewCode = "top";
					this.menuCode = "top";
					// The spinner stays up until the top screen is initialized, which
					// onFragmentChanged schedules.
					this.loading.setVisibility(View.VISIBLE);
				} else {
					this.nextFragment = new ConfigAreaSelectFragment();
					this.viewCode = "1/area";
				}
				// This runs from a posted callback, so the activity may be finishing or its state
				// may already be saved; the first case skips the commits and
				// commitAllowingStateLoss covers the second.
				if (!this.isFinishing()) {
					this.getSupportFragmentManager().beginTransaction().add(R.id.main_container, this.nextFragment).commitAllowingStateLoss();
					this.getSupportFragmentManager().beginTransaction().add(R.id.menu_container, this.menuFragment).commitAllowingStateLoss();
				}
			} else {
				this.goToNextFragment();
				
				// On later syncs the menu is refreshed only when the menu data's serial changed.
				if (!this.menuSerial.equals(menuSerial)) {
					this.menuSerial = menuSerial;
					this.reloadMenuData();
				}
			}
			
			// Releases the lock onRestart takes before reloading.
			this.locked = false;
		} catch (FileNotFoundException | IllegalStateException e) {}
	}

	public void reloadMenu() {
		this.menuFragment.reloadMenu();
	}

	public void reloadMenuData() {
		this.menuFragment.reloadMenuData();
	}

	private void hideInitialView() {
		this.initialView.setVisibility(View.INVISIBLE);
		this.initialView.removeAllViews();
	}
	
	/**
	 * Fetches the manifest for the current language. The read list file must exist first; if an
	 * empty one cannot be written, a storage error is shown before any network work.
	 */
	private void loadData() {
		this.counter = 0;
		this.readPath = "read.plist";
		if (!this.getFileStreamPath(this.readPath).exists()) {
			PlistWriter writer = new PlistWriter();
			if (!writer.write(this.context, new ArrayList<Object>(), this.readPath)) {
				this.showStorageError();
				return;
			}
		}
		
		new AsyncTask<Void, Void, Void>() {
			private boolean error = true;
			@Override
			protected Void doInBackground(Void... params) {
		        // Manifest URL is dataPath + "list_" + language + ".plist", so language "ja"
		        // fetches ".../list_ja.plist".
		        HttpGet httpGet = new HttpGet(MainActivity.this.parameters.get("dataPath") + "list_" + MainActivity.this.getString(R.string.lang) + ".plist");
				try {
					HttpResponse response = MainActivity.this.httpClient.execute(httpGet);
			        if (response.getStatusLine().getStatusCode() == 200) {
			    		InputStream in = response.getEntity().getContent();
			    		// error becomes false only when the server answered 200 and the body
			    		// parsed; any other status or an IOException leaves it true.
			    		MainActivity.this.newList = ((ArrayList<Object>) new PlistParser().parse(in));
			    		this.error = false;
			    	}
				} catch (IOException e) {}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				// Runs on the UI thread. On failure newList is reset to empty, so a later retry
				// fetches the manifest again instead of walking a partial list.
				if (this.error || MainActivity.this.newList == null) {
					MainActivity.this.newList = new ArrayList<Object>();
					MainActivity.this.showLoadingError();
					return;
				}

				MainActivity.this.loadFile();
			}
		}.execute();
	}

	/**
	 * Handles one manifest entry per call and moves on by posting the next call, so a long list
	 * never deepens the call stack and the progress bar can redraw between entries.
	 */
	private void loadFile() {
		if (this.newList.size() > 0) {
			this.progressView.setMax(this.newList.size());
			this.progressView.setProgress(this.counter);
		}
		
		// The loop ends when counter reaches the manifest size; an empty manifest finishes at
		// once.
		if (this.counter == this.newList.size()) {
			this.allFilesLoaded();
			return;
		}
		
		final HashMap<String, String> file = (HashMap<String, String>) this.newList.get(this.counter);
		// Only names that resolve inside the files directory are fetched. Such an entry is
		// downloaded when its name is not in the index, its serial differs or the file is gone.
		// Example: index "ja/area.plist"->"3" and manifest serial "4" downloads; equal serials
		// with the file present skip it.
		if (this.isInside(this.getFilesDir(), file.get("name")) && (!this.files.containsKey(file.get("name")) || !this.files.get(file.get("name")).equals(file.get("serial")) || !new File(this.getFilesDir() + "/" + file.get("name")).exists())) {
			if (this.progressView.getVisibility() == View.INVISIBLE) {
				this.progressView.setVisibility(View.VISIBLE);
				AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
				alpha.setDuration(500);
				alpha.setFillAfter(true);
				this.progressView.startAnimation(alpha);
			}
			
			new AsyncTask<Void, Void, Void>() {
				// 0 means success, 1 a local storage failure, 2 a network or HTTP failure;
				// onPostExecute picks the next step from it.
				private int error = 0;
				@Override
				protected Void doInBackground(Void... params) {
			        HttpGet httpGet = new HttpGet(MainActivity.this.parameters.get("dataPath") + "files/" + file.get("name"));
					try {
						HttpResponse response = MainActivity.this.httpClient.execute(httpGet);
				        if (response.getStatusLine().getStatusCode() == 200) {
				        	// Before an overwrite the current file is copied to name + ".old"
				        	// (e.g. "ja/map.plist.old") and recorded with its old serial. That
				        	// name is absent from the new manifest, so allFilesLoaded deletes the
				        	// copy once the whole sync succeeds.
				        	if (new File(MainActivity.this.getFilesDir() + "/" + file.get("name")).exists()) {
				        		String fileName = file.get("name") + ".old";
				        		if (new File(MainActivity.this.getFilesDir() + "/" + fileName).exists()) {
				        			new File(MainActivity.this.getFilesDir() + "/" + fileName).delete();
				        		}
            	        		FileInputStream inStream = new FileInputStream(MainActivity.this.getFilesDir() + "/" + file.get("name"));  
            	        		FileOutputStream outStream = new FileOutputStream(MainActivity.this.getFilesDir() + "/" + fileName);
            	        		try {   
            	        		    FileChannel inChannel = inStream.getChannel();
            	        		    FileChannel outChannel = outStream.getChannel();
            	        	
            	        		    inChannel.transferTo(0, inChannel.size(), outChannel);
            	        	
            	        		    inChannel.close();
            	        		    outChannel.close();
            	        		    inStream.close();
            	        		    outStream.close();
            	        
            	        		    MainActivity.this.files.put(fileName, MainActivity.this.files.get(file.get("name")));
            	        			// If the index holding the backup entry cannot be saved, the
            	        			// copy is deleted and the download is abandoned as a storage
            	        			// failure.
            	        			if (!(new PlistWriter().write(MainActivity.this.context, MainActivity.this.files, "files.plist"))) {
            	        				new File(MainActivity.this.getFilesDir() + "/" + fileName).delete();
                    	        		this.error = 1;
                    	        		return null;
            	        			}
            	        		} catch (Exception e) {
                	        		this.error = 1;
                	        		return null;
            	        		}
				        	}
				        	
				    		InputStream in = response.getEntity().getContent();
				    		String path = MainActivity.this.getFilesDir() + "/" + file.get("name");
				    		// Creates any missing parent folders of the target, e.g.
				    		// ".../files/ja/img" for "ja/img/a.png".
				    		path = path.substring(0, path.lastIndexOf("/"));
							File dir = new File(path);
							if (!dir.exists()) {
								dir.mkdirs();
							}
				    		OutputStream out = new FileOutputStream(MainActivity.this.getFilesDir() + "/" + file.get("name"));
				    		byte buf[] = new byte[4096];
				    		int len;
				    		while((len = in.read(buf)) != -1) {
				    			out.write(buf, 0, len);
				    		}
				    		in.close();
				    		out.close();
				    		// The serial is recorded only after the whole body is written. If the
				    		// index cannot be saved, the new file is deleted, so the entry counts
				    		// as missing and is fetched again next time.
				    		MainActivity.this.files.put(file.get("name"), file.get("serial"));
				    		if (!(new PlistWriter().write(MainActivity.this.context, MainActivity.this.files, "files.plist"))) {
			    				new File(MainActivity.this.getFilesDir() + "/" + file.get("name")).delete();
				        		this.error = 1;
			    			}
						} else {
							this.error = 2;
						}
					} catch (IOException e) {
						this.error = 2;
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(final Void result) {
					if (this.error == 0) {
						// Only success advances counter; on errors it stays, so retry fetches the
						// same entry.
						MainActivity.this.counter++;
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() {
				            @Override 
				            public void run() {
				            	MainActivity.this.loadFile();
				            }
				         }, 0);
					} else if (this.error == 1) {
						MainActivity.this.showStorageError();
					} else if (this.error == 2) {
						MainActivity.this.showLoadingError();
					}
				}
			}.execute();
		} else {
			// Entry already current or outside the files directory: skip it without downloading.
			this.counter++;
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {
	            @Override 
	            public void run() {
	            	MainActivity.this.loadFile();
	            }
	         }, 0); 
		}
	}
	
	/**
	 * Handles a network failure. If there is no previous manifest, or the stored res_version is
	 * unset or differs from the bundled one, the dialog offers only retry. Otherwise a failed
	 * manifest fetch (newList empty) silently starts with stored data, and a failed file offers
	 * retry or continuing with the previous data.
	 */
	private void showLoadingError() {
		this.loading.setVisibility(View.INVISIBLE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		String res_version = sharedPreferences.getString("res_version", "");
		if (this.list.size() == 0 || res_version.equals("") || !res_version.equals(this.parameters.get("res_version"))) {
			new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.ダウンロードに失敗しました))
				.setPositiveButton(this.getString(R.string.リトライ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						MainActivity.this.loading.setVisibility(View.VISIBLE);
						// Retry picks the step that failed: an empty newList refetches the
						// manifest, otherwise loadFile resumes at the entry counter points to.
						if (MainActivity.this.newList.size() == 0) {
							MainActivity.this.loadData();
						} else {
							MainActivity.this.loadFile();
						}
					}
				}).show();
		} else {
			if (this.newList.size() == 0) {
				this.start();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.ダウンロードに失敗しました))
					.setPositiveButton(this.getString(R.string.リトライ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							MainActivity.this.loading.setVisibility(View.VISIBLE);
							if (MainActivity.this.newList.size() == 0) {
								MainActivity.this.loadData();
							} else {
								MainActivity.this.loadFile();
							}
						}
					})
					.setNegativeButton(this.getString(R.string.以前のデータを使う), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							MainActivity.this.loading.setVisibility(View.VISIBLE);
							MainActivity.this.start();
						}
					}).show();
			}
		}
	}
	
	/**
	 * Same decision as showLoadingError for local write failures, with one more condition: a
	 * missing read list file also rules out falling back to stored data.
	 */
	private void showStorageError() {
		this.loading.setVisibility(View.INVISIBLE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		String res_version = sharedPreferences.getString("res_version", "");
		if (this.list.size() == 0 || !this.getFileStreamPath(this.readPath).exists() || res_version.equals("") || !res_version.equals(this.parameters.get("res_version"))) {
			new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.データを保存する領域が足りません))
				.setPositiveButton(this.getString(R.string.リトライ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						MainActivity.this.loading.setVisibility(View.VISIBLE);
						if (MainActivity.this.newList.size() == 0) {
							MainActivity.this.loadData();
						} else {
							MainActivity.this.loadFile();
						}
					}
				}).show();
		} else {
			if (this.newList.size() == 0) {
				this.start();
			} else {
				new AlertDialog.Builder(this)
					.setTitle(this.getString(R.string.データを保存する領域が足りません))
					.setPositiveButton(this.getString(R.string.リトライ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							MainActivity.this.loading.setVisibility(View.VISIBLE);
							if (MainActivity.this.newList.size() == 0) {
								MainActivity.this.loadData();
							} else {
								MainActivity.this.loadFile();
							}
						}
					})
					.setNegativeButton(this.getString(R.string.以前のデータを使う), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							MainActivity.this.loading.setVisibility(View.VISIBLE);
							MainActivity.this.start();
						}
					}).show();
			}
		}
	}
	
	/**
	 * Finishes a sync. The new manifest is saved first; then the index is rebuilt from it, local
	 * files no longer listed are deleted (including ".old" backups), and the new index is saved
	 * before start. A failed write stops the chain with a storage error.
	 */
	private void allFilesLoaded() {
		PlistWriter writer = new PlistWriter();
		if (!writer.write(this.context, this.newList, "list_plus.plist")) {
			this.showStorageError();
			return;
		}

		HashMap<String, String> files = new HashMap<String, String>();
		for (int i = 0; i < this.newList.size(); i++) {
			HashMap<String, String> item = (HashMap<String, String>) this.newList.get(i);
			files.put(item.get("name"), item.get("serial"));
		}
		
		Iterator<Map.Entry<String, String>> iterator = this.files.entrySet().iterator();
		while (iterator.hasNext() ) {
	        Map.Entry<String, String> entry = iterator.next();
	        // The isInside check keeps deletion to paths under the files directory, even if an
	        // index name contains "..".
	        if (!files.containsKey(entry.getKey()) && this.isInside(this.getFilesDir(), entry.getKey())) {
	        	new File(this.getFilesDir() + "/" + entry.getKey()).delete();
	        }
		}
		if (!(new PlistWriter().write(this.context, files, "files.plist"))) {
			this.showStorageError();
			return;
		}
		
		this.start();
	}
	
	/**
	 * View code waiting for the storage permission result; openPDF uses it once permission is
	 * granted.
	 */
	private String pdf;
	
	public void toPDF(final String viewCode) {
		// From API 23 writing shared storage needs a runtime grant. Without it the code is kept
		// and permission is requested with code 2; onRequestPermissionsResult finishes the job.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			this.pdf = viewCode;
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		} else {
			this.openPDF(viewCode);
		}
	}
	
	/**
	 * Copies the stored PDF for "pdf:" + viewCode into a subfolder of the public Downloads
	 * directory and opens it in a PDF viewer.
	 */
	private void openPDF(String viewCode) {
		String pdfName = this.fileNames.get("pdf:" + viewCode);
		// The name must resolve inside both the files directory and the Downloads subfolder; a
		// null name or one like "../x.pdf" returns without doing anything.
		if (!this.isInside(this.getFilesDir(), pdfName)
				|| !this.isInside(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Gomisuke0212"), pdfName)) {
			return;
		}
		File rFile = new File(this.getFilesDir() + "/" + this.fileNames.get("pdf:" + viewCode));
		Log.e("hoge", rFile.getPath());
		Log.e("hoge", rFile.exists() + "");
        File wFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Gomisuke0212/" + this.fileNames.get("pdf:" + viewCode));
        String path = wFile.getPath();
        path = path.substring(0, path.lastIndexOf("/"));
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
        	this.copy(rFile, wFile);
        	
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        // The file is shared through a FileProvider content URI with a read grant rather than
	        // a file path, which newer Android versions need to open files in another app.
	        intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", wFile), "application/pdf");
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        startActivity(intent);
		} catch (IOException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Failed to save the file.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			}).show();
			e.printStackTrace();
		}	        	
	}
	
	/**
	 * Copies rFile over wFile in 1024-byte chunks, replacing any earlier copy.
	 */
	private void copy(File rFile, File wFile) throws IOException {
		InputStream is = new FileInputStream(rFile);
		OutputStream os = new FileOutputStream(wFile);
		
		byte[] buf = new byte[1024];
		int len = 0;
		while((len = is.read(buf)) > 0)
		{
		    os.write(buf, 0, len);
		}
		is.close();
		os.close();
	}
	
	/**
	 * Reports whether base/name stays strictly under base. Canonical paths resolve ".." and links,
	 * and the trailing separator rejects both base itself and siblings like "files2". Example:
	 * "ja/a.plist" is inside, "../shared_prefs/x" is not; null or an IOException gives false.
	 */
	private boolean isInside(File base, String name) {
		if (name == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, name).getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Opens a detail or list screen in the modal layer without replacing the main screen. anchor
	 * and subAnchor pick an entry in the screen's data file, and 0 means no entry.
	 */
	public void pushMainFragment(String viewCode, int anchor, int subAnchor) {
		if (this.locked || this.transitionLocked || !this.mainContainer.isClickable()) {
			return;
		}
		
		// The last segment of the view code selects the screen
		Pattern pattern = Pattern.compile("(_|^|/)([^_/]+)$");
		Matcher matcher = pattern.matcher(viewCode);
		
		String screen = "";
		if (matcher.find()) {
			screen = matcher.group(2);
		}
		Fragment toPush = null;
		Bundle bundle = new Bundle();
		if (screen.equals("dictionary")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					// The data file is named by "data:" + viewCode; the item whose dictionaryID
					// equals anchor opens as a detail, and anything else falls back to the list.
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("dictionaryID")) == anchor) {
							toPush = new DictionaryDetailFragment();
							bundle.putSerializable("dictionary", (HashMap<String, String>) parsed.get(i));
							break;
						}
					}	
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new DictionaryFragment();
			}
		} else if (screen.equals("type")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				Log.e("hoge", "type anchor:" + anchor);
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("typeID")) == anchor) {
							toPush = new TypeDetailFragment();
							bundle.putSerializable("typeItem", (HashMap<String, String>) parsed.get(i));
							break;
						}
					}	
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new TypeFragment();
			}
		} else if (screen.equals("FAQ")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("categoryID")) == anchor) {
							if (subAnchor != 0) {
								// subAnchor is matched against QAID inside the chosen category's
								// QandA list. Without a match, the FAQ list opens with anchor so
								// it can show that category.
								ArrayList<Object> items = (ArrayList<Object>) (((HashMap<String, Object>) parsed.get(i)).get("QandA"));
								for (int j = 0; j < items.size(); j++) {
									if (Integer.parseInt(((HashMap<String, String>) items.get(j)).get("QAID")) == subAnchor) {
										toPush = new FAQDetailFragment();
										bundle.putSerializable("faq", (HashMap<String, String>) items.get(j));
										break;
									}
								}
							}
							if (toPush == null) {
								toPush = new FAQFragment();
								bundle.putInt("anchor", anchor);
							}
							// The search stops at the first matching category, whether or not a
							// question matched.
							break;
						}
					}
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new FAQFragment();
			}
		} else if (screen.equals("map")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("categoryID")) == anchor) {
							if (subAnchor != 0) {
						        ArrayList<Object> addresses = (ArrayList<Object>) ((HashMap<String, Object>) parsed.get(i)).get("addresses");
						        for (int j = 0; j < addresses.size(); j++) {
									if (Integer.parseInt(((HashMap<String, String>) addresses.get(j)).get("addressID")) == subAnchor) {
										toPush = new MapDetailFragment();
										// Unlike the other screens, positions are passed here, not
										// IDs. Example: category 7 at index 2 with address 15 at
										// index 0 sends categoryID=2 and addressID=0.
										bundle.putInt("categoryID", i);
										bundle.putInt("addressID", j);
										break;
									}
								}
							}
							if (toPush == null) {
								toPush = new MapAddressFragment();
								bundle.putInt("categoryID", i);
								bundle.putSerializable("addresses", (ArrayList<Object>) ((HashMap<String, Object>) parsed.get(i)).get("addresses"));
							}
							break;
						}
					}
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new MapListFragment();
			}
		} else if (screen.equals("contact") || screen.equals("contact3") || screen.equals("trader")) {
			this.viewCode = viewCode;
			toPush = new ContactFragment();
			bundle.putInt("anchor", anchor);
			bundle.putInt("subAnchor", subAnchor);
		} else if (screen.equals("PDF")) {
			// A PDF opens outside the app, so no fragment is pushed.
			this.toPDF(viewCode);
		} else if (screen.equals("external")) {
			try {
				// External links read a "url" from the screen's data file and open it with a VIEW
				// intent; viewCode is not changed.
				HashMap<String, String> parsed = (HashMap<String, String>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + viewCode))));
				String url = parsed.get("url");
				this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			} catch (FileNotFoundException e) {}
		} else if (screen.equals("article")) {
			this.viewCode = viewCode;
			toPush = new ArticleFragment();
		} else if (screen.equals("sos")) {
			this.viewCode = viewCode;
			toPush = new SOSFragment();
		} else if (screen.equals("news")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						// News and mail entries match anchor against itemID and open as an
						// article; otherwise the item list opens.
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("itemID")) == anchor) {
							toPush = new ArticleFragment();
							bundle.putSerializable("article", (HashMap<String, String>) parsed.get(i));
							break;
						}
					}	
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new ItemFragment();
			}
		} else if (screen.equals("mail")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("itemID")) == anchor) {
							toPush = new ArticleFragment();
							bundle.putSerializable("article", (HashMap<String, String>) parsed.get(i));
							break;
						}
					}	
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new ItemFragment();
			}
		} else if (screen.equals("articleList")) {
			this.viewCode = viewCode;
			if (anchor != 0) {
				try {
					ArrayList<Object> parsed = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode))));
					for (int i = 0; i < parsed.size(); i++) {
						if (Integer.parseInt(((HashMap<String, String>) parsed.get(i)).get("categoryID")) == anchor) {
							if (subAnchor != 0) {
								ArrayList<Object> addresses = (ArrayList<Object>) ((HashMap<String, Object>) parsed.get(i)).get("articles");
								for (int j = 0; j < addresses.size(); j++) {
									int itemID;
									// IDs with a "-" are treated as 0 for the numeric test but
									// still match by suffix. Example, subAnchor 12: "12" and
									// "5-12" match, "5-112" does not, and a non-numeric ID without
									// a dash becomes 0 through the catch.
									if (((HashMap<String, String>) addresses.get(j)).get("itemID").contains("-")) {
										itemID = 0;
									} else {
										try {
											itemID = Integer.parseInt(((HashMap<String, String>) addresses.get(j)).get("itemID"));
										} catch (Exception e) {
											itemID = 0;
										}
									}
									if (itemID == subAnchor || ((HashMap<String, String>) addresses.get(j)).get("itemID").endsWith("-" + subAnchor)) {
										toPush = new ArticleFragment();
										bundle.putSerializable("article", (HashMap<String, String>) addresses.get(j));
										break;
									}
								}
							}
							if (toPush == null) {
								toPush = new ArticleListFragment();
								bundle.putInt("anchor", anchor);
							}
							break;
						}
					}
				} catch (FileNotFoundException e) {}
			}
			if (toPush == null) {
				toPush = new ArticleListFragment();
			}
		}
		
		// Only pushed fragments lock transitions for 500 ms. They also receive "pushed" and the
		// current viewCode before entering the modal layer.
		if (toPush != null) {
			this.setLock();
			bundle.putBoolean("pushed", true);
			bundle.putString("viewCode", this.viewCode);
			toPush.setArguments(bundle);
			this.addModal(toPush);
		}
	}

	/**
	 * Blocks further transitions for 500 ms so a double tap cannot push two screens.
	 */
	private void setLock() {
		this.transitionLocked = true;
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {
            @Override 
            public void run() {
            	MainActivity.this.transitionLocked = false;
            }
         }, 500); 
	}

	/**
	 * Replaces the main screen with the one named by viewCode. transitionLocked stays set until
	 * onFragmentChanged or hideMenu clears it. Asking for the screen already shown only closes the
	 * menu.
	 */
	public void changeMainFragment(String viewCode) {
		if (this.locked || this.transitionLocked || !this.mainContainer.isClickable()) {
			return;
		}
		this.transitionLocked = true;
		this.nextFragment = null;
		if (!this.menuCode.equals(viewCode)) {
			Pattern pattern = Pattern.compile("(_|^|/)([^_/]+)$");
			Matcher matcher = pattern.matcher(viewCode);
			
			String screen = "";
			if (matcher.find()) {
				screen = matcher.group(2);
			}

			// The spinner covers the switch; onFragmentChanged or hideMenu hides it once the new
			// screen is ready.
			this.loading.setVisibility(View.VISIBLE);
			if (screen.equals("top")) {
				this.viewCode = viewCode;
				this.nextFragment = new TopFragment();
				Handler handler = new Handler(); 
				// Posting the swap lets the spinner draw before the fragment transaction.
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 	
			} else if (screen.equals("dictionary")) {
				this.viewCode = viewCode;
				this.nextFragment = new DictionaryFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("type")) {
				this.viewCode = viewCode;
				this.nextFragment = new TypeFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("FAQ") || screen.equals("garbageFAQ")) {
				this.viewCode = viewCode;
				this.nextFragment = new FAQFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("map")) {
				this.viewCode = viewCode;
				this.nextFragment = new MapListFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("configTypeAlert")) {
				this.viewCode = viewCode;
				this.nextFragment = new ConfigTypeAlertFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("contact") || screen.equals("contact3") || screen.equals("trader")) {
				this.viewCode = viewCode;
				this.nextFragment = new ContactFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("news")) {
				this.viewCode = viewCode;
				this.nextFragment = new ItemFragment();
				Handler handler = new Handler(); 
				// News, mail and information run a full sync first through load; start then
				// installs nextFragment through goToNextFragment, because the splash is already
				// hidden.
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.load();
		            }
		         }, 0); 
			} else if (screen.equals("mail")) {
				this.viewCode = viewCode;
				this.nextFragment = new ItemFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.load();
		            }
		         }, 0); 
			} else if (screen.equals("information")) {
				this.viewCode = viewCode;
				this.nextFragment = new ItemFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.load();
		            }
		         }, 0); 
			} else if (screen.equals("globalFAQ")) {
				this.viewCode = viewCode;
				this.nextFragment = new ItemFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("area")) {
				this.viewCode = viewCode;
				this.nextFragment = new ConfigAreaFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("sos")) {
				this.viewCode = viewCode;
				this.nextFragment = new SOSFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("areaSelect")) {
				this.viewCode = viewCode;
				this.nextFragment = new ConfigAreaSelectFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("alertTime")) {
				this.viewCode = viewCode;
				this.nextFragment = new ConfigAlertTimeFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0);
			} else if (screen.equals("article")) {
				this.viewCode = viewCode;
				this.nextFragment = new ArticleFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("articleList")) {
				this.viewCode = viewCode;
				this.nextFragment = new ArticleListFragment();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		            	MainActivity.this.goToNextFragment();
		            }
		         }, 0); 
			} else if (screen.equals("PDF")) {
				// Screens that do not replace the main fragment release both locks and the spinner
				// at once, since no fragment change will do it later.
				this.toPDF(viewCode);
				this.locked = false;
				this.transitionLocked = false;
				this.loading.setVisibility(View.INVISIBLE);
			} else if (screen.equals("webview")) {
				try {
					// A web page opens as a modal WebViewFragment with the "url" from the screen's
					// data file, leaving the main screen in place.
					HashMap<String, String> parsed = (HashMap<String, String>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + viewCode))));
					String url = parsed.get("url");
					Bundle bundle = new Bundle();
					Fragment fragment = new WebViewFragment();
					bundle.putSerializable("url", url);
					bundle.putBoolean("pushed", true);
					fragment.setArguments(bundle);
					this.addModal(fragment);
				} catch (FileNotFoundException e) {}
				this.locked = false;
				this.transitionLocked = false;
				this.loading.setVisibility(View.INVISIBLE);
			} else if (screen.equals("external")) {
				try {
					HashMap<String, String> parsed = (HashMap<String, String>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:" + viewCode))));
					String url = parsed.get("url");
					this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (FileNotFoundException e) {}
				this.locked = false;
				this.transitionLocked = false;
				this.loading.setVisibility(View.INVISIBLE);
			} else {
				this.locked = false;
				this.transitionLocked = false;
				this.loading.setVisibility(View.INVISIBLE);
				// Any unrecognized screen segment ends here with a placeholder dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Coming soon...")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
			}
			
			// Every accepted request is logged, including external, PDF and unknown ones.
			this.log(viewCode);
		} else {
			this.hideMenu(null);
		}
	}

	/**
	 * Replaces the main fragment with a fade. With nothing queued, the call only closes the menu.
	 */
	private void goToNextFragment() {
		if (this.nextFragment != null) {
			FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); 
			fragmentTransaction.replace(R.id.main_container, this.nextFragment);
			fragmentTransaction.commit();
		} else {
			this.hideMenu(null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request code 2 is the one toPDF uses; the PDF opens only when the first permission was
		// granted, and a denial silently drops it.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.openPDF(this.pdf);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Completes a screen switch: releases transitionLocked, records the shown code and closes any
	 * open modal layers.
	 */
	public void onFragmentChanged() {
		this.transitionLocked = false;
		this.menuCode = this.viewCode;
		int x[] = new int[2];
		this.mainContainer.getLocationInWindow(x);
		if (this.modalFragment != null) {
			this.removeModal(this.modalFragment);
		}
		if (this.modalFragment2 != null) {
			this.removeModal2(this.modalFragment2);
		}
		// With the menu closed on the top screen, the top fragment is initialized on the next loop
		// pass and the spinner hidden. In every other case hideMenu either slides the menu back
		// or, when it is already closed, just tidies up.
		if (x[0] == 0 && "top".equals(this.viewCode)) {
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() {
	            @Override 
	            public void run() {
	    			if (MainActivity.this.nextFragment instanceof TopFragment) {
						((TopFragment) MainActivity.this.nextFragment).initialize();
						MainActivity.this.loading.setVisibility(View.INVISIBLE);
					}
	            }
	         }, 0);
		} else {
			this.hideMenu(null);
		}
	}
	
	/**
	 * Opens the side menu: the menu slides in from -80% of the display width while the main screen
	 * moves right by the same amount.
	 */
	public void showMenu() {
		if (this.locked || !this.mainContainer.isClickable()) {
			return;
		}
		
		this.menuContainer.setClickable(true);
		this.menuContainer.setFocusable(true);
		this.menuContainer.setEnabled(true);

		this.locked = true;
		TranslateAnimationEx menuTranslateAnimation = new TranslateAnimationEx(this.menuContainer, 200, (int) (-this.getDisplaySize().x * 0.8), 0, 0, 0);
		menuTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override                
	        public void onAnimationEnd(final Animation animation) {
				MainActivity.this.locked = false;
				MainActivity.this.mainContainer.layout(0, 0, MainActivity.this.mainContainer.getWidth() , MainActivity.this.mainContainer.getHeight());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MainActivity.this.getDisplaySize().x, MainActivity.this.mainContainer.getHeight());
				layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				// After the slide the main container is laid out with a left margin of 80% of the
				// width, e.g. 864 px on a 1080 px display. That offset is what later checks of
				// getLocationInWindow read as "menu open".
				layoutParams.setMargins((int) (MainActivity.this.getDisplaySize().x * 0.8f), 0, 0, 0);
				MainActivity.this.mainContainer.setLayoutParams(layoutParams);
			}

	        @Override
	        public void onAnimationRepeat(final Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		menuTranslateAnimation.animate();

		TranslateAnimationEx mainTranslateAnimation = new TranslateAnimationEx(this.mainContainer, 200, (int) (this.getDisplaySize().x * 0.8), 0);
		mainTranslateAnimation.animate();
	}
	
	/**
	 * Closes the side menu. When the menu is already closed (x is 0), the method only finishes a
	 * pending screen switch: it releases transitionLocked and initializes a dictionary screen or
	 * hides the spinner.
	 */
	public void hideMenu(final View view) {
		if (this.locked) {
			return;
		}
		
		int[] x = new int[2];
		this.mainContainer.getLocationInWindow(x);
		if (x[0] == 0) {
		    this.transitionLocked = false;
			Pattern pattern = Pattern.compile("(_|^|/)([^_/]+)$");
			Matcher matcher = pattern.matcher(this.viewCode);

			String screen = "";
			if (matcher.find()) {
				screen = matcher.group(2);
			}
			if (screen.equals("dictionary")) {
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
		            @Override 
		            public void run() {
		    			if (MainActivity.this.nextFragment instanceof DictionaryFragment) {
							((DictionaryFragment) MainActivity.this.nextFragment).initialize();
							MainActivity.this.loading.setVisibility(View.INVISIBLE);
						}
		            }
		         }, 0);
			} else {
				this.loading.setVisibility(View.INVISIBLE);
			}
			return;
		}

		// locked stays set until the menu's slide finishes, so no navigation starts while both
		// containers move.
		this.locked = true;
		TranslateAnimationEx mainTranslateAnimation = new TranslateAnimationEx(this.mainContainer, 200, (int) (-this.getDisplaySize().x * 0.8), 0);
		mainTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override                
	        public void onAnimationEnd(final Animation animation) {
				MainActivity.this.mainContainer.layout(0, 0, MainActivity.this.mainContainer.getWidth() , MainActivity.this.mainContainer.getHeight());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MainActivity.this.getDisplaySize().x, MainActivity.this.mainContainer.getHeight());
				layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				// Resets the main container's margin to 0, so getLocationInWindow reports x 0
				// again.
				layoutParams.setMargins(0, 0, 0, 0);
				MainActivity.this.mainContainer.setLayoutParams(layoutParams);
				
    			Pattern pattern = Pattern.compile("(_|^|/)([^_/]+)$");
    			Matcher matcher = pattern.matcher(MainActivity.this.viewCode);

    			String screen = "";
    			if (matcher.find()) {
    				screen = matcher.group(2);
    			}
    			// After the menu closes, a newly shown top or dictionary screen is initialized on
    			// the next pass; any other screen just hides the spinner.
    			if (MainActivity.this.nextFragment != null) {
    				if ("top".equals(MainActivity.this.viewCode)) {
    					Handler handler = new Handler(); 
    					handler.postDelayed(new Runnable() {
    			            @Override 
    			            public void run() {
    			    			if (MainActivity.this.nextFragment instanceof TopFragment) {
    								((TopFragment) MainActivity.this.nextFragment).initialize();
    								MainActivity.this.loading.setVisibility(View.INVISIBLE);
    							}
    			            }
    			         }, 0);
    				} else if (screen.equals("dictionary")) {
    					Handler handler = new Handler(); 
    					handler.postDelayed(new Runnable() {
    			            @Override 
    			            public void run() {
    			    			if (MainActivity.this.nextFragment instanceof DictionaryFragment) {
    								((DictionaryFragment) MainActivity.this.nextFragment).initialize();
    								MainActivity.this.loading.setVisibility(View.INVISIBLE);
    							}
    			            }
    			         }, 0);
    				} else {
    					MainActivity.this.loading.setVisibility(View.INVISIBLE);
    				}
    			} else {
    				MainActivity.this.loading.setVisibility(View.INVISIBLE);
    			}
			}

	        @Override
	        public void onAnimationRepeat(final Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		mainTranslateAnimation.animate();

		TranslateAnimationEx menuTranslateAnimation = new TranslateAnimationEx(this.menuContainer, 200, (int) (-this.getDisplaySize().x * 0.8), 0);
		menuTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override                
	        public void onAnimationEnd(final Animation animation) {
				MainActivity.this.locked = false;
				MainActivity.this.transitionLocked = false;
				// Once hidden, the menu container stops taking touches and becomes invisible until
				// showMenu enables it again.
				MainActivity.this.menuContainer.setClickable(false);
				MainActivity.this.menuContainer.setFocusable(false);
				MainActivity.this.menuContainer.setFocusable(false);
				MainActivity.this.menuContainer.setVisibility(View.INVISIBLE);
			}

	        @Override
	        public void onAnimationRepeat(final Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		menuTranslateAnimation.animate();
	}
	
	/**
	 * Returns the display size minus the top of the visible frame, i.e. the status bar height.
	 * Example: 1080x1920 with a 72 px inset gives (1080, 1848). Before API 13 the older width and
	 * height getters are used.
	 */
	public Point getDisplaySize() {
		Display display = this.getWindowManager().getDefaultDisplay();
		Point screenSize;
		if (Build.VERSION.SDK_INT > 12) {
			screenSize = new Point();
			display.getSize(screenSize);
		} else {
			screenSize = new Point(display.getWidth(), display.getHeight());
		}
		Rect rect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return new Point(screenSize.x, screenSize.y - rect.top);
	}
	
	public void setLocalNotifications() {
		// All the work happens in the LocalNotificationManager constructor, which receives this
		// activity; the instance is not kept.
		new LocalNotificationManager(this);
	}
	
	/**
	 * Opens a modal. The first one is recorded in modalFragment, makes the layer clickable and
	 * slides the main screen out (web views excepted). Further ones replace it on the back stack,
	 * so Back returns to the previous modal.
	 */
	public void addModal(Fragment fragment) {
		FragmentManager manager = this.getSupportFragmentManager();
		if (this.modalFragment != null) {
			manager.beginTransaction().addToBackStack(null).replace(R.id.modal_container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.commit();
		} else {
			this.modalFragment = fragment;
			this.modalContainer.setClickable(true);
	        Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
	        a.setFillAfter(true);
			manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.modal_container, fragment).commit();
			if (!(fragment instanceof WebViewFragment)) {
				this.mainContainer.startAnimation(a);
			}
		}
	}
	
	/**
	 * Adds a second modal layer above the first and slides the first one out; only one fragment is
	 * tracked there at a time.
	 */
	public void addModal2(Fragment fragment) {
		FragmentManager manager = this.getSupportFragmentManager();
		this.modalFragment2 = fragment;
		this.modalContainer2.setClickable(true);
        Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        a.setFillAfter(true);
		manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.modal_container2, fragment).commit();
		this.modalContainer.startAnimation(a);
	}
	
	/**
	 * Closes the modal layer only when no stacked modal remains. Otherwise one back-stack entry is
	 * popped and the layer, with modalFragment, stays open.
	 */
	public void removeModal(Fragment fragment) {
		FragmentManager manager = this.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() == 0) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			a.setFillAfter(true);
			manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
			if (!(this.modalFragment instanceof WebViewFragment)) {
				this.mainContainer.startAnimation(a);
			}
			this.modalFragment = null;
			this.modalContainer.setClickable(false);
		} else {
			manager.popBackStack();
		}
	}
	
	/**
	 * Removes the second modal layer and slides the first modal back into view.
	 */
	public void removeModal2(Fragment fragment) {
		FragmentManager manager = this.getSupportFragmentManager();
		Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		a.setFillAfter(true);
		manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
		this.modalContainer.startAnimation(a);
		this.modalFragment2 = null;
		this.modalContainer2.setClickable(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int[] x = new int[2];
		this.mainContainer.getLocationInWindow(x);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.modalFragment != null) {
				if (this.modalFragment instanceof WebViewFragment) {
					((WebViewFragment) this.modalFragment).goBack();
					return true;
				} else if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
					this.removeModal(this.modalFragment);
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			} else if (x[0] != 0) {
				this.hideMenu(null);
				return true;
			} else if (!this.menuCode.equals("top")) {
				this.changeMainFragment("top");
				return true;
			} else {
	        	return super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the menu only when it is closed and no modal is shown; the event
			// is then still passed on.
			if (x[0] == 0 && this.modalFragment == null) {
				this.showMenu();
			}
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Decodes the stored image for a fileNames key. Images wider than the display are scaled to
	 * its width: a 2000x1000 image on a 1080 px display becomes 1080x540, and the original is
	 * recycled. Any failure, such as an unknown key or a missing file, returns null.
	 */
	public Bitmap decodeFile(String key) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inPurgeable = true;
		options.inDither = true;
		try {
    		InputStream inStream = new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get(key));
			Bitmap bitmap = BitmapFactory.decodeStream(inStream);
			try {
				inStream.close();
			} catch (IOException e) {}
			
			if (bitmap.getWidth() > this.getDisplaySize().x) {
				Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, this.getDisplaySize().x, (int) ((float) this.getDisplaySize().x * bitmap.getHeight() / bitmap.getWidth()), true);
				bitmap.recycle();
				return resizeBitmap;
			} else {
				return bitmap;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void onRestart() {
        super.onRestart();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		Date date = calendar.getTime();
		if (this.menuCode.equals("top")) {
			// Days are compared as yyyyMMdd strings in the default time zone, so a change of day
			// triggers the rebuild even if little time has passed.
			if (this.nextFragment instanceof TopFragment && !formatter.format(((TopFragment) this.nextFragment).today).equals(formatter.format(date))) {
				if (!this.locked && !this.transitionLocked) {
					this.locked = true;
					this.transitionLocked = true;
					this.menuContainer.setClickable(false);
					((ViewGroup) this.nextFragment.getView()).removeAllViews();
					if (this.modalFragment != null) {
						((ViewGroup) this.modalFragment.getView()).removeAllViews();
					}
					// Clearing menuCode keeps a later changeMainFragment("top") from being skipped
					// as the same screen. load resyncs, and start then installs the new
					// TopFragment and releases locked.
					this.menuCode = "";
					this.loading.setVisibility(View.VISIBLE);
					this.nextFragment = new TopFragment();
					this.load();
				}
			}
		}
    }

	/**
	 * Passes map-services availability to whichever map screen is open: the detail map in the
	 * first modal layer or the SOS map in the second.
	 */
	public void mapInitialize(boolean available) {
		FragmentManager manager = this.getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.modal_container);
		if (this.modalFragment != null && fragment instanceof MapDetailFragment) {
			((MapDetailFragment) fragment).initialize(available);
		}
		fragment = manager.findFragmentById(R.id.modal_container2);
		if (this.modalFragment2 != null && fragment instanceof SOSMapFragment) {
			((SOSMapFragment) fragment).initialize(available);
		}
	}
	
	/**
	 * When Play services can be fixed by the user, the system dialog runs with request code 1 and
	 * its result arrives in onActivityResult. Cancelling the dialog reports the map as
	 * unavailable.
	 */
	public void checkGooglePlayAvailability() {
		int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (state == ConnectionResult.SUCCESS) {
			this.mapInitialize(true);
        } else if (GooglePlayServicesUtil.isUserRecoverableError(state)) {
        	GooglePlayServicesUtil.getErrorDialog(state, this, 1,
            		new DialogInterface.OnCancelListener() {
                		@Override
                		public void onCancel(DialogInterface dialog) {
                			MainActivity.this.mapInitialize(false);
                		}
            }).show();
        } else {
        	this.mapInitialize(false);
        }
	}
	
	public void updateRegistration() {
		FcmIntentService intentService = new FcmIntentService();
		// Registration is delegated to the messaging service class, which receives this activity.
		intentService.updateRegistration(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the Play services dialog, is handled here; the availability is
		// checked again after the user acts.
		if (requestCode != 1) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (state == ConnectionResult.SUCCESS) {
				this.mapInitialize(true);
	        } else {
	        	this.mapInitialize(false);
	        }
		}
	}
	
	/**
	 * Sends a usage log entry for a view code in the background. "top" is never logged.
	 */
	public void log(final String code) {
		if (code.equals("top")) {
			return;
		}
		Log.e("hoge", "log:" + code);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					AssetManager assetManager = MainActivity.this.getResources().getAssets();
					// The parameters plist is read again on the worker thread rather than through
					// the parameters field.
					HashMap<String, String> parameters = (HashMap<String, String>) new PlistParser().parse(assetManager.open("plist/ParametersCommon.plist"));
					// The code is appended with "&", so logPath is expected to end inside a query
					// string; the response and any IOException are ignored.
					HttpPost httpPost = new HttpPost(parameters.get("logPath") + "&code=" + code);
					MainActivity.this.httpClient.execute(httpPost).getStatusLine().getStatusCode();
				} catch (IOException e) {}
				
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {}
		}.execute();
	}
}
