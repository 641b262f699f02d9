/*
 * Offers the user an email subscription. showDialog asks yes or no, and a yes runs sendSubscribe.
 * That method fills an ACTION_SEND intent with the recipient, the subject and a body of device
 * model, app label and a name taken from the first Google account. It then opens a chooser for a
 * result and shows a thank-you dialog. Failures while composing or sending the message are
 * swallowed, so the user sees no error for them.
 */
package com.lanriro.ixnezo.subscribe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.lanriro.ixnezo.IxneZoStatusActivity;
import com.lanriro.ixnezo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SubscribeToUpdates {
	private static final String TAG = "SubscribeToUpdates";
	private final static String AP = "@";
	private static final String ENCODING_METHOD_EMAIL = "iso-8859-1";
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

	/**
	 * Serves both dialog buttons for one activity: yes starts the email, no marks the activity's
	 * result as cancelled, and any other button does nothing.
	 */
	public static class subscribeDialogListener implements DialogInterface.OnClickListener
	{
		Activity parent;
		public subscribeDialogListener(Activity parent) {
			this.parent = parent;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case  DialogInterface.BUTTON_POSITIVE:
				sendSubscribe(parent);
				break;
			case  DialogInterface.BUTTON_NEGATIVE:
				parent.setResult(Activity.RESULT_CANCELED);
				break;
			}
		}
		
	}
	public static void showDialog(Activity parent)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);		
		builder.setTitle(parent.getString(R.string.SUBSCRIBE))
		.setMessage(parent.getString(R.string.SUBSCRIBE_MESSAGE_DO_YOU_WANT_TO_SUBSCRIBE))
		.setPositiveButton(parent.getString(R.string.MESSAGE_YES), new subscribeDialogListener(parent))
		.setNegativeButton(parent.getString(R.string.MESSAGE_NO), new subscribeDialogListener(parent))
		.show();			
	}
	
	public static void sendSubscribe(Activity parent)
	{		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String[] SendAddress = new String[1];
		SendAddress[0] = parent.getString(R.string.SUBSCRIBE_MESSAGE_ADDRESS);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, SendAddress);
		// Only the first account of type com.google is used; when there is none, the fallback name
		// below applies.
		Account[] accounts = AccountManager.get(parent.getApplicationContext()).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
		Account account;
		if (accounts.length > 0)
			account = accounts[0];
		else
			account = null;
		 
		String name;
		// Falls back when there is no account, when its name is empty, or when the name has an '@'
		// after its first character; an '@' at index 0 does not trigger the fallback.
		if(	account == null ||
			account.name.length() < 1 || 
			account.name.indexOf(AP) > 0)
		{
			name = "Android_User";
		} else {
			// Reads the account's user data under the key "userdata", not the account name itself.
			name = AccountManager.get(parent.getApplicationContext()).getUserData(account, "userdata");
		}
		
		String message_subject = parent.getString(R.string.SUBSCRIBE_MESSAGE_SUBJECT);
		try {
			// As with the body below, the encoded result is discarded and the subject is sent as
			// plain text.
			URLEncoder.encode(message_subject,ENCODING_METHOD_EMAIL);
		} catch (UnsupportedEncodingException e2){/*Trap All*/}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, message_subject);
		// Stays null if building the body throws. encode below then throws on null before the
		// chooser starts, so nothing is sent and no thanks are shown.
		String message_content = null;		
		try {
			message_content = parent.getString(R.string.SUBSCRIBE_MESSAGE_CONTENT) + "Device Name: " + Build.MODEL + "\nApplication Name: " + parent.getPackageManager().getApplicationLabel(parent.getApplicationInfo()) + "\nAd Tracking: In-Program\nName: " + name;
		} catch (Exception e1) {/*Trap All*/}
		
		try
		{
			sendIntent.putExtra(Intent.EXTRA_TEXT, message_content);
			URLEncoder.encode(message_content,ENCODING_METHOD_EMAIL);
			sendIntent.setType("text/plain; charset="+ENCODING_METHOD_EMAIL);
			// The chooser's result comes back to parent's onActivityResult under this request
			// code.
			parent.startActivityForResult(Intent.createChooser(sendIntent,parent.getString(R.string.SUBSCRIBE)),IxneZoStatusActivity.ACT_RESULT_SEND_SUBSCRIBE);

			// The thanks are shown over the screen the chooser returns to.
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);		
			builder.setMessage(parent.getString(R.string.SUBSCRIBE_MESSAGE_COMPLETED)).show();
		}
		catch (Exception e)
		{
			/*Trap All*/
		}		
	}
}
