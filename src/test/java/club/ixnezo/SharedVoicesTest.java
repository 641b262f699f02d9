/*
 * Robolectric tests of shared voices against a LocalServer that keeps its files in a temporary
 * folder: searching, downloading, sharing through ShareVoiceDialogActivity, and deleting on the
 * server before deleting locally. setUp starts the server on a free port and stores its address in
 * the preferences, mounts external storage, collects every MediaPlayer, sends a charging battery,
 * waits for SoundManager, then starts the main activity on its sound fragment. Another user's
 * uploads and the checks against the server go through a separate OkHttpClient, while the app's
 * own work runs in its activities and RemoteTaskService. Because that work runs on other threads,
 * waitFor keeps turning the main looper until a condition holds. Each controller started here is
 * kept, newest first, and torn down before the server stops.
 */
package club.ixnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import club.ixnezo.fragments.NotificationFragment;
import club.ixnezo.interfaces.RemoteTaskListener;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.utils.RemoteTaskService;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundManager.VoiceCategory;
import club.ixnezo.utils.SoundManager.VoiceItemRecord;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Shared voices (search, download, share, remote delete) against the local voice server. */
@RunWith(RobolectricTestRunner.class)
public class SharedVoicesTest {

    /**
     * Distinct file contents for the three sounds, so every download and upload can be compared
     * byte for byte.
     */
    private static final byte[] STARTED = {1, 1}, COMPLETED = {2, 2}, LOW = {3, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sends requests straight to the server, apart from the app.
     */
    private final OkHttpClient otherUser = new OkHttpClient();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Newest first, so tearDown destroys activities in the reverse order of their start.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;
    private LocalServer server;
    private String address;
    private IxneZoActivity main;
    private NotificationFragment sounds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer(folder.newFolder("server"), new File(LocalServer.DEFAULT_VERSION_FILE));
        // Port 0 takes any free port. The returned base address prefixes every request, and its
        // length is cut from full voice URLs to get their paths.
        address = server.start(0);
        // commit writes at once, before any app code reads the server address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFS_KEY_SERVER_ADDRESS", address).commit();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // 312 and 4123 are the temperature in tenths of a degree and the voltage in
        // BatteryManager's units.
        new Host().sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 4123,
                BatteryManager.BATTERY_HEALTH_GOOD);
        // The activity is only built once SoundManager is initialized and has a selected sound.
        waitFor(() -> SoundManager.isInitialized() && SoundManager.getSelectedSoundNotificationItem() != null);
        main = start(IxneZoActivity.class, null);
        // Fragment 0 is the sound screen; after idle, sounds holds the NotificationFragment, or
        // stays null if none was added.
        main.switchToFragment(0, false);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof NotificationFragment)
                sounds = (NotificationFragment) f;
        // Drops intents from setup, so each test's getNextStartedActivity sees only what it
        // caused.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers)
            c.pause().stop().destroy();
        // Stopped after the activities, so no activity is still using it when it goes away.
        server.stop();
    }

    @Test
    public void searchFromTheSoundScreenListsMatchingVoicesThatPlayFromTheServer() throws Exception {
        // Two voices, of which only one matches "bob".
        shareAsOtherUser("Robot Bob", "de");
        shareAsOtherUser("Alice", "en");

        ((EditText) sounds.getView().findViewById(R.id.input_search_voices)).setText("B");
        sounds.getView().findViewById(R.id.btn_search_voices).performClick();
        // The sound screen's search button starts SearchVoicesActivity; start builds it from that
        // intent.
        SearchVoicesActivity search = start(SearchVoicesActivity.class, shadowOf(app).getNextStartedActivity());
        View spinner = search.findViewById(R.id.progress_bar);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // one character: nothing happens
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) search.findViewById(R.id.input_search_voices)).setText(" bob ");
        search.findViewById(R.id.btn_search_voices).performClick();
        // While a search is running, the spinner shows and the button is disabled.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(search.findViewById(R.id.btn_search_voices).isEnabled());
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The padded search term still finds only "Robot Bob", not "Alice".
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The same voice from the server's own API, to compare the fields and URLs the row uses.
        JSONObject voice = new JSONObject(get("/api/voices?q=bob").body().string()).getJSONArray("voices").getJSONObject(0);
        assertEquals("Robot Bob", text(row, R.id.voice_name));
        // The language code "de" from the upload is shown as its name.
        assertEquals("German", text(row, R.id.voice_language));
        // uploaded_at is epoch seconds shown in UTC; 0, for example, would read "1970-01-01
        // 00:00:00".
        assertEquals(LocalDateTime.ofEpochSecond(voice.getLong("uploaded_at"), 0, ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), text(row, R.id.voice_date));

        int[] buttons = {R.id.btnSoundStarted, R.id.btnSoundCompleted, R.id.btnSoundLow};
        String[] urls = {voice.getString("url_started"), voice.getString("url_completed"), voice.getString("url_low")};
        byte[][] sounds = {STARTED, COMPLETED, LOW};
        for (int i = 0; i < 3; i++) {
            // Cleared for each button, so players.get(0) is the player that press created.
            players.clear();
            row.findViewById(buttons[i]).performClick();
            waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
            // Each button streams straight from the server URL instead of a local file.
            assertEquals(DataSource.toDataSource(urls[i]), shadowOf(players.get(0)).getDataSource());
            // The bytes at that URL are the ones uploaded for that sound.
            assertArrayEquals(sounds[i], get(urls[i].substring(address.length())).body().bytes());
        }

        // no match: the empty view
        ((EditText) search.findViewById(R.id.input_search_voices)).setText("zzz");
        // The RecyclerView and the empty view swap visibility for a search with no match.
        search.findViewById(R.id.btn_search_voices).performClick();
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void downloadSavesTheVoiceIntoDownloadedVoicesAndTheGridShowsIt() throws Exception {
        String uid = shareAsOtherUser("Robot Bob", "en");
        SearchVoicesActivity search = openSearch("robot");
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // The select button downloads the voice.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSoundSelect).performClick();
        // Dexter asks through its own activity
        start(DexterActivity.class, shadowOf(app).getNextStartedActivity());
        idle();
        // The toast appears once the permission activity has run.
        assertEquals(app.getString(R.string.toast_downloading_voice), ShadowToast.getTextOfLatestToast());

        // the grid is rebuilt by the service's main-thread report, which follows the database write
        waitFor(() -> labels(sounds.getView()).contains("Robot Bob"));
        // The downloaded voice is the first in the "downloaded_voices" category, keyed by the
        // server's uid.
        VoiceItemRecord voice = (VoiceItemRecord) voices("downloaded_voices").get(0);
        assertEquals(uid, voice.uid);
        assertEquals("Robot Bob", voice.name);
        assertArrayEquals(STARTED, Files.readAllBytes(new File(voice.pathSoundStarted).toPath()));
        assertArrayEquals(COMPLETED, Files.readAllBytes(new File(voice.pathSoundCompleted).toPath()));
        assertArrayEquals(LOW, Files.readAllBytes(new File(voice.pathSoundLow).toPath()));
        // The three files land directly in App.VOICES_FOLDER_PATH.
        assertEquals(new File(App.VOICES_FOLDER_PATH), new File(voice.pathSoundLow).getParentFile());
    }

    @Test
    public void shareNeedsNameAndPublicShowsServerErrorsThenUploadsAndOpensSharing() throws Exception {
        // Takes the name "Robo" on the server, so the first share below is refused.
        shareAsOtherUser("Robo", "en");
        VoiceItemRecord voice = recordedMyVoice();
        // Clicking the voice shows the options row, the third child of the section, where the
        // share button is found by its tag.
        itemOfMyVoices().performClick();
        myVoicesContainer().getChildAt(2).findViewWithTag(app.getString(R.string.tag_sound_share)).performClick();
        ShareVoiceDialogActivity share = start(ShareVoiceDialogActivity.class, shadowOf(app).getNextStartedActivity());

        EditText name = share.findViewById(R.id.input_voice_name);
        CheckBox isPublic = share.findViewById(R.id.checkbox_public);
        View button = share.findViewById(R.id.btn_share);
        assertEquals("", name.getText().toString());
        // The button is enabled only with a name that is not blank and the public box checked:
        // empty, blank with public, and "Robo" without public all leave it disabled.
        assertFalse(button.isEnabled());
        name.setText("  ");
        isPublic.setChecked(true);
        assertFalse(button.isEnabled());
        name.setText("Robo");
        assertTrue(button.isEnabled());
        isPublic.setChecked(false);
        assertFalse(button.isEnabled());
        isPublic.setChecked(true);

        // the name is taken: the server's message, and the user may try again
        button.performClick();
        // During the upload the loading container replaces the button.
        assertEquals(View.VISIBLE, share.findViewById(R.id.loading_container).getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, share.findViewById(R.id.container_error).getVisibility());
        String error = text(share.getWindow().getDecorView(), R.id.label_error);
        // The label carries the server's message; the first argument makes a failure print it.
        assertTrue(error, error.contains("\"Robo\" already exists"));
        assertFalse(share.isFinishing());
        // the failed upload closed its database
        for (Throwable open : ShadowCloseGuard.getErrors())
            for (StackTraceElement frame : open.getStackTrace())
                assertFalse(frame.toString(), frame.getClassName().startsWith(RemoteTaskService.class.getName()));

        // A free name on the same dialog succeeds, and the dialog then finishes.
        name.setText("Robo Two");
        button.performClick();
        waitFor(share::isFinishing);
        VoiceItemRecord stored = myVoice();
        assertEquals("Robo Two", stored.name);
        // The new name is stored both locally and on the server, under the uid the upload
        // returned.
        assertEquals("Robo Two", new JSONObject(get("/api/voices/" + stored.uid).body().string()).getString("name"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser that wraps an ACTION_SEND carrying a link to the voice.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(address + "/api/voices/" + stored.uid));
        // The upload updates the existing record instead of adding another one.
        assertEquals(voice.id, stored.id);
    }

    @Test
    public void deletingASharedMyVoiceDeletesItOnTheServerThenLocally() throws Exception {
        VoiceItemRecord voice = recordedMyVoice();
        // The server copy comes from a direct upload; the local record is tied to its uid through
        // the database adapter instead of a share.
        String uid = shareAsOtherUser("Mine", "en");
        BatteryStateDBAdapter db = new BatteryStateDBAdapter(app);
        db.updateVoice(voice.id, uid, "Mine", true);
        db.close();
        // Waits until SoundManager's copy of the record has the uid, then idles once more so the
        // grid catches up.
        waitFor(() -> myVoice().uid != null);
        idle();

        View item = itemOfMyVoices();
        item.performClick();
        item.findViewById(R.id.item_delete_btn).performClick();
        idle();
        // The confirmation is a DialogFragment in the sound fragment's child manager, found by its
        // tag.
        DialogFragment ask = (DialogFragment) sounds.getChildFragmentManager().findFragmentByTag("DIALOG_DELETE_VOICE_ITEM");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the completed sound is the last file deleted
        waitFor(() -> myVoices().isEmpty() && !new File(voice.pathSoundCompleted).exists());
        // After the delete, the server no longer knows the uid.
        assertEquals(404, get("/api/voices/" + uid).code());
        assertFalse(new File(voice.pathSoundStarted).exists());
        assertFalse(new File(voice.pathSoundLow).exists());
    }

    @Test
    public void aVoiceTheServerCannotDeleteStaysAndAFailedUploadSaysSo() throws Exception {
        VoiceItemRecord voice = recordedMyVoice();
        String uid = shareAsOtherUser("Mine", "en");
        BatteryStateDBAdapter db = new BatteryStateDBAdapter(app);
        db.updateVoice(voice.id, uid, "Mine", true);
        db.close();
        // With the server down, both the delete and the upload below fail.
        server.stop();

        // A fixed sleep is used because the expected result is that nothing changes, so there is
        // no condition to wait for.
        RemoteTaskService.deleteVoice(app, voice.id);
        Thread.sleep(500);
        idle();
        assertEquals(1, myVoices().size());
        // The record and its files stay when the server delete fails.
        assertTrue(new File(voice.pathSoundLow).exists());

        Intent intent = new Intent(app, ShareVoiceDialogActivity.class)
                .putExtra(ShareVoiceDialogActivity.EXTRA_VOICE_ID, voice.id)
                .putExtra(ShareVoiceDialogActivity.EXTRA_VOICE_NAME, "Mine")
                .putExtra(ShareVoiceDialogActivity.EXTRA_VOICE_UID, uid);
        ShareVoiceDialogActivity share = start(ShareVoiceDialogActivity.class, intent);
        // A dialog opened with a uid starts with the public box checked.
        assertTrue(((CheckBox) share.findViewById(R.id.checkbox_public)).isChecked());
        share.findViewById(R.id.btn_share).performClick();
        // Marked as uploading as soon as the click returns.
        assertTrue(RemoteTaskService.isVoiceUploading(voice.id));
        waitFor(() -> !RemoteTaskService.isVoiceUploading(voice.id));
        // A failed connection shows the generic server error, not a server message.
        assertEquals(app.getString(R.string.error_voice_server), text(share.getWindow().getDecorView(), R.id.label_error));
        // The record keeps its old uid.
        assertEquals(uid, myVoice().uid);
        // Restarted so the server is running again when tearDown stops it.
        server.start(0);
    }

    @Test
    public void aSearchThatEndsWhileTheScreenIsStoppedShowsOnReturn() throws Exception {
        shareAsOtherUser("Robot Bob", "en");
        // A one-element array, so the anonymous listener can set a value the lambda below reads.
        boolean[] heard = {false};
        RemoteTaskListener witness = new RemoteTaskListener() {
            public void onVoiceUploadFinished(long id, String uid, boolean ok, String info) {}
            public void onVoiceDownloadFinished(String uid, Long id, String path, boolean ok, String info) {}
            public void onVoiceSearchResult(boolean ok, List<SoundManager.VoiceItemRemote> found) { heard[0] = true; }
        };
        // The witness shows that the service has reported a result, whether or not the stopped
        // activity applied it.
        RemoteTaskService.addListener(witness);
        ActivityController<SearchVoicesActivity> c = Robolectric.buildActivity(SearchVoicesActivity.class,
                new Intent(app, SearchVoicesActivity.class).putExtra(SearchVoicesActivity.EXTRA_SEARCH_TERM, "robot")).setup();
        controllers.add(0, c);
        // Stopped right after setup, while its search for "robot" may still be running.
        c.pause().stop();
        waitFor(() -> heard[0]);
        // Removed here so it does not stay registered with RemoteTaskService after this test.
        RemoteTaskService.removeListener(witness);
        // The result that arrived while stopped is shown on return: spinner hidden, button
        // enabled, one row.
        c.restart().resume();
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.progress_bar).getVisibility());
        assertTrue(c.get().findViewById(R.id.btn_search_voices).isEnabled());
        assertEquals(1, ((RecyclerView) c.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void anUploadThatEndsWhileTheDialogIsStoppedOpensSharing() throws Exception {
        VoiceItemRecord voice = recordedMyVoice();
        ActivityController<ShareVoiceDialogActivity> c = Robolectric.buildActivity(ShareVoiceDialogActivity.class,
                new Intent(app, ShareVoiceDialogActivity.class).putExtra(ShareVoiceDialogActivity.EXTRA_VOICE_ID, voice.id)
                        .putExtra(ShareVoiceDialogActivity.EXTRA_VOICE_NAME, "Mine")).setup();
        controllers.add(0, c);
        ((CheckBox) c.get().findViewById(R.id.checkbox_public)).setChecked(true);
        // The upload starts with the name "Mine" from the extra and the public box checked.
        c.get().findViewById(R.id.btn_share).performClick();
        c.pause().stop();
        // Only the service's uploading flag is waited on, since the stopped dialog may not react
        // at once.
        waitFor(() -> !RemoteTaskService.isVoiceUploading(voice.id));
        c.restart().resume();
        // On return the dialog finishes and opens the share chooser it held back.
        assertTrue(c.get().isFinishing());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    // --- helpers ---

    /** another user's voice on the server; returns its uid */
    private String shareAsOtherUser(String name, String language) throws Exception {
        // A multipart form with name, language and three AAC file parts, one per sound.
        MediaType aac = MediaType.get("audio/aac");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name).addFormDataPart("language", language)
                .addFormDataPart("started", "s.aac", RequestBody.create(STARTED, aac))
                .addFormDataPart("completed", "c.aac", RequestBody.create(COMPLETED, aac))
                .addFormDataPart("low", "l.aac", RequestBody.create(LOW, aac)).build();
        // try-with-resources closes the response once the uid is read from its JSON.
        try (Response response = otherUser.newCall(new Request.Builder().url(address + "/api/voices").post(body).build()).execute()) {
            return new JSONObject(response.body().string()).getString("uid");
        }
    }

    private Response get(String path) throws Exception {
        // Returns the response as it is; callers read its code or its body.
        return otherUser.newCall(new Request.Builder().url(address + path).build()).execute();
    }

    private SearchVoicesActivity openSearch(String term) {
        // The search term goes in as an extra, so the search starts on creation; this returns once
        // the spinner is no longer visible.
        SearchVoicesActivity search = start(SearchVoicesActivity.class,
                new Intent(app, SearchVoicesActivity.class).putExtra(SearchVoicesActivity.EXTRA_SEARCH_TERM, term));
        waitFor(() -> search.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return search;
    }

    /** a new "my voice" through '+', with its three sounds recorded */
    private VoiceItemRecord recordedMyVoice() throws Exception {
        // Child 1 of the section is its first grid row; child 0 of that row is '+' while no voice
        // exists.
        ViewGroup row = (ViewGroup) myVoicesContainer().getChildAt(1);
        row.getChildAt(0).performClick();
        // the grid shows the voice, then '+' in place of an empty item, once the database listener's report has run
        waitFor(() -> myVoices().size() == 1 && ((ImageView) ((ViewGroup) myVoicesContainer().getChildAt(1))
                .getChildAt(1).findViewById(R.id.item_icon)).getDrawable() != null);
        VoiceItemRecord voice = myVoice();
        // Parent folders are created and each of the three paths gets the STARTED bytes, so the
        // voice's files exist on disk.
        for (String path : new String[]{voice.pathSoundStarted, voice.pathSoundCompleted, voice.pathSoundLow}) {
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), STARTED);
        }
        return voice;
    }

    private VoiceItemRecord myVoice() {
        // Fails if my voices is empty.
        return (VoiceItemRecord) myVoices().get(0);
    }

    private List<SoundManager.VoiceItem> myVoices() {
        return voices("my_voices");
    }

    /**
     * Matches the category by id; an unknown id throws an AssertionError naming it.
     */
    private static List<SoundManager.VoiceItem> voices(String categoryId) {
        for (VoiceCategory c : SoundManager.getAllVoices())
            if (c.id.equals(categoryId))
                return c.voices;
        throw new AssertionError(categoryId);
    }

    /** my voices is the first package of the grid: header, grid rows, options rows */
    private ViewGroup myVoicesContainer() {
        // Child 0 of the sound grid.
        return (ViewGroup) ((ViewGroup) sounds.getView().findViewById(R.id.soundGrid)).getChildAt(0);
    }

    private View itemOfMyVoices() {
        // Once a voice exists, it is child 0 of the first grid row.
        return ((ViewGroup) myVoicesContainer().getChildAt(1)).getChildAt(0);
    }

    /**
     * A depth-first walk that collects the text of every view with id item_label, in layout order.
     */
    private static List<String> labels(View view) {
        List<String> labels = new ArrayList<>();
        if (view.getId() == R.id.item_label)
            labels.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                labels.addAll(labels(((ViewGroup) view).getChildAt(i)));
        return labels;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Put at the front so tearDown handles the newest activity first.
        controllers.add(0, controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper while the program's own threads work, at most 10 s */
    private static void waitFor(BooleanSupplier condition) {
        // Each round runs the main looper's queued tasks and then sleeps 10 ms, so other threads
        // can post results; after 10 s it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

}
