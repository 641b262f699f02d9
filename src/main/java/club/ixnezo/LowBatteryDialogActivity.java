/*
 * Shows the low-battery alert from an activity that has no content of its own, and finishes the
 * activity once the dialog is dismissed.
 */
package club.ixnezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import club.ixnezo.state.BatteryState;
import club.ixnezo.state.BatteryStateService;

/**
 * The dialog that BatteryStateService opens at the second low-battery warning.
 */
public class LowBatteryDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BatteryState state = BatteryStateService.getLatestBatteryState(this);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.dialog_title_battery_low)
                .setMessage(getString(R.string.dialog_msg_battery_low, state == null ? 0 : state.getBatteryLevelInPercent()))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog does not end the activity by itself; without this
                        // call, the empty activity would stay open after the dialog closes.
                        finish();
                    }
                })
                .show();
    }
}
