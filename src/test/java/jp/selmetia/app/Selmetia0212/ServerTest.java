package jp.selmetia.app.Selmetia0212;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app posts to the data server: usage logs and the push registration. The stub server's
 * output is read from target/stub-server.log, where the README's test command and .ci/run put it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTest {

	/**
	 * The whole log is read again on each call. A missing file fails with how to start the server.
	 */
	private String serverLog() {
		try {
			return new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError("start the stub server with its output in target/stub-server.log", e);
		}
	}

	@Test
	public void usageLogsAndThePushRegistrationReachTheServer() {
		this.startLoaded();
		// The registration is posted before FCMregistered is saved, so it is in the log once the
		// flag is set.
		this.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("FCMregistered", false));
		assertTrue(this.serverLog().contains("registration: lang=ja token=" + FirebaseInstanceId.getInstance().getToken()));

		// nanoTime makes the code unique, so a line from an earlier run cannot satisfy the wait.
		String code = "map" + System.nanoTime();
		this.activity.log(code);
		this.waitUntil(() -> this.serverLog().contains("log: " + code));
	}
}
