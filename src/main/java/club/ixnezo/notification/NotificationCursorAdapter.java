/*
 * Fills list rows from a notifications cursor, showing the title, the formatted creation time and
 * a seen or unseen icon. Column indexes are looked up once, either in the constructor when it gets
 * a cursor or lazily in newView, which runs before bindView for each new row view. Each row's
 * child views are cached in a ViewHolder stored as the view tag, so later binds skip findViewById.
 */
package club.ixnezo.notification;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import club.ixnezo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationCursorAdapter extends CursorAdapter {

    private int mColTitle;
    private int mColDate;
    private int mColSeen;
    private LayoutInflater mInflater;
    /**
     * The indexes come from the first cursor seen, so any cursor swapped in later must have the
     * same column layout.
     */
    private boolean mCursorIndexesInitialized = false;
    private final Drawable mDrawableSeen;
    private final Drawable mDrawableUnseen;

    /**
     * Shared by all rows. The pattern uses a 12-hour clock with an AM/PM marker, and the locale is
     * fixed when the class loads.
     */
    private final static SimpleDateFormat mDateFormatter = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa", Locale
            .getDefault());

    static class ViewHolder {
        TextView tvTitle;
        TextView tvDate;
        ImageView ivIcon;
    }

    public NotificationCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mInflater = LayoutInflater.from(context);
        if (c != null) {
            initializeCursorIndexes(c);
            mCursorIndexesInitialized = true;
        }

        // Both drawables are loaded once and reused for every row: the add icon marks seen rows
        // and the subtract icon marks unseen ones.
        mDrawableSeen = context.getResources().
                getDrawable(club.ixnezo.R.drawable.ic_rewards_add);
        mDrawableUnseen = context.getResources().
                getDrawable(club.ixnezo.R.drawable.ic_rewards_subtract);
    }

    private void initializeCursorIndexes(Cursor c) {
        mColTitle = c.getColumnIndex(NotificationDBAdapter.KEY_TITLE);
        mColDate = c.getColumnIndex(NotificationDBAdapter.KEY_CREATED_AT);
        mColSeen = c.getColumnIndex(NotificationDBAdapter.KEY_SEEN);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A recycled view already has its holder, so the lookups below run only the first time a
        // view is bound.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.tvTitle = (TextView) view.findViewById(R.id.notification_title);
            holder.tvDate = (TextView) view.findViewById(R.id.notification_date);
            holder.ivIcon = (ImageView) view.findViewById(R.id.notification_icon);
            view.setTag(holder);
        }

        holder.tvTitle.setText(cursor.getString(mColTitle));

        // created_at holds epoch milliseconds, which Date takes directly.
        long creationDateMillis = cursor.getLong(mColDate);
        holder.tvDate.setText(mDateFormatter.format(new Date(creationDateMillis)));

        // Any seen value above zero counts as seen, and zero counts as unseen.
        if (cursor.getInt(mColSeen) > 0) {
            holder.ivIcon.setImageDrawable(mDrawableSeen);
        } else {
            holder.ivIcon.setImageDrawable(mDrawableUnseen);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Covers the case where the constructor got a null cursor, so the indexes are ready before
        // the first bindView.
        if (!mCursorIndexesInitialized) {
            initializeCursorIndexes(cursor);
        }

        return mInflater.inflate(R.layout.notification_list_item, parent, false);
    }
}
