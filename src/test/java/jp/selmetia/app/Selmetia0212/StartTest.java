package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstStartLoads() {
		this.start();
		this.waitUntil(() -> this.activity.fileNames != null);
		assertNotNull(this.activity.fileNames.get("data:area"));
	}
}
