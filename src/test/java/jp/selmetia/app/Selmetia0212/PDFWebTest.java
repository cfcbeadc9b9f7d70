/*
 * Robolectric tests of the screens that leave the app or show outside content: a PDF, an in-app
 * web view and an external link. The PDF screen asks for write storage access with request code 2.
 * When granted, it copies the file from the files dir into the public downloads folder and starts
 * a view intent on a file-provider content URI. The web view screen maps the back key onto the
 * page history before it closes its modal. The open helper starts the app, waits for the file list
 * and a main fragment, then switches to the given screen code. The back helper sends a single
 * key-down straight to onKeyDown.
 */
package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** PDF, web page and external link screens (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class PDFWebTest extends AppTest {

	@Test
	public void pdfIsCopiedToDownloadsAndViewedOnceStorageIsGranted() throws Exception {
		// As on a device (Robolectric's own default keeps them apart): the public folders lie in
		// the external storage, which paths.xml's external-path is relative to.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Opening "PDF" alone is enough to trigger the permission request checked here.
		ShadowActivity shadow = shadowOf(this.open("PDF"));
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// The test later answers with this same code, 2, through onRequestPermissionsResult.
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Clearing the shadow's started activities means a later getNextStartedActivity can only
		// show what the permission result started.
		shadow.clearNextStartedActivities();
		// A denied result starts no viewer.
		this.activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadow.getNextStartedActivity());

		// The permission is also granted on the application shadow, so a check of the real
		// permission state agrees with the GRANTED result passed next.
		shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The URI's path is the file's files-dir path, "ja/pdf/calendar.pdf", under the provider's
		// "pdf" root.
		assertEquals("content://jp.selmetia.app.Selmetia0212.fileprovider/pdf/ja/pdf/calendar.pdf", view.getDataString());
		// The viewer app may only read the URI because the read-grant flag is set on the intent.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		byte[] pdf = Files.readAllBytes(new File(this.activity.getFilesDir(), "ja/pdf/calendar.pdf").toPath());
		// The copy in downloads must match the source byte for byte. It sits under an app-named
		// folder that repeats the files-dir path.
		assertArrayEquals(pdf, Files.readAllBytes(new File(downloads, "Gomisuke0212/ja/pdf/calendar.pdf").toPath()));

		// Granted now, so the next one goes straight on; a name outside the files dir is refused.
		Files.write(new File(this.activity.getFilesDir().getParentFile(), "x.pdf").toPath(), pdf);
		// "../x.pdf" resolves to the real file just written next to the files dir. Since the file
		// does exist, only the path check can explain the refusal below.
		this.activity.fileNames.put("pdf:PDF", "../x.pdf");
		this.activity.changeMainFragment("PDF");
		// With storage already granted no permission step is involved, so the missing intent and
		// missing copy come from the refused name.
		assertNull(shadow.getNextStartedActivity());
		assertFalse(new File(downloads, "x.pdf").exists());
	}

	@Test
	public void webViewGoesBackInItsHistoryThenCloses() {
		this.open("webview");
		WebView webView = (WebView) this.activity.findViewById(R.id.web_view);
		ShadowWebView shadow = shadowOf(webView);
		// The web screen loads the index page of the "ja/web" folder from the local data server.
		assertEquals("http://127.0.0.1:8212/files/ja/web/index.html", shadow.getLastLoadedUrl());
		// While the view reports history, back goes one page back (one goBack call) and the view
		// stays on screen. Without history, the same key removes the modal fragment.
		shadow.setCanGoBack(true);
		this.back();
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(webView.isShown());
		shadow.setCanGoBack(false);
		this.back();
		assertNull(this.activity.getSupportFragmentManager().findFragmentById(R.id.modal_container));
	}

	@Test
	public void externalOpensItsUrlInAnotherApp() {
		// "external" starts a view intent for its URL instead of showing anything inside the app.
		Intent view = shadowOf(this.open("external")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8212/files/ja/web/kanko.html", view.getDataString());
	}

	/** Starts the app, waits for its first screen and opens the screen of code from the menu. */
	private MainActivity open(String code) {
		this.start();
		// Changing screens before fileNames exists or before a first main fragment is shown would
		// race the start-up download.
		this.waitUntil(() -> this.activity.fileNames != null && this.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
		this.idle(1000);
		this.activity.changeMainFragment(code);
		this.idle(1000);
		return this.activity;
	}

	private void back() {
		// Unlike MenuTest's back, only a key-down is sent, and it goes straight to onKeyDown
		// instead of through dispatchKeyEvent.
		this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.idle(1000);
	}
}
