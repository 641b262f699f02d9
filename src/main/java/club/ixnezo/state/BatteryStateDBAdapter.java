/*
 * Stores battery-state samples in a local SQLite database, along with lookup tables for sounds,
 * voices and installed apps that those samples refer to. A private SQLiteOpenHelper creates the
 * six tables on a fresh install and upgrades older schemas in steps. The first adapter constructed
 * loads the sounds and apps tables into static name-to-row-id maps, which every instance then
 * shares. Writers take the static syncObject lock and change the database and those maps together;
 * addVoice, removeVoice and updateVoice then call notifyOnDBContentChanged so listeners can
 * reload. A state row refers to its sound by row id taken from the map, while the running_tasks
 * and running_services tables link one state row to many app rows. Readers either return a Cursor,
 * which the caller must close, or build VoiceItem objects from voice rows.
 */
package club.ixnezo.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import club.ixnezo.App;
import club.ixnezo.R;
import club.ixnezo.state.BatteryStateService.TRACKING_EVENT;
import club.ixnezo.utils.SimpleDBAdapter;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundManager.SOUND_FORMAT;
import club.ixnezo.utils.SoundManager.VoiceCategory;
import club.ixnezo.utils.SoundManager.VoiceItem;
import club.ixnezo.utils.SoundManager.VoiceItemRecord;
import club.ixnezo.utils.SoundManager.VoiceItemRes;
import club.ixnezo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Provides access to BatWatch Database.
 * Manages Tables used for storing the 'Battery States' of the device.
 */
public class BatteryStateDBAdapter extends SimpleDBAdapter {

    /**
     * Key passed to notifyOnDBContentChanged after voice changes, naming this adapter as the
     * source of the change.
     */
    public static final String ID = "BatteryStateDBAdapter";

    // Database creation sql statement
    private static final String DATABASE_CREATE_SOUNDS =
            "create table sounds " +
                    "(_id integer primary key autoincrement, " +
                    "name text not null unique" +
                    ");";
    /**
     * name_id is unique and is also the name registered in the sounds table. When uid is set,
     * _addVoice uses it to find an existing row to update. type holds a VOICE_TYPE id, and time
     * and the two *_at columns hold seconds since the epoch. The *_at columns read 0 until
     * updateVoice or markVoiceChanged writes them.
     */
    private static final String DATABASE_CREATE_VOICES =
            "create table voices " +
                    "(_id integer primary key autoincrement, " +
                    "name_id text not null unique, " +
                    "name text null, " +
                    "category text not null, " +
                    "path_img text null, " +
                    "path_low text null, " +
                    "path_started text null, " +
                    "path_completed text null, " +
                    "uid text null, " +
                    "type integer not null, " +
                    "uploaded_at integer default 0, " +
                    "updated_at integer default 0, " +
                    "time integer not null" +
                    ");";
    /**
     * package_name is unique, so inserting the same package twice fails with a constraint
     * exception, which updateApps and addApp swallow.
     */
    private static final String DATABASE_CREATE_APPS =
            "create table apps " +
                    "(_id integer primary key autoincrement, " +
                    "package_name text not null unique, " +
                    "name text" +
                    ");";
    /**
     * time is unique at one-second resolution, so two samples taken in the same second cannot both
     * be stored. sound holds a sounds row id, and the two join tables below point back to _id
     * here.
     */
    private static final String DATABASE_CREATE_STATES =
            "create table states " +
                    "(_id integer primary key autoincrement, " +
                    "time integer not null unique, " +
                    "event integer not null, " +
                    "level integer not null, " +
                    "charging_state integer not null, " +
                    "plugged_state integer not null, " +
                    "voltage integer not null, " +
                    "temp integer not null, " +
                    "health integer not null, " +
                    "os_version integer not null, " +
                    "app_version integer not null, " +
                    "brightness integer, " +
                    "sound integer references sounds(_id)," +
                    "running_tasks integer, " +
                    "running_services integer, " +
                    "installed_apps integer" +
                    ");";
    /**
     * Links one state row to many app rows; the unique pair stops the same app being recorded
     * twice for one event.
     */
    private static final String DATABASE_CREATE_RUNNING_TASKS =
            "create table running_tasks " +
                    "(event_id integer not null references states(_id), " +
                    "task_id integer not null references apps(_id), " +
                    "unique (event_id, task_id)" +
                    ");";
    private static final String DATABASE_CREATE_RUNNING_SERVICES =
            "create table running_services " +
                    "(event_id integer not null references states(_id), " +
                    "service_id integer not null references apps(_id), " +
                    "unique (event_id, service_id)" +
                    ");";

