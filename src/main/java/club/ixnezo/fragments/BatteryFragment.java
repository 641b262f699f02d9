/*
 * Shows live battery, display, sound and device readings as tiles, refreshed from BatteryState
 * objects that BatteryStateService delivers to a Handler registered only between onResume and
 * onPause. Most tiles come in pairs that flip between a main face and a second face. The
 * AnimatorSets for these flips are built in onCreateView and kept in mAnimations, keyed by the
 * face that is tapped, and both the tap handlers and the one-time hint animation in onResume look
 * them up there. The sound tile is also refreshed from SoundManager callbacks. An AdsManager is
 * created in onActivityCreated, paused and resumed with the fragment, and released on destroy or
 * detach.
 */
package club.ixnezo.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import club.ixnezo.App;
import club.ixnezo.FragmentsListener;
import club.ixnezo.R;
import club.ixnezo.ads.AdsManager;
import club.ixnezo.state.BatteryState;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.BatteryStateUtil;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.SoundNotificationChangeListener;
import club.ixnezo.utils.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements SoundNotificationChangeListener so SoundManager can push sound changes, which redraw
 * only the sound tile.
 */
public class BatteryFragment extends Fragment implements SoundNotificationChangeListener {

    private static final String TAG = "BatteryFragment";

    /**
     * Inflated in onCreateView; every update method finds its views through it, so none may run
     * before the view exists.
     */
    private View mRootView;
    private FragmentsListener fragmentsListener;
    /**
     * Each pair of faces has two entries here: the main face maps to the set that flips to the
     * second face, and the second face maps to the set that flips back. The key is the view whose
     * click starts the set.
     */
    private Map<View, AnimatorSet> mAnimations = new HashMap<>();
    private SharedPreferences prefs;
    /**
     * Created in onAttach and registered with the service only while the fragment is resumed.
     */
    private Handler batteryStateHandler;
    private AdsManager adsManager;
    /**
     * Loaded from preferences in onAttach; the first tap on any flip tile clears it and writes
     * false back, so the hint stops appearing on later launches.
     */
    private boolean isFlipHintActivated = true;
    /**
     * Stops the hint from playing again on later resumes of the same fragment instance.
     */
    private boolean isFlipHintShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Surfaces the cast failure with a message that names the activity.
            fragmentsListener = (FragmentsListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentsListener");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // With no Looper argument the Handler binds to the thread running onAttach, the main
        // thread, so view updates in batteryStateChanged happen on the UI thread.
        batteryStateHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // 1: battery state update, 3: connectivity changed
                if (message.what == BatteryStateService.MESSAGE_BATTERY_STATE_CHANGED) {
                    // For this message code the payload is expected to be a BatteryState.
                    batteryStateChanged((BatteryState) message.obj);
                } else if (message.what == BatteryStateService.MESSAGE_CONNECTIVITY_CHANGED) {
                    // adsManager is null before onActivityCreated and after release, so
                    // connectivity messages in those windows are dropped.
                    if (adsManager != null)
                        adsManager.onConnectivityChanged();
                }
            }
        };

        // Defaults to true, so a fresh install shows the flip hint.
        isFlipHintActivated = prefs.getBoolean("PREFS_KEY_FLIP_HINT", true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the first call creates the ads manager. The ad container is found in mRootView, so
        // this depends on onCreateView having already run.
        if (adsManager == null) {
            adsManager = new AdsManager(getActivity(), (ViewGroup) this.mRootView.findViewById(R.id.adContainer));
            adsManager.loadAd(1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only provides layout parameters; the fragment manager attaches the view
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_battery, container, false);

        // Device and OS values are filled once when the view is created and are not touched by
        // later battery updates.
        updateInfoBox(mRootView);

        mRootView.findViewById(R.id.stateContainerSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switch to "sound notification fragment"
                fragmentsListener.switchToFragment(0, true);
            }
        });

        // This must run before onResume, because the hint animations and tap handlers call
        // mAnimations.get and would get null for an unregistered view.
        initAnimations();
        return mRootView;
    }

    @Override
    public void onDetach() {
        // Both onDestroy and onDetach release the ads manager. Setting it to null makes whichever
        // runs second skip the release, and makes the handler ignore connectivity messages.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Registering and then pushing the latest known state at once means the tiles show current
        // values without waiting for the next service message.
        BatteryStateService.registerBatteryStateHandler(batteryStateHandler);
        batteryStateChanged(BatteryStateService.getLatestBatteryState(getActivity().getApplicationContext()));
        SoundManager.registerSoundNotificationChangeListener(this);
        if (isFlipHintActivated && !isFlipHintShown) {
            // Each call receives the second face as the view to show, so the user sees the min/max
            // or secondary face flip back to the main face. Start delays run from 1000 to 2800 ms
            // in 300 ms steps, so the seven flips follow one another.
            isFlipHintShown = true;

            // play the hint animations one after another
            playHintAnimation(mRootView.findViewById(R.id.stateContainerTempMinMax), mRootView.findViewById(R.id.stateContainerTemp), 1000);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerVoltageMinMax), mRootView.findViewById(R.id.stateContainerVoltage), 1300);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerHealthMinMax), mRootView.findViewById(R.id.stateContainerHealth), 1600);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerBrightnessMinMax), mRootView.findViewById(R.id.stateContainerBrightness), 1900);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerBatteryTechnology), mRootView.findViewById(R.id.stateContainerPerformance), 2200);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerBuildNumber), mRootView.findViewById(R.id.stateContainerOS), 2500);
            playHintAnimation(mRootView.findViewById(R.id.stateContainerManufacturer), mRootView.findViewById(R.id.stateContainerDevice), 2800);
        }
        adsManager.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering here means a paused fragment gets no battery messages; onResume registers
        // again and redraws.
        BatteryStateService.unregisterBatteryStateHandler(batteryStateHandler);
        SoundManager.unregisterSoundNotificationChangeListener(this);
        adsManager.pause();
        super.onPause();
    }

    /**
     * Returns early when the fragment is not attached, because getResources and getActivity below
     * need a host. It then redraws each tile from the one BatteryState passed in. The temperature
     * unit comes from a preference string that must parse as an integer, with 2 meaning Fahrenheit
     * and any other value Celsius. A temperature at or below 0 shows a placeholder. The health
     * icon is hidden for health levels 1, 7 and 9.
     */
    private synchronized void batteryStateChanged(BatteryState batteryState) {

        if (!isAdded())
            return;

        // Voltage units follow the current reading. A value of 4 is labelled in volts, 4200 in
        // millivolts, and 0 shows the unknown placeholder with the millivolt label, because only
        // values strictly between 0 and 100 count as volts. The min/max face uses that same unit
        // even for its own values.
        Resources resources = getResources();

        /* Level tile */

        // set the level light indicator
        ((ImageView) mRootView.findViewById(R.id.stateLightLevel)).setImageResource(
                BatteryStateUtil.getBatteryLevelLightIndicator(batteryState));

        // set the level indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorLevel)).setImageResource(
                BatteryStateUtil.getBatteryLevelIndicator(batteryState));

        // set the level value
        ((TextView) mRootView.findViewById(R.id.stateValueLevel)).setText(String.valueOf(
                batteryState.getBatteryLevelInPercent()));
        ((TextView) mRootView.findViewById(R.id.stateValueLevel)).setTextColor(
                BatteryStateUtil.getLevelTextColor(resources, batteryState));

        // set the percent sign
        ((ImageView) mRootView.findViewById(R.id.statePercentSignLevel)).setImageResource(
                BatteryStateUtil.getBatteryPercentSign(batteryState));

        // set the charging icon
        ((ImageView) mRootView.findViewById(R.id.stateIconCharging)).setImageResource(
                BatteryStateUtil.getChargingIcon(batteryState));

        // set the plugged icon
        ((ImageView) mRootView.findViewById(R.id.stateIconPlugged)).setImageResource(
                BatteryStateUtil.getPluggedIcon(batteryState));

        // set the plugged text
        ((TextView) mRootView.findViewById(R.id.stateValuePlugged)).setText(
                BatteryStateUtil.getPluggedText(batteryState));
        ((TextView) mRootView.findViewById(R.id.stateValuePlugged)).setTextColor(
                BatteryStateUtil.getLevelTextColor(resources, batteryState));


        /* Temp tile */

        // retrieve the wanted temp scale from settings (celsius / fahrenheit)
        int tempScale = Integer.valueOf(prefs.getString(App.PREFS_KEY_TEMP_UNIT(), "1"));

        // calculate the temp level
        int tempLevel = BatteryStateUtil.getTempLevel(batteryState, tempScale);

        // calculate the temp value
        int tempValue = (int) batteryState.getBatteryTemp(tempScale);

        // set the temperature indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorTemp)).setImageResource(
                BatteryStateUtil.getTempIcon(tempLevel));

        // set the temperature unit (2 = fahrenheit)
        ((TextView) mRootView.findViewById(R.id.stateUnitTemp)).setText(tempScale == 2 ?
                R.string.unit_temp_fahrenheit : R.string.unit_temp_celsius);

        // set the temperature unit (min/max)
        ((TextView) mRootView.findViewById(R.id.stateUnitTempMinMax)).setText(tempScale == 2 ?
                R.string.unit_temp_fahrenheit : R.string.unit_temp_celsius);

        // set the temperature value
        ((TextView) mRootView.findViewById(R.id.stateValueTemp)).setText(tempValue <= 0 ? resources.getString(R.string.value_unknown_2_bars) : String.valueOf(tempValue));
        ((TextView) mRootView.findViewById(R.id.stateValueTemp)).setTextColor(
                BatteryStateUtil.getTempTextColor(resources, batteryState));

        // set the temperature minimum value
        ((TextView) mRootView.findViewById(R.id.stateValueTempMin)).setText(String.valueOf((int) batteryState.getBatteryTempMin(tempScale)));

        // set the temperature maximum value
        ((TextView) mRootView.findViewById(R.id.stateValueTempMax)).setText(String.valueOf((int) batteryState.getBatteryTempMax(tempScale)));


        /* Voltage tile */

        // calculate the voltage level
        int voltageLevel = BatteryStateUtil.getVoltageLevel(batteryState);

        // set the voltage indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorVoltage)).setImageResource(
                BatteryStateUtil.getVoltageIcon(voltageLevel));

        // set the voltage value
        ((TextView) mRootView.findViewById(R.id.stateValueVoltage)).setText(batteryState.getBatteryVoltage() <= 0 ? resources.getString(R.string.value_unknown_4_bars) : String.valueOf(batteryState.getBatteryVoltage()));

        // set the voltage unit
        ((TextView) mRootView.findViewById(R.id.stateUnitVoltage)).setText((batteryState.getBatteryVoltage() > 0 && batteryState.getBatteryVoltage() < 100 ? R.string.unit_volt : R.string.unit_millivolt));

        // set the voltage unit (min/max)
        ((TextView) mRootView.findViewById(R.id.stateUnitVoltageMinMax)).setText((batteryState.getBatteryVoltage() > 0 && batteryState.getBatteryVoltage() < 100 ? R.string.unit_volt : R.string.unit_millivolt));

        // set the minimum voltage value
        ((TextView) mRootView.findViewById(R.id.stateValueVoltageMin)).setText(String.valueOf(batteryState.getBatteryVoltageMin()));

        // set the maximal voltage value
        ((TextView) mRootView.findViewById(R.id.stateValueVoltageMax)).setText(String.valueOf(batteryState.getBatteryVoltageMax()));


        /* Health tile */

        // calculate the health level
        int healthLevel = BatteryStateUtil.getHealthLevel(batteryState.getBatteryHealth(), tempLevel);

        // show or hide the health icon
        mRootView.findViewById(R.id.stateIconHealth).setVisibility(healthLevel == 1 || healthLevel == 7 || healthLevel == 9 ? View.GONE : View.VISIBLE);

        // set the health indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorHealth)).setImageResource(
                BatteryStateUtil.getHealthIcon(healthLevel));

        // set the health value
        ((TextView) mRootView.findViewById(R.id.stateValueHealth)).setText(
                BatteryStateUtil.getHealthText(resources, healthLevel));
        ((TextView) mRootView.findViewById(R.id.stateValueHealth)).setTextColor(
                BatteryStateUtil.getHealthTextColor(resources, batteryState.getBatteryHealth()));

        // set the poorest health value
        ((TextView) mRootView.findViewById(R.id.stateValueHealthMin)).setText(
                BatteryStateUtil.getHealthText(resources, BatteryStateUtil.getHealthLevel(batteryState.getBatteryHealthMin(), tempLevel)));
        ((TextView) mRootView.findViewById(R.id.stateValueHealthMin)).setTextColor(
                BatteryStateUtil.getHealthTextColor(resources, batteryState.getBatteryHealthMin()));

        // set the best health value
        ((TextView) mRootView.findViewById(R.id.stateValueHealthMax)).setText(
                BatteryStateUtil.getHealthText(resources, BatteryStateUtil.getHealthLevel(batteryState.getBatteryHealthMax(), tempLevel)));
        ((TextView) mRootView.findViewById(R.id.stateValueHealthMax)).setTextColor(
                BatteryStateUtil.getHealthTextColor(resources, batteryState.getBatteryHealthMax()));


        /* Brightness tile */

        // set the brightness indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorBrightness)).setImageResource(
                BatteryStateUtil.getBrightnessIcon(batteryState));

        // set the brightness value
        ((TextView) mRootView.findViewById(R.id.stateValueBrightness)).setText(
                batteryState.isDisplayBrightnessOnAuto() ? getResources().getString(R.string.value_automatic) : String.valueOf(batteryState.getDisplayBrightnessInPercent()));

        // set the minimum brightness value
        ((TextView) mRootView.findViewById(R.id.stateValueBrightnessMin)).setText(
                String.valueOf(batteryState.getDisplayBrightnessMinInPercent()));

        // set the maximum brightness value
        ((TextView) mRootView.findViewById(R.id.stateValueBrightnessMax)).setText(
                String.valueOf(batteryState.getDisplayBrightnessMaxInPercent()));


        /* Performance tile */

        // set the performance time value
        ((TextView) mRootView.findViewById(R.id.stateValuePerformanceTime)).setText(
                BatteryStateUtil.getPerformanceTime(getActivity().getApplicationContext(), prefs, batteryState));

        // set the performance level value
        ((TextView) mRootView.findViewById(R.id.stateValuePerformanceLevel)).setText(
                BatteryStateUtil.getPerformanceLevel(prefs, batteryState));


        /* Sound tile */

        updateSoundTile();
    }

    /**
     * Shared by battery updates and the SoundManager callbacks, so the sound tile stays current
     * from either source.
     */
    private void updateSoundTile() {
        // Read from SoundManager on each call rather than taken from callback arguments.
        boolean soundNotificationOn = SoundManager.isSoundNotificationOn();

        // set the sound on/off indicator
        ((ImageView) mRootView.findViewById(R.id.stateIndicatorSound)).setImageResource(
                soundNotificationOn ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);

        // set the selected voice icon
        if (SoundManager.isInitialized()) {
            // The selected item is read only after SoundManager reports it is initialized; until
            // then the generic recorded-voice icon is shown.
            SoundManager.VoiceItem soundNotificationItem = SoundManager.getSelectedSoundNotificationItem();
            // Only resource-backed voices carry their own icon; every other format gets the
            // generic recorded-voice icon.
            if (soundNotificationItem.getFormat() == SoundManager.SOUND_FORMAT.RES) {
                SoundManager.VoiceItemRes voiceItemRes = (SoundManager.VoiceItemRes) soundNotificationItem;
                ((ImageView) mRootView.findViewById(R.id.stateValueSound)).setImageResource(voiceItemRes.resIcon);
            } else {
                SoundManager.VoiceItemRecord voiceItemRecord = (SoundManager.VoiceItemRecord) soundNotificationItem;
                ((ImageView) mRootView.findViewById(R.id.stateValueSound)).setImageResource(R.drawable.ic_sound_my_voices_my_voice);
            }
        } else {
            ((ImageView) mRootView.findViewById(R.id.stateValueSound)).setImageResource(R.drawable.ic_sound_my_voices_my_voice);
        }

        // apply grey scale filter if the sound notification is off
        if (soundNotificationOn) {
            ((ImageView) mRootView.findViewById(R.id.stateValueSound)).clearColorFilter();
        } else {
            // Greyscale marks the sound as off. The on branch clears the filter, so the icon
            // returns to normal colours when sound is switched back on.
            Util.setGreyScale(((ImageView) mRootView.findViewById(R.id.stateValueSound)));
        }
    }

    /**
     * Takes the root view as a parameter because it runs inside onCreateView before mRootView is
     * returned. Battery technology comes from the service's latest cached state rather than from a
     * handler message.
     */
    private void updateInfoBox(View rootView) {
        // set the operating system values
        ((TextView) rootView.findViewById(R.id.stateValueOSNumber)).setText(Build.VERSION.RELEASE);
        ((TextView) rootView.findViewById(R.id.stateValueOSName)).setText(getResources().getString(Util.getApiVersionName()).toUpperCase(Locale.getDefault()));

        // set the build number value
        ((TextView) rootView.findViewById(R.id.stateValueBuildNumber)).setText(Build.ID);

        // set the device name value
        ((TextView) rootView.findViewById(R.id.stateValueDeviceName)).setText(Build.MODEL);

        // set the manufacturer value
        ((TextView) rootView.findViewById(R.id.stateValueManufacturer)).setText(Build.MANUFACTURER.toUpperCase(Locale.getDefault()));

        // set the battery technology value
        ((TextView) rootView.findViewById(R.id.stateValueBatteryTechnology)).setText(BatteryStateService.getLatestBatteryState(rootView.getContext()).getBatteryTechnology().toUpperCase(Locale.getDefault()));
    }

    /**
     * Sound type and voice list changes leave the tile alone; only on/off, selection and
     * initialization trigger a redraw.
     */
    @Override
    public void onSoundTypeChanged(SoundManager.SOUND_TYPE soundType, boolean isSoundNotificationOn) {
    }

    @Override
    public void onVoiceItemsChanged() {
    }

    @Override
    public void onSoundOnOff(boolean isSoundOn) {
        updateSoundTile();
    }

    @Override
    public void onVoiceItemSelected(SoundManager.VoiceItem selectedItem) {
        updateSoundTile();
    }

    @Override
    public void onVoicesInitialized() {
        updateSoundTile();
    }

    /**
     * Initialize the flip animations.
     **/
    private void initAnimations() {
        // The views of an earlier creation are dropped with their animators.
        mAnimations.clear();
        // Each pair is registered in both directions. The main face to the second face uses
        // flipForward false, which also schedules the automatic flip back. The second face to the
        // main face uses true.
        addAnimation(mRootView.findViewById(R.id.stateContainerVoltage), mRootView.findViewById(R.id.stateContainerVoltageMinMax), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerVoltageMinMax), mRootView.findViewById(R.id.stateContainerVoltage), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerTemp), mRootView.findViewById(R.id.stateContainerTempMinMax), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerTempMinMax), mRootView.findViewById(R.id.stateContainerTemp), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerHealth), mRootView.findViewById(R.id.stateContainerHealthMinMax), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerHealthMinMax), mRootView.findViewById(R.id.stateContainerHealth), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerOS), mRootView.findViewById(R.id.stateContainerBuildNumber), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerBuildNumber), mRootView.findViewById(R.id.stateContainerOS), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerDevice), mRootView.findViewById(R.id.stateContainerManufacturer), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerManufacturer), mRootView.findViewById(R.id.stateContainerDevice), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerBrightness), mRootView.findViewById(R.id.stateContainerBrightnessMinMax), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerBrightnessMinMax), mRootView.findViewById(R.id.stateContainerBrightness), true);
        addAnimation(mRootView.findViewById(R.id.stateContainerPerformance), mRootView.findViewById(R.id.stateContainerBatteryTechnology), false);
        addAnimation(mRootView.findViewById(R.id.stateContainerBatteryTechnology), mRootView.findViewById(R.id.stateContainerPerformance), true);
    }

    /**
     * Initialize a flip animation in a specific direction appropriate to the parameter value.
     *
     * @param viewShowing The view that should be making the flip away
     * @param viewHiding  The view that should be making the flip visible.
     * @param flipForward A bool argument indicating the directionality of the animation.
     */
    private void addAnimation(final View viewShowing, final View viewHiding, final boolean flipForward) {
        // Runs the out-flip of the current face and then the in-flip of its partner, so the two
        // never rotate at the same time.
        AnimatorSet resultAnimator = new AnimatorSet();

        // The direction selects mirrored animator resources: forward uses left-out then right-in,
        // backward uses right-out then left-in.
        AnimatorSet outAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), flipForward ? R.animator.card_flip_left_out : R.animator.card_flip_right_out);
        outAnimatorSet.setTarget(viewShowing);
        // Only the out-flip has a listener; visibility of both faces is managed from its start and
        // end.
        outAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both faces are disabled for the whole flip so taps cannot start another
                // animation mid-flip. The incoming face is made visible now so the in-flip has
                // something to draw.
                viewShowing.setEnabled(false);
                viewHiding.setEnabled(false);
                viewHiding.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewShowing.setEnabled(true);
                viewHiding.setEnabled(true);
                // Only after the out-flip ends is the old face removed from layout, leaving the
                // partner as the only visible face.
                viewShowing.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel re-enables both faces but leaves their visibility as it was when the
                // animation stopped.
                viewShowing.setEnabled(true);
                viewHiding.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet inAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), flipForward ? R.animator.card_flip_right_in : R.animator.card_flip_left_in);
        // The in-flip has no listener; the partner was already made visible when the out-flip
        // started.
        inAnimatorSet.setTarget(viewHiding);

        resultAnimator.playSequentially(outAnimatorSet, inAnimatorSet);

        // Keyed by viewShowing, which is the same view the click listener later receives, so the
        // lookup in onClick finds this set.
        mAnimations.put(viewShowing, resultAnimator);

        // Replaces any click listener already set on this container.
        viewShowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorSet set = mAnimations.get(view);
                // The start delay stays on a reused AnimatorSet, and the hint or the auto
                // flip-back may have left 1000 to 5000 ms on it. Resetting to 0 makes a tap flip
                // at once.
                set.setStartDelay(0);
                set.start();

                // flip back automatically after a delay
                if (!flipForward) {
                    AnimatorSet setBack = mAnimations.get(viewHiding);
                    setBack.setStartDelay(5000);
                    setBack.start();
                }

                // The first tap turns the hint off for good; commit writes the flag synchronously.
                if (isFlipHintActivated) {
                    isFlipHintActivated = false;
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("PREFS_KEY_FLIP_HINT", false);
                    ed.commit();
                }
            }
        });
    }

    /**
     * Puts both faces into a known state before flipping: the shown face visible and opaque, the
     * hidden face gone and transparent. This way the hint starts correctly whatever state earlier
     * flips left behind. viewShowing must already have a set in mAnimations.
     */
    private void playHintAnimation(View viewShowing, View viewHiding, int delay) {
        viewShowing.setVisibility(View.VISIBLE);
        viewShowing.setAlpha(1);
        viewHiding.setVisibility(View.GONE);
        viewHiding.setAlpha(0);
        AnimatorSet set = mAnimations.get(viewShowing);
        set.setStartDelay(delay);
        set.start();

    }

    @Override
    public void onDestroy() {
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        // Dropped after onPause has already unregistered it; a later onAttach builds a new one.
        batteryStateHandler = null;
        super.onDestroy();
    }
}
