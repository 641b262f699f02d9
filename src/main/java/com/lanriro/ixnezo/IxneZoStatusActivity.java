/*
 * Shows the device's battery readings and basic device details on one screen, styled from user
 * preferences. refreshLayout binds the views, and refreshGUI fills labels, font sizes, skin
 * colours and the latest battery snapshot from IxneZoBackgroundService on start and on
 * configuration change. Later updates come through the static refreshBatteryContent, which queues
 * a message to the static handler; GUIEventHandler then redraws the battery fields. The static
 * handler and mainActivity are set in initGUI and cleared in onDestroy, so updates sent outside
 * that window are dropped.
 */
package com.lanriro.ixnezo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanriro.ixnezo.broadcast.BatteryUtils;
import com.lanriro.ixnezo.file.FileManager;
import com.lanriro.ixnezo.handler.GUIEventHandlerTemplate;
import com.lanriro.ixnezo.menu.MenuOperator;
import com.lanriro.ixnezo.node.BatteryStatus;
import com.lanriro.ixnezo.preference.IxneZoPreferences;
import com.lanriro.ixnezo.service.IxneZoBackgroundService;
import com.lanriro.ixnezo.statusbar.StatusBarManager;

public class IxneZoStatusActivity extends Activity
{
   /**
    * Passed to StatusBarManager in onResume as the id of the notification to remove when this
    * screen comes to the front.
    */
   public static final int activityID = 0x01;
   public static final String packagename = "com.lanriro.ixnezo";
   /**
    * Shared by the static entry points and by onActivityResult; null before initGUI and after
    * deReferenceResources, and refreshBatteryContent checks for that.
    */
   private static Handler handler;
   private final String SPACE = " ";
   private static ProgressDialog pgDialog;
   private static Dialog dialog;
   /**
    * Needed by createHandler to build the inner handler class and by refreshBatteryImage for the
    * resource lookup; holds the current instance only between initGUI and onDestroy.
    */
   private static IxneZoStatusActivity mainActivity;
   /**
    * Bundle key written by refreshBatteryContent and read back by GUIEventHandler; both sides must
    * use the same key.
    */
   private static final String TOKEN_BATTERY_STATUS = "batteryStatus";
   /**
    * Bundle key under which the toast text is sent with SHOW_TOAST messages in onActivityResult.
    */
   private final String MESSAGE_CONTENT = "content";
   /**
    * Placeholder in the recommend reminder string; onActivityResult replaces it with the app
    * label.
    */
   private final CharSequence APPLICATION_NAME = "[APPLICATION_NAME]";
   /**
    * Joined with the rounded level to form a drawable name, e.g. a level of 47 gives
    * "battery_energy_50".
    */
   private final String PREFIX_BATTERY_ENERGY = "battery_energy_";
   /**
    * Request codes compared against requestCode in onActivityResult.
    */
   public static final int ACT_RESULT_SEND_SUBSCRIBE = 0x00;
   public static final int ACT_RESULT_PREFERENCES = 0x01;
   public static final int ACT_RESULT_RECOMMEND = 0x02;
   
   private TextView txt_main_battery_level_label;
   private TextView txt_main_battery_level_data;
   private TextView txt_main_battery_temp_label;
   private TextView txt_main_battery_temp_data;
   private TextView txt_main_battery_voltage_label;
   private TextView txt_main_battery_voltage_data;
   private TextView txt_main_battery_status_label;
   private TextView txt_main_battery_status_data;
   private TextView txt_main_battery_plugged_label;
   private TextView txt_main_battery_plugged_data;
   private TextView txt_main_battery_health_label;
   private TextView txt_main_battery_health_data;
   private TextView txt_main_battery_title;
   private TextView txt_main_device_title;
   private TextView txt_main_device_name_label;
   private TextView txt_main_device_name_data;
   private TextView txt_main_device_model_label;
   private TextView txt_main_device_model_data;
   private TextView txt_main_device_id_label;
   private TextView txt_main_device_id_data;
   private ScrollView layout_main;
   private SharedPreferences settings;
   private ImageView img_battery_front;
   private ImageView img_battery_charging;
   
