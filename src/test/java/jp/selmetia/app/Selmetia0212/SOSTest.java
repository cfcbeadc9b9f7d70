/*
 * Robolectric tests of the SOS report form, run with native graphics so that real text measuring
 * decides whether a question row is laid out on one line or two. openForm starts the app, opens
 * the "sos" screen, taps its button and keeps the form's root view and row container in fields.
 * The row and change helpers, and the tests themselves, depend on that state. One test turns the
 * rows into a compact string to check each question type. Another walks through validation, the
 * photo picker with its downscaling and the final mail intent. A third covers the date picker and
 * the location choices, which fall back to dialogs when location or Play services fail.
 */
package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.selmetia.app.Selmetia0212.Generic.SOSDetailFragment;
import jp.selmetia.app.Selmetia0212.Generic.SOSMapFragment;

/** The SOS report (data:sos), with real text measuring so that long questions take the 2-line rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SOSTest extends AppTest {

	/**
	 * Both fields are only set by openForm, so every test must call it before using row or change.
	 */
	private View form;
	private ViewGroup rows;

	private Fragment fragment(int container) {
		return this.activity.getSupportFragmentManager().findFragmentById(container);
	}

	/** Opens the sos screen after the app has loaded and taps its button. */
	private void openForm() {
		this.start();
		this.waitUntil(() -> this.activity.fileNames != null);
		this.idle(1000);
		this.activity.changeMainFragment("sos");
		this.idle(1000);
		this.viewWithText("通報する").performClick();
		this.idle(1000);
		// The form is the fragment in the modal container, and its rows are the children of the
		// sos_view group, one child per question.
		this.form = this.fragment(R.id.modal_container).getView();
		this.rows = (ViewGroup) this.form.findViewById(R.id.sos_view);
	}

	/**
	 * Children are in question order. Here 0 is the place, 1 the date, 2 the type spinner, 4 the
	 * name, 6 the details and 7 the first photo.
	 */
	private View row(int i, int id) {
		return this.rows.getChildAt(i).findViewById(id);
	}

	/** Taps a row's change button and picks an item of the dialog that it opens. */
	private void change(int i, int item) {
		// A row's button opens a list dialog. The item is then clicked through the shadow of that
		// dialog's ListView, by position.
		this.row(i, R.id.button).performClick();
		this.idle(1000);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		this.idle(1000);
	}

	/**
	 * The title is read after the dialog has been dismissed, so a later step starts with no dialog
	 * left showing. The assertion first proves the dialog was actually shown.
	 */
	private String shownDialog() {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void sosScreenBuildsTheFormFromEveryQuestionType() {
		this.openForm();
		TextView footer = (TextView) this.viewWithText("急ぎの場合や夜間はお電話でご連絡ください。\n建設課 0267-12-3456\n夜間・休日（宿直） 0267-12-3400");
		// The footer text carries two link spans, one for each number it lists.
		assertEquals(2, footer.getUrls().length);
		// Text 1 is the description above the form, read from the sos data.
		assertTrue(this.texts().get(1).startsWith("道路の陥没や街灯の故障"));
		assertTrue(this.fragment(R.id.modal_container) instanceof SOSDetailFragment);

		// key (* red = required), - one line or | two lines, then the value
		StringBuilder form = new StringBuilder();
		// Each row adds its key, then "*" if the key is drawn in red (required), then "|" for a
		// vertical two-line row or "-" for a one-line row. It ends with the value: the spinner's
		// item count when the row has no value view, "edit" for an EditText, or the value's shown
		// text.
		for (int i = 0; i < this.rows.getChildCount(); i++) {
			TextView key = (TextView) this.row(i, R.id.key);
			View value = this.row(i, R.id.value);
			form.append(key.getText()).append(key.getCurrentTextColor() == this.activity.getResources().getColor(R.color.red) ? "*" : "")
					.append(((LinearLayout) this.rows.getChildAt(i)).getOrientation() == LinearLayout.VERTICAL ? "|" : "-")
					.append(value == null ? ((Spinner) this.row(i, R.id.spinner)).getCount() : value instanceof EditText ? "edit" : ((TextView) value).getText()).append(" ");
		}
		// For example, "種類*-5" is a required one-line spinner row with 5 entries, and
		// "詳しい状況*|edit" is a required two-line edit row. The date row starts at today in
		// yyyy/MM/dd form, and unset rows show "—".
		assertEquals("場所-— 発見した日-" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " 種類*-5 いつ頃から-133 お名前*-edit "
				+ "日中に連絡のつく電話番号|edit 詳しい状況*|edit 写真1*-— 写真2（周りの様子など）|— ", form.toString());
	}

	@Test
	public void requiredFieldsThenPhotoThenMail() throws Exception {
		this.openForm();
		View post = this.form.findViewById(R.id.sos_button);
		// An untouched form is refused with the red-fields dialog.
		post.performClick();
		this.idle(1000);
		assertEquals("赤字の項目を入力してください", this.shownDialog());
		((Spinner) this.row(2, R.id.spinner)).setSelection(1);
		((EditText) this.row(4, R.id.value)).setText("瀬留目太郎");
		((EditText) this.row(6, R.id.value)).setText("歩道に穴があいています");
		// The type, name and details are now filled, but the send is still refused because the
		// required first photo is missing.
		post.performClick();
		this.idle(1000);
		assertEquals("赤字の項目を入力してください", this.shownDialog());

		// a 2600x1950 picture from the picker becomes a 640x480 JPEG (maxpx 640), read at half size first: its
		// 1-pixel black and white stripes, every other one left out, come out as one even colour
		File picked = new File(this.activity.getFilesDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		// 2600x1950 has a 4:3 ratio. Read at half size it is 1300x975, and scaling 1300 wide to
		// 640 gives 975 × 640 / 1300 = 480 high.
		Bitmap picture = Bitmap.createBitmap(2600, 1950, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLACK);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		for (int x = 0; x < 2600; x += 2) {
			canvas.drawRect(x, 0, x + 1, 1950, white);
		}
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The first item of the photo row's dialog starts a chooser. Its EXTRA_INTENT carries the
		// GET_CONTENT request checked below.
		this.change(7, 0);
		ShadowActivity.IntentForResult picker = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picked file's URI is fed back as the picker's result, as if a gallery had returned
		// it.
		shadowOf(this.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		this.idle(1000);
		// The scaled photo is written as tmp/photo1.jpg under the cache dir.
		Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(new File(this.activity.getCacheDir(), "tmp/photo1.jpg")));
		assertEquals("640x480", photo.getWidth() + "x" + photo.getHeight());
		int[] row = new int[640];
		// Reads one whole row of pixels from the middle of the photo (y 240).
		photo.getPixels(row, 0, 640, 0, 240, 640, 1);
		// A red spread below 32 across the row means the stripes were blended into one even grey
		// instead of surviving as black and white columns.
		assertTrue(Arrays.stream(row).map(Color::red).max().getAsInt() - Arrays.stream(row).map(Color::red).min().getAsInt() < 32);
		// Once the photo is stored, the row shows "設定済み" instead of "—".
		assertEquals("設定済み", ((TextView) this.row(7, R.id.value)).getText());

		post.performClick();
		this.idle(1000);
		// Sending starts a chooser whose EXTRA_INTENT is the mail intent. It uses SEND_MULTIPLE so
		// that it can carry the photo as a stream.
		Intent mail = shadowOf(this.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("sos@town.selmetia.example.jp", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body lists each question as 【key】value with a blank line between entries. Unset rows
		// such as "いつ頃から" show "—", and the body ends with the photo's key.
		assertTrue(text, text.contains("【種類】道路の陥没・破損\n\n【いつ頃から】—\n\n【お名前】瀬留目太郎\n\n") && text.contains("【詳しい状況】歩道に穴があいています")
				&& text.endsWith("アプリから送信されました。\n\n【写真1】"));
		// The attachment is the cached photo exposed through the file provider's "tmp" root.
		assertEquals("[content://jp.selmetia.app.Selmetia0212.fileprovider/tmp/photo1.jpg]", mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void dateAndLocationWithoutPlayServices() {
		this.openForm();
		this.row(1, R.id.button).performClick();
		this.idle(1000);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so the month passed as 10 appears as 11 in the row's
		// yyyy/MM/dd text.
		picker.updateDate(2026, 10, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.idle(1000);
		assertEquals("2026/11/03", ((TextView) this.row(1, R.id.value)).getText());

		// here, refused: the form is free again
		this.change(0, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(View.INVISIBLE, this.form.findViewById(R.id.processing_view).getVisibility());

		// here: the location client fails
		shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		this.change(0, 0);
		this.waitUntil(() -> "位置情報取得に失敗しました".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
		assertEquals("リトライ", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
		assertEquals("位置情報取得に失敗しました", this.shownDialog());

		// on a map: Play services' dialog, cancelled, then the map screen says so and closes
		this.change(0, 1);
		assertTrue(this.fragment(R.id.modal_container2) instanceof SOSMapFragment);
		ShadowDialog.getLatestDialog().cancel();
		this.idle(1000);
		assertEquals("地図を表示できません", this.shownDialog());
		assertNull(this.fragment(R.id.modal_container2));
		assertEquals("—", ((TextView) this.row(0, R.id.value)).getText());

		// another screen opened over the form and its map closes both
		this.change(0, 1);
		// Switching the main screen while the map is open removes the map. The second modal
		// container is also left unclickable.
		this.activity.changeMainFragment("FAQ");
		this.idle(1000);
		assertNull(this.fragment(R.id.modal_container2));
		assertFalse(this.activity.modalContainer2.isClickable());
	}
}
