/*
 * Builds a vertical, scrollable grid of sound items from the categories in
 * SoundManager.getAllVoices(). Each category gets a header container with an info button, then
 * rows of three items, and each row is followed by a hidden options row. Tapping an item marks it
 * as the single selection and shows its row's options. The option buttons then reach onClick,
 * which plays, activates or shares the item, or records new audio for it through SoundManager. The
 * selection lives in three instance fields, while the static isRecording and isRecordSaved flags
 * drive the record flow. The fragment managers and scroll view come in through setters, and the
 * grid is built at construction only if SoundManager is already initialized; otherwise it waits
 * for rebuildGrid().
 */
package club.ixnezo;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import club.ixnezo.fragments.DeleteVoiceItemDialogFragment;
import club.ixnezo.fragments.KalogirouDialogFragment;
import club.ixnezo.fragments.KokonuzzDialogFragment;
import club.ixnezo.fragments.SoundPackageDialogFragment;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundManager.SOUND_FORMAT;
import club.ixnezo.utils.SoundManager.SOUND_TYPE;
import club.ixnezo.utils.SoundManager.VoiceItemRecord;
import club.ixnezo.utils.SoundManager.VoiceItemRes;
import club.ixnezo.utils.Util;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import timber.log.Timber;

/**
 * The grid is itself the click listener for every tagged option button that
 * prepareSoundOptionsView finds, so onClick tells the buttons apart by their String tags rather
 * than by view ids.
 */
