/*
 * Manages the app's notification voices. On init it reads the on/off flags from preferences, then
 * on a background thread parses the bundled sounds XML, syncs preset and migrated voices into the
 * database, builds the cached category list and resolves the selected voice. Every playback path
 * ends in one private playSound, which keeps a single current MediaPlayer, takes transient audio
 * focus and can raise the music volume to a configured minimum. Recording writes to one shared
 * temp file and is capped by a 100 ms polling task; saveRecording then moves the file onto the
 * item's path. All state lives in static fields, and changes reach weakly held listeners through
 * posts on a shared Handler.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import club.ixnezo.App;
import club.ixnezo.R;
import club.ixnezo.state.BatteryStateDBAdapter;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

public class SoundManager {

    /**
     * Resource type names passed to Resources.getIdentifier when voice sounds, icons and display
     * names are looked up by generated name.
     */
    private static final String ASSET_TYPE_RAW = "raw";
    private static final String ASSET_TYPE_DRAWABLE = "drawable";
    private static final String ASSET_TYPE_STRING = "string";

    /**
     * Separates voices bundled as raw resources (RES) from user recordings stored as files
     * (RECORD); playSound picks its data source by this value.
     */
    public enum SOUND_FORMAT {
        RES,
        RECORD
    }

    /**
     * Category id under which user recordings are stored; getDrawableNameBySoundItem also maps it
     * to the default icon.
     */
    public static final String VOICE_CATEGORY_ID_MY_VOICES = "my_voices";
    public static final String VOICE_CATEGORY_ID_DOWNLOADED_VOICES = "downloaded_voices";
    /**
     * Prefix for generated recording names; addEmptyVoiceRecordItem appends an underscore and the
     * current time in milliseconds.
     */
    public static final String VOICE_PREFIX_MY_VOICE = "my_voice";
    public static final String VOICE_PREFIX_DOWNLOADED_VOICE = "downloaded_voice";
    public static final int VOICE_ICON_DEFAULT_RESOURCE = R.drawable.ic_sound_my_voices_my_voice;
    public static final int VOICE_RECORD_NAME_DEFAULT_RESOURCE = R.string.name_sound_my_voices_my_voice;
    /**
     * Every recording goes to this one temp file. saveRecording renames it onto the target path,
     * so only one unsaved recording can exist at a time.
     */
    public static final String MY_VOICE_DEFAULT_TEMP = App.VOICES_FOLDER_PATH + "/sound_tmp_my_voice_default.aac";

    /**
     * Created when the class loads, so it posts to the looper of the thread that first touched
     * this class; all listener callbacks run there.
     */
    public static final Handler handler = new Handler();

    private static final String TAG = "SoundManager";

    //listeners stuff
    private static List<WeakReference<SoundNotificationChangeListener>> listeners = new ArrayList<>();

    //audio manager
    private static AudioManager audioManager;

    //shared prefs stuff
    private static boolean isSoundNotificationOn = false;

    /**
     * The three per-event flags are persisted. The master isSoundNotificationOn is derived from
     * them on load and is only held in memory.
     */
    private static boolean isSoundNotificationStartedOn = false;

    private static boolean isSoundNotificationCompletedOn = false;

    private static boolean isSoundNotificationLowOn = false;

    //recording stuff
    private static boolean isRecording = false;
    /**
     * Type and target item of the current recording. saveRecording reads both to pick the
     * destination path, so it must follow startRecording.
     */
    private static SOUND_TYPE recordingType;
    private static VoiceItemRecord recordingItem;
    /**
     * Wall-clock start of the current recording; the polling task uses it to report progress and
     * to enforce the length cap.
     */
    private static long startTime;
    /**
     * Handler and task that drive the 100 ms progress ticks. Both are nulled when the cap is hit
     * or stopRecording runs, which ends the reposting.
     */
    private static Handler maxRecordingHandler;
    private static Runnable maxRecordingTask;
    /**
     * Set in startRecording; released and nulled in stopRecording or when prepare fails.
     */
    private static MediaRecorder recorder;

    //listeners
    private static SoundManager.AudioRecordingListener recordingListener;

    //data
    private static VoiceItem selectedVoiceItem;
    /**
     * Cached categories built by loadAllVoices. The field is null until init's background thread
     * has assigned it, which is what isInitialized checks.
     */
    private static List<VoiceCategory> voiceCategories;

    /**
     * The player most recently handed to playSound. It is stopped and released before being
     * replaced, so only one voice sounds at a time.
     */
    private static MediaPlayer player;

    /**
     * Must run before any playback, because it sets audioManager, which playSound dereferences.
     * The flags load synchronously, but the voices load on a new thread, so getAllVoices and
     * getSelectedSoundNotificationItem may return null until listeners receive
     * onVoicesInitialized.
     */
    public static void init(final Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        loadSoundSettings(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order matters. The selection lookup walks voiceCategories, which initVoices
                // assigns, and listeners are told only after both steps are done.
                initVoices(context);
                setSelectedSoundNotificationItem(context);
                onVoicesInitialized();
            }

        }).start();
    }

    /**
     * Each per-event flag defaults to true when it has never been saved. On a fresh install all
     * three notifications start on, and so does the master flag.
     */
    private static void loadSoundSettings(final Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        isSoundNotificationStartedOn = sharedPrefs.getBoolean("PREFS_KEY_SOUND_NOTIFICATION_STARTED_ON", true);
        isSoundNotificationCompletedOn = sharedPrefs.getBoolean("PREFS_KEY_SOUND_NOTIFICATION_COMPLETED_ON", true);
        isSoundNotificationLowOn = sharedPrefs.getBoolean("PREFS_KEY_SOUND_NOTIFICATION_LOW_ON", true);
        isSoundNotificationOn = isSoundNotificationOn();
    }

    /**
     * The XML is parsed first so that its version and categories drive both the optional database
     * update and the final merge. The adapter opened here is closed after loading.
     */
    private static void initVoices(final Context context) {
        final List<VoiceCategory> xmlVoiceList = new ArrayList<>();
        final int xmlVoicesVersion = parseSoundsXml(context, xmlVoiceList);

        BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);

        //update pre-defined voices in db (if needed)
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: with a stored version of 0 and an XML version of 3, the update runs and 3 is
        // stored. If parsing failed, the XML version is -1, so 0 < -1 is false and the database is
        // left untouched.
        final int prefDbVoicesVersion = sharedPrefs.getInt("PREFS_KEY_SOUNDS_VERSION", 0);

        if (prefDbVoicesVersion < xmlVoicesVersion) {
            //sounds package version has been updated - update db version as well
            dbAdapter.updatePresetVoices(xmlVoiceList);

            // The migration from the old preference string runs at most once, because its flag is
            // set to true in the same commit as the new version.
            boolean isMigrationToDbVoicesDone = sharedPrefs.getBoolean("PREFS_KEY_MIGRATE_TO_DB_VOICES", false);

            if (!isMigrationToDbVoicesDone) {
                // The old list holds names joined by "-@-". Each name becomes a my-voices record
                // whose three sound paths follow the sound_<event>_<name>.aac pattern in the
                // voices folder.
                List<String> myVoicesFilePartNames = new ArrayList<>(Arrays.asList(
                        sharedPrefs.getString("PREFS_KEY_SOUND_MY_VOICES_FILE_PART_NAMES", "").split("-@-")));

                //migrate all my voices from old shared pref solution to the new db solution
                for (String voiceItemSoundName : myVoicesFilePartNames) {

                    if (!Util.isNullOrEmpty(voiceItemSoundName)
                            || new File(App.VOICES_FOLDER_PATH + "/sound_started_" + voiceItemSoundName + ".aac").exists()
                            || new File(App.VOICES_FOLDER_PATH + "/sound_completed_" + voiceItemSoundName + ".aac").exists()
                            || new File(App.VOICES_FOLDER_PATH + "/sound_low_" + voiceItemSoundName + ".aac").exists()) {
                        VoiceItemRecord voiceItemRecord = new SoundManager.VoiceItemRecord(
                                0,
                                VOICE_CATEGORY_ID_MY_VOICES,
                                voiceItemSoundName, null, null, null,
                                App.VOICES_FOLDER_PATH + "/sound_started_" + voiceItemSoundName + ".aac",
                                App.VOICES_FOLDER_PATH + "/sound_completed_" + voiceItemSoundName + ".aac",
                                App.VOICES_FOLDER_PATH + "/sound_low_" + voiceItemSoundName + ".aac"
                        );
                        dbAdapter.addVoice(voiceItemRecord, BatteryStateDBAdapter.VOICE_TYPE.MY_VOICE);
                    }
                }
            }
            // commit writes synchronously on init's background thread, before the voices are
            // loaded from the database.
            sharedPrefs.edit()
                    .putInt("PREFS_KEY_SOUNDS_VERSION", xmlVoicesVersion)
                    .putBoolean("PREFS_KEY_MIGRATE_TO_DB_VOICES", true)
                    .commit();
        }

        //get user's voice sounds from the db
        loadAllVoices(context, dbAdapter, xmlVoiceList);
        dbAdapter.close();
    }

    /**
     * Streams the raw sounds resource with a pull parser. A sounds tag sets the version, each
     * package tag starts a new category that is appended to the list, and each item tag adds a
     * resource voice to the most recent package. Returns -1 when no version was read. Any other
     * exception stops parsing but keeps the categories added so far.
     */
    private static int parseSoundsXml(final Context context, List<VoiceCategory> voiceCategories) {
        int xmlVoicesVersion = -1;
        VoiceCategory currentVoiceCategory = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.sounds);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("sounds")) {
                        try {
                            // Integer.valueOf throws NumberFormatException for a missing or
                            // non-numeric attribute; it is logged and the version stays -1.
                            xmlVoicesVersion = Integer.valueOf(parser.getAttributeValue(null, "version"));
                        } catch (NumberFormatException nfe) {
                            Timber.i("Error parsing a sounds xmlVoicesVersion from xml: " + nfe.toString());
                        }
                    } else if (parser.getName().equalsIgnoreCase("package")) {
                        try {
                            final String id = parser.getAttributeValue(null, "name");
                            // The category's name string is looked up as name_sound_package_<id>;
                            // getIdentifier returns 0 when no such string exists.
                            currentVoiceCategory = new VoiceCategory(
                                    id,
                                    getCategoryNameResource(context, id),
                                    Float.parseFloat(parser.getAttributeValue(null, "price")),
                                    new ArrayList<SoundManager.VoiceItem>()
                            );
                            voiceCategories.add(currentVoiceCategory);
                        } catch (NumberFormatException nfe) {
                            Timber.i("Error parsing a sound package from xml: " + nfe.toString());
                        }
                    } else if (parser.getName().equalsIgnoreCase("item")) {
                        try {
                            String soundName = parser.getAttributeValue(null, "name");
                            // Resource ids come from generated names. Example: an item named "x"
                            // in category "abc" looks up raw sound_started_abc_x,
                            // sound_completed_abc_x and sound_low_abc_x, and any that is missing
                            // resolves to 0. Each item is built with id 0.
                            VoiceItemRes voiceItemRes = new VoiceItemRes(
                                    0,
                                    currentVoiceCategory.id,
                                    soundName,
                                    getVoiceNameResource(context, currentVoiceCategory.id, soundName),
                                    getVoiceIconResource(context, currentVoiceCategory.id, soundName),
                                    getVoiceResource(context, currentVoiceCategory.id, soundName, SoundManager.SOUND_TYPE.CHARGING_STARTED),
                                    getVoiceResource(context, currentVoiceCategory.id, soundName, SoundManager.SOUND_TYPE.CHARGING_COMPLETED),
                                    getVoiceResource(context, currentVoiceCategory.id, soundName, SoundManager.SOUND_TYPE.BATTERY_LOW)
                            );
                            currentVoiceCategory.voices.add(voiceItemRes);
                        } catch (NumberFormatException nfe) {
                            Timber.i("Error parsing a sound item from xml: " + nfe.toString());
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Timber.e(e, "Error parsing sounds from xml: " + e.toString());
        }
        return xmlVoicesVersion;
    }

    /**
     * Keeps the XML categories' order, ids, names and prices, but replaces each category's voices
     * with the database list stored under the same id. A category with no database entry gets an
     * empty list through copyWith. A database category with no XML entry is dropped.
     */
    private static void loadAllVoices(final Context context, BatteryStateDBAdapter dbAdapter, final List<VoiceCategory> xmlVoiceList) {
        Map<String, List<VoiceItem>> voicesByCategoryId = dbAdapter.getVoices();
        Timber.d("voicesByCategoryId " + voicesByCategoryId.size() + ", " + voicesByCategoryId.toString());

        //merge db data with xml data
        List<VoiceCategory> newVoiceCategories = new ArrayList<>(voicesByCategoryId.size());
        for (VoiceCategory xmlVoiceCategory : xmlVoiceList) {
            VoiceCategory newVoiceCategory = xmlVoiceCategory.copyWith(
                    voicesByCategoryId.get(xmlVoiceCategory.id)
            );
            newVoiceCategories.add(newVoiceCategory);
        }

        // The finished list replaces the field in one assignment instead of being filled in place.
        voiceCategories = newVoiceCategories;
    }

    /**
     * Returns the icon drawable name for a pack and item. Example: pack "abc" with item "x" gives
     * "ic_sound_abc_x". Null arguments or the my-voices category give the default icon name. Five
     * named packs also get the default until the key_app_starts preference reaches 10.
     */
    private static String getDrawableNameBySoundItem(String soundPackName, String soundItemName, Context context) {

        if ((soundPackName == null) || (soundItemName == null) || VOICE_CATEGORY_ID_MY_VOICES.equalsIgnoreCase(soundPackName)) {
            return "ic_sound_my_voices_my_voice";
        }

        Timber.d("category: " + soundPackName + ", soundName: " + soundItemName + " --> ic_sound_" + soundPackName + "_" + soundItemName);

        if ("cartoon".equalsIgnoreCase(soundPackName) ||
                "celebrity".equalsIgnoreCase(soundPackName) ||
                "characters".equalsIgnoreCase(soundPackName) ||
                "pokmon".equalsIgnoreCase(soundPackName) ||
                "transformer".equalsIgnoreCase(soundPackName)) {
            //don't show these until the app has been started at least 10 times
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With 9 recorded starts the check is true and the default icon is returned; at 10 or
            // more starts the pack-specific name is built.
            boolean isInitialPhase = preferences.getInt("key_app_starts", 0) < 10;
            if (isInitialPhase) {
                return "ic_sound_my_voices_my_voice";
            }
        }

        return "ic_sound_" + soundPackName + "_" + soundItemName;
    }

    /**
     * Builds the raw resource name sound_<low|started|completed>_<category>_<name> for the event
     * and resolves it. Returns 0 when the resource does not exist.
     */
    public static int getVoiceResource(Context context, String categoryId, String soundName, SOUND_TYPE type) {
        Resources resources = context.getResources();
        int voiceResource = 0;
        switch (type) {
            case BATTERY_LOW:
                voiceResource = resources.getIdentifier("sound_low_" + categoryId + "_" + soundName, ASSET_TYPE_RAW, context.getPackageName());
                break;
            case CHARGING_STARTED:
                voiceResource = resources.getIdentifier("sound_started_" + categoryId + "_" + soundName, ASSET_TYPE_RAW, context.getPackageName());
                break;
            case CHARGING_COMPLETED:
                voiceResource = resources.getIdentifier("sound_completed_" + categoryId + "_" + soundName, ASSET_TYPE_RAW, context.getPackageName());
                break;
        }
        return voiceResource;
    }

    /**
     * When the computed drawable name resolves to 0, falls back to the default my-voice icon. A
     * missing icon still yields a usable id as long as that default exists.
     */
    public static int getVoiceIconResource(Context context, String categoryId, String soundName) {
        Resources resources = context.getResources();
        String drawableName = getDrawableNameBySoundItem(categoryId, soundName, context);
        int voiceIconResource = resources.getIdentifier(drawableName, ASSET_TYPE_DRAWABLE, context.getPackageName());
        if (voiceIconResource == 0) {
            voiceIconResource = resources.getIdentifier(getDrawableNameBySoundItem(null, null, context),
                    ASSET_TYPE_DRAWABLE, context.getPackageName());
        }
        return voiceIconResource;
    }

    /**
     * String id named name_sound_<category>_<name>, or 0 when it is absent.
     */
    public static int getVoiceNameResource(Context context, String categoryId, String soundName) {
        Resources resources = context.getResources();
        return resources.getIdentifier("name_sound_" + categoryId + "_" + soundName, ASSET_TYPE_STRING, context.getPackageName());
    }

    public static int getCategoryNameResource(Context context, String categoryId) {
        Resources resources = context.getResources();
        return resources.getIdentifier("name_sound_package_" + categoryId, ASSET_TYPE_STRING, context.getPackageName());
    }

    /**
     * Inserts a my-voices row on a new thread, with three sound paths in the voices folder. No
     * audio files are created here; saveRecording later renames recordings onto these paths. The
     * cached list is not updated.
     */
    public static void addEmptyVoiceRecordItem(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // generate unique name out of timestamp
                String name = VOICE_PREFIX_MY_VOICE + "_" + System.currentTimeMillis();

                BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);
                VoiceItemRecord voiceItemRecord = new VoiceItemRecord(
                        0,
                        VOICE_CATEGORY_ID_MY_VOICES,
                        name, null, null, null,
                        App.VOICES_FOLDER_PATH + "/sound_started_" + name + ".aac",
                        App.VOICES_FOLDER_PATH + "/sound_completed_" + name + ".aac",
                        App.VOICES_FOLDER_PATH + "/sound_low_" + name + ".aac"
                );

                dbAdapter.addVoice(voiceItemRecord, BatteryStateDBAdapter.VOICE_TYPE.MY_VOICE);
                dbAdapter.close();
            }
        }).start();
    }

    /**
     * Resolves the item from the cached lists by category index and position. That item must be a
     * recorded voice, because the cast fails for a resource voice.
     */
    public static void deleteVoiceItem(Context context, int categoryId, int position) {
        deleteVoiceItem(context, (VoiceItemRecord) getVoice(categoryId, position));
    }

    /**
     * On a new thread, removes the database row, then deletes the icon and the three sound files.
     * A null path is skipped, and any deletion error is ignored so the remaining files are still
     * tried. The cached list is not touched here.
     */
    public static void deleteVoiceItem(final Context context, final VoiceItemRecord item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);
                dbAdapter.removeVoice(item);
                dbAdapter.close();

                if (item.pathIcon != null) {
                    File file = new File(item.pathIcon);
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        //SUPPRESS
                    }
                }
                if (item.pathSoundLow != null) {
                    File file = new File(item.pathSoundLow);
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        //SUPPRESS
                    }
                }
                if (item.pathSoundStarted != null) {
                    File file = new File(item.pathSoundStarted);
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        //SUPPRESS
                    }
                }
                if (item.pathSoundCompleted != null) {
                    File file = new File(item.pathSoundCompleted);
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        //SUPPRESS
                    }
                }
            }
        }).start();
    }

    /**
     * Returns null when voices are not loaded yet or when position is past the end of the
     * category. category must be a valid index into the loaded list.
     */
    public static VoiceItem getVoice(int category, int position) {
        if ((voiceCategories == null) || (voiceCategories.get(category).voices.size() < 1) || (voiceCategories.get(category).voices.size() <= position)) {
            return null;
        }
        return voiceCategories.get(category).voices.get(position);
    }

    /**
     * Returns the live cached list, or null before init finishes.
     */
    public static List<VoiceCategory> getAllVoices() {
        return voiceCategories;
    }

    /**
     * Reloads voices from the database, using the current categories as the template so their ids,
     * names and prices carry over. Does nothing while the cache is still null. The selection is
     * resolved again because its item may be gone, and listeners are notified afterwards.
     */
    public static void onDBContentChanged(final Context context) {
        Timber.d("onDBContentChanged ");
        if (voiceCategories != null) {
            BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);
            loadAllVoices(context, dbAdapter, voiceCategories);
            dbAdapter.close();
            //re-resolve the selected voice, it may have been deleted
            setSelectedSoundNotificationItem(context);
            //Listeners
            onVoiceItemsChanged();
        }
    }

    public static void playRandomSound(Context context, VoiceItem voiceItem) {
        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2, which map to low, started and completed, each with equal
        // chance.
        int soundInt = random.nextInt(3);

        if (soundInt == 0) {
            playSound(context, voiceItem, SoundManager.SOUND_TYPE.BATTERY_LOW);
        } else if (soundInt == 1) {
            playSound(context, voiceItem, SoundManager.SOUND_TYPE.CHARGING_STARTED);
        } else {
            playSound(context, voiceItem, SoundManager.SOUND_TYPE.CHARGING_COMPLETED);
        }
    }

    /**
     * Plays the URL for soundType from a remote voice. An IllegalArgumentException from
     * setDataSource and a SecurityException from prepare are swallowed without logging.
     */
    public static void playSound(Context context, SoundManager.VoiceItemRemote voiceItem, SoundManager.SOUND_TYPE soundType) {
        try {

            final MediaPlayer mediaPlayer = new MediaPlayer();
            setAudioAttributes(mediaPlayer);
            switch (soundType) {
                case BATTERY_LOW:
                    Timber.d("Sound low: " + voiceItem.urlSoundLow);
                    mediaPlayer.setDataSource(voiceItem.urlSoundLow);
                    break;
                case CHARGING_STARTED:
                    Timber.d("Sound started: " + voiceItem.urlSoundStarted);
                    mediaPlayer.setDataSource(voiceItem.urlSoundStarted);
                    break;
                case CHARGING_COMPLETED:
                    Timber.d("Sound completed: " + voiceItem.urlSoundCompleted);
                    mediaPlayer.setDataSource(voiceItem.urlSoundCompleted);
                    break;
            }

            // prepare off the main thread, then play on the main thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed prepare is logged and the player released.
                        mediaPlayer.prepare();

                        // A Handler on the main looper is created per call, so remote sounds
                        // always reach the shared player and audio focus on the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                playSound(mediaPlayer, context);
                            }
                        });
                    } catch (IOException e) {
                        Timber.d("Could not prepare mediaplayer: " + e.toString(), e);
                        mediaPlayer.release();
                    } catch (SecurityException se) {

                    }
                }
            });
            thread.start();

        } catch (IllegalArgumentException e) {

        } catch (IOException e) {
            Timber.d("Could not prepare mediaplayer: " + e.toString(), e);
        }
    }

    /**
     * Recorded voices get a new player whose file path for the event is prepared synchronously.
     * Resource voices use MediaPlayer.create, which returns an already prepared player or null.
     * Either result goes to the shared playSound. Argument, security and state errors are
     * swallowed.
     */
    public static void playSound(Context context, VoiceItem voiceItem, SOUND_TYPE soundType) {

        MediaPlayer mediaPlayer = null;
        try {

            int resId;

            if (voiceItem.getFormat() == SOUND_FORMAT.RECORD) {

                VoiceItemRecord voiceItemRec = (VoiceItemRecord) voiceItem;

                mediaPlayer = new MediaPlayer();
                setAudioAttributes(mediaPlayer);

                switch (soundType) {
                    case BATTERY_LOW:
                        mediaPlayer.setDataSource(voiceItemRec.pathSoundLow);
                        break;
                    case CHARGING_STARTED:
                        mediaPlayer.setDataSource(voiceItemRec.pathSoundStarted);
                        break;
                    case CHARGING_COMPLETED:
                        mediaPlayer.setDataSource(voiceItemRec.pathSoundCompleted);
                        break;
                }

                mediaPlayer.prepare();

            } else {
                resId = 0;

                VoiceItemRes voiceItemRes = (VoiceItemRes) voiceItem;

                switch (soundType) {
                    case BATTERY_LOW:
                        resId = voiceItemRes.resSoundLow;
                        break;
                    case CHARGING_STARTED:
                        resId = voiceItemRes.resSoundStarted;
                        break;
                    case CHARGING_COMPLETED:
                        resId = voiceItemRes.resSoundCompleted;
                        break;
                }
                // create returns null when the resource cannot be loaded; playSound then clears
                // the current player and plays nothing.
                mediaPlayer = MediaPlayer.create(context, resId);
            }

            playSound(mediaPlayer, context);

        } catch (IllegalArgumentException e) {

        } catch (IOException e) {
            Timber.d("Could not prepare mediaplayer: " + e.toString(), e);
            // mediaPlayer is non-null here, because only the recorded branch can throw IOException
            // and it assigns the player first.
            mediaPlayer.release();
        } catch (SecurityException se) {

        } catch (IllegalStateException e) {
            // SUPPRESS
        }
    }

    /**
     * Marks playback as media: through AudioAttributes on API 21 and newer, through the music
     * stream type on older versions. It is called before setDataSource in every path. A null
     * player is ignored.
     */
    private static void setAudioAttributes(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Timber.d("Setting AudioAttributes! Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
            } else {
                Timber.d("Setting AudioStreamType! Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * The central playback step shared by every entry point. The previous player is stopped and
     * released first, and the new one becomes current even when it is null.
     */
    private static void playSound(MediaPlayer mediaPlayer, Context context) {
        //Stop previous sounds
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (IllegalStateException e) {
            // SUPPRESS
        }
        player = mediaPlayer;

        if (mediaPlayer != null) {
            // Captured before the minimum-volume boost, so the user's original level can be put
            // back when playback ends or focus is lost.
            final int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Only a full or transient loss stops playback. A can-duck loss is not
                    // handled, so the sound keeps playing.
                    if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) || (focusChange == AudioManager.AUDIOFOCUS_LOSS)) {
                        try {
                            audioManager.abandonAudioFocus(this);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        } catch (IllegalStateException e) {
                            // SUPPRESS
                        }
                    }
                }
            };

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioManager.abandonAudioFocus(afChangeListener);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });

            // Asks for transient focus that lets other apps duck. If the request is not granted,
            // the player is never started and stays the current player until the next playback
            // releases it.
            int result = audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                boolean isMinimumVolumeOn = sharedPrefs.getBoolean("PREFS_KEY_MINIMUM_VOLUME_ON", true);
                float minimumVolumePercentage = sharedPrefs.getFloat("PREFS_KEY_MINIMUM_VOLUME", 0.75F);
                // Example: a stored fraction of 0.75 gives level 75. With a maximum of 15, the
                // threshold is 15 / 100 * 75 = 11.25, so a current volume of 8 is raised to
                // Math.round(11.25) = 11, while a volume of 12 is left alone.
                int minimumVolumeLevel = Math.round(minimumVolumePercentage * 100);
                float minimumVolumePoint = (maxVolume / 100f) * minimumVolumeLevel;
                if (isMinimumVolumeOn) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume < minimumVolumePoint) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                Math.round(minimumVolumePoint), 0);
                    }
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * The master flag is true when any of the three per-event flags is on.
     */
    public static boolean isSoundNotificationOn() {
        return isSoundNotificationStartedOn || isSoundNotificationCompletedOn || isSoundNotificationLowOn;
    }

    public static boolean isSoundNotificationTypeOn(SoundManager.SOUND_TYPE soundType) {
        switch (soundType) {
            case BATTERY_LOW:
                return isSoundNotificationLowOn;
            case CHARGING_STARTED:
                return isSoundNotificationStartedOn;
            case CHARGING_COMPLETED:
                return isSoundNotificationCompletedOn;
        }
        return false;
    }

    /**
     * True once loadAllVoices has assigned the cache, whether from init or from a database
     * refresh.
     */
    public static boolean isInitialized() {
        return voiceCategories != null;
    }

    public static VoiceItem getSelectedSoundNotificationItem() {
        return selectedVoiceItem;
    }

    /**
     * Looks up the saved unique name case-insensitively across all categories. If it is not found,
     * for example because that recording was deleted, the default name is selected instead and
     * saved through changeSoundItem, which also notifies listeners. voiceCategories must already
     * be loaded.
     */
    private static void setSelectedSoundNotificationItem(final Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String soundItemName = sharedPrefs.getString("PREFS_KEY_SOUND_NOTIFICATION_SELECTED_NAME", "mollie");
        selectedVoiceItem = getVoiceItemByName(soundItemName);
        if (selectedVoiceItem == null) {
            //user's voice was probably deleted -> back to default
            selectedVoiceItem = getVoiceItemByName("mollie");
            changeSoundItem(context, selectedVoiceItem);
        }
    }

    /**
     * Scans each category in order, then each voice list. The first case-insensitive match on
     * nameUnique wins, so duplicate names resolve to the earliest one. Returns null when nothing
     * matches.
     */
    private static VoiceItem getVoiceItemByName(String name) {
        for (int i = 0; i < voiceCategories.size(); i++) {
            VoiceCategory voiceCategory = voiceCategories.get(i);
            for (int j = 0; j < voiceCategory.voices.size(); j++) {
                if (voiceCategory.voices.get(j).nameUnique.equalsIgnoreCase(name)) {
                    return voiceCategory.voices.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Changes only the in-memory master flag, notifies listeners and logs an analytics event.
     * Nothing is written to preferences, so loadSoundSettings recomputes the flag from the three
     * per-event flags at the next init.
     */
    public static void changeSoundNotificationOnOff(boolean isOn) {
        isSoundNotificationOn = isOn;
        //Listeners
        onSoundOnOff(isSoundNotificationOn);

        Map<String, String> params = new HashMap<>();
        params.put("Status", (isOn ? "on" : "off"));
        FlurryAgent.logEvent("Sound Notification On/Off", params);
    }

    /**
     * Saves and applies one per-event flag, notifies listeners, logs the change with the selected
     * voice name, then keeps the master flag consistent. Example: if the master is on and only low
     * is enabled, turning low off leaves all three false, so the master is switched off. Turning
     * any flag on while the master is off switches the master back on. selectedVoiceItem must
     * already be set.
     */
    public static void changeSoundNotificationType(Context context, SOUND_TYPE soundType, boolean isOn) {
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Map<String, String> params = new HashMap<>();
        switch (soundType) {
            case BATTERY_LOW:
                sharedPrefs.putBoolean("PREFS_KEY_SOUND_NOTIFICATION_LOW_ON", isOn);
                isSoundNotificationLowOn = isOn;
                params.put("Low", (isOn ? "on" : "off"));
                break;
            case CHARGING_STARTED:
                sharedPrefs.putBoolean("PREFS_KEY_SOUND_NOTIFICATION_STARTED_ON", isOn);
                isSoundNotificationStartedOn = isOn;
                params.put("Started", (isOn ? "on" : "off"));
                break;
            case CHARGING_COMPLETED:
                sharedPrefs.putBoolean("PREFS_KEY_SOUND_NOTIFICATION_COMPLETED_ON", isOn);
                isSoundNotificationCompletedOn = isOn;
                params.put("Completed", (isOn ? "on" : "off"));
                break;
        }
        // commit writes synchronously before the listener post is queued, so a listener reading
        // preferences sees the new value.
        sharedPrefs.commit();

        //Listeners
        onSoundTypeChanged(soundType, isOn);

        params.put("Item", selectedVoiceItem.nameUnique);
        FlurryAgent.logEvent("Sound Type Changed", params);

        if (isSoundNotificationOn && !isSoundNotificationLowOn && !isSoundNotificationStartedOn && !isSoundNotificationCompletedOn) {
            changeSoundNotificationOnOff(false);
        } else if (!isSoundNotificationOn && (isSoundNotificationLowOn || isSoundNotificationStartedOn || isSoundNotificationCompletedOn)) {
            changeSoundNotificationOnOff(true);
        }
    }

    /**
     * Persists the unique name first so the choice survives restarts, then updates the cache and
     * notifies listeners. soundItem must not be null.
     */
    public static void changeSoundItem(Context context, VoiceItem soundItem) {
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefs.putString("PREFS_KEY_SOUND_NOTIFICATION_SELECTED_NAME", soundItem.nameUnique);
        sharedPrefs.commit();
        selectedVoiceItem = soundItem;

        //Listeners
        SoundManager.onVoiceItemSelected(selectedVoiceItem);

        Map<String, String> params = new HashMap<>();
        params.put("Item", selectedVoiceItem.nameUnique);
        params.put("Low", (isSoundNotificationLowOn ? "on" : "off"));
        params.put("Started", (isSoundNotificationStartedOn ? "on" : "off"));
        params.put("Completed", (isSoundNotificationCompletedOn ? "on" : "off"));
        FlurryAgent.logEvent("Sound Item Changed", params);
    }

    //listeners
    private static void onSoundOnOff(final boolean on) {
        // Dispatch is posted to the shared handler. The list is walked from the end, so removing a
        // listener whose weak reference was cleared does not skip the next entry.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    SoundNotificationChangeListener listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        listener.onSoundOnOff(on);
                    }
                }
            }
        });
    }

    private static void onSoundTypeChanged(final SOUND_TYPE type, final boolean on) {
        // Uses the same backward walk as the other dispatchers; any cleared references found here
        // are pruned too.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    SoundNotificationChangeListener listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        listener.onSoundTypeChanged(type, on);
                    }
                }
            }
        });
    }

    private static void onVoiceItemSelected(final VoiceItem newItem) {
        // Delivers the item captured at call time, even if the selection changes again before the
        // post runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    SoundNotificationChangeListener listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        listener.onVoiceItemSelected(newItem);
                    }
                }
            }
        });
    }

    private static void onVoicesInitialized() {
        // Fires once per init, after the background thread has built the cache and resolved the
        // selection.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    SoundNotificationChangeListener listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        listener.onVoicesInitialized();
                    }
                }
            }
        });
    }

    /**
     * Also called by onDBContentChanged after the cache has been reloaded.
     */
    public static void onVoiceItemsChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    SoundNotificationChangeListener listener = listeners.get(i).get();
                    if (listener == null) {
                        listeners.remove(i);
                    } else {
                        listener.onVoiceItemsChanged();
                    }
                }
            }
        });
    }

    /**
     * Listeners are held weakly, so one no longer referenced elsewhere is dropped at the next
     * dispatch. The same listener added twice is called twice.
     */
    public static void registerSoundNotificationChangeListener(SoundNotificationChangeListener listener) {
        listeners.add(new WeakReference<SoundNotificationChangeListener>(listener));
    }

    /**
     * Removes every entry that matches the listener by identity, along with any cleared
     * references.
     */
    public static void unregisterSoundNotificationChangeListener(SoundNotificationChangeListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            final SoundNotificationChangeListener currentListener = listeners.get(i).get();
            if ((currentListener == null) || (currentListener == listener)) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Records one event sound into the shared temp file. Returns without doing anything while
     * another recording is running or external storage is not mounted. Resets isRecording if the
     * folder cannot be created or prepare fails. Must be called on a thread with a Looper, since
     * the progress Handler is created there.
     */
    public static void startRecording(VoiceItemRecord toVoiceItem, SOUND_TYPE soundType) {
        if (isRecording) {
            // just by safety, we should never get here
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        isRecording = true;
        File folder = new File(App.VOICES_FOLDER_PATH);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                isRecording = false;
                return;
            }
        }
        // Type and item are stored before recording starts so that saveRecording can later pick
        // the target path.
        recordingType = soundType;
        recordingItem = toVoiceItem;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setOutputFile(MY_VOICE_DEFAULT_TEMP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        Timber.d(MY_VOICE_DEFAULT_TEMP + " --> " + recorder.toString());
        try {
            recorder.prepare();
        } catch (IOException e) {
            isRecording = false;
            recorder.release();
            recorder = null;
            return;
        }
        startTime = System.currentTimeMillis();
        recorder.start();
        if (recordingListener != null) {
            recordingListener.recordingStarted(soundType);
        }
        // start max recording countdown
        maxRecordingHandler = new Handler();
        // Runs every 100 ms. It reports the elapsed time, then stops the recording once 5000 ms
        // have passed. Example: a tick at 5030 ms reports 5030 and then calls stopRecording. Ticks
        // stop reposting once isRecording is false or the handler has been nulled.
        maxRecordingTask = new Runnable() {
            @Override
            public void run() {
                long currentDurationMilis = System.currentTimeMillis() - startTime;
                if (recordingListener != null) {
                    recordingListener.recordingProgress(
                            currentDurationMilis
                    );
                }
                if (isRecording) {
                    if (currentDurationMilis >= 5000L) {
                        // With these nulled, stopRecording skips its callback removal, since this
                        // task is the one currently running.
                        maxRecordingHandler = null;
                        maxRecordingTask = null;
                        stopRecording();
                    } else {
                        if (maxRecordingHandler != null) {
                            //progress updates by time
                            maxRecordingHandler.postDelayed(maxRecordingTask, 100);
                        }
                    }
                }
            }
        };
        maxRecordingHandler.postDelayed(maxRecordingTask, 100);
    }

    /**
     * Cancels pending ticks, then stops and releases the recorder only while a recording is
     * active, so a second call does nothing. Because the method is synchronized, a timed stop and
     * a user stop run one after the other, and only the first finds isRecording true.
     */
    public synchronized static void stopRecording() {
        if (maxRecordingHandler != null) {
            maxRecordingHandler.removeCallbacks(maxRecordingTask);
            maxRecordingHandler = null;
            maxRecordingTask = null;
        }
        if (isRecording) {
            isRecording = false;
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // such as a stop right after start. The exception is ignored, and the recorder is
                // still reset and released.
                recorder.stop();
            } catch (RuntimeException se) {
                // SUPPRESS
            }
            recorder.reset();
            recorder.release();
            recorder = null;

            if (recordingListener != null) {
                recordingListener.recordingFinished(recordingType);
            }
        }
    }

    /**
     * Only notifies the recording listener. It does not stop the recorder or touch the temp file.
     */
    public static void cancelRecording() {
        if (recordingListener != null) {
            recordingListener.recordingCanceled();
        }
    }

    /**
     * Moves the temp recording onto the item's path for recordingType, replacing any existing
     * file. It then flags the database row as changed on a new thread and notifies the listener.
     * Needs recordingType and recordingItem from an earlier startRecording. The old file is
     * deleted even when no temp file exists.
     */
    public static void saveRecording(final Context context) {
        String pathToFile = MY_VOICE_DEFAULT_TEMP;
        Map<String, String> params = new HashMap<>();
        switch (recordingType) {
            case BATTERY_LOW:
                pathToFile = recordingItem.pathSoundLow;
                params.put("Type", "Low");
                break;
            case CHARGING_STARTED:
                pathToFile = recordingItem.pathSoundStarted;
                params.put("Type", "Started");
                break;
            case CHARGING_COMPLETED:
                pathToFile = recordingItem.pathSoundCompleted;
                params.put("Type", "Completed");
                break;
        }
        File file = new File(pathToFile);
        if (file.exists()) {
            file.delete();
        }
        File tempFile = new File(MY_VOICE_DEFAULT_TEMP);
        if (tempFile.exists()) {
            //move to the right file
            tempFile.renameTo(file);
        }
        final VoiceItem item = recordingItem;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);
                dbAdapter.markVoiceChanged(item.id);
                dbAdapter.close();
            }
        }).start();

        if (recordingListener != null) {
            recordingListener.recordingSaved();
        }

        // The analytics event also records the device locale, language and country alongside the
        // event type.
        params.put("Locale", Locale.getDefault().getDisplayName());
        params.put("Language", Locale.getDefault().getLanguage());
        params.put("Country", Util.getCurrentUserCountry(context));
        FlurryAgent.logEvent("Sound Recorded", params);
    }

    /**
     * Previews the latest recording from the temp file before it is saved. prepare runs
     * synchronously on the calling thread, and the player goes through the shared playSound.
     */
    public static void playRecording(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            setAudioAttributes(mediaPlayer);
            mediaPlayer.setDataSource(MY_VOICE_DEFAULT_TEMP);
            mediaPlayer.prepare();
            playSound(mediaPlayer, context);
        } catch (IOException e) {
            Timber.d("Could not prepare mediaplayer: " + e.toString(), e);
            mediaPlayer.release();
        }
    }

    /**
     * Clears the listener before stopping, so an active recording ends without a recordingFinished
     * callback.
     */
    public static void resetRecording() {
        recordingListener = null;
        stopRecording();
    }

    /**
     * True only when all three event files exist. Every path must be non-null.
     */
    public static boolean allRecordingsExist(VoiceItemRecord voiceItem) {
        return new File(voiceItem.pathSoundLow).exists()
                && new File(voiceItem.pathSoundStarted).exists()
                && new File(voiceItem.pathSoundCompleted).exists();
    }

    /**
     * Reads the old preference list. An unset value splits into a single empty string.
     */
    @Deprecated
    private static List<String> loadMyVoicesFilePartNames(Context context) {
        return new ArrayList<>(Arrays.asList(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("PREFS_KEY_SOUND_MY_VOICES_FILE_PART_NAMES", "")
                        .split("-@-")));
    }

    /**
     * Joins the names with "-@-"; for example, ["a", "b"] is stored as "a-@-b". apply writes
     * asynchronously.
     */
    @Deprecated
    private static void saveMyVoicesFilePartNames(Context context, List<String> voiceNames) {
        String saveText = "";
        for (int i = 0; i < voiceNames.size(); i++) {
            if (!saveText.equals("")) {
                saveText += "-@-";
            }
            saveText += voiceNames.get(i);
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("PREFS_KEY_SOUND_MY_VOICES_FILE_PART_NAMES", saveText)
                .apply();
    }

    /**
     * Appends one name to the old stored list by loading, adding and saving.
     */
    @Deprecated
    public static void addMyVoicesFilePartName(Context context, String voiceName) {
        List<String> myVoicesFilePartNames = new ArrayList<>(loadMyVoicesFilePartNames(context));
        myVoicesFilePartNames.add(voiceName);
        saveMyVoicesFilePartNames(context, myVoicesFilePartNames);
    }

    /**
     * Callbacks for recording progress. At most one listener is held at a time.
     */
    public interface AudioRecordingListener {

        void recordingStarted(SoundManager.SOUND_TYPE soundType);

        /**
         * Elapsed milliseconds since the start, reported about every 100 ms.
         */
        void recordingProgress(long progressMillis);

        void recordingFinished(SoundManager.SOUND_TYPE soundType);

        void recordingCanceled();

        void recordingSaved();
    }

    /**
     * Replaces any previously registered recording listener.
     */
    public static void registerAudioRecordingListener(SoundManager.AudioRecordingListener listener) {
        recordingListener = listener;
    }

    /**
     * Clears the listener only if it is the one currently registered, so a stale unregister does
     * not remove a newer listener.
     */
    public static void unregisterAudioRecordingListener(SoundManager.AudioRecordingListener listener) {
        if (listener == recordingListener) {
            recordingListener = null;
        }
    }

    /**
     * The three events a voice has a sound for; each voice item stores one sound per value.
     */
    public enum SOUND_TYPE {
        BATTERY_LOW,
        CHARGING_STARTED,
        CHARGING_COMPLETED
    }

    /**
     * A sound package: its id from the XML, a string resource id for its name (0 when absent), its
     * price and its voices.
     */
    public static class VoiceCategory {
        public final String id;
        public final int resName;
        public final float price;
        public final List<VoiceItem> voices;

        public VoiceCategory(String id, int resName, float price, List<VoiceItem> voices) {
            this.id = id;
            this.resName = resName;
            this.price = price;
            this.voices = voices;
        }

        /**
         * Copies the category with a new voice list. A null list becomes an empty one, so voices
         * is never null after a merge.
         */
        public VoiceCategory copyWith(List<VoiceItem> voices) {
            return new VoiceCategory(id,
                    resName,
                    price,
                    voices != null ? voices : new ArrayList<VoiceItem>());
        }
    }

    /**
     * Shared base for playable voices. nameUnique is the key used for selection and preference
     * storage, and id is the value passed to the database when a recording changes.
     */
    public static abstract class VoiceItem {
        public final long id;
        public final String uid;
        public final String nameUnique;
        public final String categoryId;

        protected VoiceItem(long id, String nameUnique,
                            String uid, String categoryId) {
            this.id = id;
            this.nameUnique = nameUnique;
            this.uid = uid;
            this.categoryId = categoryId;
        }

        /**
         * playSound uses this to cast to the matching subclass.
         */
        public abstract SoundManager.SOUND_FORMAT getFormat();
    }

    /**
     * A voice bundled with the app. Each field is a resource id from getIdentifier, 0 when
     * missing. The uid passed to the base is always null.
     */
    public static class VoiceItemRes extends VoiceItem {
        public final int resName;
        public final int resIcon;
        public final int resSoundStarted;
        public final int resSoundCompleted;
        public final int resSoundLow;

        public VoiceItemRes(long id,
                            String categoryId, String nameUnique,
                            int resName,
                            int resIcon,
                            int resSoundStarted,
                            int resSoundCompleted,
                            int resSoundLow) {
            super(id, nameUnique, null, categoryId);
            this.resName = resName;
            this.resIcon = resIcon;
            this.resSoundStarted = resSoundStarted;
            this.resSoundCompleted = resSoundCompleted;
            this.resSoundLow = resSoundLow;
        }

        @Override
        public SoundManager.SOUND_FORMAT getFormat() {
            return SoundManager.SOUND_FORMAT.RES;
        }
    }

    /**
     * A remote voice addressed by URLs. It is not a VoiceItem, so it is played through its own
     * playSound overload.
     */
    public static class VoiceItemRemote {
        public final String uid;
        public final String name;
        public final String language;
        public final long uploadedAt;
        public final String urlSoundIcon;
        public final String urlSoundStarted;
        public final String urlSoundCompleted;
        public final String urlSoundLow;

        public VoiceItemRemote(String uid, String name, String language, long uploadedAt,
                               String urlSoundIcon,
                               String urlSoundStarted,
                               String urlSoundCompleted,
                               String urlSoundLow) {
            this.uid = uid;
            this.name = name;
            this.language = language;
            this.uploadedAt = uploadedAt;
            this.urlSoundIcon = urlSoundIcon;
            this.urlSoundStarted = urlSoundStarted;
            this.urlSoundCompleted = urlSoundCompleted;
            this.urlSoundLow = urlSoundLow;
        }
    }

    /**
     * A user recording stored as files. Its paths may be null and are checked before deletion.
     */
    public static class VoiceItemRecord extends VoiceItem {
        public final String name;
        public final String pathIcon;
        public final String pathSoundStarted;
        public final String pathSoundCompleted;
        public final String pathSoundLow;
        public final int updatedAt;
        public final int uploadedAt;

        /**
         * Leaves updatedAt and uploadedAt at 0; the create and migration paths here use this form.
         */
        public VoiceItemRecord(long id, String categoryId, String nameUnique, String uid, String name,
                               String pathIcon,
                               String pathSoundStarted,
                               String pathSoundCompleted,
                               String pathSoundLow) {
            super(id, nameUnique, uid, categoryId);
            this.name = name;
            this.pathIcon = pathIcon;
            this.pathSoundStarted = pathSoundStarted;
            this.pathSoundCompleted = pathSoundCompleted;
            this.pathSoundLow = pathSoundLow;
            this.updatedAt = 0;
            this.uploadedAt = 0;
        }

        /**
         * The full form, carrying both timestamps.
         */
        public VoiceItemRecord(long id, String categoryId, String nameUnique, String uid, String name,
                               String pathIcon,
                               String pathSoundStarted,
                               String pathSoundCompleted,
                               String pathSoundLow,
                               int updatedAt,
                               int uploadedAt) {
            super(id, nameUnique, uid, categoryId);
            this.name = name;
            this.pathIcon = pathIcon;
            this.pathSoundStarted = pathSoundStarted;
            this.pathSoundCompleted = pathSoundCompleted;
            this.pathSoundLow = pathSoundLow;
            this.updatedAt = updatedAt;
            this.uploadedAt = uploadedAt;
        }

        @Override
        public SoundManager.SOUND_FORMAT getFormat() {
            return SoundManager.SOUND_FORMAT.RECORD;
        }
    }
}