    // Database
    private static final String DATABASE_NAME = "battery_state";
    public static final String DATABASE_TABLE_SOUNDS = "sounds";
    public static final String DATABASE_TABLE_VOICES = "voices";
    public static final String DATABASE_TABLE_APPS = "apps";
    public static final String DATABASE_TABLE_STATES = "states";
    public static final String DATABASE_TABLE_RUNNING_TASKS = "running_tasks";
    public static final String DATABASE_TABLE_RUNNING_SERVICES = "running_services";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, so each
     * new version needs its own block there and its tables in onCreate.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String KEY_ROWID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_PATH_IMG = "path_img";
    private static final String KEY_PATH_LOW = "path_low";
    private static final String KEY_PATH_STARTED = "path_started";
    private static final String KEY_PATH_COMPLETED = "path_completed";
    private static final String KEY_NAME_ID = "name_id";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_UID = "uid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_UPLOADED_AT = "uploaded_at";
    private static final String KEY_UPDATED_AT = "updated_at";
    public final static String KEY_TIME = "time";
    private static final String KEY_EVENT_TYPE = "event";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_APP_VERSION = "app_version";
    public final static String KEY_LEVEL = "level";
    private static final String KEY_CHARGING = "charging_state";
    private static final String KEY_PLUGGED = "plugged_state";
    private static final String KEY_VOLTAGE = "voltage";
    public final static String KEY_TEMP = "temp";
    private static final String KEY_HEALTH = "health";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_RUNNING_TASKS = "running_tasks";
    private static final String KEY_RUNNING_SERVICES = "running_services";
    private static final String KEY_INSTALLED_APPS = "installed_apps";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_TASK_ID = "task_id";
    private static final String KEY_SERVICE_ID = "service_id";

    /**
     * For sounds, apps, states, running_tasks and running_services, the column order matches the
     * CSV header of the same table below. For example, the 16 state columns line up one to one
     * with the 16 names in CSV_HEADER_STATES.
     */
    public final static String[] COLUMN_NAMES_SOUNDS = new String[] { KEY_ROWID, KEY_NAME };
    public final static String[] COLUMN_NAMES_VOICES = new String[] { KEY_ROWID, KEY_NAME, KEY_PATH_LOW, KEY_PATH_STARTED, KEY_PATH_COMPLETED, KEY_UID, KEY_TYPE, KEY_TIME };
    public final static String[] COLUMN_NAMES_APPS = new String[] { KEY_ROWID, KEY_PACKAGE_NAME, KEY_NAME };
    public final static String[] COLUMN_NAMES_STATES = new String[] { KEY_ROWID, KEY_TIME, KEY_EVENT_TYPE, KEY_LEVEL, KEY_CHARGING, KEY_PLUGGED, KEY_VOLTAGE, KEY_TEMP, KEY_HEALTH, KEY_OS_VERSION, KEY_APP_VERSION, KEY_BRIGHTNESS, KEY_SOUND, KEY_RUNNING_TASKS, KEY_RUNNING_SERVICES, KEY_INSTALLED_APPS };
    public final static String[] COLUMN_NAMES_RUNNING_TASKS = new String[] { KEY_EVENT_ID, KEY_TASK_ID };
    public final static String[] COLUMN_NAMES_RUNNING_SERVICES = new String[] { KEY_EVENT_ID, KEY_SERVICE_ID };

    /**
     * Quoted, comma-separated header lines, one per table; keep them in step with the projections
     * above whenever columns are added or moved.
     */
    public final static String CSV_HEADER_STATES = "\"KEY_ROWID\",\"TIME\",\"EVENT\",\"LEVEL\",\"CHARGING_STATE\",\"PLUGGED_STATE\",\"VOLTAGE\",\"TEMP\",\"HEALTH\",\"OS_VERSION\",\"APP_VERSION\",\"BRIGHTNESS\",\"SOUND\",\"RUNNING_TASKS\",\"RUNNING_SERVICES\",\"INSTALLED_APPS\"";
    public final static String CSV_HEADER_SOUNDS = "\"KEY_ROWID\",\"KEY_NAME\"";
    public final static String CSV_HEADER_APPS = "\"KEY_ROWID\",\"KEY_PACKAGE_NAME\",\"KEY_NAME\"";
    public final static String CSV_HEADER_RUNNING_TASKS = "\"KEY_EVENT_ID\",\"KEY_TASK_ID\"";
    public final static String CSV_HEADER_RUNNING_SERVICES = "\"KEY_EVENT_ID\",\"KEY_SERVICE_ID\"";

