/*
 * Shows an information dialog for a sound package with a title, a message, an artist list and a
 * notice that appears only when the default image is in use. Callers use the static showDialog,
 * which packs these values into the fragment's arguments Bundle and shows it. onCreateDialog reads
 * them back, so the content is rebuilt from the arguments whenever the dialog is created.
 */
package club.ixnezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import club.ixnezo.R;

/**
 * Uses the AndroidX DialogFragment, so showDialog needs an AndroidX FragmentManager.
 */
public class SoundPackageDialogFragment extends DialogFragment {

    public final static String EXTRA_TITLE = "EXTRA_TITLE";
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public final static String EXTRA_ARTIST_LIST = "EXTRA_ARTIST_LIST";
    public final static String EXTRA_DEFAULT_IMAGE = "EXTRA_DEFAULT_IMAGE";


    private String title, message, artistList;
    private boolean isDefaultImageInUse = true;

    /**
     * Empty public constructor for the framework, which recreates the fragment without arguments
     * in the constructor and relies on the Bundle instead.
     */
    public SoundPackageDialogFragment() {

    }

    /**
     * Values travel in setArguments rather than fields, because the framework keeps the arguments
     * Bundle when it recreates the fragment.
     */
    public static void showDialog(FragmentManager fragmentManager, String tag, String title, String message, String artistList, boolean usingDefaultImage){
        DialogFragment fragment = new SoundPackageDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putString(EXTRA_ARTIST_LIST, artistList);
        bundle.putBoolean(EXTRA_DEFAULT_IMAGE, usingDefaultImage);
        fragment.setArguments(bundle);

        fragment.show(fragmentManager, tag);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        title = getArguments().getString(EXTRA_TITLE);
        message = getArguments().getString(EXTRA_MESSAGE);
        artistList = getArguments().getString(EXTRA_ARTIST_LIST);
        // getBoolean returns false when the key is missing, even though the field starts as true.
        isDefaultImageInUse = getArguments().getBoolean(EXTRA_DEFAULT_IMAGE);

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.sound_package_info_dialog, null);
        // The notice shows only when the package uses the default image. Otherwise it is GONE and
        // takes no space.
        view.findViewById(R.id.notice).setVisibility(isDefaultImageInUse ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        ((TextView) view.findViewById(R.id.artistList)).setText(artistList);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }


}
