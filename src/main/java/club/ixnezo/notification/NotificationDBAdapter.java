/*
 * Stores notifications in a SQLite table and also acts as a cursor loader, whose background load
 * returns all rows, newest first. Each instance registers a weak reference to itself in a static
 * list shared by all instances. Every write (add, delete, mark seen, delete all) then calls
 * notifyOnContentChanged, which tells each live loader to reload. The database is opened on first
 * use through DatabaseHelper, stays open across queries and is closed only by close().
 */
package club.ixnezo.notification;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import club.ixnezo.utils.SimpleCursorLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotificationDBAdapter extends SimpleCursorLoader {

    private static final String TAG = "NotificationDBAdapter";

    private static final String KEY_ID = "_id";

    public static final String KEY_MSG_ID = "msg_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_SEEN = "seen";

    /**
     * These are the columns returned to loaders, and NotificationCursorAdapter looks them up by
     * name.
     */
    private static final String[] GENERAL_COLUMNS = new String[]{KEY_ID, KEY_TITLE, KEY_URL, KEY_DESCRIPTION, KEY_DESCRIPTION, KEY_CREATED_AT, KEY_SEEN};

    private static final String DATABASE_NAME = "notification";
    private static final String DATABASE_TABLE_GENERAL = "general";
    private DatabaseHelper mDbHelper;

    /**
     * Static and shared by all instances; access is guarded by synchronizing on the list. Weak
     * references let registered loaders be garbage collected, and the dead entries are removed in
     * notifyOnContentChanged.
     */
    private static List<WeakReference<SimpleCursorLoader>> activeLoaders = new ArrayList<WeakReference<SimpleCursorLoader>>();

    private static final int DATABASE_VERSION = 1;

    // Database table creation sql statement
    private static final String CREATE_TABLE_GENERAL = "create table " + DATABASE_TABLE_GENERAL +
            " (_id integer primary key autoincrement, " +
            KEY_MSG_ID + " text not null unique, " +
            KEY_TITLE + " text not null, " +
            KEY_URL + " text not null, " +
            KEY_SEEN + " integer not null, " +
            KEY_DESCRIPTION + " text not null, " +
            KEY_CREATED_AT + " integer not null);";

    private static final String DATABASE_DROP_GENERAL =
            "DROP TABLE IF EXISTS general";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_GENERAL);
        }

        /**
         * An upgrade drops the table and creates it again, so raising DATABASE_VERSION discards
         * every stored notification.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DATABASE_DROP_GENERAL);
            onCreate(db);
        }
    }

    public NotificationDBAdapter(Context context) {
        super(context);
        // The list is shared across threads, so registration holds its lock.
        synchronized (activeLoaders) {
            activeLoaders.add(new WeakReference<SimpleCursorLoader>(this));
        }
        init(context);
    }

    /**
     * Only the first construction changes the stored flag from false to true. commit writes it
     * synchronously, and later calls write nothing.
     */
    private synchronized void init(Context ctx) {
        mDbHelper = new DatabaseHelper(ctx);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (!prefs.getBoolean("PREFS_KEY_NOTIFICATION_DB_CREATED", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREFS_KEY_NOTIFICATION_DB_CREATED", true);
            editor.commit();
        }
    }

    public void close() {
        mDbHelper.close();
    }

    public void notifyOnContentChanged() {
        synchronized (activeLoaders) {
            // The loop walks backwards so that removing entry i does not shift entries that have
            // not been visited yet.
            for (int i = activeLoaders.size() - 1; i >= 0; --i) {
                SimpleCursorLoader loader = activeLoaders.get(i).get();
                if (loader == null) {
                    activeLoaders.remove(i);
                } else {
                    loader.onContentChanged();
                }
            }
        }
    }

    public Cursor getNotifications() {
        // The first call opens the database and, if it does not exist yet, runs
        // DatabaseHelper.onCreate.
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String clause = KEY_CREATED_AT + " DESC";
        return db.query(DATABASE_TABLE_GENERAL, GENERAL_COLUMNS, null, null, null, null, clause);
    }

    public long addNotification(String msgId, String title, String url, String description) {
        // Uses the current time in milliseconds as created_at.
        return addNotification(msgId, title, url, description, System.currentTimeMillis());
    }

    /**
     * New rows start unseen. The method returns the new row id, or -1 when the insert throws, for
     * example on a msg_id that already exists, since that column is unique, or on a null in a
     * not-null column. Loaders are notified even when the insert fails.
     */
    public synchronized long addNotification(String msgId, String title, String url, String description, long when) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_MSG_ID, msgId);
        values.put(KEY_TITLE, title);
        values.put(KEY_URL, url);
        values.put(KEY_DESCRIPTION, description);
        values.put(KEY_CREATED_AT, when);
        values.put(KEY_SEEN, 0);
        long result;
        try {
            result = db.insertOrThrow(DATABASE_TABLE_GENERAL, null, values);
        } catch (SQLException e) {
            result = -1;
        }
        // The database stays open for the loaders' queries; close() closes it.

        notifyOnContentChanged();
        return result;
    }


    public synchronized void deleteNotification(long rowId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The id is a bound argument. An id that matches no row deletes nothing, but loaders are
        // still notified.
        db.delete(DATABASE_TABLE_GENERAL, KEY_ID + "=?", new String[]{String.valueOf(rowId)});

        notifyOnContentChanged();
    }

    public synchronized void setNotificationSeen(long rowId, boolean seen) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0, which matches the adapter's greater-than-zero check.
        values.put(KEY_SEEN, seen ? 1 : 0);
        db.update(DATABASE_TABLE_GENERAL, values, KEY_ID + "=?", new String[]{String.valueOf(rowId)});

        notifyOnContentChanged();
    }

    public synchronized void deleteAll() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null where clause removes every row in the table.
        db.delete(DATABASE_TABLE_GENERAL, null, null);

        notifyOnContentChanged();
    }

    /**
     * Runs on the loader's background thread and returns the same newest-first cursor as
     * getNotifications.
     */
    @Override
    public Cursor loadInBackground() {
        return getNotifications();
    }
}