    /**
     * Database helper class used to create and update the SQLLite database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens the battery_state file at DATABASE_VERSION; the file is created or upgraded only
         * when a database is first requested from the helper.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only on a fresh install and builds the current schema directly. sounds and apps
            // come before states, and states before the join tables, so every reference points at
            // a table that already exists.
            db.execSQL(DATABASE_CREATE_SOUNDS);
            db.execSQL(DATABASE_CREATE_VOICES);
            db.execSQL(DATABASE_CREATE_APPS);
            db.execSQL(DATABASE_CREATE_STATES);
            db.execSQL(DATABASE_CREATE_RUNNING_TASKS);
            db.execSQL(DATABASE_CREATE_RUNNING_SERVICES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative. A version-1 database runs this block and then the next
            // one, while a version-2 database runs only the next one. Each block must therefore
            // leave the schema exactly as its target version expects.
            if (oldVersion <= 1) {
                // add upgrade steps for version 1 to 2
                db.execSQL(DATABASE_CREATE_SOUNDS);
                db.execSQL(DATABASE_CREATE_APPS);
                db.execSQL("alter table " + DATABASE_TABLE_STATES + " add column " + KEY_BRIGHTNESS + " integer");
                // The added sound column carries only a reference clause and no declared type,
                // which SQLite accepts; fresh installs get it as integer from onCreate.
                db.execSQL("alter table " + DATABASE_TABLE_STATES + " add column " + KEY_SOUND + " references " + DATABASE_TABLE_SOUNDS + "(_id)");
                db.execSQL("alter table " + DATABASE_TABLE_STATES + " add column " + KEY_RUNNING_TASKS + " integer");
                db.execSQL("alter table " + DATABASE_TABLE_STATES + " add column " + KEY_RUNNING_SERVICES + " integer");
                db.execSQL("alter table " + DATABASE_TABLE_STATES + " add column " + KEY_INSTALLED_APPS + " integer");
                db.execSQL(DATABASE_CREATE_RUNNING_TASKS);
                db.execSQL(DATABASE_CREATE_RUNNING_SERVICES);
            }
            if (oldVersion <= 2) {
                // add upgrade steps for version 2 to 3
                db.execSQL(DATABASE_CREATE_VOICES);
            }
        }
    }

    /**
     * Helper owned by this instance; the database file it opens is the same for all instances.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Static lock shared by every instance; the write methods and the two static maps are guarded
     * by it.
     */
    private static final Object syncObject = new Object();
    /**
     * Set by the first constructed adapter so the two maps are loaded from the database only once
     * for the life of the class.
     */
    private static boolean isInitialized = false;
    /**
     * Maps sounds.name to its row id. addEntry reads it to fill the sound column, and the
     * sound-table helpers keep it in step with the table.
     */
    private static Map<String, Long> soundToId;
    /**
     * Maps apps.package_name to its row id. updateApps and addApp add to it, and the running task
     * and service inserts read their app ids from it.
     */
    private static Map<String, Long> appToId;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public BatteryStateDBAdapter(Context ctx) {
        // The helper is created on every construction, but the maps are filled only the first
        // time, under the shared lock.
        super(ctx);
        init(ctx);
    }

    private void init(Context ctx) {
        mDbHelper = new DatabaseHelper(ctx);
        synchronized (syncObject) {
            if (!isInitialized) {
                isInitialized = true;
                // Opening the database here fires onCreate or onUpgrade before the tables are
                // read, so the caches see the current schema.
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                initSoundTable(db);
                initAppsTable(db);
            }
        }
    }

    private void initSoundTable(SQLiteDatabase db) {
        Cursor cursor = db.query(DATABASE_TABLE_SOUNDS, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, null /* sortOrder */);
        // Sized to the row count. This local map shadows the static field until the assignment at
        // the end, so the static cache is replaced in one step.
        Map<String, Long> soundToId = new HashMap<>(cursor.getCount());
        while (cursor.moveToNext()) {
            soundToId.put(cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getLong(cursor.getColumnIndex(KEY_ROWID)));
        }
        cursor.close();
        BatteryStateDBAdapter.soundToId = soundToId;
    }

    /**
     * Inserts a sound name and caches its new id. A name already in the table breaks the unique
     * constraint; the exception is ignored and the cache is left as it was.
     */
    private void _addNameToSoundTable(SQLiteDatabase db, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        try {
            long id = db.insertOrThrow(DATABASE_TABLE_SOUNDS, null, args);
            soundToId.put(name, id);
        }
        catch(SQLiteConstraintException ignored) {}
    }

    /**
     * Deletes by name. If the name is absent, nothing is deleted and removing it from the cache
     * changes nothing.
     */
    private void _removeNameFromSoundTable(SQLiteDatabase db, String name) {
        db.delete(DATABASE_TABLE_SOUNDS, KEY_NAME + "=?", new String [] { name });
        soundToId.remove(name);
    }

