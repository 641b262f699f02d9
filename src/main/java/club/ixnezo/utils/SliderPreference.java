/*
 * Dialog preference that maps a stored float between 0 and 1 to a slider from 0 to 100 and back.
 * The initial value is the persisted float, or the XML default, which is written at once when
 * nothing was restored. The dialog reads the persisted value each time it opens. Closing with OK
 * turns the slider position into hundredths, asks the change listener, and saves only if the
 * listener accepts. An optional listener hears of every close.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import club.ixnezo.R;

/**
 * Preference whose dialog shows a slider; the value is a float from 0 to 1 stored under the
 * preference's key when the dialog is closed with OK.
 */
public class SliderPreference extends DialogPreference {

    /**
     * The slider's resolution, so saved values have at most two decimal places.
     */
    private static final int SEEKBAR_MAX = 100;

    protected float value;
    private SeekBar seekBar;
    private OnDialogClosedListener onDialogClosedListener;

    public interface OnDialogClosedListener {
        void onDialogClosed(boolean valuesSaved);
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // android:defaultValue is read as a float, with 0 when it is absent.
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // value is still 0 before this runs, so 0 is the fallback when nothing has been persisted.
        value = restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue;
        if (!restorePersistedValue) {
            persistFloat(value);
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.slider_preference_dialog, null);
        seekBar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(SEEKBAR_MAX);
        // For example, a stored 0.374 gives round(37.4) = 37. SeekBar clamps a value outside 0 to
        // 1 to its ends.
        seekBar.setProgress(Math.round(getPersistedFloat(value) * SEEKBAR_MAX));
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The float cast makes this real division: progress 37 gives 0.37, where integer
            // division would give 0.
            float newValue = (float) seekBar.getProgress() / SEEKBAR_MAX;
            // The change listener can reject the value; then both the field and the stored value
            // stay unchanged.
            if (callChangeListener(newValue)) {
                value = newValue;
                persistFloat(value);
            }
        }
        // Called on every close, cancel included, with the dialog's result even when the change
        // listener rejected the value.
        if (onDialogClosedListener != null) {
            onDialogClosedListener.onDialogClosed(positiveResult);
        }
    }

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        this.onDialogClosedListener = listener;
    }
}
