/*
 * Builds the settings screen from the preferences XML and attaches listeners that store each
 * choice, log it as a Flurry event and, for some settings, notify BatteryStateService or
 * AdsManager. List and checkbox listeners call setValue or setChecked themselves and then return
 * false, so the value is written once and the framework does not store it again. The low-battery
 * and sleep-time entries open nested DialogFragments that write SharedPreferences directly.
 * Because those writes bypass the Preference objects, the private set*Summary methods rebuild the
 * summaries from SharedPreferences. They run in onResume and, through the target fragment, after a
 * dialog's "set" button.
 */
package club.ixnezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import club.ixnezo.App;
import club.ixnezo.R;
import club.ixnezo.ads.AdsManager;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.OnOffSliderPreference;
import club.ixnezo.utils.SliderPreference;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for displaying the settings.
 */
public class SettingsFragment extends PreferenceFragment{

    /**
     * Fragment-manager tags for the two dialogs, so each shown dialog can be found by tag.
     */
    private final static String LOW_BATTERY_DIALOG_TAG = "LOW_BATTERY_DIALOG_TAG";
    private final static String SLEEP_TIME_DIALOG_TAG = "SLEEP_TIME_DIALOG_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // UNIT VALUE
        final ListPreference tempUnitPreference = (ListPreference) findPreference(App.PREFS_KEY_TEMP_UNIT());

        // Shows the readable entry for the stored value, not the raw value, as the summary from
        // the start.
        tempUnitPreference.setSummary(tempUnitPreference.getEntry().toString());
        tempUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // setValue stores the new value first, so getEntry on the next lines and the
                // triggered battery check both see the new unit, not the old one.
                tempUnitPreference.setValue(object.toString());
                tempUnitPreference.setSummary(tempUnitPreference.getEntry());

