/*
 * Hosts two tabs, the status screen and the battery log, and shows the battery level in the window
 * title. onCreate stores the created instance in a static field and onDestroy clears it, so
 * refreshApplicationTitle can be called without a reference to the screen. Menu callbacks are
 * passed to the activity of the current tab, and each tab change rebuilds the menu.
 */
package com.lanriro.ixnezo;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.lanriro.ixnezo.node.BatteryStatus;
import com.lanriro.ixnezo.service.IxneZoBackgroundService;

/**
 * Two tabs, the status and the battery log; the title shows the battery level.
 */
public class IxneZoTabActivity extends TabActivity {

	/**
	 * onDestroy clears this only if it still points at the instance being destroyed, so destroying
	 * an older instance does not clear a newer one.
	 */
	private static IxneZoTabActivity tabActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabActivity = this;
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("status").setIndicator(getString(R.string.TAB_STATUS))
				.setContent(new Intent(this, IxneZoStatusActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("log").setIndicator(getString(R.string.TAB_BATTERY_LOG))
				.setContent(new Intent(this, BatteryLogGraphActivity.class)));
		// each tab brings its own options menu
		tabHost.setOnTabChangedListener(tabId -> invalidateOptionsMenu());
		BatteryStatus status = IxneZoBackgroundService.getBatteryStatus();
		// -1 marks an unknown level; in that case the title is left as it is.
		if (status != null && status.getBatteryLevel() != -1) {
			refreshApplicationTitle(status.getBatteryLevel());
		}
	}

	@Override
	public void onDestroy() {
		if (tabActivity == this) {
			tabActivity = null;
		}
		super.onDestroy();
	}

	public static void refreshApplicationTitle(int level) {
		if (tabActivity != null) {
			// For level 57 the title is the app name followed by " 57%"; when no tab screen
			// exists, the call does nothing.
			tabActivity.setTitle(tabActivity.getString(R.string.app_name) + " " + level + "%");
		}
	}

	// The options menu is the current tab's (the tab's window has no bar of its own).

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return getCurrentActivity().onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return getCurrentActivity().onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return getCurrentActivity().onMenuItemSelected(featureId, item);
	}
}
