/*
 * Walks the map screens: the category list with its map image, the address list pushed for a
 * category, and the detail screen. Play services is absent here, so the detail's dialog is
 * cancelled and a text saying the map cannot be shown appears. tapRow sends real touch events, so
 * disabled rows are treated as ListView treats them, unlike performItemClick. detailWithoutMap
 * cancels the dialog and returns the texts from two before that message to the end.
 */
package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.selmetia.app.Selmetia0212.Generic.MapAddressFragment;
import jp.selmetia.app.Selmetia0212.Generic.MapDetailFragment;

/** The map screens (data:map, image:map). */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

	private Fragment modal() {
		return this.activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
	}

	private void openMap() {
		this.start();
		this.waitUntil(() -> this.activity.fileNames != null);
		this.idle(1000);
		this.activity.changeMainFragment("map");
		this.idle(1000);
	}

	/** A finger's tap on a list row, as ListView handles it (disabled rows included). */
	private void tapRow(int list, int position) {
		// With no modal the whole window is searched, otherwise only the modal's view, so a list
		// id present on both screens resolves to the top one.
		ListView view = (ListView) (this.modal() == null ? this.activity.getWindow().getDecorView() : this.modal().getView()).findViewById(list);
		View row = view.getChildAt(position);
		// The touch point is the row's centre in list coordinates: half its width across, and its
		// top plus half its height down.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// An UP 50 ms after the DOWN at the same point is a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		this.idle(1000);
	}

	/** The detail screen: Play services is absent, so its dialog is cancelled and the map is refused. */
	private List<String> detailWithoutMap() {
		assertTrue(this.modal() instanceof MapDetailFragment);
		ShadowDialog.getLatestDialog().cancel();
		this.idle(1000);
		List<String> texts = this.texts();
		// Starting two texts before the message includes the screen title and the back label.
		return texts.subList(texts.indexOf("地図を表示できません") - 2, texts.size());
	}

	@Test
	public void categoryThenAddressThenDetail() {
		this.openMap();
		// The category list has 5 rows and the map image is laid out 180 high.
		assertTrue(((ListView) this.activity.findViewById(R.id.category_list_view)).getAdapter().getCount() == 5
				&& this.activity.findViewById(R.id.map_image_view).getHeight() == 180);
		// Tapping row 0 leaves the modal empty, so that row opens no screen.
		this.tapRow(R.id.category_list_view, 0);
		assertNull(this.modal());

		this.tapRow(R.id.category_list_view, 2);
		assertTrue(this.modal() instanceof MapAddressFragment);
		List<String> texts = this.texts();
		assertEquals(Arrays.asList("AED設置場所", "戻る", "瀬留目町役場 1階ロビー", "瀬留目町中央1-1-1", "町営プール", "瀬留目町南が丘5-2"),
				texts.subList(texts.lastIndexOf("AED設置場所"), texts.size()));

		// Row 1 is the second address, 町営プール, which opens its detail.
		this.tapRow(R.id.address_list_view, 1);
		assertEquals(Arrays.asList("町営プール", "戻る", "地図を表示できません", "町営プール", "瀬留目町南が丘5-2"), this.detailWithoutMap());
	}

	@Test
	public void controlShowsEveryAddress() {
		this.openMap();
		// The control opens the detail for every address; its list then holds 7 rows.
		this.activity.findViewById(R.id.to_map_detail_control).performClick();
		this.idle(1000);
		List<String> texts = this.detailWithoutMap();
		assertEquals(Arrays.asList("マップ", "戻る", "地図を表示できません", "本町小学校 体育館"), texts.subList(0, 4));
		assertEquals(7, ((ListView) this.modal().getView().findViewById(R.id.address_list_view)).getAdapter().getCount());
	}

	@Test
	public void pushMainFragmentAnchors() {
		this.openMap();
		// Anchor 3 with subAnchor 0 pushes that category's address list.
		this.activity.pushMainFragment("map", 3, 0);
		this.idle(1000);
		List<String> texts = this.texts();
		assertEquals(Arrays.asList("資源物回収ステーション", "戻る", "清掃センター", "瀬留目町東原1480", "スーパーせるめ前", "瀬留目町本町3-8"),
				texts.subList(texts.lastIndexOf("資源物回収ステーション"), texts.size()));
		this.modal().getView().findViewById(R.id.back_button).performClick();
		this.idle(1000);
		assertNull(this.modal());

		// A nonzero subAnchor, 7, goes straight to that address's detail.
		this.activity.pushMainFragment("map", 3, 7);
		this.idle(1000);
		assertEquals("スーパーせるめ前", this.detailWithoutMap().get(3));
	}
}
