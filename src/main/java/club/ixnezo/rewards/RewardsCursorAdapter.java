/*
 * Binds rows of the rewards history cursor to list items, showing the weighted amount, an event
 * label with an optional multiplier, a formatted timestamp and a plus or minus icon. Column
 * indexes are looked up in the constructor when a cursor is given, otherwise in newView, and
 * reused for each row. newView inflates the row and bindView fills it, caching its views in a
 * ViewHolder kept as the view tag.
 */
package club.ixnezo.rewards;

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

public class RewardsCursorAdapter extends CursorAdapter {
	/**
	 * Shared by every instance; gives 12-hour time with an AM/PM marker, then weekday, day, short
	 * month and year, in the default locale at class load.
	 */
	private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("hh:mm aaa - EEE, d MMM yyyy", Locale.getDefault());
	private final Drawable mDrawablePositive;
	private final Drawable mDrawableNegative;
	private LayoutInflater mInflater;
	/**
	 * Set only by the constructor; with a null cursor it stays false, so every newView call looks
	 * the indexes up again from its cursor.
	 */
	private boolean mCursorIndexesInitialized = false;
	private int mColValue;
	private int mColEvent;
	private int mColFactor;
	private int mColDate;

	public RewardsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = LayoutInflater.from(context);
		if(c != null) {
			initializeCursorIndexes(c);
			mCursorIndexesInitialized = true;
		}
		mDrawablePositive = context.getResources().getDrawable(R.drawable.ic_rewards_add);
		mDrawableNegative = context.getResources().getDrawable(R.drawable.ic_rewards_subtract);
	}

	private void initializeCursorIndexes(Cursor c) {
		mColValue = c.getColumnIndex(RewardsDBAdapter.KEY_VALUE);
		mColEvent = c.getColumnIndex(RewardsDBAdapter.KEY_EVENT);
		mColFactor = c.getColumnIndex(RewardsDBAdapter.KEY_FACTOR);
		mColDate = c.getColumnIndex(RewardsDBAdapter.KEY_CREATED_AT);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		// The tag is empty only on a freshly inflated row, so the findViewById lookups run once
		// per row view rather than once per bind.
		ViewHolder holder = (ViewHolder)v.getTag();
		if(holder == null) {
			holder = new ViewHolder();
			holder.tvValue = (TextView)v.findViewById(R.id.reward_value);
			holder.tvEvent = (TextView)v.findViewById(R.id.reward_event);
			holder.tvDate = (TextView)v.findViewById(R.id.reward_date);
			holder.ivIcon = (ImageView)v.findViewById(R.id.reward_value_icon);
			v.setTag(holder);
		}
		int value = c.getInt(mColValue);
		int factor = c.getInt(mColFactor);
		// Shows the weighted amount: an HOURLY row with value 1 and factor 3 shows 3, and its
		// event label gets a "3x " prefix; factor 1 adds no prefix.
		holder.tvValue.setText(String.valueOf((value * factor)));
		holder.tvEvent.setText((factor > 1 ? factor+"x " : "")
				+context.getResources().getString(RewardsDBAdapter.REWARDS.get(c.getInt(mColEvent)).getResId()));
		holder.tvDate.setText(mDateFormatter.format(new Date(c.getLong(mColDate))));
		// The icon follows the sign of the base value only, so the negative ad-removal rewards get
		// the subtract icon.
		holder.ivIcon.setImageDrawable(value > 0 ? mDrawablePositive : mDrawableNegative);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		if(!mCursorIndexesInitialized) {
			initializeCursorIndexes(c);
		}
		return mInflater.inflate(R.layout.reward_history_list_item, parent, false);
	}

	static class ViewHolder {
		TextView tvValue, tvEvent, tvDate;
		ImageView ivIcon;
	}
}
