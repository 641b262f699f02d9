package com.lanriro.ixnezo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lanriro.ixnezo.IxneZoActivity;
import com.lanriro.ixnezo.IxneZoStatusActivity;
import com.lanriro.ixnezo.IxneZoTabActivity;
import com.lanriro.ixnezo.R;
import com.lanriro.ixnezo.file.FileManager;
import com.lanriro.ixnezo.log.Logger;
import com.lanriro.ixnezo.node.BatteryStatus;
import com.lanriro.ixnezo.preference.IxneZoPreferences;
import com.lanriro.ixnezo.sound.Mp3Player;
import com.lanriro.ixnezo.sound.PlaySoundListener;
import com.lanriro.ixnezo.statusbar.StatusBarManager;
import com.lanriro.ixnezo.string.StringFormat;

/**
 * Controller for receive intent action from notification service.  Then 
 * notify to user through sound, notification bar and toast.
 * 
 */
public class NotificationService extends Service implements PlaySoundListener{
    
    //Intent Key define
    public static final String ACTION_NAME = "com.lanriro.ixnezo.service.NotificationService";
    // Tag for logger.
    private final String TAG = this.getClass().getName();
    
    // Context Manager.
    private Context context;
    
    // Preferences Settings.
    private SharedPreferences settings;
    
    // Current status.
    private BatteryStatus status;
    
    @Override
    public void onCreate() {}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            super.onStartCommand(intent, flags, startId);

            // Initial Resources.
            context = this.getApplicationContext();                        
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The status shown here is whatever the background service last stored; every check
            // below compares it against the previous status kept there.
            status = IxneZoBackgroundService.getBatteryStatus();
            
            // Check if need warn low battery again
            refreshIfShouldWarnLowBatteryAgain();
            
            // Start Actions.
            if(isStartCharging()){
                startChargingAction();
            }else if(isFinishCharging()){
                finishChargingAction();
            }
            
            // The warned flag limits the low-battery warning to once until the level climbs back
            // to the threshold.
            if(isBatteryTooLow() && !IxneZoBackgroundService.isWarned()){
                batteryLevelTooLow();
            }
            
            // Check if need modify Title.
            if(shouldUpdateIxneZoTabActivity()){
                // Only called when the level differs from the previous status, so an unchanged
                // level leaves the title alone.
                IxneZoTabActivity.refreshApplicationTitle(status.getBatteryLevel());
            }
            
            IxneZoStatusActivity.refreshBatteryContent(status);
            
