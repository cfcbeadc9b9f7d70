/*
 * Builds the notification on each alarm broadcast: on Android 8 and later it first registers the
 * "garbage" channel, named with the same string as the title, and builds on that channel; on older
 * versions it builds without one.
 */
package jp.selmetia.app.Selmetia0212.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.selmetia.app.Selmetia0212.MainActivity;
import jp.selmetia.app.Selmetia0212.R;

/**
 * The alarm of a garbage day set by LocalNotificationManager: posts a notification whose text names
 * the day's types (extra "message"); tapping it opens MainActivity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not add a second one, so repeating this
			// on every alarm is harmless.
			notificationManager.createNotificationChannel(new NotificationChannel("garbage", context.getString(R.string.今日のごみ), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "garbage");
		} else {
			builder = new Notification.Builder(context);
		}
		Intent main = new Intent(context, MainActivity.class);
		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP drops
		// activities above an existing MainActivity.
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(context.getString(R.string.今日のごみ))
			.setContentText(intent.getStringExtra("message"))
			.setContentIntent(PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setAutoCancel(true);
		// The fixed id 1 means a newer reminder replaces one still showing.
		notificationManager.notify(1, builder.build());
	}
}
