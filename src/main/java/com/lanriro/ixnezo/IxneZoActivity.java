package com.lanriro.ixnezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanriro.ixnezo.service.IxneZoBackgroundService;
import com.lanriro.ixnezo.service.ServiceManager;

/**
 * The start and launcher: starts the background service if it is not running, then shows the tabs.
 */
public class IxneZoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is started only when it is not already enabled.
		if (!ServiceManager.isEnabled(this, IxneZoBackgroundService.ACTION_NAME)) {
			startService(new Intent(this, IxneZoBackgroundService.class));
		}
		// REORDER_TO_FRONT brings an existing tab screen forward instead of stacking another;
		// finish keeps this launcher off the back stack.
		startActivity(new Intent(this, IxneZoTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		finish();
	}
}