            // Finish service.
            stopSelf();
            
        }catch(Exception ex){
            // Any failure is only logged; the service still returns below, but stopSelf is skipped
            // when the exception comes before it.
            Log.e(TAG, ex.toString());
        }
        
        // Not sticky: if the process is killed, the system does not restart this service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The previous status is recorded on destroy, so it only advances after this run has
        // compared against it.
        updateStatus();
        refreshData();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
    
    /**
     * Drops the references held for one run; a later start command sets them again.
     */
    private void refreshData(){
        // Clean Context.
        context = null;
        
        // Clean Settings.
        settings = null;
    }
    
    /**
     * Finish Charging Action
     * 
     */
    private void finishChargingAction(){
        // Log Output.
        if(Logger.getEnabled()){
            Log.v(TAG, "Status: Finish Charging");
        }
    
        // Battery ending charging Sound
        if(IxneZoPreferences
                .getBatterySoundChargingEndEnabled(settings)){
            playChargingFinishSound();
        }
        
        // Turn off Battery Notification Point
        StatusBarManager.removeFromNotificationBar(context, 1);
        
        // Start "Battery Watch" view and on Toast message.
        startIxneZo();
        showFinishChargingToast();
    }
    
    /**
     * Charging Action
     * 
     */
    private void startChargingAction(){
        // Log Output.
        if(Logger.getEnabled()){
            Log.v(TAG, "Status: Start Charging");
        }
        
        // Battery starting charging Sound
        if(IxneZoPreferences.getBatterySoundChargingStartEnabled(settings)){
            playChargingStartSound();
        }
        
        // Turn off Battery Notification Point
        StatusBarManager.removeFromNotificationBar(context, 1);
        
        // Start "Battery Watch" view and on Toast message.
        startIxneZo();
        showStartChargingToast();
    }
    
    /** 
     * Battery very low
     * 
     */
    public void batteryLevelTooLow() {
        // Check user configuration for notifications.
        if ( IxneZoPreferences
                .getNoBatteryNotificationsEnabled(settings) ) {
            // Vibrator configuration.
            long[] vibrateFrequency = null;
            // Pattern of off/on durations in milliseconds, starting with no delay.
            if (IxneZoPreferences
                    .getBatteryNotificationsVibrateEnabled(settings) ) {
                vibrateFrequency = new long[] {0, 100, 200, 300}; 
            }
            
            // Sound configuration
            Uri soundFileToPlay = null;
            if (IxneZoPreferences.getBatterySoundNoBatteryEnabled(settings)) {
                String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
                // The raw resource name is the user's sound type followed by the low-battery
                // suffix.
                String soundFileName = soundtype + IxneZoBackgroundService.getSuffixSoundRunningLowInBattery();
                
                int soundId = FileManager.getResourcesId(context, soundFileName, "raw");
                soundFileToPlay = Uri.parse(StringFormat.androidResourcesPath(getPackageName(), soundId));
            }
            
            // LED configuration.
            int ledColor = 0;
            // Vibration and sound reach the user only through the notification, so with
            // notifications off neither is used, yet the warning is still marked as given.
            if ( IxneZoPreferences.getBatteryNotificationsNotificationsEnabled(settings) ) {
                ledColor = getLEDNotificationColor();
                
                // Set notification bar message.
                setNotificationBarMessage(vibrateFrequency, soundFileToPlay, ledColor);
            }
            
            // Set Warned
            IxneZoBackgroundService.setWarned(true);
        }
    }
    
    /**
     * Set the color of LED to notification.
     * 
     * @return [int] The number of color.
     * */
    private int getLEDNotificationColor(){
        // Preference 2 gives green, 1 gives red, and the other value (3) blue.
        return IxneZoPreferences
            .getBatteryNotificationsLED(settings) == IxneZoPreferences.LED_GREEN ? Color.GREEN :
                IxneZoPreferences.getBatteryNotificationsLED(settings) == IxneZoPreferences.LED_RED ? Color.RED :
                    Color.BLUE;
    }
    
    /**
     * Sets icon and message to show in notification bar.
     * 
     * @param [long[]] The vibrate frequency if vibrate it is check configured by user.
     * @param [Uri] The sound that play if sound it is check configured by user.
     * @param [int] The number of LED color of notification if noLED it is check configured by user.
     * @return [void]
     */    
    private void setNotificationBarMessage(long[] vibrateFrequency, Uri soundFileToPlay, int ledColor) {

        // Application Name.
        String applicationName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        String message = context.getString(R.string.NOTIFICATION_TICKERTEXT_NO_BATTERY);
        String tickerText = context.getString(R.string.NOTIFICATION_TICKERTEXT_NO_BATTERY);

        // Execute notification
        if(!StatusBarManager.isRegistered(1)){
            StatusBarManager.setNotificationBar(context, 
                    1, R.drawable.icon,
                    IxneZoTabActivity.class, applicationName, 
                    message, tickerText,
                    soundFileToPlay, vibrateFrequency, ledColor);
        }
    }
    
    /**
     * Check if Battery Level is too low.
     * 
     * @return [boolean] The flag of Battery Level is too low.
     */
    private boolean isBatteryTooLow(){           
        // A level equal to the threshold is not low; status value 2 is treated as charging here,
        // which suppresses the warning.
        return status.getBatteryLevel() < IxneZoPreferences
                    .getBatteryNotificationsLevel(settings)
                    && status.getBatteryStatus() != BatteryManager.BATTERY_STATUS_CHARGING;
    }
    
    /**
     * Update previous battery status need for compare.
     */
    private void updateStatus(){
        if(Logger.getEnabled()){
            Log.v(TAG, "Finish Update Process");
        }
        IxneZoBackgroundService.setPrevBatteryStatus(status);
    }
    
    /**
     * Check if finish Charging.
     * 
     * @return [boolean] The flag of Status Charging equals to Full.
     */
    private boolean isFinishCharging(){
        BatteryStatus prevStatus = IxneZoBackgroundService.getPrevBatteryStatus();
        // Fires only on the transition into status 5, not while it stays there. Unlike the start
        // check, this dereferences the previous status without a null test.
        return status.getBatteryStatus() == BatteryManager.BATTERY_STATUS_FULL &&
                    prevStatus.getBatteryStatus() != BatteryManager.BATTERY_STATUS_FULL;
    }
    
    /**
     * Check if start Charging.
     * 
     * @return [boolean] The flag of start charging.
     */
    private boolean isStartCharging(){
        BatteryStatus prevStatus = IxneZoBackgroundService.getPrevBatteryStatus();
        
        // With no previous status (first run) this reports a start, so the charging action runs
        // once at startup.
        if (prevStatus == null)
            return true;
        return status.getBatteryStatus() == BatteryManager.BATTERY_STATUS_CHARGING &&
                prevStatus.getBatteryStatus() != BatteryManager.BATTERY_STATUS_CHARGING;
    }   
    
    /**
     * Check if application should update display percent.
     * 
     * @return [boolean] The flag of if should update.
     */
    private boolean shouldUpdateIxneZoTabActivity(){
        BatteryStatus lastStatus = IxneZoBackgroundService.getBatteryStatus();
        BatteryStatus prevStatus = IxneZoBackgroundService.getPrevBatteryStatus();
        
        // Evaluate if should update Battery Watch Tab Activity
        if(lastStatus != null && prevStatus != null){
            return (lastStatus.getBatteryLevel()
                        != prevStatus.getBatteryLevel());
        }else{
            return false;
        }
    }   
    
    /**
     * Start "Battery Watch" view.
     */
    private void startIxneZo(){
        Intent intent = new Intent(this, IxneZoActivity.class);
        // A new-task flag is required to start an activity from a service context;
        // reorder-to-front reuses an existing instance instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    
    /**
     * Show Start Charging Message through Toast.
     */
    private void showStartChargingToast(){  
        Toast.makeText(this.context, ""+
                getString(R.string.TOAST_START_CHARGING), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Show Finish Charging Message through Toast.
     */
    private void showFinishChargingToast(){                
        Toast.makeText(this.context, 
                getString(R.string.TOAST_END_CHARGING), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Play the sound of charging finish
     */
    private void playChargingFinishSound(){
        String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
        String soundFileName = soundtype + IxneZoBackgroundService.getSuffixSoundChargingFinish();
        int soundId = FileManager.getResourcesId(context, soundFileName, "raw");
        if(Logger.getEnabled()){
            Log.v(TAG, "Play Sound: " + soundFileName + " with ID: " + soundId);
        }   
        
        // The player is a shared singleton, so it is reset before being set up with the new sound.
        Mp3Player.getInstance().reset();
        Mp3Player.getInstance().setup(
                this.context, 
                StringFormat.androidResourcesPath(getPackageName(), soundId), 
                this);
    
        // Playback starts on a separate thread so this command is not held up by play().
        new Thread(new Runnable() {
            public void run() {
                Mp3Player.getInstance().play();
              }
        }).start();
    }
    
    /**
     * Play the sound of charging start
     */
    private void playChargingStartSound(){
        String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
        String soundFileName = soundtype + IxneZoBackgroundService.getSuffixSoundChargingStarted();
        int soundId = FileManager.getResourcesId(this.context, soundFileName, "raw");
        if(Logger.getEnabled()){
            Log.v(TAG, "Play Sound: " + soundFileName + " with ID: " + soundId);
        }        
        
        Mp3Player.getInstance().reset();
        Mp3Player.getInstance().setup(
                this.context, 
                StringFormat.androidResourcesPath(getPackageName(), soundId), 
                this);
    
        new Thread(new Runnable() {
            public void run() {
                Mp3Player.getInstance().play();
              }
        }).start();
    }
    
    /**
     * Refresh warn low battery again.
     */
    private void refreshIfShouldWarnLowBatteryAgain(){
        int notificationsLevel = IxneZoPreferences
                .getBatteryNotificationsLevel(settings);
        // At or above the threshold the warning is re-armed for the next drop.
        if(status.getBatteryLevel() >= notificationsLevel){
            IxneZoBackgroundService.setWarned(false);
        }
    }

    @Override
    public void playError() {}

    @Override
    public void playFinished() {}

    @Override
    public void playPaused() {}

    @Override
    public void playReset() {}

    @Override
    public void playResumed() {}

    @Override
    public void setCurrentPosition(int position, int duration) {}

    @Override
    public void setErrorMedia(String media) {}

    @Override
    public void startPlaying() {}
    
}
