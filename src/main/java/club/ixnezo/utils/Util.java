/*
 * Static helpers with no shared state, used by the screens: they open links and store pages
 * through ACTION_VIEW intents, share text through a chooser, read package, network and country
 * facts from system services, convert and format values, and export the tracking tables to CSV.
 * Both openAppInPlayStore methods end in openLink, so a store page gets the same trimming and
 * error handling as any other link. exportTablesToCSV opens one BatteryStateDBAdapter, hands one
 * cursor per table to writeCSV, and closes the adapter when it is done.
 */
package club.ixnezo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import club.ixnezo.App;
import club.ixnezo.BuildSpecifics;
import club.ixnezo.R;
import club.ixnezo.state.BatteryStateDBAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Small helpers shared by the screens: links, store pages, sharing, device facts and conversions.
 */
public class Util {

    public static void openLink(Context context, String url) {
        // The URL is trimmed before parsing, so stray spaces around a stored link do not end up in
        // the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        // NEW_TASK lets the call work with a context that is not an activity, such as the
        // application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the intent, the exception is dropped and the call does nothing.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // no browser or store on the device
        }
    }

    public static void openAppInPlayStore(Context context) {
        // Uses this app's own package, so the page shown is the running app's.
        openAppInPlayStore(context, context.getPackageName());
    }

    /** opens the app's page in the store this build is for */
    public static void openAppInPlayStore(Context context, String packageName) {
        // The store is fixed per build by BuildSpecifics.STORE; every other value takes the web
        // link of the else branch.
        if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
            openLink(context, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
        } else {
            openLink(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void recommendApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store link is passed as the format argument of recommend_app_text, so that string
        // must carry a placeholder for it.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.recommend_app_text,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.recommend_app_title)));
    }

    /** the string resource with the name of the running Android version */
    public static int getApiVersionName() {
        // Releases with two API levels map both to one name; releases before Lollipop and after
        // Pie get the generic name.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return R.string.os_name_lollipop;
            case Build.VERSION_CODES.M:
                return R.string.os_name_marshmallow;
            case Build.VERSION_CODES.N:
            case Build.VERSION_CODES.N_MR1:
                return R.string.os_name_nougat;
            case Build.VERSION_CODES.O:
            case Build.VERSION_CODES.O_MR1:
                return R.string.os_name_oreo;
            case Build.VERSION_CODES.P:
                return R.string.os_name_pie;
            default:
                return R.string.os_name_android;
        }
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 stands for package info that getPackageInfo could not find and returned as null.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Asks the package manager about this app's own package with no extra flags; returns null when
     * the name is not found.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** the country of the mobile network, else of the SIM, else of the locale (upper case) */
    public static String getCurrentUserCountry(Context context) {
        // Falls through three sources in order: the network's country code, then the SIM's, then
        // the default locale's; a null or empty result moves on to the next source.
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getNetworkCountryIso();
            if (isNullOrEmpty(country)) {
                country = tm.getSimCountryIso();
            }
        }
        if (isNullOrEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps upper-casing independent of the device language, so "de" always becomes
        // "DE"; when the locale has no country either, the result is empty.
        return country.toUpperCase(Locale.US);
    }

    public static boolean isDeviceConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the lack of an active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static void setGreyScale(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the image grey; the new filter replaces any color filter the view had
        // before.
        matrix.setSaturation(0);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public static float celsiusToFahrenheit(float celsius) {
        // Rounds to one decimal: 31.2 °C gives 88.16, which times 10 is 881.6, rounds to 882 and
        // divided by 10 gives 88.2.
        return Math.round((celsius * 9 / 5 + 32) * 10) / 10f;
    }

    /** upper-cases the first letter of each word */
    public static String capitalizeAll(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // Starts true, so the first character is upper-cased; after each character it is true only
        // if that character was whitespace, so "a-b c" gives "A-b C" and an empty text gives "".
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** shares the link of an uploaded voice through the apps that can send text */
    public static void openVoiceSharing(Activity activity, String uid, String name) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_voice_subject, name));
        // The voice's name goes into both the subject and the text; the link comes from
        // RemoteTaskService.voiceUrl for the given uid.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_voice_text, name, RemoteTaskService.voiceUrl(uid)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_voice_title)));
    }

    /** the name of a language in the device's language, e.g. "de" gives "German" */
    public static String getLanguageName(String languageCode) {
        return new Locale(languageCode).getDisplayLanguage();
    }

    /**
     * Writes each tracking table (states, sounds, apps, running tasks, running services) into its own
     * CSV file, named after the table, in the folder /com.lanriro.ixnezo on external storage.
     */
    public static boolean exportTablesToCSV(Context context) {
        // The folder sits at the root of the primary external storage and is made, with its
        // parents, when it is missing.
        File folder = new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo");
        // A folder that neither exists nor can be made ends the export with false before the
        // database is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(context);
        try {
            // Tables are written in this order, and each existing file is overwritten; a failure
            // on one table stops the rest and leaves the files already written in place.
            writeCSV(new File(folder, BatteryStateDBAdapter.DATABASE_TABLE_STATES + ".csv"), BatteryStateDBAdapter.CSV_HEADER_STATES,
                    dbAdapter.getAllBatteryStateEntries(BatteryStateDBAdapter.COLUMN_NAMES_STATES));
            writeCSV(new File(folder, BatteryStateDBAdapter.DATABASE_TABLE_SOUNDS + ".csv"), BatteryStateDBAdapter.CSV_HEADER_SOUNDS,
                    dbAdapter.getAllSoundEntries());
            writeCSV(new File(folder, BatteryStateDBAdapter.DATABASE_TABLE_APPS + ".csv"), BatteryStateDBAdapter.CSV_HEADER_APPS,
                    dbAdapter.getAllAppEntries());
            writeCSV(new File(folder, BatteryStateDBAdapter.DATABASE_TABLE_RUNNING_TASKS + ".csv"), BatteryStateDBAdapter.CSV_HEADER_RUNNING_TASKS,
                    dbAdapter.getAllRunningTaskEntries());
            writeCSV(new File(folder, BatteryStateDBAdapter.DATABASE_TABLE_RUNNING_SERVICES + ".csv"), BatteryStateDBAdapter.CSV_HEADER_RUNNING_SERVICES,
                    dbAdapter.getAllRunningServiceEntries());
            return true;
        } catch (IOException | SQLException e) {
            return false;
        } finally {
            // The adapter is closed on success and on failure alike; writeCSV closes each cursor.
            dbAdapter.close();
        }
    }

    /** the header line, then one line per row with each value quoted (a null stays empty); closes the cursor */
    private static void writeCSV(File file, String header, Cursor cursor) throws IOException {
        // The finally closes the cursor even when the file cannot be opened.
        try (Writer writer = new FileWriter(file)) {
            writer.write(header + "\n");
            // moveToNext starts from before the first row, so an empty cursor gives a file with
            // only the header line.
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value = cursor.getString(i);
                    // Each non-null value is quoted and its inner quotes are doubled, so He said
                    // "hi" becomes "He said ""hi"""; a null leaves nothing between its commas.
                    writer.write((i > 0 ? "," : "") + (value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\""));
                }
                writer.write("\n");
            }
        } finally {
            cursor.close();
        }
    }
}