public class SoundGrid extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "SoundGrid";
    /**
     * Items per grid row. It decides when addSoundItems starts a new row (j % ROW_COUNT == 0) and
     * how many blank cells pad the last row.
     */
    private static final int ROW_COUNT = 3;
    /**
     * Appended to the activation tag to form the tags that hasOptionTag gives the activation
     * button's image child and text child, so they can later be found with findViewWithTag.
     */
    private static final String SUFFIX_TAG_SOUND_IMG = "_IMG";
    private static final String SUFFIX_TAG_SOUND_TEXT = "_TEXT";

    /**
     * Tag values are read from string resources in init and compared case-insensitively with the
     * tags set on views in the options layouts. They are static, so every instance overwrites them
     * with the same resource values, and they stay null until the first SoundGrid is constructed.
     */
    private static String TAG_SOUND_STARTED = null;
    private static String TAG_SOUND_COMPLETED = null;
    private static String TAG_SOUND_LOW = null;
    private static String TAG_SOUND_ACTIVATION = null;
    private static String TAG_SOUND_SHARE = null;

    /**
     * Record-panel tags. TAG_SOUND_RECORD_FLASH is not one of the option tags in hasOptionTag; it
     * only marks the view that the flash animation targets while recording.
     */
    private static String TAG_SOUND_RECORD = null;
    private static String TAG_SOUND_RECORD_STARTED = null;
    private static String TAG_SOUND_RECORD_COMPLETED = null;
    private static String TAG_SOUND_RECORD_LOW = null;
    private static String TAG_SOUND_RECORD_FLASH = null;

    /**
     * Category ids compared with equalsIgnoreCase in setupSoundLayout to choose which info dialog
     * a category header opens.
     */
    private static final String SOUND_PACKAGE_POKEMON = "pokmon";
    private static final String SOUND_PACKAGE_TRANSFORMER = "transformer";
    private static final String SOUND_PACKAGE_CARTOON = "cartoon";
    private static final String SOUND_PACKAGE_CELEBRITY = "celebrity";
    private static final String SOUND_PACKAGE_KALOGIROU = "kalogirou";
    private static final String SOUND_PACKAGE_KOKONUZZ = "kokonuzz";
    private static final String SOUND_PACKAGE_S4BB = "s4bb";
    private static final String SOUND_PACKAGE_CHARACTERS = "characters";

    /**
     * fragmentManager shows the info dialogs and supplies the Activity for sharing and permission
     * requests through its first fragment. childFragmentManager is used only for the delete
     * dialog.
     */
    private FragmentManager fragmentManager;
    private FragmentManager childFragmentManager;
    /**
     * Current selection: the tapped item's data, the options row shown for it, and its grid cell,
     * whose highlight, arrow and delete button are visible. selectedVoiceItem and
     * selectedOptionsView are set and cleared together.
     */
    private SoundManager.VoiceItem selectedVoiceItem;
    private View selectedOptionsView;
    private View selectedVoiceItemView;
    private ScrollView scrollView;
    /**
     * Bookkeeping that lets refreshMyVoicesContainer rebuild only the "my_voices" section: its
     * container, the number of header children that come before the first item row, and the
     * category's index in SoundManager.getAllVoices().
     */
    private ViewGroup myVoicesContainer;
    private int myVoicesHeaderCount;
    private int myVoicesCategoryIndex;

    /**
     * Static, so shared by all SoundGrid instances. isRecording is true from startRecording until
     * recordingFinished. isRecordSaved is false from recordingFinished until the recording is
     * saved or cancelled, and in that window a tap on the record button previews the recording
     * instead of starting a new one.
     */
    private static boolean isRecordSaved = true; //initial value is true
    private static boolean isRecording = false;

    /**
     * Loaded once per instance; its target is only set when a recording starts.
     */
    private AnimatorSet flashAnimation;

    /**
     * All three constructors call init with the same context, so the grid is built the same way
     * whether it is created in code or inflated from XML.
     */
    public SoundGrid(Context context) {
        super(context);
        init(context);
    }

    public SoundGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Tags and the animation are loaded before any layout is built, because hasOptionTag and the
     * click handlers compare against the tags.
     */
    private void init(Context context) {
        Timber.d("init start");
        TAG_SOUND_STARTED = context.getResources().getString(R.string.tag_sound_started);
        TAG_SOUND_COMPLETED = context.getResources().getString(R.string.tag_sound_completed);
        TAG_SOUND_LOW = context.getResources().getString(R.string.tag_sound_low);
        TAG_SOUND_ACTIVATION = context.getResources().getString(R.string.tag_sound_activation);
        TAG_SOUND_SHARE = context.getResources().getString(R.string.tag_sound_share);

        TAG_SOUND_RECORD = context.getResources().getString(R.string.tag_sound_record);
        TAG_SOUND_RECORD_STARTED = context.getResources().getString(R.string.tag_sound_record_started);
        TAG_SOUND_RECORD_COMPLETED = context.getResources().getString(R.string.tag_sound_record_completed);
        TAG_SOUND_RECORD_LOW = context.getResources().getString(R.string.tag_sound_record_low);
        TAG_SOUND_RECORD_FLASH = context.getResources().getString(R.string.tag_sound_record_flash);

        flashAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.background_flash);

        // If SoundManager is not ready yet, the grid stays empty until rebuildGrid() is called.
        if (SoundManager.isInitialized()) {
            setupSoundLayout(context);
        }
        Timber.d("init done");

    }

    /**
     * One container is added per category, in list order. The loop index i is passed on as the
     * category index, so indexes given to refreshMyVoicesContainer and the delete dialog match
     * positions in getAllVoices() even when empty categories are skipped. For example, if category
     * 1 is empty, category 2 still gets index 2.
     */
    private void setupSoundLayout(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        List<SoundManager.VoiceCategory> allVoices = SoundManager.getAllVoices();
        for (int i = 0; i < allVoices.size(); i++) {
            final SoundManager.VoiceCategory voiceCategory = allVoices.get(i);
            // Empty categories are left out, except "my_voices", which is kept so that its '+'
            // item can be shown.
            if (voiceCategory.voices.size() != 0 || voiceCategory.id.equalsIgnoreCase("my_voices")) {
                ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.sound_grid_container, this, false);
                TextView textView = (TextView) container.findViewById(R.id.soundPackageTitle);
                textView.setText(voiceCategory.resName);

                // Each known package id wires the header's info button to its own dialog. The
                // branches that use SoundPackageDialogFragment differ only in the dialog tag, the
                // title, message and artist-list strings, and the final flag. Every listener does
                // nothing while fragmentManager is null.
                if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_KALOGIROU)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                KalogirouDialogFragment fragment = new KalogirouDialogFragment();
                                fragment.show(fragmentManager, "kalogirou_info");
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_KOKONUZZ)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                KokonuzzDialogFragment fragment = new KokonuzzDialogFragment();
                                fragment.show(fragmentManager, "kokonuzz_info");
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_CHARACTERS)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {

                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "characters_info",
                                        getResources().getString(R.string.name_sound_package_characters),
                                        getResources().getString(R.string.dialog_characters_message),
                                        getResources().getString(R.string.dialog_characters_artist_list),
                                        false
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_CARTOON)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "cartoon_info",
                                        getResources().getString(R.string.name_sound_package_cartoon),
                                        getResources().getString(R.string.dialog_cartoon_message),
                                        getResources().getString(R.string.dialog_cartoon_artist_list),
                                        true
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_CELEBRITY)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "celebrity_info",
                                        getResources().getString(R.string.name_sound_package_celebrity),
                                        getResources().getString(R.string.dialog_celebrity_message),
                                        getResources().getString(R.string.dialog_celebrity_artist_list),
                                        true
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_POKEMON)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "pokemon_info",
                                        getResources().getString(R.string.name_sound_package_pokmon),
                                        getResources().getString(R.string.dialog_pokemon_message),
                                        getResources().getString(R.string.dialog_pokemon_artist_list),
                                        true
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_TRANSFORMER)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "transformers_info",
                                        getResources().getString(R.string.name_sound_package_transformer),
                                        getResources().getString(R.string.dialog_transformer_message),
                                        getResources().getString(R.string.dialog_transformer_artist_list),
                                        true
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                } else if (voiceCategory.id.equalsIgnoreCase(SOUND_PACKAGE_S4BB)) {
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "characters_info",
                                        getResources().getString(R.string.name_sound_package_s4bb),
                                        getResources().getString(R.string.dialog_s4bb_message),
                                        getResources().getString(R.string.dialog_s4bb_artist_list),
                                        false);
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);

                } else {
                    // Any category id not matched above, including "my_voices", falls through to
                    // the my-voices info dialog.
                    View btnInfo = container.findViewById(R.id.soundPackageInfoBtn);
                    btnInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragmentManager != null) {
                                SoundPackageDialogFragment.showDialog(fragmentManager,
                                        "my_voices_info",
                                        getResources().getString(R.string.name_sound_my_voices_my_voice),
                                        getResources().getString(R.string.name_sound_my_voices_dialog_message),
                                        getResources().getString(R.string.name_sound_my_voices_dialog_artist_list),
                                        false
                                );
                            }
                        }
                    });
                    btnInfo.setVisibility(View.VISIBLE);
                }

                // The header container is attached before its rows are added. addSoundItems reads
                // container.getChildCount() first, so that count covers only the header views from
                // sound_grid_container.
                addView(container);
                addSoundItems(layoutInflater, container, voiceCategory, i);
            }

        }
    }

    /**
     * Lays out one category's items. Item j goes into row j / ROW_COUNT, and each new row is
     * immediately followed by its own options view, so an options row opens directly beneath the
     * items it serves. Example with 4 items: j=0 creates row 1 and its options, j=1 and j=2 join
     * row 1, j=3 creates row 2, then 4 % 3 = 1 leaves one cell used and two blank cells are added.
     */
    private void addSoundItems(LayoutInflater layoutInflater, ViewGroup container, SoundManager.VoiceCategory voiceCategory, int categoryIndex) {
        ViewGroup soundGridRow = null;
        ViewGroup optionsView = null;
        // Children already in the container count as header. For "my_voices" this count is stored
        // so that a refresh can remove everything after it.
        int baseRowIndex = container.getChildCount();
        final boolean isMyVoices = voiceCategory.id.equalsIgnoreCase("my_voices");
        if (isMyVoices) {
            this.myVoicesContainer = container;
            this.myVoicesHeaderCount = baseRowIndex;
            this.myVoicesCategoryIndex = categoryIndex;
        }
        for (int j = 0; j < voiceCategory.voices.size(); j++) {

            SoundManager.VoiceItem voiceItem = voiceCategory.voices.get(j);
            int rowIndex = j % ROW_COUNT;
            if (rowIndex == 0) {
                // The options layout is chosen from the format of the first item in each row, and
                // the other items in that row share the same options view.
                if(voiceItem.getFormat() == SOUND_FORMAT.RECORD) {
                    optionsView = (ViewGroup) layoutInflater.inflate(R.layout.sound_grid_options_row_record, container, false);
                    // In "my_voices" on a device with a microphone, the cancel and save buttons
                    // are wired straight to SoundManager. Without a microphone, the default
                    // options and the record line are hidden and a no-recording notice is shown.
                    // Record items in other categories lose the button that opens the record
                    // panel.
                    if(isMyVoices) {
                        PackageManager pm = layoutInflater.getContext().getPackageManager();
                        if(pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                            optionsView.findViewById(R.id.lastSoundDivider).setVisibility(GONE);
                            optionsView.findViewById(R.id.btnCancelRecording).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SoundManager.cancelRecording();
                                }
                            });

                            optionsView.findViewById(R.id.btnSaveRecording).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SoundManager.saveRecording(getContext());

                                }
                            });
                        } else {
                            //no microphone:
                            optionsView.findViewById(R.id.optionRowContainerDefault).setVisibility(View.GONE);
                            optionsView.findViewById(R.id.lineContainerRecord).setVisibility(GONE);
                            optionsView.findViewById(R.id.textNoRecording).setVisibility(VISIBLE);
                        }

                    } else {
                        optionsView.findViewById(R.id.button_record_go_to).setVisibility(View.GONE);
                        optionsView.findViewById(R.id.lastSoundDivider).setVisibility(GONE);
                    }

                } else {
                    optionsView = (ViewGroup) layoutInflater.inflate(R.layout.sound_grid_options_row, container, false);
                }

                // Fires on every layout pass of this options row. scrollToVisibleOptionsRow
                // returns early unless this row is the selected one, so only the row just shown
                // makes the list scroll.
                optionsView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        scrollToVisibleOptionsRow(v);
                    }
                });
                // Hooks this grid's onClick to every tagged option button inside the row.
                prepareSoundOptionsView(optionsView);


                // The new row and its options view are added back to back, which keeps the
                // row-then-options order in the container.
                soundGridRow = (ViewGroup) layoutInflater.inflate(R.layout.sound_grid_row, container, false);
                container.addView(soundGridRow);
                container.addView(optionsView);
            }


            // The row is passed as parent only for layout params. attachToRoot is false, so the
            // cell is added explicitly on the next lines.
            View gridItemView = layoutInflater.inflate(R.layout.sound_grid_item, soundGridRow, false);
            // j is the item's position in voiceCategory.voices, and the delete dialog reports it
            // back together with the category index.
            prepareSoundItemView(gridItemView, categoryIndex, j, voiceItem, optionsView);
            soundGridRow.addView(gridItemView);
        }


        //calculate the module of num of items divided by ROW_COUNT
        int leftItemCount = voiceCategory.voices.size() % ROW_COUNT;
        // The '+' cell counts as one more item. Examples with ROW_COUNT 3: with 0 or 3 voices,
        // leftItemCount is 0, so the '+' gets a fresh row and then (n+1) % 3 = 1 calls for two
        // blank cells. With 2 voices, the '+' fills the third cell of the last row and (2+1) % 3 =
        // 0 adds no padding. The row made here for the '+' has no options view after it.
        if (isMyVoices) {
            //Add '+' sound item
            //check if a new row needs to be created first.
            if (leftItemCount == 0) {
                // When there are no voices, soundGridRow is still null at this point, and this is
                // where the first row gets created.
                soundGridRow = (ViewGroup) layoutInflater.inflate(R.layout.sound_grid_row, container, false);
                container.addView(soundGridRow);

            }

            View gridItemView = layoutInflater.inflate(R.layout.sound_grid_item, soundGridRow, false);
            prepareAddVoiceItemView(container, gridItemView);
            soundGridRow.addView(gridItemView);
            //Since we just added the '+' sound item, we need to update leftItemCount
            leftItemCount = (voiceCategory.voices.size() + 1) % ROW_COUNT;
        }

        //fill the rest of the last row with empty items.
        if (leftItemCount > 0) {
            // Pads the last row to ROW_COUNT cells with unconfigured items that have no icon or
            // click listener. For example, leftItemCount 1 adds k=1..2, which is two cells.
            for (int k = 1; k <= ROW_COUNT - leftItemCount; k++) {
                View invisibleView = layoutInflater.inflate(R.layout.sound_grid_item, soundGridRow, false);
                soundGridRow.addView(invisibleView);
            }
        }
    }

    /**
     * Drops every category container and rebuilds from the current SoundManager data. It is also
     * the way to build the grid if SoundManager was not yet initialized at construction.
     */
    public void rebuildGrid() {
        Timber.d("rebuildGrid");
        removeAllViews();
        setupSoundLayout(getContext());
    }

    /**
     * Without this, the info buttons do nothing. The share and record handlers read
     * fragmentManager.getFragments() directly, so it must be set before those buttons are used.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Used as the host for the delete-recording dialog opened from a record item's delete button.
     */
    public void setChildFragmentManager(FragmentManager fragmentManager) {
        this.childFragmentManager = fragmentManager;
    }

    /**
     * When no scroll view is set, scrollToVisibleOptionsRow does nothing.
     */
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Depth-first walk of the options row. A child carrying an option tag gets this grid as its
     * click listener and is not searched further, and untagged groups are searched recursively.
     */
    private void prepareSoundOptionsView(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (hasOptionTag(child)) {
                child.setOnClickListener(this);
            } else if (child instanceof ViewGroup) {
                prepareSoundOptionsView((ViewGroup) child);
            }
        }
    }

    /**
     * Returns true when the view's String tag matches one of the nine option tags. The activation
     * button has a side effect: its direct ImageView and TextView children are retagged with the
     * IMG and TEXT suffixes, which the item click handler and onClick later rely on. That step
     * assumes the activation view is a ViewGroup.
     */
    private boolean hasOptionTag(final View child) {
        if (child.getTag() != null && child.getTag() instanceof String) {
            final String tag = (String) child.getTag();

            if (tag.equalsIgnoreCase(TAG_SOUND_STARTED)
                    || tag.equalsIgnoreCase(TAG_SOUND_COMPLETED)
                    || tag.equalsIgnoreCase(TAG_SOUND_LOW)
                    || tag.equalsIgnoreCase(TAG_SOUND_ACTIVATION)
                    || tag.equalsIgnoreCase(TAG_SOUND_SHARE)
                    || tag.equalsIgnoreCase(TAG_SOUND_RECORD)
                    || tag.equalsIgnoreCase(TAG_SOUND_RECORD_STARTED)
                    || tag.equalsIgnoreCase(TAG_SOUND_RECORD_COMPLETED)
                    || tag.equalsIgnoreCase(TAG_SOUND_RECORD_LOW)
                    ) {
                if (tag.equalsIgnoreCase(TAG_SOUND_ACTIVATION)) {
                    ViewGroup viewGroup = (ViewGroup) child;
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        View innerChild = viewGroup.getChildAt(i);
                        if (innerChild instanceof ImageView) {
                            innerChild.setTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_IMG);
                        } else if (innerChild instanceof TextView) {
                            innerChild.setTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_TEXT);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fills one grid cell from its item. Record items get the my-voice icon, their name or a
     * default label, and a delete button. Resource items get their own icon and name. The click
     * listener captures the item, its indexes and the shared options view of its row.
     */
    private void prepareSoundItemView(View gridItemView, final int packageIndex, final int soundItemIndex, final SoundManager.VoiceItem voiceItem, final View optionsView) {
        ImageView icon = (ImageView) gridItemView.findViewById(R.id.item_icon);
        TextView label = (TextView) gridItemView.findViewById(R.id.item_label);
        SOUND_FORMAT soundFormat = voiceItem.getFormat();
        if (soundFormat == SoundManager.SOUND_FORMAT.RECORD) {
            VoiceItemRecord voiceItemRecord = (VoiceItemRecord) voiceItem;
            icon.setImageResource(R.drawable.ic_sound_my_voices_my_voice);
            // Unnamed recordings fall back to the default "my voice" label.
            if (voiceItemRecord.name != null) {
                label.setText(voiceItemRecord.name);
            } else {
                label.setText(R.string.name_sound_my_voices_my_voice);
            }
            View itemBtn = gridItemView.findViewById(R.id.item_delete_btn);
            itemBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the category and item positions from build time. After the data
                    // changes, refreshMyVoicesContainer has to rebuild the cells so that these
                    // indexes match again.
                    DeleteVoiceItemDialogFragment.showDialog(childFragmentManager, "DIALOG_DELETE_VOICE_ITEM", packageIndex, soundItemIndex);
                }
            });
        } else if (soundFormat == SoundManager.SOUND_FORMAT.RES) {
            VoiceItemRes voiceItemRes = (VoiceItemRes) voiceItem;
            icon.setImageResource(voiceItemRes.resIcon);
            label.setText(voiceItemRes.resName);
        }

        final View itemView = gridItemView;

        // Tapping a cell toggles the selection. Tapping A with nothing selected highlights A and
        // shows its options. Tapping A again un-highlights it, leaves selectedVoiceItemView null
        // and hides the options. Tapping B while A is selected moves the highlight and the options
        // to B.
        gridItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // If a new recording has not been saved, switching items drops it and folds the
                // recording panel back to the default options.
                if(!isRecordSaved) {
                    SoundManager.cancelRecording();
                    // resetAndHideRecordLayout acts only on options rows that contain the record
                    // panel.
                    if (selectedOptionsView != null) {
                        resetAndHideRecordLayout(selectedOptionsView);
                    }
                }


                if (selectedVoiceItemView != null) {
                    selectedVoiceItemView.findViewById(R.id.arrow_icon).setVisibility(View.GONE);
                    selectedVoiceItemView.findViewById(R.id.item_icon_highlight).setVisibility(View.GONE);
                    selectedVoiceItemView.findViewById(R.id.item_delete_btn).setVisibility(View.GONE);

                    // The old cell is always cleared. The tapped cell is highlighted only when it
                    // differs from the old one, which makes a second tap on the same cell a
                    // deselect.
                    if (selectedVoiceItemView != view) {
                        view.findViewById(R.id.arrow_icon).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.item_icon_highlight).setVisibility(View.VISIBLE);
                        if(voiceItem.getFormat()==SOUND_FORMAT.RECORD) {
                            // only show the delete button (x) for recorded sound;
                            view.findViewById(R.id.item_delete_btn).setVisibility(View.VISIBLE);
                        }
                    }
                    selectedVoiceItemView = null;
                } else {
                    view.findViewById(R.id.arrow_icon).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.item_icon_highlight).setVisibility(View.VISIBLE);
                    if(voiceItem.getFormat()==SOUND_FORMAT.RECORD) {
                        // only show the delete button (x) for recorded sound;
                        view.findViewById(R.id.item_delete_btn).setVisibility(View.VISIBLE);
                    }

                }

                // The same item tapped twice closes its options. Otherwise the shared options view
                // is updated for the newly tapped item.
                if (selectedVoiceItem == voiceItem) {
                    hideCurrentOptionsRow();
                } else {
                    // The options view is shared by every item in the row, so the activation
                    // button's state is recomputed on each selection. It is disabled when the item
                    // is already the selected notification sound, and then shows image level 1 and
                    // the "selected" label; otherwise it shows level 0 and "not selected".
                    View activationView = optionsView.findViewWithTag(TAG_SOUND_ACTIVATION);
                    activationView.setEnabled(voiceItem != SoundManager.getSelectedSoundNotificationItem());
                    ImageView activationViewImg = (ImageView) optionsView.findViewWithTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_IMG);
                    activationViewImg.setImageLevel(activationView.isEnabled() ? 0 : 1);
                    TextView activationViewText = (TextView) optionsView.findViewWithTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_TEXT);
                    activationViewText.setText(activationView.isEnabled() ? R.string.label_not_selected : R.string.label_selected);

                    // If the new item is in the same row as the old one, the options row is
                    // already visible and stays as it is. Only a change of row swaps which options
                    // row is shown.
                    if (selectedOptionsView != null) {
                        if (selectedOptionsView != optionsView) {
                            selectedOptionsView.setVisibility(View.GONE);
                            optionsView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        optionsView.setVisibility(View.VISIBLE);
                    }

                    selectedVoiceItem = voiceItem;
                    selectedOptionsView = optionsView;
                    selectedVoiceItemView = itemView;
                }
            }
        });
    }

    /**
     * The '+' cell keeps the label from the layout and only sets its icon. A tap asks SoundManager
     * to add an empty record item, then rebuilds the "my_voices" section so the new item appears.
     */
    private void prepareAddVoiceItemView(final ViewGroup container, View gridItemView) {
        ImageView icon = (ImageView) gridItemView.findViewById(R.id.item_icon);
        icon.setImageResource(R.drawable.ic_sound_plus);

        gridItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.addEmptyVoiceRecordItem(container.getContext());
                refreshMyVoicesContainer();
            }
        });
    }

    /**
     * Rebuilds only the "my_voices" section. It needs setupSoundLayout to have run with that
     * category present, because it uses myVoicesContainer and the stored indexes. The selection is
     * hidden first because its options view is about to be removed.
     */
    public void refreshMyVoicesContainer() {
        hideCurrentOptionsRow();

        //Remove the children of the container except the header:
        int count = myVoicesContainer.getChildCount();
        // Always removes at myVoicesHeaderCount, because each removal shifts the later children
        // down. For example, a header count of 1 with 5 children removes index 1 four times.
        for (int i = myVoicesHeaderCount; i < count; ++i) {
            myVoicesContainer.removeViewAt(myVoicesHeaderCount);
        }

        // The category is fetched again by its stored index so that the rebuild uses the items as
        // they are now in SoundManager.
        SoundManager.VoiceCategory voiceCategory = SoundManager.getAllVoices().get(myVoicesCategoryIndex);
        //add sound items
        addSoundItems(LayoutInflater.from(myVoicesContainer.getContext()), myVoicesContainer, voiceCategory, myVoicesCategoryIndex);
    }

    /**
     * Clears the item and its options row but not selectedVoiceItemView, so the cell highlight is
     * left as it is.
     */
    private void hideCurrentOptionsRow() {
        if (selectedOptionsView != null) {
            selectedOptionsView.setVisibility(View.GONE);
        }

        selectedOptionsView = null;
        selectedVoiceItem = null;
    }

    // Scrolls the scroll view so that the selected options row is fully visible.
    private void scrollToVisibleOptionsRow(final View view) {

        if (scrollView == null || view != selectedOptionsView) {
            return;
        }
        // Both positions are window coordinates, so their difference places the options row
        // relative to the scroll view's top.
        int[] meLocation = {0, 0};
        int[] parentLocation = {0, 0};


        //get window location of my parent view
        scrollView.getLocationInWindow(parentLocation);
        //get window location of me
        selectedOptionsView.getLocationInWindow(meLocation);

        //bottom of the options row relative to the top of the scroll view
        final int diff = meLocation[1] + selectedOptionsView.getHeight() - parentLocation[1];

        // Example: the scroll view is at y=100 with height 800, and the options row is at y=850
        // with height 120. Then diff = 850 + 120 - 100 = 870, which exceeds 800, so the list
        // scrolls by 70. The scroll is posted so it runs after the current layout pass.
        if(scrollView.getHeight()<diff) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(0, diff - scrollView.getHeight());
                }
            });
        }
    }


    /**
     * Handles every tagged option button. Taps are ignored while no item is selected, and each tag
     * maps to one action on selectedVoiceItem.
     */
    @Override
    public void onClick(View view) {
        if (selectedVoiceItem != null) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof String) {
                String soundTag = (String) tag;
                if (soundTag.equalsIgnoreCase(TAG_SOUND_STARTED)) {
                    SoundManager.playSound(view.getContext(), selectedVoiceItem, SOUND_TYPE.CHARGING_STARTED);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_COMPLETED)) {
                    SoundManager.playSound(view.getContext(), selectedVoiceItem, SOUND_TYPE.CHARGING_COMPLETED);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_LOW)) {
                    SoundManager.playSound(view.getContext(), selectedVoiceItem, SOUND_TYPE.BATTERY_LOW);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_ACTIVATION)) {
                    // A record item can become the active notification sound only after all of its
                    // recordings exist. Activation plays a random sound of the item, makes it the
                    // notification item, and disables the button so it shows the "selected" state
                    // until another selection recomputes it.
                    if (selectedVoiceItem.getFormat() == SOUND_FORMAT.RECORD && !SoundManager.allRecordingsExist((VoiceItemRecord) selectedVoiceItem)) {
                        Toast.makeText(getContext(), R.string.toast_record_all_voices, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SoundManager.playRandomSound(view.getContext(), selectedVoiceItem);
                    SoundManager.changeSoundItem(view.getContext(), selectedVoiceItem);
                    view.setEnabled(false);
                    ImageView imgView = (ImageView) view.findViewWithTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_IMG);
                    imgView.setImageLevel(1);
                    TextView textView = (TextView) view.findViewWithTag(TAG_SOUND_ACTIVATION + SUFFIX_TAG_SOUND_TEXT);
                    textView.setText(R.string.label_selected);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_SHARE)) {
                    // Sharing first requires all recordings of the item. Items in "my_voices" open
                    // ShareVoiceDialogActivity with id, name (or the default label) and uid as
                    // extras, and other categories go to Util.openVoiceSharing.
                    VoiceItemRecord recItem = (VoiceItemRecord) selectedVoiceItem;

                    if (!SoundManager.allRecordingsExist(recItem)) {
                        Toast.makeText(getContext(), R.string.toast_record_all_voices_share, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The Activity is taken from the first fragment that fragmentManager holds.
                    Activity activity = fragmentManager.getFragments().get(0).getActivity();
                    if (recItem.categoryId.equalsIgnoreCase("my_voices")) {
                        Intent intent = new Intent(activity, ShareVoiceDialogActivity.class);
                        intent.putExtra("EXTRA_VOICE_ID", recItem.id);
                        intent.putExtra("EXTRA_VOICE_NAME", recItem.name!=null? recItem.name : activity.getString(R.string.name_sound_my_voices_my_voice));
                        intent.putExtra("EXTRA_VOICE_UID", recItem.uid);
                        activity.startActivity(intent);
                    } else {
                        Util.openVoiceSharing(activity, recItem.uid, recItem.name);
                    }

                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_RECORD)) {
                    // Switching between the default and record panels is allowed only when no
                    // recording is running or waiting to be saved, so the panel cannot be left
                    // mid-recording.
                    if(!isRecording && isRecordSaved) {
                        //switch between the record options and the default options
                        boolean bHiddenRecord = (selectedOptionsView.findViewById(R.id.optionRowContainerRecord).getVisibility() == VISIBLE);
                        // bHiddenRecord is true when the record panel is currently visible, which
                        // means this tap hides it, shows the defaults, and sets the go-to-record
                        // icon.
                        selectedOptionsView.findViewById(R.id.optionRowContainerRecord).setVisibility(bHiddenRecord ? GONE : VISIBLE);
                        selectedOptionsView.findViewById(R.id.optionRowContainerDefault).setVisibility(bHiddenRecord ? VISIBLE : GONE);
                        ImageView imgRecord = (ImageView) view;
                        imgRecord.setImageResource(bHiddenRecord ? R.drawable.button_record_go_to : R.drawable.button_record_back);
                    }
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_RECORD_STARTED)) {
                    // The three record buttons differ only in the sound type they record.
                    onStartRecordingClicked((VoiceItemRecord)selectedVoiceItem, SOUND_TYPE.CHARGING_STARTED, view);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_RECORD_COMPLETED)) {
                    onStartRecordingClicked((VoiceItemRecord)selectedVoiceItem, SOUND_TYPE.CHARGING_COMPLETED, view);
                } else if (soundTag.equalsIgnoreCase(TAG_SOUND_RECORD_LOW)) {
                    onStartRecordingClicked((VoiceItemRecord)selectedVoiceItem, SOUND_TYPE.BATTERY_LOW, view);
                }
            }
        }
    }



    /**
     * Permission requests go through Dexter, using the Activity of the first fragment, and nothing
     * happens when fragmentManager holds no fragments. The composite listener pairs the state
     * logic below with a dialog that is shown if any of the two permissions is denied.
     */
    private void onStartRecordingClicked(final SoundManager.VoiceItemRecord item, final SOUND_TYPE type, View v) {
        if(fragmentManager.getFragments().size()>0) {
            Dexter.withActivity(fragmentManager.getFragments().get(0).getActivity())
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new CompositeMultiplePermissionsListener(
                    new MultiplePermissionsListener() {
                        @Override

                        public void onPermissionsChecked(MultiplePermissionsReport report) {


                            // Only with both permissions granted, the same button acts as a
                            // three-way switch: it starts a recording when idle and saved,
                            // previews the unsaved recording when idle and unsaved, and stops the
                            // recording when one is running.
                            if (report.areAllPermissionsGranted()) {
                                if(!isRecording){
                                    if(isRecordSaved) {
                                        startRecording(item, type, v);
                                    } else {
                                        SoundManager.playRecording(v.getContext());
                                    }

                                } else {
                                    SoundManager.stopRecording();
                                }
                            }

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                        }
                    },
                    DialogOnAnyDeniedMultiplePermissionsListener.Builder
                            .withContext(getContext())
                            .withTitle(R.string.permission_title_audiofile)
                            .withMessage(R.string.permission_msg_audiofile)
                            .withButtonText(android.R.string.ok)
                            .withIcon(R.drawable.ic_launcher)
                            .build())).check();
        }
    }

    /**
     * Enables only the chosen record button and dims the other two, then registers a listener
     * whose callbacks update this options row. isRecording is set before
     * SoundManager.startRecording, so a tap on the same button during recording reaches the stop
     * branch.
     */
    private void startRecording(final SoundManager.VoiceItemRecord item, SOUND_TYPE type, View view) {

        //disable other button except current chosen one.
        selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_STARTED).setEnabled(type==SOUND_TYPE.CHARGING_STARTED);
        // Each pair sets enabled and icon from the same comparison, so exactly the button for type
        // shows the active icon.
        getRecordIconView(SOUND_TYPE.CHARGING_STARTED, selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_STARTED)).setImageResource(type==SOUND_TYPE.CHARGING_STARTED ? R.drawable.button_record_active : R.drawable.button_record_not_active);

        selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_COMPLETED).setEnabled(type==SOUND_TYPE.CHARGING_COMPLETED);
        getRecordIconView(SOUND_TYPE.CHARGING_COMPLETED, selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_COMPLETED)).setImageResource(type==SOUND_TYPE.CHARGING_COMPLETED ? R.drawable.button_record_active : R.drawable.button_record_not_active);

        selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_LOW).setEnabled(type==SOUND_TYPE.BATTERY_LOW);
        getRecordIconView(SOUND_TYPE.BATTERY_LOW, selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_LOW)).setImageResource(type==SOUND_TYPE.BATTERY_LOW ? R.drawable.button_record_active : R.drawable.button_record_not_active);

        final View finalLayoutView = selectedOptionsView;
        // Both views are captured so that callbacks arriving later update this row even if the
        // selection moves.
        final ImageView finalImageview = getRecordIconView(type, view);
        SoundManager.registerAudioRecordingListener(new SoundManager.AudioRecordingListener() {
            // When recording begins, the description text is swapped for a counter starting at
            // "0:0", and the flash animation starts on the view tagged TAG_SOUND_RECORD_FLASH.
            @Override
            public void recordingStarted(SOUND_TYPE type) {
                finalImageview.setImageResource(R.drawable.button_record_stop);
                finalLayoutView.findViewById(R.id.textDescriptionRecording).setVisibility(View.GONE);
                finalLayoutView.findViewById(R.id.textCounterRecording).setVisibility(View.VISIBLE);
                ((TextView)finalLayoutView.findViewById(R.id.textCounterRecording)).setText("0:0");

                flashAnimation.setTarget(finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_FLASH));
                flashAnimation.start();

            }

            // The counter shows whole seconds and tenths. For example, 12345 ms gives 12345 / 1000
            // = 12 and (12345 % 1000) / 100 = 3, so it shows "12:3".
            @Override
            public void recordingProgress(long millisLong) {
                //show recording time
                ((TextView)finalLayoutView.findViewById(R.id.textCounterRecording)).setText((int) (millisLong / 1000) + ":" + (int)((millisLong % 1000) / 100));
            }

            @Override
            public void recordingFinished(SOUND_TYPE type) {
                // After this, the recording is held unsaved. The same button turns into a preview
                // button and the save and cancel buttons appear until one of them resolves it.
                isRecordSaved = false;
                isRecording = false;

                finalImageview.setImageResource(R.drawable.button_record_preview);

                finalLayoutView.findViewById(R.id.textCounterRecording).setVisibility(GONE);
                finalLayoutView.findViewById(R.id.btnsRecording).setVisibility(VISIBLE);

            }

            // Saving and cancelling both end in the same idle layout.
            @Override
            public void recordingSaved() {
                resetRecordingItem(finalLayoutView, finalImageview);
            }
            @Override
            public void recordingCanceled() {
                resetRecordingItem(finalLayoutView, finalImageview);
            }
        });



        isRecording = true;

        SoundManager.startRecording(item, type);
    }
    /**
     * Finds the icon for a record type inside the given view. It returns null for any type other
     * than the three record types.
     */
    private ImageView getRecordIconView(SOUND_TYPE type, View view) {
        if(type==SOUND_TYPE.CHARGING_STARTED) {
            return ((ImageView)(view.findViewById(R.id.iconRecordSoundStarted)));
        } else if(type==SOUND_TYPE.CHARGING_COMPLETED) {
            return ((ImageView)(view.findViewById(R.id.iconRecordSoundCompleted)));
        } else if(type==SOUND_TYPE.BATTERY_LOW) {
            return ((ImageView)(view.findViewById(R.id.iconRecordSoundLow)));
        }
        return null;
    }

    /**
     * Marks the recording as resolved and restores the idle record panel: save and cancel hidden,
     * description shown, all three buttons enabled with active icons.
     */
    private void resetRecordingItem(View finalLayoutView, ImageView finalImgView) {
        isRecordSaved = true;

        finalImgView.setImageResource(R.drawable.button_record_active);

        finalLayoutView.findViewById(R.id.btnsRecording).setVisibility(GONE);
        finalLayoutView.findViewById(R.id.textDescriptionRecording).setVisibility(VISIBLE);

        finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_STARTED).setEnabled(true);
        finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_COMPLETED).setEnabled(true);
        finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_LOW).setEnabled(true);

        getRecordIconView(SOUND_TYPE.CHARGING_STARTED, finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_STARTED)).setImageResource(R.drawable.button_record_active);
        getRecordIconView(SOUND_TYPE.CHARGING_COMPLETED, finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_COMPLETED)).setImageResource(R.drawable.button_record_active);
        getRecordIconView(SOUND_TYPE.BATTERY_LOW, finalLayoutView.findViewWithTag(TAG_SOUND_RECORD_LOW)).setImageResource(R.drawable.button_record_active);
    }

    /**
     * The lookup for the record container tells the two layouts apart, because the default options
     * layout has none. The panel returns to the default options and all three record buttons are
     * enabled again.
     */
    private void resetAndHideRecordLayout(View selectedOptionsView) {
        if(selectedOptionsView.findViewById(R.id.optionRowContainerRecord) != null) {
            selectedOptionsView.findViewById(R.id.optionRowContainerRecord).setVisibility(GONE);

            selectedOptionsView.findViewById(R.id.optionRowContainerDefault).setVisibility(VISIBLE);

            selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_STARTED).setEnabled(true);
            selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_COMPLETED).setEnabled(true);
            selectedOptionsView.findViewWithTag(TAG_SOUND_RECORD_LOW).setEnabled(true);
        }

    }
}
