/*
 * Adds an on/off checkbox to the slider preference dialog, stored as a boolean under its own key
 * in the default shared preferences. The key, its default and the checkbox text come from the two
 * setters, which may run before or after the dialog is built: onCreateDialogView applies the
 * fields, and if a dialog view already exists the setters update it directly. While the box is
 * unchecked the seekbar is disabled.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import club.ixnezo.R;

public class OnOffSliderPreference extends SliderPreference {

    /**
     * Kept after the dialog is created so the setters and the checkbox listener can reach the
     * checkbox and seekbar.
     */
    protected View dialogView;

    protected String prefKey;
    protected boolean prefKeyDefaultValue;
    protected String onOffText;

    public OnOffSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnOffSliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {
        dialogView = super.onCreateDialogView();

        // The checkbox reflects the stored value each time the dialog opens, falling back to
        // prefKeyDefaultValue when the key is absent.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialogView.getContext().getApplicationContext());

        CheckBox onOffCheckbox = (CheckBox) dialogView.findViewById(R.id.onOffCheckbox);
        onOffCheckbox.setChecked(prefs.getBoolean(prefKey, prefKeyDefaultValue));
        onOffCheckbox.setText(onOffText);
        onOffCheckbox.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.slider_preference_seekbar).setEnabled(onOffCheckbox.isChecked());
        onOffCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Unchecking disables the seekbar, as an unchecked box does when the dialog opens.
                OnOffSliderPreference.this.dialogView.findViewById(R.id.slider_preference_seekbar).setEnabled(isChecked);
                // saving the OnOff state on check/uncheck on preference level
                if (Util.isNotNullOrEmpty(prefKey)) {
                    // commit writes synchronously, so the stored flag is current as soon as the
                    // box changes; with no key set, toggling only changes the seekbar.
                    prefs.edit().putBoolean(prefKey, isChecked).commit();
                }
            }
        });

        return dialogView;
    }

    public void setOnOffPreferenceKey(String key, boolean defaultValue) {
        this.prefKey = key;
        this.prefKeyDefaultValue = defaultValue;

        // Before the dialog exists only the fields change; onCreateDialogView applies them later.
        if (dialogView != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialogView.getContext().getApplicationContext());

            CheckBox onOffCheckbox = (CheckBox) dialogView.findViewById(R.id.onOffCheckbox);
            onOffCheckbox.setChecked(prefs.getBoolean(key, this.prefKeyDefaultValue));
        }
    }

    public void setOnOffText(String text) {
        this.onOffText = text;

        if (dialogView != null) {
            CheckBox onOffCheckbox = (CheckBox) dialogView.findViewById(R.id.onOffCheckbox);
            onOffCheckbox.setText(text);
        }
    }
}
