/*
 * Checks a remote JSON file for required and recommended app versions and shows an update dialog
 * when this build's version code is below either minimum. checkForUpdates fetches on a background
 * thread at most once per interval, caches the raw JSON in default SharedPreferences and parses it
 * into two static objects. The two version checks reload those objects from the cache when they
 * are null, and showDialogIfUpdateAvailable uses them to pick a dialog. The recommended dialog is
 * limited by a preference flag that each new fetch cycle sets back to true.
 */
package club.ixnezo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import club.ixnezo.App;
import club.ixnezo.R;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppUpdateHandler {

    private static final String TAG = AppUpdateHandler.class.getSimpleName();

    private static final String SERVER_URL = "https://app-updates.example/update/app_version.json";

    //json key
    private static final String JSON_KEY_ANDROID = "android";
    private static final String JSON_KEY_REQUIRED = "required";
    private static final String JSON_KEY_RECOMMENDED = "recommended";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_MIN_VERSION = "min_version";

    /**
     * Hold the last valid "required" and "recommended" objects; each stays null until a parse
     * finds a valid one and keeps its old value when a later parse finds it invalid.
     */
    private static JSONObject jsonRequired, jsonRecommended;

    private static final String PREFS_KEY_APP_UPDATE_JSON = "PREFS_KEY_APP_UPDATE_JSON";
    private static final String PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED = "PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED";  //once in session
    // auto check update after this interval
    private static final String PREFS_KEY_APP_UPDATE_LAST_CHECK = "PREFS_KEY_APP_UPDATE_LAST_CHECK";
    /**
     * 3 days × 24 h × 3600 s × 1000 ms = 259,200,000 ms.
     */
    private static final long UPDATE_INTERVAL = 259200000L;     // 3 days in milliseconds

    //check if version update is available
    //run inside separate thread
    public static void checkForUpdates(final Context context) {
        Timber.d("checkForUpdates");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 means the first call on a fresh install always passes the interval
        // test.
        long lastCheckTime = prefs.getLong(PREFS_KEY_APP_UPDATE_LAST_CHECK, 0);

        // check only if allowed by interval
        if (Math.abs(System.currentTimeMillis() - lastCheckTime) > UPDATE_INTERVAL) {

            // Re-arming the flag here, before the fetch and even if it then fails, lets the
            // recommended dialog appear once more per check cycle.
            prefs.edit().putBoolean(PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED, true).apply();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Timber.d("checkForUpdates running...");
                    final SharedPreferences.Editor editor = prefs.edit();
                    try {
                        Request request = new Request.Builder()
                                .url(App.serverAddress(SERVER_URL))
                                .build();
                        okhttp3.Response response = App.getHttpClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            // Reading the body as a string consumes it, so only the failure branch
                            // closes the response explicitly.
                            String json = response.body().string();
                            // Parsing before storing means JSON that throws here skips the put
                            // below, and the previously cached copy stays.
                            parseAndSetJson(json);
                            editor.putString(PREFS_KEY_APP_UPDATE_JSON, json);
                        } else {
                            Timber.d("checkForUpdates failed with code: " + response.code());
                            response.close();
                        }
                        Timber.d("checkForUpdates ended");
                    } catch (Exception e) {
                        Timber.e(e, "Fetching/parsing error: ");
                    }
                    // Runs on success, HTTP failure and exceptions alike, so a failed fetch also
                    // waits a full interval before retrying.
                    editor.putLong(PREFS_KEY_APP_UPDATE_LAST_CHECK, System.currentTimeMillis()).apply();
                }
            }).start();
        }
    }


    //returns true if required version
    public static boolean requiredVersionExists(Context context) {
        boolean exists = false;
        try {
            // After a restart the static field is empty, so the cached JSON is parsed again;
            // parsing also fills jsonRecommended as a side effect.
            if (jsonRequired == null ) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString(PREFS_KEY_APP_UPDATE_JSON, null);
                parseAndSetJson(json);
            }
            // Strictly greater: with min_version 42, version code 40 gives true and 42 gives
            // false. If nothing was cached or the object stayed null, the throw is caught and
            // false is returned.
            if(jsonRequired.getInt(JSON_KEY_MIN_VERSION) > Util.getAppVersionCode(context)) {
                exists = true;
            }
        } catch (Exception e) {
            //do nothing
        }
        return exists;
    }

    //returns true if recommended version
    public static boolean recommendedVersionExists(Context context) {
        boolean exists = false;
        try {
            // Same lazy reload from the cached JSON as in requiredVersionExists, needed when this
            // field is still null.
            if (jsonRecommended == null ) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString(PREFS_KEY_APP_UPDATE_JSON, null);
                parseAndSetJson(json);
            }

            if(jsonRecommended.getInt(JSON_KEY_MIN_VERSION) > Util.getAppVersionCode(context)) {
                exists = true;
            }
        } catch (Exception e) {
            //do nothing
        }
        return exists;
    }

    /**
     * Call after the static objects or the cache may hold data; the required dialog takes
     * precedence, and only when none is required is the recommended one considered.
     */
    public static void showDialogIfUpdateAvailable(Context context, FragmentManager fm) {
        // show update dialog
        DialogFragment dialogFragment;
        Bundle bundle;
        Map<String, String> eventMap;

        if (requiredVersionExists(context)) {
            //required
            dialogFragment = new RequiredDialogFragment();

            bundle = new Bundle();
            // jsonRequired is not null here because requiredVersionExists returned true only after
            // reading min_version from it.
            bundle.putString("url", jsonRequired.optString(JSON_KEY_URL));
            dialogFragment.setArguments(bundle);

            dialogFragment.show(fm, RequiredDialogFragment.class.getSimpleName());

            eventMap = new HashMap<>();
            eventMap.put("Required", "Shown");
            eventMap.put("Version", Util.getAppVersionCode(context)
                    + " -> " + jsonRequired.optInt(JSON_KEY_MIN_VERSION));
            FlurryAgent.logEvent("Update Dialog", eventMap);
        } else if (recommendedVersionExists(context)) {
            //recommended

            //show only once
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default true covers installs where checkForUpdates never ran but an older cached
            // JSON is present.
            boolean canShow = prefs.getBoolean(PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED, true);
            if (canShow) {
                // Cleared before showing, so repeated calls in the same cycle show the recommended
                // dialog at most once until the next fetch re-arms the flag.
                prefs.edit().putBoolean(PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED, false).apply();
                dialogFragment = new RecommendedDialogFragment();

                bundle = new Bundle();
                bundle.putString("url", jsonRecommended.optString(JSON_KEY_URL));
                dialogFragment.setArguments(bundle);

                dialogFragment.show(fm, RecommendedDialogFragment.class.getSimpleName());

                eventMap = new HashMap<>();
                eventMap.put("Recommended", "Shown");
                eventMap.put("Version", Util.getAppVersionCode(context)
                        + " -> " + jsonRecommended.optInt(JSON_KEY_MIN_VERSION));
                FlurryAgent.logEvent("Update Dialog", eventMap);
            }
        }
    }

    //private methods
    private static void parseAndSetJson(String json) throws JSONException {
        // Expects the shape {"android": {"required": {...}, "recommended": {...}}}; any missing
        // object makes getJSONObject throw JSONException to the caller.
        JSONObject root = new JSONObject(json);

         /* open "android" */
        JSONObject jObjAndroid = root.getJSONObject(JSON_KEY_ANDROID);

        /* update "required" if valid */
        JSONObject jObjRequired = jObjAndroid.getJSONObject(JSON_KEY_REQUIRED);
        if (isValidVersionObject(jObjRequired)) {
            jsonRequired = jObjRequired;
            Timber.d("required: " + jsonRequired.toString());
        }
        /* update "recommended" if valid */
        JSONObject jObjRecommended = jObjAndroid.getJSONObject(JSON_KEY_RECOMMENDED);
        if (isValidVersionObject(jObjRecommended)) {
            jsonRecommended = jObjRecommended;
            Timber.d("recommended: " + jsonRecommended.toString());
        }
    }

    /**
     * optInt yields 0 for a missing or non-numeric min_version, so such objects fail the > 0 test;
     * the url must pass Util.isNotNullOrEmpty.
     */
    private static boolean isValidVersionObject(JSONObject jsonObject) {
        return Util.isNotNullOrEmpty(jsonObject.optString(JSON_KEY_URL)) &&
                jsonObject.optInt(JSON_KEY_MIN_VERSION) > 0;
    }

    public static class RecommendedDialogFragment extends DialogFragment {
        /**
         * Stays "" when there are no arguments; getString may still set it to null if the "url"
         * key is absent.
         */
        private String url = "";

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            if (getArguments() != null) {
                url = getArguments().getString("url");
            }

            //define the builder
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.dialog_title_app_update_recommended)
                    .setMessage(R.string.dialog_msg_app_update_recommended)
                    .setCancelable(true)
                    .setNegativeButton(R.string.btn_remind_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Util.openLink(getContext(), url);

                            Map<String, String> eventMap = new HashMap<>();
                            eventMap.put("Recommended", "Clicked");
                            FlurryAgent.logEvent("Update Dialog", eventMap);
                        }
                    });
            // Get the AlertDialog from create()
            return dialogBuilder.create();
        }
    }

    /**
     * Blocking dialog with a single update button and no way to dismiss it by back key, outside
     * touch or button press.
     */
    public static class RequiredDialogFragment extends DialogFragment {
        private String url = "";

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            if (getArguments() != null) {
                url = getArguments().getString("url");
            }

            //define the builder
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.dialog_title_app_update_required)
                    .setMessage(R.string.dialog_msg_app_update_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_update, null);

            // Create the AlertDialog object and return it
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // the positive button keeps the dialog open so the update stays required
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the view only after the dialog has been shown, which is
                    // why this runs inside the show listener.
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Setting the view's own listener replaces the AlertDialog handler that would
                    // dismiss it after a click, so each press opens the link and logs again.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.openLink(view.getContext(), url);

                            Map<String, String> eventMap = new HashMap<>();
                            eventMap.put("Required", "Clicked");
                            FlurryAgent.logEvent("Update Dialog", eventMap);
                        }
                    });
                }
            });
            // A DialogFragment applies its own cancelable flag to its dialog, so the fragment must
            // be made non-cancelable as well as the builder.
            this.setCancelable(false);
            return alertDialog;
        }

    }
}
