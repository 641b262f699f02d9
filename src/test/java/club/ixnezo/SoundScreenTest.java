/*
 * Robolectric tests of the sound notification page, run through the real launcher activity with
 * microphone and storage permissions granted and a shadow media player in place. setUp waits for
 * SoundManager to be filled on its own thread, then switches the activity to page 0 and keeps the
 * resumed NotificationFragment. Each test clicks or touches views and then checks the grid,
 * SoundManager's state, the default shared preferences, the voice database and files on disk. The
 * helpers find views by category id and voice index from the grid's layout of header, item rows
 * and option rows. They also drive the paused main looper by hand, and waitFor and sleepAndIdle
 * cover work done on other threads or in real time.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import club.ixnezo.fragments.BatteryFragment;
import club.ixnezo.fragments.DeleteVoiceItemDialogFragment;
import club.ixnezo.fragments.GenericDialogFragment;
import club.ixnezo.fragments.KalogirouDialogFragment;
import club.ixnezo.fragments.KokonuzzDialogFragment;
import club.ixnezo.fragments.NotificationFragment;
import club.ixnezo.fragments.SoundPackageDialogFragment;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundManager.SOUND_TYPE;
import club.ixnezo.utils.SoundManager.VoiceCategory;
import club.ixnezo.utils.SoundManager.VoiceItem;
import club.ixnezo.utils.SoundManager.VoiceItemRecord;
import club.ixnezo.utils.SoundManager.VoiceItemRes;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The sound notification screen (page 0), driven from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreenTest {

    /**
     * The Robolectric application, used for strings, default preferences and database adapters
     * throughout the tests.
     */
    private Application app;
    /**
     * Kept so tearDown can walk the activity down through pause, stop and destroy after each test.
     */
    private ActivityController<IxneZoActivity> controller;
    private IxneZoActivity activity;
    private NotificationFragment fragment;
    /**
     * Collects every MediaPlayer created during a test, in creation order, through the
     * ShadowMediaPlayer create listener. Tests clear it right before an action and then expect
     * exactly one new, playing player. JUnit builds a new instance per test, so the list starts
     * empty each time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the recording and storage permissions up front, so the recording and file tests
        // find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets media info with a 500 ms duration and no preparation delay, so
        // the shadow can prepare and play any sound the page starts.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Each player the code under test creates is recorded here, so tests can check its source
        // resource and whether it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // App.onCreate loads the voices on a thread of its own
        waitFor(() -> SoundManager.isInitialized() && SoundManager.getSelectedSoundNotificationItem() != null);
        new Host().sendBattery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, 4000, BatteryManager.BATTERY_HEALTH_GOOD);
        // setup() carries the activity through create, start, postCreate, resume and visible, so
        // it is fully resumed before the page switch below.
        controller = Robolectric.buildActivity(IxneZoActivity.class).setup();
        activity = controller.get();
        activity.switchToFragment(0, false);
        // Fragment transactions and posted work only run when the paused main looper is idled, so
        // page() would not find the fragment without this.
        idle();
        fragment = page(NotificationFragment.class);
        assertTrue(fragment.isResumed());
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed after every test, so the next test builds and resumes a new
        // one in setUp.
        controller.pause().stop().destroy();
    }

    @Test
    public void gridShowsPackagesFromXmlAndDatabaseAndOpensTheirInfoDialogs() {
        assertGridMatchesSoundManager();
        // The downloaded-voices category starts with no voices, and empty categories are left out
        // of the grid.
        assertFalse(shownIds().contains("downloaded_voices"));

        // a voice in the database joins its package, which then shows
        BatteryStateDBAdapter db = new BatteryStateDBAdapter(app);
        db.addVoice(new VoiceItemRecord(0, "downloaded_voices", "downloaded_voice_1", "uid-1", "Robot",
                null, "/s", "/c", "/l"), BatteryStateDBAdapter.VOICE_TYPE.DOWNLOADED_VOICE);
        db.close();
        // Runs the main-looper work the database change posted, so the grid has been rebuilt
        // before it is checked again.
        idle();
        assertTrue(shownIds().contains("downloaded_voices"));
        assertGridMatchesSoundManager();
        // The first item of the newly shown category takes its label from the name given in the
        // record.
        TextView label = itemView("downloaded_voices", 0).findViewById(R.id.item_label);
        assertEquals("Robot", label.getText().toString());

        // my voices ends with '+'
        List<ImageView> icons = icons(container("my_voices"));
        // The plus item is found by the resource id its drawable was created from. It is the last
        // icon because icons() walks the container depth first.
        assertEquals(R.drawable.ic_sound_plus, shadowOf(icons.get(icons.size() - 1).getDrawable()).getCreatedFromResId());

        // Counts the info buttons that were clicked. The final assertion then requires every shown
        // category to have a visible info button, since skipped ones are not counted.
        int dialogs = 0;
        for (String id : shownIds()) {
            View info = container(id).findViewById(R.id.soundPackageInfoBtn);
            if (info.getVisibility() != View.VISIBLE)
                continue;
            info.performClick();
            idle();
            DialogFragment shown = null;
            // Looks for a DialogFragment whose dialog is showing. Each earlier dialog was
            // dismissed and idled away, so this should find the one just opened.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                    shown = (DialogFragment) f;
            assertNotNull(id, shown);
            // Two package ids open their own dialog classes. Every other id must open
            // SoundPackageDialogFragment with the title, message and artist list that packageTexts
            // gives for it.
            if (id.equals("kalogirou")) {
                assertTrue(shown instanceof KalogirouDialogFragment);
            } else if (id.equals("kokonuzz")) {
                assertTrue(shown instanceof KokonuzzDialogFragment);
            } else {
                assertTrue(id, shown instanceof SoundPackageDialogFragment);
                int[] texts = packageTexts(id);
                AlertDialog dialog = (AlertDialog) shown.getDialog();
                // The title comes from the shadow dialog; message and artist list are read from
                // the dialog's own views.
                assertEquals(app.getString(texts[0]), shadowOf(dialog).getTitle().toString());
                assertEquals(app.getString(texts[1]), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
                assertEquals(app.getString(texts[2]), ((TextView) dialog.findViewById(R.id.artistList)).getText().toString());
            }
            shown.dismiss();
            idle();
            dialogs++;
        }
        assertEquals(shownIds().size(), dialogs);
    }

    @Test
    public void voiceOptionsPlayItsSoundsAndActivationSelectsIt() {
        // The inner loop stops once a match is found, but the outer loop keeps going with no inner
        // passes, so the first match in category order is kept. The selected item is cast to
        // VoiceItemRes, so this test expects a preset voice to be selected. A different icon is
        // required so the icon checks at the end prove the selection changed.
        VoiceItem selected = SoundManager.getSelectedSoundNotificationItem();
        VoiceItemRes voice = null;
        String categoryId = null;
        int index = -1;
        for (VoiceCategory category : SoundManager.getAllVoices())
            for (int j = 0; j < category.voices.size() && voice == null; j++) {
                VoiceItem v = category.voices.get(j);
                if (v instanceof VoiceItemRes && ((VoiceItemRes) v).resIcon != ((VoiceItemRes) selected).resIcon) {
                    voice = (VoiceItemRes) v;
                    categoryId = category.id;
                    index = j;
                }
            }
        assertNotNull("a preset voice with another icon than the selected one", voice);

        View item = itemView(categoryId, index);
        // A click on an item opens the options row under its grid row and shows the item's arrow.
        item.performClick();
        View options = optionsRow(categoryId, index);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.arrow_icon).getVisibility());

        // tags and sounds are parallel arrays. Example: i = 1 clicks the view tagged with the
        // completed-sound tag and expects one player created from resSoundCompleted.
        int[] tags = {R.string.tag_sound_started, R.string.tag_sound_completed, R.string.tag_sound_low};
        int[] sounds = {voice.resSoundStarted, voice.resSoundCompleted, voice.resSoundLow};
        for (int i = 0; i < 3; i++) {
            players.clear();
            options.findViewWithTag(app.getString(tags[i])).performClick();
            assertEquals(1, players.size());
            assertEquals(sounds[i], shadowOf(players.get(0)).getSourceResId());
            assertTrue(players.get(0).isPlaying());
        }

        players.clear();
        View activation = options.findViewWithTag(app.getString(R.string.tag_sound_activation));
        assertTrue(activation.isEnabled());
        // Activation plays one sound at once. The selection shows only after idle: the button is
        // then disabled and its text view, tagged with the activation tag plus "_TEXT", reads the
        // selected label.
        activation.performClick();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        idle();
        assertFalse(activation.isEnabled());
        assertEquals(app.getString(R.string.label_selected), ((TextView) activation.findViewWithTag(
                app.getString(R.string.tag_sound_activation) + "_TEXT")).getText().toString());
        assertEquals(voice, SoundManager.getSelectedSoundNotificationItem());
        // The selection is stored under this key by the voice's unique name.
        assertEquals(voice.nameUnique, prefs().getString("PREFS_KEY_SOUND_NOTIFICATION_SELECTED_NAME", null));
        assertEquals(voice.resIcon, drawableRes(fragment.getView(), R.id.selectedSoundImageView));
        // the battery screen's sound tile follows once it shows
        activity.switchToFragment(1, false);
        idle();
        assertEquals(voice.resIcon, drawableRes(page(BatteryFragment.class).getView(), R.id.stateValueSound));
    }

    @Test
    public void togglesSwitchSoundTypesAndAllOffBlocksTheScreen() {
        View root = fragment.getView();
        int[] toggles = {R.id.toggleSoundStarted, R.id.toggleSoundCompleted, R.id.toggleSoundLow};
        SOUND_TYPE[] types = {SOUND_TYPE.CHARGING_STARTED, SOUND_TYPE.CHARGING_COMPLETED, SOUND_TYPE.BATTERY_LOW};
        String[] keys = {"PREFS_KEY_SOUND_NOTIFICATION_STARTED_ON", "PREFS_KEY_SOUND_NOTIFICATION_COMPLETED_ON",
                "PREFS_KEY_SOUND_NOTIFICATION_LOW_ON"};
        // The layer stays GONE while any toggle is on. Example: after taps 0 and 1 the low-battery
        // sound is still on, so only tap 2 makes it VISIBLE.
        View layer = root.findViewById(R.id.disabledLayerContainer);
        for (int i = 0; i < 3; i++) {
            OnOffButton toggle = root.findViewById(toggles[i]);
            // Each toggle starts checked, which shows as drawable level 1; unchecked shows level
            // 0.
            assertTrue(toggle.isChecked());
            assertEquals(1, toggle.getDrawable().getLevel());
            // tap() sends a raw down and up pair rather than performClick, so the toggle's touch
            // handling is what gets tested.
            tap(toggle);
            idle();
            assertFalse(toggle.isChecked());
            assertEquals(0, toggle.getDrawable().getLevel());
            assertFalse(SoundManager.isSoundNotificationTypeOn(types[i]));
            assertFalse(prefs().getBoolean(keys[i], true));
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, layer.getVisibility());
        }
        assertFalse(SoundManager.isSoundNotificationOn());
        // With every sound off, the selected-sound image gets a colour filter; it is cleared again
        // once a sound is back on.
        assertNotNull(((ImageView) root.findViewById(R.id.selectedSoundImageView)).getColorFilter());
        // the layer lies over the grid: a tap on a voice does not reach it
        String category = shownIds().get(1);
        // The touch is dispatched from the page's root, so whatever lies on top at that point
        // receives it; a direct performClick on the item would skip the layer.
        tapThroughScreen(itemView(category, 0));
        assertEquals(View.GONE, optionsRow(category, 0).getVisibility());

        // a disabled toggle ignores taps
        OnOffButton low = root.findViewById(R.id.toggleSoundLow);
        // While disabled, the toggle must stay unchecked after the tap.
        low.setEnabled(false);
        tap(low);
        assertFalse(low.isChecked());
        low.setEnabled(true);
        // Turning one sound back on is enough to switch notifications on and remove the layer.
        tap(low);
        idle();
        assertTrue(SoundManager.isSoundNotificationOn());
        assertTrue(prefs().getBoolean(keys[2], false));
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(null, ((ImageView) root.findViewById(R.id.selectedSoundImageView)).getColorFilter());
        tapThroughScreen(itemView(category, 0));
        assertEquals(View.VISIBLE, optionsRow(category, 0).getVisibility());
    }

    @Test
    public void newVoiceIsRecordedPreviewedSavedAndThenActivated() throws Exception {
        // addMyVoice leaves one my-voice record with no recordings on disk yet.
        VoiceItemRecord voice = addMyVoice();
        View item = itemView("my_voices", 0);
        item.performClick();
        // Only items of my voices show a delete button once opened.
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_delete_btn).getVisibility());
        View options = optionsRow("my_voices", 0);
        View activation = options.findViewWithTag(app.getString(R.string.tag_sound_activation));
        String selectedBefore = SoundManager.getSelectedSoundNotificationItem().nameUnique;

        // With recordings missing, activation and share only show toasts and leave the selection
        // as it was.
        activation.performClick();
        assertEquals(app.getString(R.string.toast_record_all_voices), ShadowToast.getTextOfLatestToast());
        options.findViewWithTag(app.getString(R.string.tag_sound_share)).performClick();
        assertEquals(app.getString(R.string.toast_record_all_voices_share), ShadowToast.getTextOfLatestToast());
        assertEquals(selectedBefore, SoundManager.getSelectedSoundNotificationItem().nameUnique);

        // This button flips the options row between its default container and the record
        // container; it is used again after recording to return.
        View goTo = options.findViewById(R.id.button_record_go_to);
        goTo.performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.optionRowContainerRecord).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.optionRowContainerDefault).getVisibility());

        int[] tags = {R.string.tag_sound_record_started, R.string.tag_sound_record_completed, R.string.tag_sound_record_low};
        String[] paths = {voice.pathSoundStarted, voice.pathSoundCompleted, voice.pathSoundLow};
        int[] recordIcons = {R.id.iconRecordSoundStarted, R.id.iconRecordSoundCompleted, R.id.iconRecordSoundLow};
        TextView counter = options.findViewById(R.id.textCounterRecording);
        // The first take is made differently from the rest. It runs into the time limit, is
        // previewed, then cancelled, and i-- repeats index 0. Every later take is stopped by a
        // second tap and saved, so index 0 is recorded twice and four takes are made in all.
        boolean canceled = false;
        for (int i = 0; i < 3; i++) {
            View record = options.findViewWithTag(app.getString(tags[i]));
            long start = System.currentTimeMillis();
            record.performClick();
            assertEquals(View.VISIBLE, counter.getVisibility());
            // The counter resets to "0:0" and the next sound's record button stays disabled while
            // a take runs.
            assertEquals("0:0", counter.getText().toString());
            assertFalse(options.findViewWithTag(app.getString(tags[(i + 1) % 3])).isEnabled());
            // Sleeps in real time and advances the looper clock by 300 ms, so the counter's
            // updates can run.
            sleepAndIdle(300);
            String count = counter.getText().toString();
            // the counter runs (unless a slow machine already reached the limit)
            assertTrue(count, counter.getVisibility() != View.VISIBLE || (count.matches("[0-4]:[0-9]") && !count.equals("0:0")));
            // A small file is written at the temporary recording path before the take ends, so
            // preview and save find a file there.
            writeFile(SoundManager.MY_VOICE_DEFAULT_TEMP);
            if (!canceled) {
                // the first take runs into the 5 seconds limit
                while (options.findViewById(R.id.btnsRecording).getVisibility() != View.VISIBLE)
                    sleepAndIdle(100);
                assertTrue(System.currentTimeMillis() - start >= 5000);
            } else {
                record.performClick();
            }
            assertEquals(View.GONE, counter.getVisibility());
            assertEquals(View.VISIBLE, options.findViewById(R.id.btnsRecording).getVisibility());
            // After a take, the record button's icon switches to the preview drawable, and the
            // next tap plays the take instead of recording.
            assertEquals(R.drawable.button_record_preview, drawableRes(record, recordIcons[i]));

            // a second tap plays the take
            players.clear();
            record.performClick();
            assertEquals(1, players.size());
            assertTrue(players.get(0).isPlaying());

            if (!canceled) {
                // cancel keeps nothing; record again
                canceled = true;
                // Cancel hides save and cancel and leaves no file at the voice's final path for
                // that sound.
                options.findViewById(R.id.btnCancelRecording).performClick();
                assertEquals(View.GONE, options.findViewById(R.id.btnsRecording).getVisibility());
                assertFalse(new File(paths[i]).exists());
                i--;
                continue;
            }
            // Save puts the take at the voice's final path and enables the next sound's record
            // button again.
            options.findViewById(R.id.btnSaveRecording).performClick();
            assertEquals(View.GONE, options.findViewById(R.id.btnsRecording).getVisibility());
            assertTrue(new File(paths[i]).exists());
            assertTrue(options.findViewWithTag(app.getString(tags[(i + 1) % 3])).isEnabled());
        }
        // All three paths now hold files, so the voice counts as complete.
        assertTrue(SoundManager.allRecordingsExist(voice));

        goTo.performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.optionRowContainerDefault).getVisibility());
        // Activation, refused before the recordings existed, now selects the voice, stores its
        // name and shows the my-voice icon.
        activation.performClick();
        idle();
        assertEquals(voice.nameUnique, SoundManager.getSelectedSoundNotificationItem().nameUnique);
        assertEquals(voice.nameUnique, prefs().getString("PREFS_KEY_SOUND_NOTIFICATION_SELECTED_NAME", null));
        assertEquals(R.drawable.ic_sound_my_voices_my_voice, drawableRes(fragment.getView(), R.id.selectedSoundImageView));
    }

    @Test
    public void deletingAVoiceAsksFirstThenRemovesRowAndFilesAndFallsBackToTheDefault() throws Exception {
        VoiceItemRecord voice = addMyVoice();
        // All three sound files exist on disk, so the test can check that deletion removes each of
        // them.
        for (String path : new String[]{voice.pathSoundStarted, voice.pathSoundCompleted, voice.pathSoundLow})
            writeFile(path);
        // The voice is made the selected one first, so deleting it must move the selection
        // elsewhere.
        SoundManager.changeSoundItem(app, SoundManager.getVoice(categoryIndex("my_voices"), 0));
        idle();

        View item = itemView("my_voices", 0);
        item.performClick();
        item.findViewById(R.id.item_delete_btn).performClick();
        idle();
        // The delete button asks first through a dialog shown in the fragment's child manager
        // under this tag; the negative button keeps the voice.
        DialogFragment ask = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("DIALOG_DELETE_VOICE_ITEM");
        assertTrue(ask instanceof DeleteVoiceItemDialogFragment);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, myVoices().size());

        itemView("my_voices", 0).findViewById(R.id.item_delete_btn).performClick();
        idle();
        ask = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("DIALOG_DELETE_VOICE_ITEM");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the completed sound is the last file deleted
        waitFor(() -> myVoices().isEmpty() && !new File(voice.pathSoundCompleted).exists());
        // Deletion finishes off the main thread, so waitFor polls; the last idle runs any grid
        // update it posted.
        idle();
        assertFalse(new File(voice.pathSoundStarted).exists());
        assertFalse(new File(voice.pathSoundLow).exists());
        BatteryStateDBAdapter db = new BatteryStateDBAdapter(app);
        // The record is gone from the database as well as from SoundManager's list.
        assertEquals(null, db.getVoice(voice.id));
        db.close();
        // only '+' is left
        assertEquals(1, icons(container("my_voices")).size());
        // With its selected voice deleted, the selection and the stored preference both fall back
        // to the default voice named here.
        assertEquals("mollie", SoundManager.getSelectedSoundNotificationItem().nameUnique);
        assertEquals("mollie", prefs().getString("PREFS_KEY_SOUND_NOTIFICATION_SELECTED_NAME", null));
    }

    /** a parent fragment that hears the buttons of a generic dialog */
    public static class DialogParent extends Fragment implements GenericDialogFragment.GenericDialogListener {
        /**
         * Button ids passed to onGenericDialogClicked, in the order they arrive.
         */
        final List<Integer> heard = new ArrayList<>();

        @Override
        public void onGenericDialogClicked(String tag, int buttonId) {
            heard.add(buttonId);
        }
    }

    @Test
    public void genericDialogReportsACancelAndStaysWhenNotCancelable() {
        DialogParent parent = new DialogParent();
        // commitNow attaches the parent at once, so its child fragment manager can show a dialog
        // straight away.
        activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
        // The cancelable dialog closes on back and reports BUTTON_NEGATIVE. The non-cancelable one
        // stays showing and reports nothing, so exactly one id is heard.
        for (boolean cancelable : new boolean[]{true, false}) {
            GenericDialogFragment.showDialog(parent.getChildFragmentManager(), "ask", "Title", "Message",
                    android.R.string.ok, android.R.string.cancel, cancelable);
            idle();
            ShadowDialog.getLatestDialog().onBackPressed();
            idle();
            assertEquals(!cancelable, ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), parent.heard);
    }

    @Test
    public void feedbackIsLoggedWithThanksAndEmptyFeedbackOnlyCloses() {
        View button = fragment.getView().findViewById(R.id.soundFeedbackBtn);
        ShadowLog.clear();
        button.performClick();
        idle();
        // The feedback dialog's custom view is the EditText, read through the shadow dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("More robots");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.toast_feedback), ShadowToast.getTextOfLatestToast());
        // Sent feedback shows one line under this log tag that carries the typed text after
        // "Voices=".
        assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").size());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("Voices=More robots"));

        // Empty feedback must close a fresh dialog without a new toast or log line, so the counts
        // taken here must stay the same.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        idle();
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, empty);
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(empty.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").size());
    }

    // --- helpers ---

    /** taps '+' and waits for the new voice to reach the grid through the database listener */
    private VoiceItemRecord addMyVoice() {
        // Expects no my voice yet. The item is reached as the grandparent of the plus icon, and
        // waitFor covers the database listener updating both SoundManager and the grid.
        assertEquals(0, myVoices().size());
        List<ImageView> icons = icons(container("my_voices"));
        ((View) icons.get(icons.size() - 1).getParent().getParent()).performClick();
        waitFor(() -> myVoices().size() == 1 && icons(container("my_voices")).size() == 2);
        // The new record is the only one in the category, at index 0.
        return (VoiceItemRecord) myVoices().get(0);
    }

    private void assertGridMatchesSoundManager() {
        SoundGrid grid = fragment.getView().findViewById(R.id.soundGrid);
        List<String> ids = shownIds();
        assertEquals(ids.size(), grid.getChildCount());
        // Grid children follow shownIds order, so the i-th child must carry the i-th shown
        // category's title and one icon per voice. My voices has one extra icon for the plus item.
        for (int i = 0; i < ids.size(); i++) {
            VoiceCategory category = SoundManager.getAllVoices().get(categoryIndex(ids.get(i)));
            ViewGroup container = (ViewGroup) grid.getChildAt(i);
            assertEquals(app.getString(category.resName),
                    ((TextView) container.findViewById(R.id.soundPackageTitle)).getText().toString());
            assertEquals(category.voices.size() + (category.id.equals("my_voices") ? 1 : 0), icons(container).size());
        }
    }

    private List<String> shownIds() {
        // Shows the categories the grid is expected to show, in SoundManager order: those with
        // voices, and my voices even when it is empty.
        List<String> ids = new ArrayList<>();
        for (VoiceCategory category : SoundManager.getAllVoices())
            if (!category.voices.isEmpty() || category.id.equals("my_voices"))
                ids.add(category.id);
        return ids;
    }

    private int categoryIndex(String id) {
        List<VoiceCategory> all = SoundManager.getAllVoices();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).id.equals(id))
                return i;
        // An unknown id fails the test instead of returning -1.
        throw new AssertionError(id);
    }

    private List<VoiceItem> myVoices() {
        return SoundManager.getAllVoices().get(categoryIndex("my_voices")).voices;
    }

    private ViewGroup container(String id) {
        SoundGrid grid = fragment.getView().findViewById(R.id.soundGrid);
        // For an id not shown, indexOf gives -1 and getChildAt returns null.
        return (ViewGroup) grid.getChildAt(shownIds().indexOf(id));
    }

    /** header, then each grid row followed by its options row */
    private View itemView(String id, int index) {
        // Each container holds the header at child 0, then item rows of three, each followed by
        // its options row. Example: index 4 is in row 1, so child 1 + 2 * 1 = 3, column 4 % 3 = 1.
        return ((ViewGroup) container(id).getChildAt(1 + 2 * (index / 3))).getChildAt(index % 3);
    }

    private View optionsRow(String id, int index) {
        // Same layout, one child further on. Example: index 4 gives child 4, the options row under
        // items 3 to 5.
        return container(id).getChildAt(2 + 2 * (index / 3));
    }

    /** the icons of the grid items that show something (fillers have none) */
    private static List<ImageView> icons(View view) {
        // Walks the tree depth first, so icons come in layout order. Filler items are skipped
        // because their image views have no drawable.
        List<ImageView> icons = new ArrayList<>();
        if (view.getId() == R.id.item_icon && ((ImageView) view).getDrawable() != null)
            icons.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                icons.addAll(icons(((ViewGroup) view).getChildAt(i)));
        return icons;
    }

    private static int[] packageTexts(String id) {
        switch (id) {
            case "characters": return new int[]{R.string.name_sound_package_characters, R.string.dialog_characters_message, R.string.dialog_characters_artist_list};
            case "cartoon": return new int[]{R.string.name_sound_package_cartoon, R.string.dialog_cartoon_message, R.string.dialog_cartoon_artist_list};
            case "celebrity": return new int[]{R.string.name_sound_package_celebrity, R.string.dialog_celebrity_message, R.string.dialog_celebrity_artist_list};
            case "pokmon": return new int[]{R.string.name_sound_package_pokmon, R.string.dialog_pokemon_message, R.string.dialog_pokemon_artist_list};
            case "transformer": return new int[]{R.string.name_sound_package_transformer, R.string.dialog_transformer_message, R.string.dialog_transformer_artist_list};
            case "s4bb": return new int[]{R.string.name_sound_package_s4bb, R.string.dialog_s4bb_message, R.string.dialog_s4bb_artist_list};
            // Any id not listed, my voices included, gets the my-voice dialog texts.
            default: return new int[]{R.string.name_sound_my_voices_my_voice, R.string.name_sound_my_voices_dialog_message, R.string.name_sound_my_voices_dialog_artist_list};
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // Returns the first fragment of the given type in the activity's manager; none fails the
        // test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        throw new AssertionError(type.getName());
    }

    private static int drawableRes(View root, int id) {
        // Reads the resource id the view's drawable was created from, through its shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** a tap on the screen where the view is, dispatched from the page's root */
    private void tapThroughScreen(View target) {
        View root = fragment.getView();
        int[] rootAt = new int[2];
        int[] targetAt = new int[2];
        root.getLocationInWindow(rootAt);
        target.getLocationInWindow(targetAt);
        // The point is the target's centre in the root's own coordinates. Example: root at (0,
        // 100) and a 100 by 60 target at (200, 400) give x = 250, y = 330.
        float x = targetAt[0] - rootAt[0] + target.getWidth() / 2f;
        float y = targetAt[1] - rootAt[1] + target.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tap(View v) {
        // Both events hit point (1, 1) of the view's own area at time 0. There is no idle here, so
        // callers idle when the tap posts work.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void writeFile(String path) throws Exception {
        File file = new File(path);
        // Creates any missing parent folders and writes three bytes, replacing any file already at
        // the path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    private static void sleepAndIdle(long millis) {
        try {
            // The real sleep lets other threads and wall-clock checks move on. The looper is then
            // moved forward by the same span, so delayed tasks due in it run.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper while waiting for work of the program's own threads */
    private static void waitFor(BooleanSupplier condition) {
        // A 30 second deadline measured with nanoTime. The condition is checked before the first
        // idle, so one that already holds returns at once, and a timeout fails the test.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.nanoTime() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

}
