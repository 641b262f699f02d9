/*
 * Posts and removes notifications keyed by a caller-supplied long id, which both showNotification
 * and cancelNotification turn into an int by hashing its decimal string, so the same id always
 * reaches the same notification. Tapping a posted notification opens the given link with
 * ACTION_VIEW and dismisses it.
 */
package club.ixnezo.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import club.ixnezo.R;

import timber.log.Timber;

public class NotificationHandler {


	public static void showNotification(Context context, String title, String message, String link, long id) {


		String appName = context.getResources().getString(R.string.app_name);
        Timber.d("extra id: "+id);
		int notificationID = String.valueOf(id).hashCode();
		// Lights blink green 200 ms on and 100 ms off; the vibration pattern waits 400 ms, then
		// alternates on and off.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setTicker(appName + ": " + message)
				.setContentTitle(appName)
				.setContentText(message)
				.setAutoCancel(true)
                .setLights(0xFF00FF00, 200, 100)
                .setVibrate(new long[]{400, 200, 200, 200, 200, 200});

		Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

		// The notification id doubles as request code, so pending intents for different ids stay
		// apart.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notificationID, mBuilder.build());
	}

    public static void cancelNotification(Context context, long id){
        String notificationID = String.valueOf(id);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(notificationID.hashCode());
    }

    public static void cancelAll(Context context){
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }

}
