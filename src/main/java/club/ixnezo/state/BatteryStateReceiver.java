/*
 * Forwards each received battery broadcast to BatteryStateService as an explicit intent that
 * copies its action, extras and data. From Android O on it starts the service with
 * startForegroundService, earlier with startService.
 */
package club.ixnezo.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import timber.log.Timber;

public class BatteryStateReceiver extends BroadcastReceiver {
	private static final String TAG = "BatteryStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("Battery status received: "+intent.toString());
		Intent service = new Intent(context, BatteryStateService.class);
		service.setAction(intent.getAction());
		service.putExtras(intent);
		service.setData(intent.getData());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}
}
