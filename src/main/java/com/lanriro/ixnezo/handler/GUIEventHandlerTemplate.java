/*
 * Shows and dismisses dialogs and toasts on the thread whose looper it was created with: callers
 * send a Message whose what is one of the negative codes below and whose data Bundle carries
 * "title", "content", "progress" and "max". Each show case builds a new dialog and stores it in
 * dialog or pgDialog, and the matching dismiss or update case acts on that stored instance. A
 * progress update therefore needs a progress dialog to have been shown first.
 */
package com.lanriro.ixnezo.handler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanriro.ixnezo.R;

public class GUIEventHandlerTemplate extends Handler {

	public static final int SHOW_OK_DIALOG = -1;
	public static final int DISMISS_DIALOG = -2;

	public static final int SHOW_SPINNGER_PGDIALOG = -3;
	public static final int SHOW_PROGRESS_PGDIALOG = -4;
	public static final int DISMISS_PGDIALOG = -5;
	public static final int UPDATE_PROGRESS_PGDIALOG = -6;
	public static final int SHOW_TOAST = -7;

	public final String TAG = "GUIEventHandlerTemplate";

	private final String TOKEN_TITLE = "title";
	private final String TOKEN_CONTENT = "content";
	private final String TOKEN_PROGRESS = "progress";
	private final String TOKEN_MAX = "max";

	Context context;
	Dialog dialog;
	ProgressDialog pgDialog;

	public GUIEventHandlerTemplate(Context context, Dialog dialog,
			ProgressDialog pgDialog) {
		this.context = context;
		this.dialog = dialog;
		this.pgDialog = pgDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		String title, content;
		int progress, max;
		AlertDialog.Builder builder;

		switch (msg.what) {
		case SHOW_OK_DIALOG:
			title = msg.getData().getString(TOKEN_TITLE);
			content = msg.getData().getString(TOKEN_CONTENT);

			builder = new AlertDialog.Builder(context);

			builder.setTitle(title).setMessage(content)
					.setNeutralButton(context.getString(R.string.MESSAGE_OK),
							new DialogInterface.OnClickListener() {
								// The parameter hides the field, so the button closes the dialog
								// it belongs to.
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			dialog = builder.create();
			dialog.show();

			break;
		case DISMISS_DIALOG:
			// Only the most recently shown alert is held, so one shown earlier stays open if
			// another replaced it before this message.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;

		case SHOW_SPINNGER_PGDIALOG:
			title = msg.getData().getString(TOKEN_TITLE);
			content = msg.getData().getString(TOKEN_CONTENT);

			pgDialog = new ProgressDialog(context);
			pgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pgDialog.setTitle(title);
			pgDialog.setMessage(content);

			pgDialog.show();
			break;
		case SHOW_PROGRESS_PGDIALOG:
			title = msg.getData().getString(TOKEN_TITLE);
			content = msg.getData().getString(TOKEN_CONTENT);
			// Bundle.getInt gives 0 for a missing key, so leaving out "max" or "progress" sets
			// that value to 0.
			progress = msg.getData().getInt(TOKEN_PROGRESS);
			max = msg.getData().getInt(TOKEN_MAX);

			pgDialog = new ProgressDialog(context);
			pgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pgDialog.setTitle(title);
			if (content != null) {
				pgDialog.setMessage(content);
			}
			pgDialog.setMax(max);
			pgDialog.setProgress(progress);

			pgDialog.show();
			break;
		case DISMISS_PGDIALOG:
			if (pgDialog != null && pgDialog.isShowing()) {
				pgDialog.dismiss();
			}
			break;
		case UPDATE_PROGRESS_PGDIALOG:
			progress = msg.getData().getInt(TOKEN_PROGRESS);
			// The Bundle carries an absolute value that is turned into a step: with the bar at 30
			// and a new value of 45, it moves by 15.
			int lastProgress = pgDialog.getProgress();
			pgDialog.incrementProgressBy(progress - lastProgress);

			break;
		case SHOW_TOAST:
			content = msg.getData().getString(TOKEN_CONTENT);
			Toast.makeText(context, content, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
}