                Map<String, String> params = new HashMap<String, String>();
                params.put("Unit", tempUnitPreference.getEntry().toString());
                FlurryAgent.logEvent("Setting: Temp Unit", params);
                BatteryStateService.triggerBatteryStateCheck(getActivity().getApplicationContext());
                // Returning false stops the framework from storing the value again, since setValue
                // above has already stored it.
                return false;
            }
        });


        // KEEP SCREEN ON VALUE
        final ListPreference keepOnPreference = (ListPreference) findPreference(App.PREFS_KEY_KEEP_SCREEN_ON());

        keepOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // The value is set before logging, so getEntry returns the label of the new
                // choice.
                keepOnPreference.setValue(object.toString());
                Map<String, String> params = new HashMap<String, String>();
                params.put("Value", keepOnPreference.getEntry().toString());
                FlurryAgent.logEvent("Setting: Keep Screen On", params);
                return false;
            }
        });



        // DISPLAY NOTIFICATION ICON VALUE
        final ListPreference notificationPreference = (ListPreference) findPreference(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON());

        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                notificationPreference.setValue(object.toString());

                Map<String, String> params = new HashMap<String, String>();
                params.put("Value", notificationPreference.getEntry().toString());
                FlurryAgent.logEvent("Setting: Display Notification Icon", params);
                // The battery check runs after the value is stored, so it reads the new
                // notification-icon setting.
                BatteryStateService.triggerBatteryStateCheck(getActivity().getApplicationContext());
                return false;
            }
        });


        // START APP ON CHARGING
        final CheckBoxPreference startAppPreference = (CheckBoxPreference) findPreference(App.PREFS_KEY_START_APP_ON_CHARGING());

        startAppPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                startAppPreference.setChecked((Boolean) object);
                Map<String, String> params = new HashMap<String, String>();
                // Reads the state back from the preference after setChecked, so the event logs the
                // new value as "yes" or "no".
                params.put("Value", ((CheckBoxPreference) preference).isChecked() ? "yes" : "no");
                FlurryAgent.logEvent("Setting: Start App On Charging", params);
                return false;
            }
        });



        // AD PROVIDER
        Preference adProviderPref = findPreference(App.PREFS_KEY_AD_PROVIDER());
        adProviderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // commit writes synchronously, so the new provider is already in SharedPreferences
                // when AdsManager is notified on the next line.
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString(App.PREFS_KEY_AD_PROVIDER(), (String) object).commit();
                AdsManager.onAdProviderSettingsChanged();
                // Returns false because the value was written by hand above.
                return false;
            }
        });




        // The slider keeps its float under PREFS_KEY_MINIMUM_VOLUME and its on/off switch under
        // PREFS_KEY_MINIMUM_VOLUME_ON. setMinimumVolumeSummary reads both keys, with true as the
        // default for the switch.
        OnOffSliderPreference minimumVolumePreference = (OnOffSliderPreference) findPreference("PREFS_KEY_MINIMUM_VOLUME");
        minimumVolumePreference.setOnOffPreferenceKey("PREFS_KEY_MINIMUM_VOLUME_ON", true);
        minimumVolumePreference.setOnOffText(getResources().getString(R.string.settings_text_minimun_volume));
        minimumVolumePreference.setOnDialogClosedListener(new SliderPreference.OnDialogClosedListener(){
            @Override
            public void onDialogClosed(boolean valuesSaved) {
                // The summary is rebuilt only when the dialog saved values, so cancelling leaves
                // the shown text unchanged.
                if(valuesSaved) setMinimumVolumeSummary();
            }
        });

        final Preference lowBatteryPreference = findPreference("PREFS_KEY_BATTERY_LOW_PERCENTAGE");
        lowBatteryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // These dialogs write SharedPreferences directly, not through the Preference.
                // Their summaries are refreshed by onResume and, through the target fragment,
                // when "set" is pressed.
                DialogFragment dialog = new LowBatteryDialog();
                // The target fragment is how the dialog's "set" handler reaches
                // setLowBatteryWarningSummary on this instance.
                dialog.setTargetFragment(SettingsFragment.this, 0);
                dialog.show(getFragmentManager(), LOW_BATTERY_DIALOG_TAG);
                // Returning true marks the click as handled.
                return true;
            }
        });


        Preference sleepTimePreference = findPreference(App.PREFS_KEY_SLEEP_TIME());
        sleepTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment dialog = new SleepTimeDialog();
                // Same target-fragment link as the low-battery dialog, used to call
                // setSleepTimeSummary after saving.
                dialog.setTargetFragment(SettingsFragment.this, 0);
                dialog.show(getFragmentManager(), SLEEP_TIME_DIALOG_TAG);
                return true;
            }
        });



    }


    /**
     * Edits three keys together: the enabled flag under PREFS_KEY_SLEEP_TIME and the start and end
     * hours. Nothing is written until "set" is pressed.
     */
    public static class SleepTimeDialog extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View view = inflater.inflate(R.layout.inbetween_time_picker, null);
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.sleepTimeCheckbox);
            final NumberPicker fromPicker = (NumberPicker) view.findViewById(R.id.fromPicker);
            final NumberPicker toPicker = (NumberPicker) view.findViewById(R.id.toPicker);

            // Enabled defaults to true, the same default setSleepTimeSummary uses, so the dialog
            // and the summary agree when nothing is stored yet.
            boolean value = prefs.getBoolean(App.PREFS_KEY_SLEEP_TIME(), true);
            checkbox.setChecked(value);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    // Hides the hour pickers while the checkbox is unchecked. The stored hours are
                    // kept and saved again unchanged.
                    view.findViewById(R.id.timePickerContainer).setVisibility(value ? View.VISIBLE : View.GONE);
                }
            });
            // Applies the starting visibility by hand, because the listener above fires only on
            // later changes.
            view.findViewById(R.id.timePickerContainer).setVisibility(value ? View.VISIBLE : View.GONE);

            // Both pickers take whole hours from 0 to 23. The start defaults to 23 and the end to
            // 7, matching setSleepTimeSummary.
            fromPicker.setMinValue(0);
            fromPicker.setMaxValue(23);
            fromPicker.setValue(prefs.getInt("PREFS_KEY_SLEEP_TIME_FROM", 23));

            toPicker.setMinValue(0);
            toPicker.setMaxValue(23);
            toPicker.setValue(prefs.getInt("PREFS_KEY_SLEEP_TIME_TO", 7));


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_label_sleep_time)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btn_set, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // All three values go into one editor and one commit, so the flag and
                            // both hours are stored together.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("PREFS_KEY_SLEEP_TIME_FROM", fromPicker.getValue());
                            editor.putInt("PREFS_KEY_SLEEP_TIME_TO", toPicker.getValue());
                            editor.putBoolean(App.PREFS_KEY_SLEEP_TIME(), checkbox.isChecked());
                            // commit is synchronous, so the summary refresh on the next line reads
                            // the values just written.
                            editor.commit();
                            ((SettingsFragment) getTargetFragment()).setSleepTimeSummary();
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }
    }


    /**
     * Lets the user pick the low-battery threshold as a whole percentage. It writes
     * SharedPreferences only when "set" is pressed.
     */
    public static class LowBatteryDialog extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.number_picker, null);
            TextView unit = (TextView) view.findViewById(R.id.unitLabel);
            unit.setText(R.string.unit_percent);
            final NumberPicker picker = (NumberPicker) view.findViewById(R.id.picker);
            // Allowed thresholds are 0 to 50 percent. 15 is used when nothing is stored, as in
            // setLowBatteryWarningSummary.
            picker.setMaxValue(50);
            picker.setMinValue(0);
            picker.setValue(prefs.getInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", 15));
            // Blocks focus to the picker's inner text field, so no keyboard opens and the value
            // changes only by scrolling within the range.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_label_battery_low_percentage)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btn_set, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", picker.getValue());
                            // Saving a threshold also resets PREFS_KEY_SOUND_PLAYED_LOW to false
                            // in the same commit.
                            editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW", false);
                            editor.commit();
                            ((SettingsFragment) getTargetFragment()).setLowBatteryWarningSummary();
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the app background on the list's root view so the settings screen matches the rest
        // of the app.
        view.setBackgroundResource(R.drawable.app_background);
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds all three dialog-driven summaries each time the fragment resumes, since their
        // values are written outside the Preference objects.
        setSleepTimeSummary();
        setMinimumVolumeSummary();
        setLowBatteryWarningSummary();
    }


    private void setSleepTimeSummary(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean enabled = prefs.getBoolean(App.PREFS_KEY_SLEEP_TIME(), true);
        int from = prefs.getInt("PREFS_KEY_SLEEP_TIME_FROM", 23);
        int to = prefs.getInt("PREFS_KEY_SLEEP_TIME_TO", 7);

        // Example: enabled with from 23 and to 7 gives "23:00 - 7:00", then a newline, then the
        // fixed description string. Hours are not zero-padded.
        findPreference(App.PREFS_KEY_SLEEP_TIME()).setSummary(
                (enabled ?
                        (String.valueOf(from) + ":00 - " + String.valueOf(to) + ":00") :
                        (getResources().getString(R.string.text_not_activated))
                ) + "\n" + getResources().getString(R.string.settings_summary_sleep_time));
    }

    private void setMinimumVolumeSummary(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean enabled = prefs.getBoolean("PREFS_KEY_MINIMUM_VOLUME_ON", true);
        float value = prefs.getFloat("PREFS_KEY_MINIMUM_VOLUME", 0.75f);
        // The slider stores a fraction, so the default 0.75 becomes 75 and is shown as "75"
        // followed by the unit_percent string.
        int intValue = Math.round(value * 100);

        findPreference("PREFS_KEY_MINIMUM_VOLUME").setSummary(
                (enabled ?
                        (String.valueOf(intValue) + getResources().getString(R.string.unit_percent)) :
                        (getResources().getString(R.string.text_not_activated))
                ) + "\n" + getResources().getString(R.string.settings_summary_minimum_volume));
    }

    private void setLowBatteryWarningSummary(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        int percentage = prefs.getInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", 15);
        // Example: 15 stored gives "15" directly followed by the
        // settings_summary_battery_low_percentage string.
        findPreference("PREFS_KEY_BATTERY_LOW_PERCENTAGE").setSummary(
                String.valueOf(percentage) + getResources().getString(R.string.settings_summary_battery_low_percentage));
    }
}
