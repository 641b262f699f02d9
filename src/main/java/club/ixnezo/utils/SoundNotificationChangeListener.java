/*
 * Callbacks fired when sound is toggled, a voice or sound type changes, or voices update or
 * initialize.
 */
package club.ixnezo.utils;

public interface SoundNotificationChangeListener {
    void onSoundOnOff(boolean newEnabledState);

    void onVoiceItemSelected(SoundManager.VoiceItem newVoiceItem);

    void onSoundTypeChanged(SoundManager.SOUND_TYPE type, boolean enabled);

    void onVoiceItemsChanged();

    void onVoicesInitialized();
}
