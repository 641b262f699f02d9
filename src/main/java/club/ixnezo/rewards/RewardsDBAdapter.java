/*
 * Stores reward events in a SQLite history table and answers queries over it: recent history, the
 * weighted total, per-event totals and per-event counts. Each row holds the event id, its base
 * value, a multiplier and a creation time in milliseconds, and the totals use value times factor.
 * Every instance registers itself in a static list of weak loader references; each insert or
 * delete walks that list so live adapters reload, and loadInBackground hands them the latest
 * history. The first instance created while a preference flag is unset adds a FIRST_RUN row and
 * sets the flag.
 */
package club.ixnezo.rewards;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import club.ixnezo.R;
import club.ixnezo.utils.SimpleCursorLoader;
import club.ixnezo.utils.SimpleDBAdapter;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardsDBAdapter extends SimpleDBAdapter {
	public static final String ID = "RewardsDBAdapter";

	private static final String KEY_ID = "_id";
	public static final String KEY_VALUE = "value";
	public static final String KEY_EVENT = "event";
	public static final String KEY_FACTOR = "factor";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_VALUE_SUM = "sum_value";

	private static final String DATABASE_NAME = "rewards";
	private static final String DATABASE_TABLE_HISTORY = "history";
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_TABLE_HISTORY =
			"create table "+DATABASE_TABLE_HISTORY+" ("+KEY_ID+" integer primary key autoincrement, "
					+KEY_VALUE+" integer not null, "
					+KEY_EVENT+" text not null, "
					+KEY_FACTOR+" integer not null, "
					+KEY_CREATED_AT+" integer not null);";

	private static final String DATABASE_DROP_HISTORY =
			"DROP TABLE IF EXISTS "+DATABASE_TABLE_HISTORY;

	private static final String[] HISTORY_COLUMNS = {
			KEY_ID, KEY_VALUE, KEY_EVENT, KEY_FACTOR, KEY_CREATED_AT
	};

	/**
	 * Scanned from the top by getNearestRewardValue, so they must stay in descending order for the
	 * first match to be the largest milestone below the total.
	 */
	private static final int[] REWARD_TRIGGER_POINTS = {
			50000, 40000, 30000, 20000, 10000, 10000, 5000, 2500, 1000, 500, 100, 50
	};

	private DatabaseHelper mDbHelper;
	private SharedPreferences prefs;
	/**
	 * Static, so it is shared by every adapter in the process; weak references let collected
	 * adapters drop out, and notifyOnContentChanged prunes their cleared entries.
	 */
	private static List<WeakReference<SimpleCursorLoader>> activeLoaders = new ArrayList<>();

	public RewardsDBAdapter(Context ctx) {
		super(ctx);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		activeLoaders.add(new WeakReference<SimpleCursorLoader>(this));
		init(ctx);
	}

	/**
	 * The flag lives in shared preferences rather than in the database and is set once addHistory
	 * returns, whether or not the row was inserted.
	 */
	private synchronized void init(Context ctx) {
		mDbHelper = new DatabaseHelper(ctx);
		boolean isDbCreated = prefs.getBoolean("PREFS_KEY_REWARDS_DB_CREATED", false);
		if(!isDbCreated) {
			addHistory(REWARDS.FIRST_RUN);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PREFS_KEY_REWARDS_DB_CREATED", true);
			editor.commit();
		}
	}

	public void close() {
		mDbHelper.close();
	}

	/*
	 * Content observing
	 */

	private void notifyOnContentChanged() {
		// Update all loaders.
		for(int i=activeLoaders.size()-1; i >= 0; i--) {
			// Iterating from the end lets remove(i) drop a cleared reference without shifting
			// entries not yet visited.
			SimpleCursorLoader loader = activeLoaders.get(i).get();
			if(loader == null) {
				activeLoaders.remove(i);
				continue;
			}
			loader.onContentChanged();
		}
		// Also notify the registered observers.
		notifyOnDBContentChanged(ID);
	}

	/*
	 * History
	 */

	public Cursor getHistory() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Newest first and limited to 50 rows by the limit argument; the caller owns and closes
		// the returned cursor.
		return db.query(DATABASE_TABLE_HISTORY, HISTORY_COLUMNS, null, null, null, null, KEY_CREATED_AT+" DESC", "50");
	}

	public long addHistory(REWARDS reward) {
		return addHistory(reward, 1, System.currentTimeMillis());
	}

	public long addHistory(REWARDS reward, int factor) {
		return addHistory(reward, factor, System.currentTimeMillis());
	}

	/**
	 * Synchronized with the other writers on this instance. An SQLException from the insert is
	 * swallowed and -1 is returned, but loaders are still notified and the analytics event is
	 * still logged.
	 */
	public synchronized long addHistory(REWARDS reward, int factor, long createdAt) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = -1;
		ContentValues content = new ContentValues();
		content.put(KEY_EVENT, reward.getId());
		content.put(KEY_VALUE, reward.getValue());
		content.put(KEY_FACTOR, factor);
		content.put(KEY_CREATED_AT, createdAt);
		try {
			rowId = db.insertOrThrow(DATABASE_TABLE_HISTORY, null, content);
		} catch (SQLException ignored) {}
		notifyOnContentChanged();
		Map<String, String> params = new HashMap<>();
		params.put("Type", reward.toString());
		FlurryAgent.logEvent("Reward tracked", params);
		return rowId;
	}

	public synchronized void deleteHistory(long rowId) {
		mDbHelper.getWritableDatabase().delete(DATABASE_TABLE_HISTORY, KEY_ID+"=?", new String[]{String.valueOf(rowId)});
		notifyOnContentChanged();
	}

	public int getTotalRewards() {
		// Sums value times factor over all rows, so spends with negative values lower the total;
		// e.g. FIRST_RUN (20) plus HOURLY with factor 3 (3) plus REMOVE_ADS_WEEK (-500) gives
		// -477.
		String[] columns = {"SUM("+KEY_VALUE+"*"+KEY_FACTOR+") AS "+KEY_VALUE_SUM};
		Cursor c = mDbHelper.getReadableDatabase().query(DATABASE_TABLE_HISTORY, columns, null, null, null, null, null);
		int rewards = 0;
		if(c.moveToFirst()) {
			rewards = c.getInt(0);
		}
		c.close();
		int nearest = getNearestRewardValue(rewards);
		// The stored milestone only grows, so each one is logged once: with 1200 rewards and 500
		// stored it stores and logs 1000, while a later drop below 1000 logs nothing.
		if(nearest > prefs.getInt("PREFS_KEY_TRACKED_REWARDS", 0)) {
			prefs.edit().putInt("PREFS_KEY_TRACKED_REWARDS", nearest).commit();
			FlurryAgent.logEvent("Gained rewards: ~"+nearest);

		}
		return rewards;
	}

	public Cursor getTotalRewardsByTypes() {
		String[] columns = {KEY_EVENT, "SUM("+KEY_VALUE+"*"+KEY_FACTOR+") AS "+KEY_VALUE_SUM};
		// One row per event id with its weighted sum; the caller closes the cursor.
		return mDbHelper.getReadableDatabase().query(DATABASE_TABLE_HISTORY, columns, null, null, KEY_EVENT, null, null);
	}

	public long getEventCount(REWARDS reward) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Counts rows, not weighted amounts, so a row with factor 5 still counts as one.
		return DatabaseUtils.queryNumEntries(db, DATABASE_TABLE_HISTORY, KEY_EVENT+"=?",
				new String[]{String.valueOf(reward.getId())});
	}

	/**
	 * Returns the first trigger point strictly below the total: 1200 gives 1000, exactly 1000
	 * gives 500, and 50 or less, including negative totals, gives 0.
	 */
	private int getNearestRewardValue(int totalEntries) {
		for(int each:REWARD_TRIGGER_POINTS) {
			if(totalEntries > each) {
				return each;
			}
		}
		return 0;
	}

	public synchronized void deleteAll() {
		mDbHelper.getWritableDatabase().delete(DATABASE_TABLE_HISTORY, null, null);
		notifyOnContentChanged();
	}

	@Override
	public Cursor loadInBackground() {
		// Loaders backed by this adapter reload the 50 most recent history rows.
		return getHistory();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_HISTORY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the history table and recreates it empty, so all stored
			// rewards are lost.
			db.execSQL(DATABASE_DROP_HISTORY);
			onCreate(db);
		}
	}

	/**
	 * Reward kinds: id is what the event column stores, value is the per-unit amount (negative for
	 * the ad-removal spends) and resId is the label shown in the history list.
	 */
	public enum REWARDS {
		// IDs should start from 0
		FIRST_RUN(0, 20, R.string.reward_event_startup),
		HOURLY(1, 1, R.string.reward_event_hourly),
		RECOMMEND(2, 2, R.string.reward_event_recommend),
		REVIEW(3, 2, R.string.reward_event_review),
		SWAPIT_INSTALL(4, 50, R.string.reward_event_swapit),
		FB_INVITE(5, 10, R.string.reward_event_fb_invite),
		TAPJOY_VIDEO(6, 500, R.string.reward_event_video),
		GOODY_INSTALL(7, 50, R.string.reward_event_goody),

		// IDs should start from 100
		REMOVE_ADS_WEEK(100, -500, R.string.reward_event_remove_ads_week),
		REMOVE_ADS_MONTH(101, -1000, R.string.reward_event_remove_ads_month),
		;

		private final int id;
		private final int value;
		private final int resId;

		REWARDS(int id, int value, int resId) {
			this.id = id;
			this.value = value;
			this.resId = resId;
		}

		public int getId() {
			return id;
		}

		public int getValue() {
			return value;
		}

		public int getResId() {
			return resId;
		}

		/**
		 * Linear scan over all constants; an id with no matching constant returns null.
		 */
		public static REWARDS get(int id) {
			for(REWARDS reward : values()) {
				if(reward.getId() == id) return reward;
			}
			return null;
		}
	}
}