    /**
     * Rebuilds the apps cache from the table the same way initSoundTable does, then swaps it in by
     * assigning the static field.
     */
    private void initAppsTable(SQLiteDatabase db) {
        Cursor cursor = db.query(DATABASE_TABLE_APPS, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, null /* sortOrder */);
        Map<String, Long> appToId = new HashMap<>(cursor.getCount());
        while (cursor.moveToNext())
            appToId.put(cursor.getString(cursor.getColumnIndex(KEY_PACKAGE_NAME)), cursor.getLong(cursor.getColumnIndex(KEY_ROWID)));
        cursor.close();
        BatteryStateDBAdapter.appToId = appToId;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Stored in voices.type through getId; _convertToVoice compares the stored number with
     * PRESET_VOICE's id to choose between resource lookup and stored paths.
     */
    public static enum VOICE_TYPE {
        PRESET_VOICE(0),
        MY_VOICE(1),
        DOWNLOADED_VOICE(2);

        private final int id;
        VOICE_TYPE(int id) { this.id = id; }
        public int getId() { return id; }
    }

    /**
     * Runs the insert-or-update under the shared lock and notifies only after releasing it.
     * Returns the row id, or null when a constraint exception stopped the write.
     */
    public Long addVoice(VoiceItem vi, VOICE_TYPE type) {
        Long id;
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            id = _addVoice(db, vi, type);
        }

        notifyOnDBContentChanged(ID);
        return id;
    }