   /**
    * mainActivity must already be set by initGUI; creating an inner-class instance on a null outer
    * reference throws NullPointerException.
    */
   private static Handler createHandler() {
      return mainActivity.new GUIEventHandler(mainActivity, dialog, pgDialog);
   }
   
   /**
    * Creates the handler lazily when none exists, so callers get a handler even if initGUI has not
    * stored one.
    */
   public static Handler getHandler() {
      if (handler == null) {
         handler = createHandler();
      }
      return handler;
   }
   
   /**
    * Hands a new battery snapshot to the screen by wrapping it in a Bundle as a Serializable and
    * queuing it to the handler. When no handler exists the update is dropped, not stored, so the
    * next refreshGUI reads the service's snapshot instead. The status must not be null, since
    * GUIEventHandler calls its getters directly.
    */
   public static void refreshBatteryContent(BatteryStatus batteryStatus) {
      if (handler != null) {
         Bundle bundle = new Bundle();
         bundle.putSerializable(TOKEN_BATTERY_STATUS, batteryStatus);
         Message msg = Message.obtain(handler, GUIEventHandler.REFRESH_BATTERY_INFO);
         msg.setData(bundle);
         msg.sendToTarget();
      }
   }
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initGUI();
   }
   
   @Override
   public void onStart() {
      super.onStart();
      // Runs before refreshGUI so any locale it applies is in effect when setTextContent fetches
      // strings with getString.
      MenuOperator.updateLocale(this, settings);
      refreshGUI();
   }
   
   @Override
   public void onResume() {
      super.onResume();
      StatusBarManager.removeFromNotificationBar(this, IxneZoStatusActivity.activityID);
   }
   
   @Override
   public void onPause() {
      super.onPause();
   }
   
   @Override
   public void onRestart() {
      super.onRestart();
   }
   
   @Override
   public void onStop() {
      super.onStop();
   }
   
   @Override
   public void onDestroy() {
      // Runs before super.onDestroy so the pending refresh is cancelled and static references are
      // cleared while this instance is still current.
      this.deReferenceResources();
      super.onDestroy();
   }
   
   // Rounds the level to the nearest multiple of ten
   private int getBatteryLevel(int originLevel) {
      // Integer division truncates, so adding 5 first rounds half up: 44 gives 49/10*10 = 40, 45
      // gives 50, 100 stays 100 and 0 stays 0.
      return (originLevel + 5) / 10 * 10;
   }

   /**
    * Inflating the layout replaces every view, so all view fields are looked up again here; any
    * method touching those fields needs this to have run first.
    */
   public void refreshLayout() {
      setContentView(R.layout.main);
      
      layout_main = (ScrollView) this.findViewById(R.id.layout_main);
      
      txt_main_battery_title = (TextView) this.findViewById(R.id.txt_main_battery_title);
      txt_main_battery_level_label = (TextView) this.findViewById(R.id.txt_main_battery_level_label);
      txt_main_battery_level_data = (TextView) this.findViewById(R.id.txt_main_battery_level_data);
      txt_main_battery_temp_label = (TextView) this.findViewById(R.id.txt_main_battery_temp_label);
      txt_main_battery_temp_data = (TextView) this.findViewById(R.id.txt_main_battery_temp_data);
      txt_main_battery_voltage_label = (TextView) this.findViewById(R.id.txt_main_battery_voltage_label);
      txt_main_battery_voltage_data = (TextView) this.findViewById(R.id.txt_main_battery_voltage_data);
      txt_main_battery_status_label = (TextView) this.findViewById(R.id.txt_main_battery_status_label);
      txt_main_battery_status_data = (TextView) this.findViewById(R.id.txt_main_battery_status_data);
      txt_main_battery_plugged_label = (TextView) this.findViewById(R.id.txt_main_battery_plugged_label);
      txt_main_battery_plugged_data = (TextView) this.findViewById(R.id.txt_main_battery_plugged_data);
      txt_main_battery_health_label = (TextView) this.findViewById(R.id.txt_main_battery_health_label);
      txt_main_battery_health_data = (TextView) this.findViewById(R.id.txt_main_battery_health_data);
      
      txt_main_device_title = (TextView) this.findViewById(R.id.txt_main_device_title);
      txt_main_device_name_label = (TextView) this.findViewById(R.id.txt_main_device_name_label);
      txt_main_device_name_data = (TextView) this.findViewById(R.id.txt_main_device_name_data);
      txt_main_device_id_label = (TextView) this.findViewById(R.id.txt_main_device_id_label);
      txt_main_device_id_data = (TextView) this.findViewById(R.id.txt_main_device_id_data);
      txt_main_device_model_label = (TextView) this.findViewById(R.id.txt_main_device_model_label);
      txt_main_device_model_data = (TextView) this.findViewById(R.id.txt_main_device_model_data);
      
      img_battery_front = (ImageView) this.findViewById(R.id.img_battery_front);
      img_battery_charging = (ImageView) this.findViewById(R.id.img_battery_charging);
   }
   
   /**
    * Order matters: mainActivity and settings are set before anything reads them, and the layout
    * is bound before the handler can deliver a refresh that touches the views.
    */
   public void initGUI() {
      mainActivity = this;
      settings = PreferenceManager.getDefaultSharedPreferences(this);
      refreshLayout();
      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      handler = new GUIEventHandler(this, dialog, pgDialog);
   }
   
   /**
    * Labels come from string resources, while the device values come straight from
    * android.os.Build; the model field shows "Android" followed by the release string.
    */
   private void setTextContent() {
      txt_main_battery_title.setText(getString(R.string.MAIN_LABEL_BATTERY_TITLE) + SPACE);
      txt_main_battery_level_label.setText(getString(R.string.MAIN_LABEL_BATTERY_LEVEL));
      txt_main_battery_temp_label.setText(getString(R.string.MAIN_LABEL_BATTERY_TEMPERATURE));
      txt_main_battery_voltage_label.setText(getString(R.string.MAIN_LABEL_BATTERY_VOLTAGE));
      txt_main_battery_status_label.setText(getString(R.string.MAIN_LABEL_BATTERY_STATUS));
      txt_main_battery_plugged_label.setText(getString(R.string.MAIN_LABEL_BATTERY_PLUGGED));
      txt_main_battery_health_label.setText(getString(R.string.MAIN_LABEL_BATTERY_HEALTH));
      txt_main_device_title.setText(getString(R.string.MAIN_LABEL_DEVICE_TITLE) + SPACE);
      txt_main_device_name_label.setText(getString(R.string.MAIN_LABEL_DEVICE_NAME));
      txt_main_device_id_label.setText(getString(R.string.MAIN_LABEL_DEVICE_PIN));
      txt_main_device_name_data.setText(Build.MODEL);
      txt_main_device_id_data.setText(Build.ID);
      txt_main_device_model_data.setText("Android" + SPACE + Build.VERSION.RELEASE);
   }
   
   /**
    * Texts first, then sizes and colours over the same views, then battery values, which are
    * skipped when no snapshot is available.
    */
   public void refreshGUI() {
      setTextContent();
      setTextViewSize();
      changeSkinColor();
      refreshBatteryInformation();
   }
   
   private void refreshBatteryInformation() {
      // The service's snapshot is null until it has one; in that case the battery fields and
      // images keep what they already show.
      BatteryStatus batteryStatus = IxneZoBackgroundService.getBatteryStatus();
      if (batteryStatus != null) {
         refreshBatteryInfo(batteryStatus);
         refreshBatteryImage(batteryStatus.getBatteryLevel());
         refreshBatteryChargingImage(batteryStatus.getBatteryStatus());
      }
   }
   
   /**
    * Each coloured skin adds 0xC0 to one channel of both default colours, wrapping modulo 0x100: a
    * channel of 0x00 becomes 0xC0, while 0x80 becomes 0x140 % 0x100 = 0x40. Color.rgb also makes
    * the result fully opaque.
    */
   private void changeSkinColor() {
      int bgColor = IxneZoPreferences.COLOR_BG;
      int textColor = IxneZoPreferences.COLOR_TEXT;
      
      final int COLOR_VALUE = 0xC0;
      final int ALIGN_MODULES = 0x100;
      
      // Skin 1, and any value other than 2, 3 or 4, keeps the default colours from
      // IxneZoPreferences.
      if (IxneZoPreferences.getSkinColor(settings) == IxneZoPreferences.BG_COLOR_BLACK) {
         bgColor = IxneZoPreferences.COLOR_BG;
         textColor = IxneZoPreferences.COLOR_TEXT;
      }
      else if (IxneZoPreferences.getSkinColor(settings) == IxneZoPreferences.BG_COLOR_RED) {
         bgColor = Color.rgb((Color.red(bgColor) + COLOR_VALUE) % ALIGN_MODULES, Color.green(bgColor),
               Color.blue(bgColor));
         textColor = Color.rgb((Color.red(textColor) + COLOR_VALUE) % ALIGN_MODULES, Color.green(textColor),
               Color.blue(textColor));
      }
      else if (IxneZoPreferences.getSkinColor(settings) == IxneZoPreferences.BG_COLOR_GREEN) {
         bgColor = Color.rgb(Color.red(bgColor), (Color.green(bgColor) + COLOR_VALUE) % ALIGN_MODULES, Color
               .blue(bgColor));
         textColor = Color.rgb(Color.red(textColor), (Color.green(textColor) + COLOR_VALUE) % ALIGN_MODULES, Color
               .blue(textColor));
      }
      else if (IxneZoPreferences.getSkinColor(settings) == IxneZoPreferences.BG_COLOR_BLUE) {
         bgColor = Color.rgb(Color.red(bgColor), Color.green(bgColor), (Color
               .blue(bgColor) + COLOR_VALUE) % ALIGN_MODULES);
         textColor = Color.rgb(Color.red(textColor), Color.green(textColor), (Color
               .blue(textColor) + COLOR_VALUE) % ALIGN_MODULES);
      }
      // The background goes on the root scroll view, and the same text colour goes on every text
      // view.
      layout_main.setBackgroundColor(bgColor);
      this.changeTextColor(textColor);
   }
   
   /**
    * Applies one colour to all 20 bound text views; a view added to the layout must be added here
    * too or it keeps its layout colour.
    */
   private void changeTextColor(int textColor) {
      txt_main_battery_level_label.setTextColor(textColor);
      txt_main_battery_level_data.setTextColor(textColor);
      txt_main_battery_temp_data.setTextColor(textColor);
      txt_main_battery_temp_label.setTextColor(textColor);
      txt_main_battery_voltage_data.setTextColor(textColor);
      txt_main_battery_voltage_label.setTextColor(textColor);
      txt_main_battery_status_data.setTextColor(textColor);
      txt_main_battery_status_label.setTextColor(textColor);
      txt_main_battery_plugged_data.setTextColor(textColor);
      txt_main_battery_plugged_label.setTextColor(textColor);
      txt_main_battery_health_data.setTextColor(textColor);
      txt_main_battery_health_label.setTextColor(textColor);
      txt_main_battery_title.setTextColor(textColor);
      txt_main_device_title.setTextColor(textColor);
      txt_main_device_name_label.setTextColor(textColor);
      txt_main_device_name_data.setTextColor(textColor);
      txt_main_device_model_label.setTextColor(textColor);
      txt_main_device_model_data.setTextColor(textColor);
      txt_main_device_id_label.setTextColor(textColor);
      txt_main_device_id_data.setTextColor(textColor);
   }
   
   /**
    * Both section titles get the preferred size plus 2; every other text view uses the preferred
    * size as is.
    */
   public void setTextViewSize() {
      txt_main_battery_title.setTextSize(IxneZoPreferences.getFontSize(settings) + 2);
      txt_main_battery_level_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_level_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_temp_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_temp_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_voltage_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_voltage_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_status_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_status_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_plugged_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_plugged_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_health_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_battery_health_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_title.setTextSize(IxneZoPreferences.getFontSize(settings) + 2);
      txt_main_device_name_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_name_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_id_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_id_data.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_model_label.setTextSize(IxneZoPreferences.getFontSize(settings));
      txt_main_device_model_data.setTextSize(IxneZoPreferences.getFontSize(settings));
   }
   
   /**
    * Formatting of each raw field is left to BatteryUtils; temperature formatting also receives
    * the preferences, and status, plugged and health receive this activity as context.
    */
   private void refreshBatteryInfo(BatteryStatus batteryStatus) {
      txt_main_battery_level_data.setText(BatteryUtils.getBatteryLevel(batteryStatus.getBatteryLevel()));
      txt_main_battery_temp_data.setText(BatteryUtils.getBatteryTemperature(settings, batteryStatus.getBatteryTemperature()));
      txt_main_battery_voltage_data.setText(BatteryUtils.getBatteryVoltage(batteryStatus.getBatteryVoltage()));
      txt_main_battery_status_data.setText(BatteryUtils.getBatteryStatus(this, batteryStatus.getBatteryStatus()));
      txt_main_battery_plugged_data.setText(BatteryUtils.getBatteryPlugged(this, batteryStatus.getBatteryPlugged()));
      txt_main_battery_health_data.setText(BatteryUtils.getBatteryHealth(this, batteryStatus.getBatteryHealth()));
   }
   
   /**
    * Looks up the drawable by name, so a drawable must exist for every rounded step from 0 to 100,
    * e.g. level 83 rounds to 80 and loads "battery_energy_80".
    */
   private void refreshBatteryImage(int batteryLevel) {
      int level = this.getBatteryLevel(batteryLevel);
      int resID = FileManager.getResourcesId(mainActivity, PREFIX_BATTERY_ENERGY + level, "drawable");
      img_battery_front.setImageResource(resID);
      
   }
   
   /**
    * Shows one overlay while charging and another when full; any other status hides it with
    * INVISIBLE, which keeps its space in the layout.
    */
   private void refreshBatteryChargingImage(int charging) {
      if (charging == BatteryManager.BATTERY_STATUS_CHARGING) {
         img_battery_charging.setImageResource(R.drawable.battery_charging);
         img_battery_charging.setVisibility(View.VISIBLE);
      }
      else if (charging == BatteryManager.BATTERY_STATUS_FULL) {
         img_battery_charging.setImageResource(R.drawable.battery_charging_full);
         img_battery_charging.setVisibility(View.VISIBLE);
      }
      else {
         img_battery_charging.setVisibility(View.INVISIBLE);
      }
   }
   
   public void deReferenceResources() {
      // A refresh still queued would reach the views nulled below.
      handler.removeMessages(GUIEventHandler.REFRESH_BATTERY_INFO);
      // With the handler gone, later refreshBatteryContent calls become no-ops.
      handler = null;
      // Clearing the static reference keeps the destroyed activity from being held by this class.
      mainActivity = null;
      layout_main = null;
      txt_main_battery_level_label = null;
      txt_main_battery_level_data = null;
      txt_main_battery_temp_data = null;
      txt_main_battery_temp_label = null;
      txt_main_battery_voltage_data = null;
      txt_main_battery_voltage_label = null;
      txt_main_battery_status_data = null;
      txt_main_battery_status_label = null;
      txt_main_battery_plugged_data = null;
      txt_main_battery_plugged_label = null;
      txt_main_battery_health_data = null;
      txt_main_battery_health_label = null;
      
      txt_main_battery_title = null;
      txt_main_device_title = null;
      txt_main_device_name_label = null;
      txt_main_device_name_data = null;
      txt_main_device_model_label = null;
      txt_main_device_model_data = null;
      txt_main_device_id_label = null;
      txt_main_device_id_data = null;
      
      pgDialog = null;
      dialog = null;
      img_battery_front = null;
      img_battery_charging = null;
      settings = null;
   }
   
   /**
    * Runs before each display of the menu; clearing and re-adding items lets titles follow a
    * locale change. The result of addMenuItems is ignored here and only the superclass flag is
    * returned.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean flag = super.onPrepareOptionsMenu(menu);
      MenuOperator.updateLocale(this, settings);
      menu.clear();
      this.addMenuItems(this, menu);
      return flag;
   }
   
   /**
    * Returns true only when the superclass agrees and every item was added; a false result keeps
    * the menu from being shown.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean flag = super.onCreateOptionsMenu(menu);
      if (flag && this.addMenuItems(this, menu)) {
         flag = true;
      }
      else {
         flag = false;
      }
      return flag;
   }
   
   /**
    * The superclass result is discarded; MenuOperator alone decides whether the selection was
    * handled.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);
      return MenuOperator.onOptionsItemSelected(this, item);
   }
   
   /**
    * Steps short-circuit: if the submenu step fails, the preference items are never added and the
    * result is false.
    */
   private boolean addMenuItems(Context context, Menu menu) {
      boolean flag = true;
      if (flag && MenuOperator.addMenuItems_SubMenu(context, menu)) {
         flag = true;
      }
      else {
         flag = false;
      }
      if (flag && MenuOperator.addMenuItems_Preference(context, menu)) {
         flag = true;
      }
      else {
         flag = false;
      }
      return flag;
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case ACT_RESULT_SEND_SUBSCRIBE:
            switch (resultCode) {
               case RESULT_CANCELED:
                  String messageString = getString(R.string.SUBSCRIBE_MESSAGE_REMINDER);
                  Bundle bundle = new Bundle();
                  bundle.putString(MESSAGE_CONTENT, messageString);
                  Message message = Message.obtain(handler, GUIEventHandlerTemplate.SHOW_TOAST);
                  message.setData(bundle);
                  message.sendToTarget();
                  break;
            }
            break;
         case ACT_RESULT_RECOMMEND:
            switch (resultCode) {
               case RESULT_CANCELED:
                  // The label comes from the package manager, so it matches the name the launcher
                  // shows.
                  String appName = this.getPackageManager().getApplicationLabel(this.getApplicationInfo())
                        .toString();
                  String message_content = getString(R.string.RECOMMEND_MESSAGE_REMINDER);
                  // String.replace substitutes every occurrence of the placeholder, not just the
                  // first.
                  message_content = message_content.replace(APPLICATION_NAME, appName);
                  Bundle bundle = new Bundle();
                  bundle.putString(MESSAGE_CONTENT, message_content);
                  Message message = Message.obtain(handler, GUIEventHandlerTemplate.SHOW_TOAST);
                  message.setData(bundle);
                  message.sendToTarget();
                  break;
            }
            break;
      }
   }
   
   @Override
   public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      MenuOperator.updateLocale(this, settings);
      this.refreshGUI();
   }
   
   /**
    * Declared as an inner class so it can call this activity's private refresh methods on the
    * instance that created it.
    */
   public class GUIEventHandler extends GUIEventHandlerTemplate {
      /**
       * The template's handleMessage also sees every message, so this code shares one what-space
       * with template codes such as SHOW_TOAST.
       */
      public static final int REFRESH_BATTERY_INFO = 0x00;
      Activity parent;
      Dialog dialog;
      ProgressDialog pgDialog;
      
      public GUIEventHandler(Activity parent, Dialog dialog, ProgressDialog pgDialog) {
         super(parent, dialog, pgDialog);
         this.parent = parent;
         this.dialog = dialog;
         this.pgDialog = pgDialog;
      }
      
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         switch (msg.what) {
            case REFRESH_BATTERY_INFO:
               // Reads back the object stored under TOKEN_BATTERY_STATUS by refreshBatteryContent;
               // a null one would fail in the calls below.
               BatteryStatus batteryStatus = (BatteryStatus) msg.getData().getSerializable(TOKEN_BATTERY_STATUS);
               refreshBatteryInfo(batteryStatus);
               refreshBatteryImage(batteryStatus.getBatteryLevel());
               refreshBatteryChargingImage(batteryStatus.getBatteryStatus());
               break;
         }
      }
   };
}
