/*
 * Turns a BatteryState snapshot and Android BatteryManager constants into drawable, string and
 * color resource ids, texts and small integer levels for the UI. Most methods read the battery
 * percent and pick a resource by descending thresholds, returning android.R.color.transparent when
 * the value falls below every branch. The private getColorLevel splits the percent into red,
 * yellow and green bands at 21 and 50, and the level text color and the charging and plugged icons
 * build on it through getColor or their own tinted variants. getTempLevel and getVoltageLevel
 * bucket readings between a minimum and maximum into levels that getTempIcon and getVoltageIcon
 * turn into meter drawables. getHealthLevel folds a BatteryManager health code and a
 * caller-supplied level into one code that getHealthText and getHealthIcon decode.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;

import club.ixnezo.R;
import club.ixnezo.state.BatteryState;

import java.util.Locale;

public class BatteryStateUtil {

    /**
     * Bands shared by the color and icon pickers; GREEN is rendered with the white font color,
     * BLUE is only requested for cold health, and UNKNOWN covers negative percentages.
     */
    private enum COLOR_LEVEL {
        RED,
        YELLOW,
        GREEN,
        BLUE,
        UNKNOWN
    }

    /**
     * Picks one of the battery gauge drawables by percent; most bands are four wide and named
     * after their upper end, e.g. 90 hits the >= 89 branch and gets p92, while 50 alone gets p50
     * and 51 or 52 get p52. A negative percent yields the transparent color id.
     */
    public static int getBatteryLevelIndicator(BatteryState state) {
        int resId;

        int level = state.getBatteryLevelInPercent();
        // Checked from the top down, so each branch only sees levels below the previous threshold;
        // reordering the branches would change which drawable wins.
        if (level >= 99) {
            resId = R.drawable.battery_level_indicator_p100;
        } else if (level >= 97) {
            resId = R.drawable.battery_level_indicator_p98;
        } else if (level >= 93) {
            resId = R.drawable.battery_level_indicator_p96;
        } else if (level >= 89) {
            resId = R.drawable.battery_level_indicator_p92;
        } else if (level >= 85) {
            resId = R.drawable.battery_level_indicator_p88;
        } else if (level >= 81) {
            resId = R.drawable.battery_level_indicator_p84;
        } else if (level >= 77) {
            resId = R.drawable.battery_level_indicator_p80;
        } else if (level >= 73) {
            resId = R.drawable.battery_level_indicator_p76;
        } else if (level >= 69) {
            resId = R.drawable.battery_level_indicator_p72;
        } else if (level >= 65) {
            resId = R.drawable.battery_level_indicator_p68;
        } else if (level >= 61) {
            resId = R.drawable.battery_level_indicator_p64;
        } else if (level >= 57) {
            resId = R.drawable.battery_level_indicator_p60;
        } else if (level >= 53) {
            resId = R.drawable.battery_level_indicator_p56;
        } else if (level >= 51) {
            resId = R.drawable.battery_level_indicator_p52;
        } else if (level >= 50) {
            resId = R.drawable.battery_level_indicator_p50;
        } else if (level >= 45) {
            resId = R.drawable.battery_level_indicator_p48;
        } else if (level >= 41) {
            resId = R.drawable.battery_level_indicator_p44;
        } else if (level >= 37) {
            resId = R.drawable.battery_level_indicator_p40;
        } else if (level >= 33) {
            resId = R.drawable.battery_level_indicator_p36;
        } else if (level >= 29) {
            resId = R.drawable.battery_level_indicator_p32;
        } else if (level >= 25) {
            resId = R.drawable.battery_level_indicator_p28;
        } else if (level >= 21) {
            resId = R.drawable.battery_level_indicator_p24;
        } else if (level >= 17) {
            resId = R.drawable.battery_level_indicator_p20;
        } else if (level >= 13) {
            resId = R.drawable.battery_level_indicator_p16;
        } else if (level >= 9) {
            resId = R.drawable.battery_level_indicator_p12;
        } else if (level >= 5) {
            resId = R.drawable.battery_level_indicator_p8;
        } else if (level >= 0) {
            resId = R.drawable.battery_level_indicator_p4;
        } else {
            resId = android.R.color.transparent;
        }

        return resId;
    }

    /**
     * Notification gauge drawables exist in even steps and are looked up by name at runtime, so an
     * odd percent rounds down: 37 looks up notification_battery_lvl_p36. Levels of 100 and above
     * use the fixed p100 resource, and 1 or below draws nothing.
     */
    public static int getBatteryLevelNotificationIndicator(BatteryState state, Context context) {

        int resId;

        int level = state.getBatteryLevelInPercent();
        if (level >= 100) {
            resId = R.drawable.notification_battery_lvl_p100;
        } else if (level <= 1) {
            resId = android.R.color.transparent;
        } else {
            // If no drawable with the built name exists, getIdentifier returns 0 rather than
            // throwing.
            resId = context.getResources().getIdentifier("notification_battery_lvl_p" + String.valueOf(level % 2 != 0 ? level - 1 : level), "drawable", context.getPackageName());
        }
        return resId;
    }

    /**
     * Chooses the per-percent status-bar icon by name, e.g. 42 with colored false looks up
     * ic_notification_42 and with colored true ic_notification_color_42. A null state counts as 0,
     * and the ends 0 and 100 use the colored resources whatever colored says; an unmatched name
     * gives 0 from getIdentifier.
     */
    public static int getBatteryLevelNotificationIcon(BatteryState state, Context context, boolean colored) {

        int resId;

        int level = state != null ? state.getBatteryLevelInPercent() : 0;
        if (level >= 100) {
            resId = R.drawable.ic_notification_color_100;
        } else if (level <= 0) {
            resId = R.drawable.ic_notification_color_0;
        } else {
            resId = context.getResources().getIdentifier("ic_notification_" + (colored ? "color_" : "") + String.valueOf(level), "drawable", context.getPackageName());
        }
        return resId;
    }

    /**
     * Shares its 50 and 21 thresholds with getColorLevel, so the light drawable matches the text
     * color: 50 and up white, 49 down to 21 yellow, 20 down to 0 red.
     */
    public static int getBatteryLevelLightIndicator(BatteryState state) {
        int resId;

        int level = state.getBatteryLevelInPercent();
        if (level >= 50) {
            resId = R.drawable.battery_level_light_white;
        } else if (level >= 21) {
            resId = R.drawable.battery_level_light_yellow;
        } else if (level >= 0) {
            resId = R.drawable.battery_level_light_red;
        } else {
            resId = android.R.color.transparent;
        }
        return resId;
    }

    /**
     * Same bands as getBatteryLevelLightIndicator, applied to the percent sign drawable; a
     * negative level gives the transparent id.
     */
    public static int getBatteryPercentSign(BatteryState state) {
        int resId;

        int level = state.getBatteryLevelInPercent();
        if (level >= 50) {
            resId = R.drawable.battery_level_percent_white;
        } else if (level >= 21) {
            resId = R.drawable.battery_level_percent_yellow;
        } else if (level >= 0) {
            resId = R.drawable.battery_level_percent_red;
        } else {
            resId = android.R.color.transparent;
        }
        return resId;
    }

    /**
     * Maps the BatteryManager charging status to a label; UNKNOWN and any status not listed share
     * the not-charging label.
     */
    public static int getPluggedText(BatteryState state) {

        int resId;

        switch (state.getChargingState()) {
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                resId = R.string.label_battery_discharging;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                resId = R.string.label_battery_charging;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                resId = R.string.label_battery_full;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            default:
                resId = R.string.label_battery_not_charging;
                break;
        }

        return resId;
    }

    /**
     * Maps the power source reported as the plugged state to a label; 0 (running on battery) and
     * any unlisted source fall to the unknown label.
     */
    public static int getChargingText(BatteryState state) {

        int resId;

        switch (state.getPluggedState()) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                resId = R.string.value_ac;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                resId = R.string.value_usb;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                resId = R.string.value_wireless;
                break;
            default:
                resId = R.string.label_unknown;
                break;
        }

        return resId;
    }

    /**
     * Single source of the color bands: 50 and up GREEN, 21 to 49 YELLOW, 0 to 20 RED, negative
     * UNKNOWN; e.g. 21 is YELLOW and 20 is RED.
     */
    private static COLOR_LEVEL getColorLevel(int level) {
        COLOR_LEVEL colorLevel;
        if (level >= 50) {
            colorLevel = COLOR_LEVEL.GREEN;
        } else if (level >= 21) {
            colorLevel = COLOR_LEVEL.YELLOW;
        } else if (level >= 0) {
            colorLevel = COLOR_LEVEL.RED;
        } else {
            colorLevel = COLOR_LEVEL.UNKNOWN;
        }
        return colorLevel;
    }

    /**
     * Resolves a band to a font color; GREEN and UNKNOWN both give the white state color, so only
     * red, yellow and blue stand out.
     */
    public static int getColor(Resources res, COLOR_LEVEL colorLevel) {
        int color;

        switch (colorLevel) {
            case RED:
                color = res.getColor(R.color.font_color_state_red);
                break;
            case YELLOW:
                color = res.getColor(R.color.font_color_state_yellow);
                break;
            case GREEN:
                color = res.getColor(R.color.font_color_state_white);
                break;
            case BLUE:
                color = res.getColor(R.color.font_color_state_blue);
                break;
            default:
                color = res.getColor(R.color.font_color_state_white);
        }
        return color;
    }

    /**
     * Combines the percent bands with getColor, so 35 percent renders in the yellow state color
     * and 60 percent in white.
     */
    public static int getLevelTextColor(Resources res, BatteryState state) {
        COLOR_LEVEL colorLevel = getColorLevel(state.getBatteryLevelInPercent());
        return getColor(res, colorLevel);
    }

    /**
     * Temperature text is colored by the health code, not by degrees: overheat red, cold blue,
     * everything else through UNKNOWN to white.
     */
    public static int getTempTextColor(Resources res, BatteryState state) {
        if (state.getBatteryHealth() == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            return getColor(res, COLOR_LEVEL.RED);
        } else if (state.getBatteryHealth() == BatteryManager.BATTERY_HEALTH_COLD) {
            return getColor(res, COLOR_LEVEL.BLUE);
        } else {
            return getColor(res, COLOR_LEVEL.UNKNOWN);
        }
    }

    /**
     * Buckets the temperature into a level for getTempIcon. Cold and overheat health force 1 and
     * 7; a reading from 25 to 40 inclusive, compared in the requested unit, or a zero-width
     * min/max range gives 3. Otherwise the range is cut into five steps and 2 is added: min 20,
     * max 45, current 42 gives step 5, (42-20)/5 = 4.4, truncated to 4, level 6.
     */
    public static int getTempLevel(BatteryState state, int degreeUnit) {
        float min = state.getBatteryTempMin(degreeUnit);
        float maxTemp = state.getBatteryTempMax(degreeUnit);
        float currentTemp = state.getBatteryTemp(degreeUnit);
        int tempLevel;
        if(state.getBatteryHealth() == BatteryManager.BATTERY_HEALTH_COLD){
            tempLevel = 1;
        }else if(state.getBatteryHealth() == BatteryManager.BATTERY_HEALTH_OVERHEAT){
            tempLevel = 7;
        }else if (maxTemp == min || (currentTemp >= 25 && currentTemp <= 40)) {
            tempLevel = 3;
        } else {
            tempLevel = 2 + (int) ((currentTemp - min) / ((maxTemp - min) / 5f));
        }

        return tempLevel;
    }

    /**
     * Buckets the voltage into a level for getVoltageIcon. Over-voltage health forces 6 and a
     * zero-width range gives 3; otherwise it counts five steps above min and adds 1, e.g. min 3.5,
     * max 4.3, current 4.0: step 0.16, 0.5/0.16 = 3.125, truncated to 3, level 4. A reading equal
     * to max gives 1 + 5 = 6.
     */
    public static int getVoltageLevel(BatteryState state) {
        float min = state.getBatteryVoltageMin();
        float max = state.getBatteryVoltageMax();
        float currentVoltage = state.getBatteryVoltage();
        int voltageLevel;

        if(state.getBatteryHealth() == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
            voltageLevel = 6;
        }else if (max == min) {
            voltageLevel = 3;
        } else {
            voltageLevel = 1 + (int) ((currentVoltage - min) / ((max - min) / 5f));
        }

        return voltageLevel;
    }

    // healthLevel is a value as returned by getHealthLevel
    public static String getHealthText(Resources res, int healthLevel) {

        int resId;

        // Codes 1, 7, 8 and 9 are the cold, overheat, over-voltage and dead codes from
        // getHealthLevel; 2 to 6 arrive when health is good and all read as good, while 10
        // (unknown health) and anything else get the unknown label.
        switch (healthLevel) {
            case 1:
                resId = R.string.label_health_cold;
                break;
            case 7:
                resId = R.string.label_health_overheat;
                break;
            case 8:
                resId = R.string.label_health_over_voltage;
                break;
            case 9:
                resId = R.string.label_health_dead;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                resId = R.string.label_health_good;
                break;
            default:
                resId = R.string.label_unknown;
                break;
        }

        // Upper-cased with the default locale, so casing follows the device language rules.
        return res.getString(resId).toUpperCase(Locale.getDefault());
    }

    /**
     * Unlike getHealthText this takes the raw BatteryManager health constant, not a getHealthLevel
     * code; overheat is red, over-voltage yellow, cold blue, and every other value uses the tile's
     * own health text color.
     */
    public static int getHealthTextColor(Resources res, int batteryHealth) {
        int color;
        switch (batteryHealth) {
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                color = getColor(res, COLOR_LEVEL.RED);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                color = getColor(res, COLOR_LEVEL.YELLOW);
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                color = getColor(res, COLOR_LEVEL.BLUE);
                break;
            default:
                color = res.getColor(R.color.font_color_tile_health_text);
        }
        return color;
    }

    /**
     * Picks a status icon from the charging status and tints it by the percent band: yellow for 21
     * to 49, red for 0 to 20, white otherwise, including negative levels. A full battery has a
     * single untinted icon, and any status not listed uses the unknown set.
     */
    public static int getChargingIcon(BatteryState state) {
        COLOR_LEVEL colorLevel = getColorLevel(state.getBatteryLevelInPercent());
        int iconResId;
        switch (state.getChargingState()) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_status_charging_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_status_charging_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_status_charging_white;
                }
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_status_discharging_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_status_discharging_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_status_discharging_white;
                }
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                iconResId = R.drawable.ic_status_full;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_status_not_charging_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_status_not_charging_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_status_not_charging_white;
                }
                break;
            default:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_status_unknown_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_status_unknown_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_status_unknown_white;
                }
        }
        return iconResId;
    }

    /**
     * Same tinting as getChargingIcon, applied to the power source; the inner default branches
     * cover both GREEN and UNKNOWN.
     */
    public static int getPluggedIcon(BatteryState state) {
        COLOR_LEVEL colorLevel = getColorLevel(state.getBatteryLevelInPercent());
        int iconResId;
        switch (state.getPluggedState()) {

            case BatteryManager.BATTERY_PLUGGED_AC:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_source_ac_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_source_ac_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_source_ac_white;
                }
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_source_usb_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_source_usb_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_source_usb_white;
                }
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_source_wireless_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_source_wireless_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_source_wireless_white;
                }
                break;
            case 0: // battery, not plugged to any source
                // 0 is not a valid resource id, marking that there is no source icon to show.
                iconResId = 0;
                break;
            default:
                switch (colorLevel) {
                    case YELLOW:
                        iconResId = R.drawable.ic_source_unknown_yellow;
                        break;
                    case RED:
                        iconResId = R.drawable.ic_source_unknown_red;
                        break;
                    default:
                        iconResId = R.drawable.ic_source_unknown_white;
                }
        }
        return iconResId;
    }

    /**
     * Maps manual brightness to six meter drawables; the middle bounds are exclusive, so 50 gives
     * meter 3 and 51 meter 4, 34 gives meter 2 and 35 meter 3. Zero brightness, like auto mode,
     * returns the transparent id.
     */
    public static int getBrightnessIcon(BatteryState state) {
        int resId;

        // Brightness indicator. Only show when device is not in auto mode
        if (!state.isDisplayBrightnessOnAuto()) {
            int level = state.getDisplayBrightnessInPercent();
            if (level >= 84) {
                resId = R.drawable.meter_brightness_6;
            } else if (level >= 67) {
                resId = R.drawable.meter_brightness_5;
            } else if (level > 50) {
                resId = R.drawable.meter_brightness_4;
            } else if (level > 34) {
                resId = R.drawable.meter_brightness_3;
            } else if (level >= 17) {
                resId = R.drawable.meter_brightness_2;
            } else if (level >= 1) {
                resId = R.drawable.meter_brightness_1;
            } else {
                resId = android.R.color.transparent;
            }
        } else {
            resId = android.R.color.transparent;
        }

        return resId;
    }

    /**
     * Formats the time elapsed since the stored timer start, in milliseconds, as hours and
     * minutes. When the key is missing the default equals now, so the elapsed time is 0 and the
     * text is 0 with the minute unit.
     */
    public static String getPerformanceTime(Context context, SharedPreferences prefs, BatteryState state) {
        long currentTime = System.currentTimeMillis();

        long time = currentTime - prefs.getLong("PREFS_KEY_PERFORMANCE_TIMER_TIME", currentTime);
        int hours = (int) (time / (1000 * 60 * 60));
        // Minutes are the remainder after whole hours: 5,400,000 ms is 1 hour and 90 total
        // minutes, so |60 - 90| = 30 and the text is 1, hour unit, space, 30, minute unit.
        int minutes = Math
                .abs((int) ((hours * 60) - ((time / (1000 * 60)))));

        // Under an hour only the minutes part is shown.
        return hours > 0 ?
                String.valueOf(hours) + context.getResources().getString(R.string.unit_hour) + " "
                        + String.valueOf(minutes) + context.getResources().getString(R.string.unit_minute)
                : String.valueOf(minutes) + context.getResources().getString(R.string.unit_minute);
    }

    /**
     * Signed change in percent since the stored starting level, with a plus added for gains:
     * stored 50 and now 60 gives +10, stored 95 and now 80 gives -15. A missing key defaults to
     * the current level, so the result is 0 without a sign.
     */
    public static String getPerformanceLevel(SharedPreferences prefs, BatteryState state) {
        int level = state.getBatteryLevelInPercent() - prefs.getInt("PREFS_KEY_PERFORMANCE_TIMER_LEVEL", state.getBatteryLevelInPercent());
        return (level > 0 ? "+" : "") + String.valueOf(level);
    }

    // healthLevel is a value as returned by getHealthLevel
    public static int getHealthIcon(int healthLevel) {
        int resId;

        // Same codes as getHealthText, except 10 has its own unknown icon and any other unlisted
        // value draws nothing.
        switch (healthLevel) {
            case 1:
                resId = R.drawable.ic_health_cold;
                break;
            case 7:
                resId = R.drawable.ic_health_overheat;
                break;
            case 8:
                resId = R.drawable.ic_health_overvoltage;
                break;
            case 9:
                resId = R.drawable.ic_health_dead;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                resId = R.drawable.ic_health_good;
                break;
            case 10:
                resId = R.drawable.ic_health_unknown;
                break;
            default:
                resId = android.R.color.transparent;
        }

        return resId;
    }

    /**
     * Folds a BatteryManager health constant into one code: 1, 7, 8 and 9 for cold, overheat,
     * over-voltage and dead, 10 for unknown or unlisted health, and the caller's level passed
     * through unchanged when health is good. getHealthText and getHealthIcon read 2 to 6 as good,
     * so a passed level is only treated as good within that range.
     */
    public static int getHealthLevel(int batteryHealth, int level) {
        int healthLevel;

        switch (batteryHealth) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthLevel = 1;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthLevel = 7;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthLevel = 8;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthLevel = 9;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthLevel = level;
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            default:
                healthLevel = 10;
        }

        return healthLevel;
    }

    /**
     * Turns a getTempLevel value into a meter drawable; 3 and 4 share the good meter, and values
     * outside 1 to 7 draw nothing.
     */
    public static int getTempIcon(int level) {
        int resId;
        switch (level) {
            case 1:
                resId = R.drawable.meter_temperature_cold;
                break;
            case 2:
                resId = R.drawable.meter_temperature_almost_cold;
                break;
            case 4:
                resId = R.drawable.meter_temperature_good;
                break;
            case 3:
                resId = R.drawable.meter_temperature_good;
                break;
            case 5:
                resId = R.drawable.meter_temperature_warm;
                break;
            case 6:
                resId = R.drawable.meter_temperature_hot;
                break;
            case 7:
                resId = R.drawable.meter_temperature_overheat;
                break;
            default:
                resId = android.R.color.transparent;
        }
        return resId;
    }

    /**
     * Turns a getVoltageLevel value into one of six meter drawables; anything outside 1 to 6 gives
     * the transparent id.
     */
    public static int getVoltageIcon(int level) {
        int resId;
        switch (level) {
            case 1:
                resId = R.drawable.meter_voltage_1;
                break;
            case 2:
                resId = R.drawable.meter_voltage_2;
                break;
            case 3:
                resId = R.drawable.meter_voltage_3;
                break;
            case 4:
                resId = R.drawable.meter_voltage_4;
                break;
            case 5:
                resId = R.drawable.meter_voltage_5;
                break;
            case 6:
                resId = R.drawable.meter_voltage_6;
                break;
            default:
                resId = android.R.color.transparent;
        }
        return resId;
    }

}
