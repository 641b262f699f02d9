/*
 * Loader that caches the last delivered cursor and closes cursors no one will use: ones delivered
 * after a reset, ones replaced by newer results, canceled ones, and the cached one on reset.
 * onStartLoading redelivers the cache at once and starts a new load only when content changed or
 * nothing is cached. Stopping cancels a running load.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader for a cursor that a subclass queries in loadInBackground(), without a content provider.
 * It keeps the last cursor, delivers it again on start, and closes replaced cursors.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor mCursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset no consumer takes the cursor, so it is closed here instead of leaking.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one has been delivered, so the consumer has
        // switched before it closes. The identity check skips this when onStartLoading redelivers
        // the same cursor.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Closes the cached cursor that onStopLoading left in place, then forgets it so the next
        // start loads afresh.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
