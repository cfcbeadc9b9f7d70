/*
 * Reads the application context and language string on the main thread, then gets the push token,
 * loads the asset parameters and sends a form-encoded POST from an AsyncTask; only a 200 reply
 * writes the preference flag.
 */
package jp.selmetia.app.Selmetia0212.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;

/**
 * Registers this install for push messages: gets the push token and posts it, with the language,
 * to the registration URL of ParametersCommon.plist, off the main thread. On HTTP 200 it stores
 * FCMregistered, so that later starts don't register again.
 */
public class FcmIntentService {

	public void updateRegistration(MainActivity mainActivity) {
		// The background task keeps the application context, so it does not hold the activity
		// itself.
		final Context context = mainActivity.getApplicationContext();
		final String lang = mainActivity.getString(R.string.lang);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String token = FirebaseInstanceId.getInstance().getToken();
					// The plist root is cast to a map of strings; registrationPath is the URL the
					// form is posted to.
					HashMap<String, String> parameters = (HashMap<String, String>) new PlistParser().parse(
							context.getAssets().open("plist/ParametersCommon.plist"));
					HttpPost httpPost = new HttpPost(parameters.get("registrationPath"));
					// The body carries two form fields, token and lang, encoded as UTF-8.
					httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(
							new BasicNameValuePair("token", token),
							new BasicNameValuePair("lang", lang)), "UTF-8"));
					HttpResponse response = new DefaultHttpClient().execute(httpPost);
					// Any other status, or an IOException on the way, leaves FCMregistered unset.
					if (response.getStatusLine().getStatusCode() == 200) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						editor.putBoolean("FCMregistered", true);
						// commit writes synchronously, which is acceptable here because this runs
						// off the main thread.
						editor.commit();
					}
				} catch (IOException e) {}
				return null;
			}
		}.execute();
	}
}
