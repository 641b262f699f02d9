/*
 * Asks the user to confirm deleting one voice item, identified by a package index and an item
 * index. showDialog stores both indices in the fragment arguments, so they are restored with the
 * fragment. Yes passes RESULT_OK, the dialog's tag and the indices to the parent fragment when it
 * implements DeleteVoiceItemDialogListener. No simply dismisses.
 */
package club.ixnezo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import club.ixnezo.R;

/**
 * The listener is found only through getParentFragment, so the dialog must be shown with the child
 * fragment manager of a fragment that implements the listener; otherwise Yes just closes it.
 */
public class DeleteVoiceItemDialogFragment extends DialogFragment {

    private static final String EXTRA_PACKAGE_INDEX = "EXTRA_PACKAGE_INDEX";
    private static final String EXTRA_SOUND_ITEM_INDEX = "EXTRA_SOUND_ITEM_INDEX";

    private DeleteVoiceItemDialogListener listener;

    public static void showDialog(FragmentManager fm, String tag, int packageIndex, int soundItemIndex) {
        try {
            DialogFragment newDialog = new DeleteVoiceItemDialogFragment();
            Bundle arguments = new Bundle();
            // Indices go into the arguments rather than fields so they are still there when the
            // system recreates the dialog.
            arguments.putInt(EXTRA_PACKAGE_INDEX, packageIndex);
            arguments.putInt(EXTRA_SOUND_ITEM_INDEX, soundItemIndex);
            newDialog.setArguments(arguments);
            newDialog.show(fm, tag);
        } catch (IllegalStateException e) {
            // the dialog cannot be shown in the current state; ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity host or a parent without the interface leaves listener null; the dialog
        // still works but reports nothing.
        if (getParentFragment() instanceof  DeleteVoiceItemDialogFragment.DeleteVoiceItemDialogListener) {
            listener = (DeleteVoiceItemDialogFragment.DeleteVoiceItemDialogListener) getParentFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A missing key reads as 0 through Bundle.getInt.
        final int packageIndex = getArguments().getInt(EXTRA_PACKAGE_INDEX);
        final int soundItemIndex = getArguments().getInt(EXTRA_SOUND_ITEM_INDEX);

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_delete_voice_item_msg)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a confirmed deletion is reported; Yes is the only path that calls
                        // the listener.
                        if (listener != null) {
                            // notify the listener that the deletion was confirmed
                            listener.onDeleteVoiceItemDialogResult(getTag(), Activity.RESULT_OK, packageIndex, soundItemIndex);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public interface DeleteVoiceItemDialogListener {
        /**
         * As called here, result is always Activity.RESULT_OK, and the tag tells apart several
         * dialogs sharing one parent.
         */
        void onDeleteVoiceItemDialogResult(String tag, int result, int packageIndex, int soundItemIndex);
    }
}
