/*
 * Runs the screen where the user sets up charging sound notifications: it has an on/off toggle for
 * each of three battery events, shows the selected voice's icon, and holds a SoundGrid of voices,
 * a voice search box and a feedback dialog. State flows both ways with SoundManager. The toggles
 * write into it, onResume pulls its full state through updateUI, and between onStart and onStop it
 * pushes changes back through the SoundNotificationChangeListener callbacks. RemoteTaskService
 * callbacks arrive from onCreateView until onDestroyView. A finished download rebuilds the grid,
 * or is held in voiceItemsHaveChanged until the next onResume when the fragment is not resumed.
 */
package club.ixnezo.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import club.ixnezo.OnOffButton;
import club.ixnezo.R;
import club.ixnezo.SearchVoicesActivity;
import club.ixnezo.SoundGrid;
import club.ixnezo.interfaces.RemoteTaskListener;
import club.ixnezo.utils.RemoteTaskService;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundNotificationChangeListener;
import club.ixnezo.utils.Util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class NotificationFragment extends Fragment implements SoundNotificationChangeListener
        , DeleteVoiceItemDialogFragment.DeleteVoiceItemDialogListener
        , RemoteTaskListener
{

    /**
     * Fragment manager tag under which FeedbackDialogFragment is shown.
     */
    private static final String VOICE_FEEDBACK_DIALOG_TAG = "VOICE_FEEDBACK_DIALOG_TAG";

    private ScrollView scrollView;
    private SoundGrid soundGrid;
    private TextView inputSearch;

    private AnimatorSet flashAnimation;
    /**
     * Set once the grid has been built by onVoicesInitialized, so onResume builds it only when
     * SoundManager finished initializing while this fragment was not registered to hear about it.
     */
    private boolean soundGridInitialized;
    /**
     * Set by onVoiceDownloadFinished when the fragment is not resumed, and consumed by the next
     * onResume so the grid is rebuilt then instead.
     */
    private boolean voiceItemsHaveChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.notificationScrollView);
        soundGrid = (SoundGrid) view.findViewById(R.id.soundGrid);
        soundGrid.setScrollView(scrollView);
        soundGrid.setFragmentManager(getFragmentManager());
        soundGrid.setChildFragmentManager(getChildFragmentManager());

        inputSearch = (TextView) view.findViewById(R.id.input_search_voices);
        view.findViewById(R.id.btn_search_voices).setOnClickListener(v ->
        {
            onSearchClicked();
        });
        // The keyboard's search action runs the same search as the button; returning true consumes
        // that action, and any other action returns false so default handling still applies.
        inputSearch.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                onSearchClicked();
                return true;
            }
            return false;
        });

        // Swallow touches so the controls under the disabled layer stay inactive
        view.findViewById(R.id.disabledLayerContainer).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch on this layer is what makes it block the controls beneath
                // it while it is visible.
                return true;
            }
        });


        OnOffButton toggleButtonStarted = (OnOffButton) view.findViewById(R.id.toggleSoundStarted);
        //noinspection ConstantConditions
        toggleButtonStarted.setOnStateChangeListener(new OnOffButton.StateChangeListener()
        {
            @Override
            public void stateChanged(View v, boolean state)
            {
                // Each toggle writes its own checked state to SoundManager for exactly one
                // SOUND_TYPE, reading the state from the button rather than from the callback
                // argument.
                SoundManager.changeSoundNotificationType(v.getContext()
                        , SoundManager.SOUND_TYPE.CHARGING_STARTED
                        , ((OnOffButton) v).isChecked());
            }
        });


        OnOffButton toggleButtonCompleted = (OnOffButton) view.findViewById(R.id.toggleSoundCompleted);
        //noinspection ConstantConditions
        toggleButtonCompleted.setOnStateChangeListener(new OnOffButton.StateChangeListener()
        {
            @Override
            public void stateChanged(View v, boolean state)
            {
                SoundManager.changeSoundNotificationType(v.getContext()
                        , SoundManager.SOUND_TYPE.CHARGING_COMPLETED
                        , ((OnOffButton) v).isChecked());

            }
        });


        OnOffButton toggleButtonLow = (OnOffButton) view.findViewById(R.id.toggleSoundLow);
        //noinspection ConstantConditions
        toggleButtonLow.setOnStateChangeListener(new OnOffButton.StateChangeListener()
        {
            @Override
            public void stateChanged(View v, boolean state)
            {
                SoundManager.changeSoundNotificationType(v.getContext()
                        , SoundManager.SOUND_TYPE.BATTERY_LOW
                        , ((OnOffButton) v).isChecked());

            }
        });


        view.findViewById(R.id.soundFeedbackBtn)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final EditText et = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.voice_feedback, null, false);

                        // Opens the feedback dialog through the fragment manager, so it is a
                        // standalone DialogFragment that is recreated by class name rather than a
                        // dialog held by this fragment.
                        DialogFragment dialogFragment = new FeedbackDialogFragment();
                        dialogFragment.show(getFragmentManager(), VOICE_FEEDBACK_DIALOG_TAG);
                    }
                });

        // Loaded once per view and aimed at the flash container; onVoiceItemSelected restarts it
        // for each selection.
        flashAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.background_flash_fast);
        flashAnimation.setTarget(view.findViewById(R.id.soundNotificationSelectedContainerFlash));


        // Registration lasts for the lifetime of the view and is removed in onDestroyView.
        RemoteTaskService.addListener(this);

        return view;
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        RemoteTaskService.removeListener(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // If SoundManager was already initialized before this fragment registered in onStart, the
        // onVoicesInitialized callback never arrived, so it is called directly here; the flag
        // keeps later resumes from rebuilding again.
        if (!soundGridInitialized && SoundManager.isInitialized())
        {
            onVoicesInitialized();
        }
        // Changes made while stopped were not pushed to this fragment, so the whole UI is resynced
        // from SoundManager on each resume.
        updateUI();
        if (voiceItemsHaveChanged)
        {
            // The flag is cleared before the rebuild so one pending download causes exactly one
            // rebuild.
            voiceItemsHaveChanged = false;
            onVoiceItemsChanged();
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Listening only between onStart and onStop; anything missed in between is picked up by
        // updateUI in onResume.
        SoundManager.registerSoundNotificationChangeListener(this);
    }


    @Override
    public void onStop()
    {
        SoundManager.unregisterSoundNotificationChangeListener(this);
        super.onStop();
    }


    private void onSearchClicked()
    {
        String searchTerm = inputSearch.getText().toString();
        // An empty box does nothing; the text is not trimmed, so a term of only spaces still opens
        // the search.
        if (searchTerm.length() > 0)
        {
            Intent intent = new Intent(getContext(), SearchVoicesActivity.class);
            Bundle extras = new Bundle();
            // SearchVoicesActivity receives the raw term under the key "EXTRA_SEARCH_TERM".
            extras.putString("EXTRA_SEARCH_TERM", searchTerm);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }


    /**
     * Updates all UI elements according to SoundManager
     */
    private void updateUI()
    {
        updateSoundOnOff(SoundManager.isSoundNotificationOn());

        updateVoiceItem(SoundManager.getSelectedSoundNotificationItem());

        updateSoundType(SoundManager.SOUND_TYPE.CHARGING_STARTED,
                SoundManager.isSoundNotificationTypeOn(SoundManager.SOUND_TYPE.CHARGING_STARTED));

        updateSoundType(SoundManager.SOUND_TYPE.CHARGING_COMPLETED,
                SoundManager.isSoundNotificationTypeOn(SoundManager.SOUND_TYPE.CHARGING_COMPLETED));

        updateSoundType(SoundManager.SOUND_TYPE.BATTERY_LOW,
                SoundManager.isSoundNotificationTypeOn(SoundManager.SOUND_TYPE.BATTERY_LOW));
    }


    private void updateVoiceItem(SoundManager.VoiceItem item)
    {
        // A null selection leaves the current icon as it is.
        if (item == null)
            return;
        // RES items show their own icon resource, and every other format shows the shared my-voice
        // drawable; a RES item is assumed to be a VoiceItemRes.
        if (item.getFormat() == SoundManager.SOUND_FORMAT.RES)
        {
            ImageView imageView = (ImageView) getView().findViewById(R.id.selectedSoundImageView);
            imageView.setImageResource(((SoundManager.VoiceItemRes) item).resIcon);
        }
        else
        {
            SoundManager.VoiceItemRecord record = (SoundManager.VoiceItemRecord) item;
            ImageView imageView = (ImageView) getView().findViewById(R.id.selectedSoundImageView);
            imageView.setImageResource(R.drawable.ic_sound_my_voices_my_voice);
        }
    }


    private void updateSoundType(SoundManager.SOUND_TYPE soundType, boolean soundNotificationTypeOn)
    {
        View rootView = getView();
        switch (soundType)
        {
            case CHARGING_STARTED:
                // The toggle is set only when it differs from SoundManager's value, so a toggle
                // that already matches is left alone; any type outside these three cases changes
                // nothing.
                if (((OnOffButton) rootView.findViewById(R.id.toggleSoundStarted)).isChecked() != soundNotificationTypeOn)
                    ((OnOffButton) rootView.findViewById(R.id.toggleSoundStarted)).setChecked(soundNotificationTypeOn);
                break;
            case CHARGING_COMPLETED:
                if (((OnOffButton) rootView.findViewById(R.id.toggleSoundCompleted)).isChecked() != soundNotificationTypeOn)
                    ((OnOffButton) rootView.findViewById(R.id.toggleSoundCompleted)).setChecked(soundNotificationTypeOn);
                break;
            case BATTERY_LOW:
                if (((OnOffButton) rootView.findViewById(R.id.toggleSoundLow)).isChecked() != soundNotificationTypeOn)
                    ((OnOffButton) rootView.findViewById(R.id.toggleSoundLow)).setChecked(soundNotificationTypeOn);
                break;
        }
    }

    private void updateSoundOnOff(boolean on)
    {
        View rootView = getView();
        // When sound is off, the touch-swallowing layer covers the controls and the selected icon
        // is drawn in greyscale; when on, the layer is removed and the colour filter is cleared.
        rootView.findViewById(R.id.disabledLayerContainer).setVisibility(on ? View.GONE : View.VISIBLE);
        if (on)
            ((ImageView) rootView.findViewById(R.id.selectedSoundImageView)).clearColorFilter();
        else
            Util.setGreyScale((ImageView) rootView.findViewById(R.id.selectedSoundImageView));
    }


    @Override
    public void onSoundTypeChanged(SoundManager.SOUND_TYPE soundType, boolean on)
    {
        updateSoundType(soundType, on);
    }


    @Override
    public void onVoiceItemSelected(SoundManager.VoiceItem voiceItem)
    {
        updateVoiceItem(voiceItem);
        // Flashes the selected-voice area each time a new voice is chosen.
        flashAnimation.start();
    }


    @Override
    public void onVoicesInitialized()
    {
        Timber.d("onVoicesInitialized");
        // Marking the grid as built here stops onResume from calling this again.
        soundGridInitialized = true;

        soundGrid.rebuildGrid();
    }


    @Override
    public void onVoiceItemsChanged()
    {
        Timber.d("onVoiceItemsChanged");
        soundGrid.rebuildGrid();
    }


    @Override
    public void onSoundOnOff(boolean on)
    {
        updateSoundOnOff(on);
    }


    @Override
    public void onDeleteVoiceItemDialogResult(String tag, int result, int categoryIndex, int itemIndex)
    {
        // Only the dialog's positive button deletes; any other result is ignored.
        if (result == Dialog.BUTTON_POSITIVE)
        {
            SoundManager.VoiceItem item = SoundManager.getVoice(categoryIndex, itemIndex);
            // Items in the "my_voices" category (compared without regard to case) that carry a uid
            // are deleted through RemoteTaskService by id; all other items are removed locally by
            // category and item index.
            if (item.categoryId.equalsIgnoreCase("my_voices") && item.uid != null)
                RemoteTaskService.deleteVoice(getContext(), item.id);
            else
                SoundManager.deleteVoiceItem(getContext(), categoryIndex, itemIndex);
        }
    }


    @Override
    public void onVoiceDownloadFinished(String voiceUid, Long localVoiceId, String path, boolean success, String errorMessage)
    {
        if (success)
        {
            // A successful download rebuilds the grid now if the fragment is resumed, otherwise on
            // the next onResume; failed downloads change nothing.
            if (isResumed())
                onVoiceItemsChanged();
            else
               voiceItemsHaveChanged = true;
        }
    }


    @Override
    public void onVoiceSearchResult(boolean success, List<SoundManager.VoiceItemRemote> voices)
    {
        // not used
    }


    @Override
    public void onVoiceUploadFinished(long seq, String voiceUid, boolean success, String errorMessage)
    {
        // not used
    }


    /**
     * Static so the fragment manager can recreate the dialog without an enclosing
     * NotificationFragment instance.
     */
    public static class FeedbackDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final EditText et = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.voice_feedback, null, false);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.label_voice_feedback)
                    .setView(et)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Only non-empty text is logged, as the "Voices" parameter of a Flurry
                            // "Feedback" event, and confirmed with a toast; the dialog closes
                            // whether or not anything was sent.
                            if (Util.isNotNullOrEmpty(et.getText().toString()))
                            {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Voices", et.getText().toString());
                                FlurryAgent.logEvent("Feedback", params);
                                Toast.makeText(getActivity(), R.string.toast_feedback, Toast.LENGTH_LONG)
                                        .show();
                            }

                            dialogInterface.dismiss();
                        }
                    });

            return builder.create();
        }
    }
}