    /**
     * Builds the row from the item, then picks one of three outcomes. With no row sharing the uid,
     * it inserts a new row. With a row sharing the uid, it updates that row only when the row's
     * category maps to the requested type, and otherwise leaves it alone and returns its id.
     */
    private Long _addVoice(SQLiteDatabase db, VoiceItem vi, VOICE_TYPE type) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME_ID, vi.nameUnique);
        args.put(KEY_CATEGORY, vi.categoryId);
        args.put(KEY_UID, vi.uid);
        args.put(KEY_TYPE, type.getId());
        // Seconds since the epoch. It is written on update as well, so an updated voice moves to
        // the end of its category in getVoices' ordering.
        args.put(KEY_TIME, (int)(System.currentTimeMillis()/1000));
        // Only recorded items carry a name and file paths. On insert, other formats leave those
        // columns null; on update, columns absent from args keep their stored values.
        if (vi.getFormat() == SOUND_FORMAT.RECORD) {
            VoiceItemRecord vir = (VoiceItemRecord)vi;
            args.put(KEY_NAME, vir.name);
            args.put(KEY_PATH_IMG, vir.pathIcon);
            args.put(KEY_PATH_LOW, vir.pathSoundLow);
            args.put(KEY_PATH_STARTED, vir.pathSoundStarted);
            args.put(KEY_PATH_COMPLETED, vir.pathSoundCompleted);
        }

        // Stays null if a constraint exception is thrown in the try block below.
        Long id = null;
        try {
            VoiceItem existingVoice = null;
            // Without a uid there is nothing to match on, so the item is inserted as a new row.
            if (vi.uid != null)
                existingVoice = _getVoice(db, vi.uid);

            if (existingVoice == null) {
                id = db.insertOrThrow(DATABASE_TABLE_VOICES, null, args);
                // The sound name is added only after the voice row exists. If name_id is already
                // taken, insertOrThrow throws first, so no sound name is added and id stays null.
                _addNameToSoundTable(db, vi.nameUnique);
            }
            else {
                VOICE_TYPE currentType = null;
                // Maps the stored category back to a type; any other category leaves currentType
                // null. PRESET_VOICE is never produced here, so a preset request never updates an
                // existing uid. Likewise, adding a MY_VOICE item whose uid belongs to a
                // 'downloaded_voices' row returns that row's id unchanged.
                if (existingVoice.categoryId.equalsIgnoreCase("my_voices"))
                    currentType = VOICE_TYPE.MY_VOICE;
                else if (existingVoice.categoryId.equalsIgnoreCase("downloaded_voices"))
                    currentType = VOICE_TYPE.DOWNLOADED_VOICE;

                if (currentType == type) {
                    // The update can itself throw a constraint exception, for example when the new
                    // name_id already belongs to another row; id is assigned only after the update
                    // succeeds, so it stays null in that case.
                    db.update(DATABASE_TABLE_VOICES, args, KEY_ROWID + "=?", new String[]{String.valueOf(existingVoice.id)});
                    id = existingVoice.id;
                    _addNameToSoundTable(db, vi.nameUnique);
                } else // not our voice, we can not update it
                    id = existingVoice.id;
            }
        }
        catch(SQLiteConstraintException e) {
            Timber.d("_addVoice error", e);
        }

        return id;
    }

    /**
     * Uses both the item's row id and its nameUnique. Each deletion takes effect only if its key
     * matches a stored row, and notification follows either way.
     */
    public void removeVoice(VoiceItem vi) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.delete(DATABASE_TABLE_VOICES, KEY_ROWID + "=?", new String[]{String.valueOf(vi.id)});
            _removeNameFromSoundTable(db, vi.nameUnique);
        }
        notifyOnDBContentChanged(ID);
    }

    /**
     * Sets uid, name and updated_at to the current second. uploaded_at gets the same second only
     * when updateUploadDate is true, so right after an upload the two date columns hold equal
     * values.
     */
    public void updateVoice(long id, String uid, String name, boolean updateUploadDate) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int time = (int) (System.currentTimeMillis() / 1000);
            ContentValues args = new ContentValues();
            args.put(KEY_UID, uid);
            args.put(KEY_NAME, name);
            args.put(KEY_NAME, name);
            args.put(KEY_UPDATED_AT, time);
            if (updateUploadDate)
                args.put(KEY_UPLOADED_AT, time);
            db.update(DATABASE_TABLE_VOICES, args, KEY_ROWID + "=?", new String[]{String.valueOf(id)});
        }
        notifyOnDBContentChanged(ID);
    }

    /**
     * Touches only updated_at. Unlike updateVoice, it does not call notifyOnDBContentChanged.
     */
    public void markVoiceChanged(long id) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put(KEY_UPDATED_AT, (int)(System.currentTimeMillis() / 1000));
            db.update(DATABASE_TABLE_VOICES, args, KEY_ROWID + "=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Replaces every preset row inside one transaction. If an exception escapes, endTransaction
     * runs without setTransactionSuccessful, the work rolls back and the old presets remain. Sound
     * names of removed presets stay in the sounds table, and re-added names hit its unique
     * constraint and are ignored.
     */
    public void updatePresetVoices(final List<VoiceCategory> categories) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(DATABASE_TABLE_VOICES, KEY_TYPE + " = ?", new String[] { String.valueOf(VOICE_TYPE.PRESET_VOICE.getId()) });
                // Only resource-backed items become presets; items of any other format inside
                // these categories are skipped.
                for (VoiceCategory cat : categories)
                    for (VoiceItem vi : cat.voices)
                        if (vi.getFormat() == SOUND_FORMAT.RES)
                            _addVoice(db, vi, VOICE_TYPE.PRESET_VOICE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null when no row has this id. The cursor is closed in finally, even when conversion
     * throws.
     */
    public VoiceItem getVoice(long voiceId) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            Cursor cursor = db.query(DATABASE_TABLE_VOICES, null /* columns */, KEY_ROWID + "=?", new String[]{String.valueOf(voiceId)}, null /*groupBy*/, null /* having */, null /* sortOrder */);
            try {
                if (cursor.moveToFirst())
                    return _convertToVoice(cursor);
                else
                    return null;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Public entry point that takes the shared lock; the other caller of _getVoice, _addVoice,
     * already runs under that lock.
     */
    public VoiceItem getVoice(String uid) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            return _getVoice(db, uid);
        }
    }

    /**
     * Returns the first row with this uid, or null. uid has no unique constraint, so when several
     * rows match, the one returned follows SQLite's row order.
     */
    private VoiceItem _getVoice(SQLiteDatabase db, String uid) {
        Cursor cursor = db.query(DATABASE_TABLE_VOICES, null /* columns */, KEY_UID + "=?", new String[]{uid}, null /*groupBy*/, null /* having */, null /* sortOrder */);
        try {
            if (cursor.moveToFirst())
                return _convertToVoice(cursor);
            else
                return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return - all voices, grouped by their category id
     */
    public Map<String, List<VoiceItem>> getVoices() {
        Map<String, List<VoiceItem>> voicesByCategory = new HashMap<>();
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Sorted by category and then time, so each category's list comes out oldest first and
            // the loop only has to append.
            Cursor cursor = db.query(DATABASE_TABLE_VOICES, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, KEY_CATEGORY + ", " + KEY_TIME + " ASC" /* sortOrder */);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String catId = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY));
                    // A list is created the first time a category appears; because rows are
                    // grouped by category, later rows of it just append.
                    if (!voicesByCategory.containsKey(catId))
                        voicesByCategory.put(catId, new ArrayList<VoiceItem>());
                    voicesByCategory.get(catId).add(_convertToVoice(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return voicesByCategory;
    }

    /**
     * Reads the row the cursor is on without moving it; the caller must have queried every column,
     * as all queries here do. Preset rows keep only category and name_id, so their name, icon and
     * three sounds are looked up again from the app's resources on every read.
     */
    private VoiceItem _convertToVoice(Cursor cursor) {
        int columnIdxId = cursor.getColumnIndex(KEY_ROWID);
        int columnIdxType = cursor.getColumnIndex(KEY_TYPE);
        int columnIdxNameId = cursor.getColumnIndex(KEY_NAME_ID);
        int columnIdxCategory = cursor.getColumnIndex(KEY_CATEGORY);
        int type = cursor.getInt(columnIdxType);
        String nameId = cursor.getString(columnIdxNameId);
        String category = cursor.getString(columnIdxCategory);

        // resolve preset voice to system resources
        if (VOICE_TYPE.PRESET_VOICE.getId() == type)
            return new VoiceItemRes(cursor.getLong(columnIdxId), category, nameId,
                    SoundManager.getVoiceNameResource(getContext(), category, nameId),
                    SoundManager.getVoiceIconResource(getContext(), category, nameId),
                    SoundManager.getVoiceResource(getContext(), category, nameId, SoundManager.SOUND_TYPE.CHARGING_STARTED),
                    SoundManager.getVoiceResource(getContext(), category, nameId, SoundManager.SOUND_TYPE.CHARGING_COMPLETED),
                    SoundManager.getVoiceResource(getContext(), category, nameId, SoundManager.SOUND_TYPE.BATTERY_LOW));
        else { // for non-preset voices we need to return their stored paths
            // Recorded voices come back with their stored paths; null path columns stay null, and
            // the date columns read 0 until they are set.
            int columnIdxUid = cursor.getColumnIndex(KEY_UID);
            int columnIdxName = cursor.getColumnIndex(KEY_NAME);
            int columnIdxPathIcon = cursor.getColumnIndex(KEY_PATH_IMG);
            int columnIdxPathStarted = cursor.getColumnIndex(KEY_PATH_STARTED);
            int columnIdxPathCompleted = cursor.getColumnIndex(KEY_PATH_COMPLETED);
            int columnIdxPathLow = cursor.getColumnIndex(KEY_PATH_LOW);
            int columnIdxUpdateDate = cursor.getColumnIndex(KEY_UPDATED_AT);
            int columnIdxUploadDate = cursor.getColumnIndex(KEY_UPLOADED_AT);

            return new VoiceItemRecord(cursor.getLong(columnIdxId), category, nameId, cursor.getString(columnIdxUid), cursor.getString(columnIdxName),
                    cursor.getString(columnIdxPathIcon), cursor.getString(columnIdxPathStarted), cursor.getString(columnIdxPathCompleted), cursor.getString(columnIdxPathLow),
                    cursor.getInt(columnIdxUpdateDate), cursor.getInt(columnIdxUploadDate)
            );
        }
    }

    /**
     * Adds, in one transaction, every package not yet in the cache. A package already known keeps
     * its stored name even if the map gives a different one. Packages missing from the map are not
     * removed.
     */
    public void updateApps(Map<String, String> apps) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String packageName : apps.keySet()) {
                    if (!appToId.containsKey(packageName)) {
                        ContentValues args = new ContentValues();
                        args.put(KEY_PACKAGE_NAME, packageName);
                        args.put(KEY_NAME, apps.get(packageName));
                        try {
                            long id = db.insertOrThrow(DATABASE_TABLE_APPS, null, args);
                            // Cached only after a successful insert, so the map holds only ids
                            // that exist in the table.
                            appToId.put(packageName, id);
                        }
                        catch(SQLiteConstraintException ignored) {}
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Single-package version of updateApps, run without a transaction; the same unique and cache
     * rules apply.
     */
    public void addApp(String packageName, String name) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            if (!appToId.containsKey(packageName)) {
                ContentValues args = new ContentValues();
                args.put(KEY_PACKAGE_NAME, packageName);
                args.put(KEY_NAME, name);
                try {
                    long id = db.insertOrThrow(DATABASE_TABLE_APPS, null, args);
                    appToId.put(packageName, id);
                }
                catch(SQLiteConstraintException ignored) {}
            }
        }
    }

    /**
     * Returns all battery state entries as a Cursor.
     *
     * @return Cursor over the Battery State entries.
     */
    public Cursor getAllBatteryStateEntries() {
        // Every state row, oldest first; the caller owns the returned cursor and must close it.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(DATABASE_TABLE_STATES, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, KEY_TIME + " ASC" /* sortOrder */);
    }

    /**
     * Returns all battery state entries as a Cursor.
     *
     * @return Cursor over the Battery State entries.
     */
    public Cursor getAllBatteryStateEntries(String [] columns) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // A null columns array returns every column, just as the overload above does.
        return db.query(DATABASE_TABLE_STATES, columns, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, KEY_TIME + " ASC" /* sortOrder */);
    }

    /**
     * Return a Cursor over the battery states between the start and end time (both inclusive).
     *
     * @param startTimestamp - unix timestamp - return only battery states at or after this time.
     * @param endTimestamp - unix timestamp - return only battery states at or before this time.
     * @return Cursor over the battery states.
     */
    public Cursor getBatteryStateEntries(int startTimestamp, int endTimestamp) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Both bounds are inclusive and compared in seconds. For example, with start 100 and end
        // 200, rows stamped 100 and 200 are both returned.
        return db.query(DATABASE_TABLE_STATES, null /* columns */, KEY_TIME + ">=? AND " + KEY_TIME + "<=?", new String [] { String.valueOf(startTimestamp), String.valueOf(endTimestamp) } /* selection */, null /*groupBy*/, null /* having */, KEY_TIME + " ASC" /* sortOrder */);
    }

    /**
     * Return a Cursor over the given columns of the battery states between the start and end time (both inclusive).
     *
     * @param startTimestamp - unix timestamp - return only battery states at or after this time.
     * @param endTimestamp - unix timestamp - return only battery states at or before this time.
     * @return Cursor over the battery states.
     */
    public Cursor getBatteryStateEntries(int startTimestamp, int endTimestamp, String [] columns) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Same inclusive range as the overload above, restricted to the given columns.
        return db.query(DATABASE_TABLE_STATES, columns, KEY_TIME + ">=? AND " + KEY_TIME + "<=?", new String [] { String.valueOf(startTimestamp), String.valueOf(endTimestamp) } /* selection */, null /*groupBy*/, null /* having */, KEY_TIME + " ASC" /* sortOrder */);
    }

    /**
     * Returns all sound entries as a Cursor.
     *
     * @return Cursor over the sound entries.
     */
    public Cursor getAllSoundEntries() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(DATABASE_TABLE_SOUNDS, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, null /* sortOrder */);
    }

    /**
     * Returns all app entries as a Cursor.
     *
     * @return Cursor over the app entries.
     */
    public Cursor getAllAppEntries() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(DATABASE_TABLE_APPS, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, null /* sortOrder */);
    }

    /**
     * Returns all running task entries as a Cursor.
     *
     * @return Cursor over the running task entries.
     */
    public Cursor getAllRunningTaskEntries() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Ordered by event id, so all rows for one state row come out together.
        return db.query(DATABASE_TABLE_RUNNING_TASKS, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, KEY_EVENT_ID + " ASC" /* sortOrder */);
    }

    /**
     * Returns all running service entries as a Cursor.
     *
     * @return Cursor over the running service entries.
     */
    public Cursor getAllRunningServiceEntries() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Ordered by event id for the same grouping as the running task entries.
        return db.query(DATABASE_TABLE_RUNNING_SERVICES, null /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, KEY_EVENT_ID + " ASC" /* sortOrder */);
    }

    /**
     * Test to see if the database is currently empty.
     */
    public boolean isEmpty() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Fetches at most one row id, so the check stays cheap on a large table. Empty means no
        // state rows, whatever the other tables hold.
        Cursor cur = db.query(DATABASE_TABLE_STATES, new String [] { KEY_ROWID } /* columns */, null /* selection */, null /* selectionArgs */, null /*groupBy*/, null /* having */, null /* sortOrder */, "1" /* limit */);
        boolean isEmpty = !cur.moveToFirst();
        cur.close();

        return isEmpty;
    }

    /**
     * Get the number of rows in the database
     */
    public long getRowCount() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Counts state rows only; sounds, voices and apps are not included.
        return DatabaseUtils.queryNumEntries(db, DATABASE_TABLE_STATES);
    }

    /**
     * Add a Battery State to the database.
     *
     * @param batteryState the BatteryState object to add to the DB
     * @return always -1
     */
    public long addEntry(BatteryState batteryState, TRACKING_EVENT eventType, Context context) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues args = new ContentValues();
            // This second-resolution time is the unique key, so a second sample within the same
            // second is rejected by the insert below.
            args.put(KEY_TIME, (int) (System.currentTimeMillis() / 1000));
            args.put(KEY_EVENT_TYPE, eventType.toInt());
            args.put(KEY_LEVEL, batteryState.getBatteryLevelInPercent());
            args.put(KEY_CHARGING, batteryState.getChargingState());
            args.put(KEY_PLUGGED, batteryState.getPluggedState());
            args.put(KEY_VOLTAGE, batteryState.getBatteryVoltage());
            args.put(KEY_TEMP, batteryState.getBatteryTemp(0));
            args.put(KEY_HEALTH, batteryState.getBatteryHealth());
            args.put(KEY_OS_VERSION, App.OS_VERSION);
            args.put(KEY_APP_VERSION, Util.getAppVersionCode(context));
            // -1 marks automatic brightness; otherwise the value is the brightness percent.
            args.put(KEY_BRIGHTNESS, batteryState.isDisplayBrightnessOnAuto() ? -1 : batteryState.getDisplayBrightnessInPercent());
            // The sound column is written only while sound notification is on and an item is
            // selected. If that item's name is not in soundToId, the value put is null, which
            // stores the same as leaving it out.
            if (SoundManager.isSoundNotificationOn() && SoundManager.getSelectedSoundNotificationItem() != null)
                args.put(KEY_SOUND, soundToId.get(SoundManager.getSelectedSoundNotificationItem().nameUnique));
            args.put(KEY_INSTALLED_APPS, batteryState.getInstalledApps());
            args.put(KEY_RUNNING_TASKS, batteryState.getRunningTasks());
            args.put(KEY_RUNNING_SERVICES, batteryState.getRunningServices());
            try {
                // Insert failures are logged rather than thrown, so callers cannot tell a stored
                // sample from a dropped one.
                db.insertOrThrow(DATABASE_TABLE_STATES, null /* nullColumnHack */, args);
            } catch (SQLiteConstraintException e) {
                // this exception can happen if the same event is tracked with the same time
                Timber.d("SQLiteConstraintException: " + e);
            } catch (SQLiteFullException e) {
                Timber.d("SQLiteFullException: " + e);
                // A full disk is also shown to the user as a long toast built from the adapter's
                // context.
                Toast.makeText(getContext(), getContext().getString(R.string.toast_adddb_failed_diskfull), Toast.LENGTH_LONG).show();
            }
            // Returned whether or not the row was stored; the new row id is not passed back.
            return -1;
        }
    }

    /**
     * Links each package to the state row parentEventId inside one transaction. A package missing
     * from appToId gives a null task_id, which the not-null column rejects. Such rows, and
     * duplicate pairs, are logged and skipped while the rest still commit.
     */
    public void addRunningTasks(Map<String, String> runningTasks, long parentEventId) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String packageName : runningTasks.keySet()) {
                    ContentValues args = new ContentValues();
                    args.put(KEY_EVENT_ID, parentEventId);
                    args.put(KEY_TASK_ID, appToId.get(packageName));
                    try {
                        db.insertOrThrow(DATABASE_TABLE_RUNNING_TASKS, null, args);
                    } catch (SQLiteConstraintException e) {
                        Timber.d("SQLiteConstraintException: " + e);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // An SQLiteException thrown while ending the transaction is swallowed, so a failed
                // commit is not reported to the caller.
                try {
                    db.endTransaction();
                } catch (SQLiteException ignored) {
                }
            }
        }
    }

    /**
     * Same pattern for running_services, all within one transaction.
     */
    public void addRunningServices(Map<String, String> runningServices, long parentEventId) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String packageName : runningServices.keySet()) {
                    ContentValues args = new ContentValues();
                    args.put(KEY_EVENT_ID, parentEventId);
                    args.put(KEY_SERVICE_ID, appToId.get(packageName));
                    try {
                        // SQLiteDatabase.insert reports a rejected row, such as one with a null
                        // service_id or a duplicate pair, by returning -1 rather than throwing, so
                        // the loop goes on.
                        db.insert(DATABASE_TABLE_RUNNING_SERVICES, null /* nullColumnHack */, args);
                    }
                    catch(SQLiteConstraintException ignored) {}
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete the battery state with the given rowId
     *
     * @param rowId id of battery state to delete
     */
    public void deleteEntry(long rowId) {
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Deletes only the state row; this call leaves any running_tasks or running_services
            // rows that reference its id in place.
            db.delete(DATABASE_TABLE_STATES, KEY_ROWID + "=?", new String [] { String.valueOf(rowId) });
        }
    }

    /**
     * Delete all battery states
     */
    public synchronized void deleteAll() {
        // Holds this instance's monitor and then the shared lock. Only states is cleared, so
        // sounds, voices, apps and both join tables keep their rows.
        synchronized (syncObject) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.delete(DATABASE_TABLE_STATES, null /* whereClause */, null /* whereArgs */);
        }
    }

    @Override
    public Cursor loadInBackground() {
        // Background load for the superclass: every state row with all columns, oldest first.
        return getAllBatteryStateEntries();
    }
}
