/*
 * Builds an alert dialog from fragment arguments and reports presses back by fragment tag.
 * showDialog stores only the icon, title, message and button resources that were supplied. Missing
 * ones read back as 0 or null in onCreateDialog and are left off the dialog. Button presses and
 * cancels go through one private method. It notifies the hosting activity and then the parent
 * fragment, whichever of them implements GenericDialogListener.
 */
package club.ixnezo.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import club.ixnezo.utils.Util;

public class GenericDialogFragment extends DialogFragment {

	public static final String EXTRA_ICON_RES 			= "EXTRA_ICON_RES";
	public static final String EXTRA_TITLE 				= "EXTRA_TITLE";
	public static final String EXTRA_MESSAGE 			= "EXTRA_MESSAGE";
	public static final String EXTRA_POSITIVE_BTN_RES 	= "EXTRA_POSITIVE_BTN_RES";
	public static final String EXTRA_NEGATIVE_BTN_RES 	= "EXTRA_NEGATIVE_BTN_RES";
	public static final String EXTRA_CANCELABLE 		= "EXTRA_CANCELABLE";
	
	public static void showDialog(FragmentManager fm, String tag, String title, String message, Integer positiveBtnRes, Integer negativeBtnRes, boolean cancelable) {
		showDialog(fm, tag, null, title, message, positiveBtnRes, negativeBtnRes, cancelable);
	}
	
	/**
	 * If show throws IllegalStateException, for example after the host's state is saved, the
	 * exception is swallowed and no dialog appears.
	 */
	public static void showDialog(FragmentManager fm, String tag, Integer iconRes, String title, String message, Integer positiveBtnRes, Integer negativeBtnRes, boolean cancelable) {
		
		try {
		
	        GenericDialogFragment dialog = new GenericDialogFragment();
	        Bundle args = new Bundle();
	        
	        // Null resources and null or empty strings are left out of the bundle rather than
	        // stored as placeholders.
	        if (iconRes != null) {
	        	args.putInt(EXTRA_ICON_RES, iconRes);
	        }
	        
	        if (Util.isNotNullOrEmpty(title)) {
	        	args.putString(EXTRA_TITLE, title);
	        }
	        
	        if (Util.isNotNullOrEmpty(message)) {
	        	args.putString(EXTRA_MESSAGE, message);
	        }
	        
	        if (positiveBtnRes != null) {
				args.putInt(EXTRA_POSITIVE_BTN_RES, positiveBtnRes.intValue());
			}
	        
	        if (negativeBtnRes != null) {
				args.putInt(EXTRA_NEGATIVE_BTN_RES, negativeBtnRes.intValue());
			}
	        
	        // Always stored, so onCreateDialog never falls back to the field's default when
	        // arguments exist.
	        args.putBoolean(EXTRA_CANCELABLE, cancelable);
	        
	        dialog.setArguments(args);
	        
	        dialog.show(fm, tag);
	        
		} catch (IllegalStateException ise) {
			
			// do nothing
			
		}
		
	}
	
	/**
	 * buttonId is a DialogInterface button constant. A cancel is reported as BUTTON_NEGATIVE.
	 */
	public interface GenericDialogListener {
		public void onGenericDialogClicked(String fragmentTag, int buttonId);
	}
	
	private int iconRes;
	private String title;
	private String message;
	private int positiveBtnRes;
	private int negativeBtnRes;
	/**
	 * The default true applies only when the fragment has no arguments.
	 */
	private boolean cancelable = true;
	
	/**
	 * Either listener, both or neither may be set, and every non-null one is notified.
	 */
	private GenericDialogListener fragmentListener;
	private GenericDialogListener activityListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept only when the parent fragment implements the interface. A dialog shown from an
		// activity's manager has no parent fragment.
		if (getParentFragment() instanceof GenericDialogListener) {
			fragmentListener = (GenericDialogListener)getParentFragment();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof GenericDialogListener) {
			activityListener = (GenericDialogListener)activity;
		}
		super.onAttach(activity);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Without arguments the fields keep their defaults: no icon, title, message or buttons,
		// and cancelable stays true.
		if (getArguments() != null) {
			iconRes = getArguments().getInt(EXTRA_ICON_RES);
			title = getArguments().getString(EXTRA_TITLE);
			message = getArguments().getString(EXTRA_MESSAGE);
			positiveBtnRes = getArguments().getInt(EXTRA_POSITIVE_BTN_RES);
			negativeBtnRes = getArguments().getInt(EXTRA_NEGATIVE_BTN_RES);
			cancelable = getArguments().getBoolean(EXTRA_CANCELABLE);
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		alertDialogBuilder.setCancelable(cancelable);
		// The fragment sets the dialog's cancelable flag from its own, so that one is set too.
		setCancelable(cancelable);
		
		// A missing int key reads back as 0, so 0 means "not set" here and for both button
		// resources below.
		if (iconRes > 0) {
			alertDialogBuilder.setIcon(ContextCompat.getDrawable(getContext(), iconRes));
		}
		
		if (positiveBtnRes > 0) {
			alertDialogBuilder.setPositiveButton(positiveBtnRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onGenericDialogClicked(getTag(), which);
				}
			});
		}
		
		if (negativeBtnRes > 0) {
			alertDialogBuilder.setNegativeButton(negativeBtnRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onGenericDialogClicked(getTag(), which);
				}
			});
		}
		
		if (Util.isNotNullOrEmpty(title)) {
			alertDialogBuilder.setTitle(title);
		}
		
		if (Util.isNotNullOrEmpty(message)) {
			alertDialogBuilder.setMessage(message);
		}
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// Outside touches follow the same flag, so a non-cancelable dialog also ignores taps
		// outside it.
		alertDialog.setCanceledOnTouchOutside(cancelable);
		
		return alertDialog;
		
	}
	
	/**
	 * The fragment is the dialog's cancel listener. Cancelling is reported the same as pressing the
	 * negative button, so listeners cannot tell the two apart.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onGenericDialogClicked(getTag(), DialogInterface.BUTTON_NEGATIVE);
	}
	
	/**
	 * Both listeners receive the tag, so a single listener can tell several dialogs apart.
	 */
	private void onGenericDialogClicked(String fragmentTag, int buttonId) {
		if (activityListener != null) {
			activityListener.onGenericDialogClicked(fragmentTag, buttonId);
		}
		if (fragmentListener != null) {
			fragmentListener.onGenericDialogClicked(fragmentTag, buttonId);
		}
	}
	
}
