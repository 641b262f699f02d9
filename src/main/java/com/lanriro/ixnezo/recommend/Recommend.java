/*
 * Offers to recommend the app by share message. showDialog asks yes or no. On yes the listener
 * calls recommend; on no it marks the activity result as canceled. recommend fills placeholder
 * tokens in the subject and body string resources with the app label and with a link, store name
 * and closing text from MarketManager. It then opens a chooser for a plain-text ACTION_SEND
 * intent, started for a result. Errors show as short toasts instead of propagating.
 */
package com.lanriro.ixnezo.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.lanriro.ixnezo.IxneZoStatusActivity;
import com.lanriro.ixnezo.R;
import com.lanriro.ixnezo.androidmarket.MarketManager;

import java.io.UnsupportedEncodingException;

public class Recommend {
	public static final String TAG = "Recommend";
	
	/**
	 * Tokens are matched literally; String.replace substitutes every occurrence, and a token
	 * absent from the text is left alone.
	 */
	private static final String TOKEN_APPLICATION_LINK = "[TOKEN_APPLICATION_LINK]";
	private static final String TOKEN_COLON_FOOTSTOP = "[TOKEN_COLON_FOOTSTOP]";
	private static final String TOKEN_APPLICATION_NAME = "[TOKEN_APPLICATION_NAME]";
	private static final String TOKEN_APPSTORE_NAME = "[TOKEN_APPSTORE_NAME]";
	private static final String ENCODING_EMAIL = "UTF-8";
	private static final String ENCODING_RESOURCE = "UTF-8";
	
	/**
	 * One class serves both buttons; it keeps the activity so the chosen action can act on it.
	 */
	public static class recommendDialogListener implements DialogInterface.OnClickListener {

		Activity parent;
		public recommendDialogListener(Activity activity) {
			parent = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Any other button code does nothing.
			switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					//yes
					Recommend.recommend(parent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//no					
					parent.setResult(Activity.RESULT_CANCELED);
					break;
				default:
					break;
			}
			
		}
		
	}
	
	public static void showDialog(Activity parent) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(parent.getString(R.string.RECOMMEND))
			.setMessage(parent.getString(R.string.RECOMMEND_MESSAGE_DO_YOU_WANT_TO_RECOMMEND))
			.setPositiveButton(parent.getString(R.string.MESSAGE_YES), new recommendDialogListener(parent))
			.setNegativeButton(parent.getString(R.string.MESSAGE_NO), new recommendDialogListener(parent))
			.show();
		
	}
	
	public static void recommend(Activity parent) {
		
		String appName = parent.getPackageManager().getApplicationLabel(parent.getApplicationInfo()).toString();
		String packageName = parent.getPackageName();
		
		String message_subject = parent.getString(R.string.RECOMMEND_MESSAGE_SUBJECT);
		// Only the app name token is filled in the subject; the body gets all four tokens.
		message_subject = message_subject.replace(Recommend.TOKEN_APPLICATION_NAME, appName);
		
		String message_content = parent.getString(R.string.RECOMMEND_MESSAGE_CONTENT);
		message_content = message_content.replace(Recommend.TOKEN_APPLICATION_NAME, appName);
		message_content = message_content.replace(Recommend.TOKEN_APPLICATION_LINK, MarketManager.getHTTPLink(parent));
		message_content = message_content.replace(Recommend.TOKEN_APPSTORE_NAME, MarketManager.getAppMarketName(parent));
		message_content = message_content.replace(Recommend.TOKEN_COLON_FOOTSTOP, MarketManager.getRecommendEnd(parent));
		
		
		try {
			// Reads the UTF-8 bytes back as UTF-8, so the subject and body keep their characters.
			message_subject = new String(message_subject.getBytes(ENCODING_RESOURCE),ENCODING_EMAIL);
			message_content = new String(message_content.getBytes(ENCODING_RESOURCE),ENCODING_EMAIL);
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(parent, "Exception 1: " + e.toString(), Toast.LENGTH_SHORT).show();
		}
		

		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND); 
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, message_subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message_content);
			sendIntent.setType("text/plain");
			// The request code lets the parent activity recognize this result in onActivityResult.
			parent.startActivityForResult (Intent.createChooser(sendIntent, parent.getString(R.string.RECOMMEND)), IxneZoStatusActivity.ACT_RESULT_RECOMMEND);
		} catch (Exception e) {
			Toast.makeText(parent, "Exception 2: " + e.toString(), Toast.LENGTH_SHORT).show();
		}
		
	}
}
