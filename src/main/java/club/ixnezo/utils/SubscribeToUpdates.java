/*
 * Dialog that picks an email address and submits it for update subscriptions. onCreateDialog
 * builds the dialog and starts a worker thread that collects device account names matching
 * EMAIL_PATTERN; updateUI then shows them in a spinner or, if none qualify, opens a text field.
 * The spinner listener and the text check both write selectedEmail and toggle the positive button,
 * which is assigned in onResume. The positive button hands selectedEmail to SubscribeTask, which
 * POSTs a JSON body off the main thread and reports the outcome as a toast.
 */
package club.ixnezo.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import club.ixnezo.App;
import club.ixnezo.R;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SubscribeToUpdates extends DialogFragment {
    private static final String TAG = "SubscribeToUpdates";
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Filled by the worker thread. Its last entry is always the localized "other" label, so it
     * holds at least one item.
     */
    private ArrayList<String> emails;
    /**
     * The address sent on confirm; it is null whenever the typed text fails validation.
     */
    private String selectedEmail;

    private EditText input;
    private Spinner spinner;
    private ProgressBar progress;
    private Button setBtn;
    private AlertDialog dialog;
    /**
     * Set when the account lookup finishes while the fragment is not added. onResume then runs
     * updateUI once and clears the flag.
     */
    private boolean updateUI = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.subscribe_to_update,
                null);
        spinner = (Spinner) content.findViewById(R.id.emailSpinner);
        progress = (ProgressBar) content.findViewById(R.id.progress);

        input = (EditText) content.findViewById(R.id.emailInput);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Revalidates on every edit, so selectedEmail and the button follow the current
                // text.
                checkTextInput(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.action_subscribe)
            .setView(content)
            .setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgent.logEvent("Subscribe to Update canceled");
                        dialog.dismiss();
                    }
                })
            .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes selectedEmail as it stands at click time to a new task, which
                        // sends the request off the main thread.
                        new SubscribeTask(getActivity(), selectedEmail).execute();
                        FlurryAgent.logEvent("Subscribe to Update sent");
                        dialog.dismiss();
                    }
                });

        dialog = alertDialogBuilder.create();
        // Resolved here on the main thread so the worker only has to append the string.
        final String other = getResources().getString(R.string.select_other);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The account lookup runs on this worker thread rather than the main thread.
                Account[] accounts = AccountManager.get(
                    getActivity().getApplicationContext()).getAccounts();
                final ArrayList<String> accountEmails = new ArrayList<>();
                for (Account account : accounts) {
                    // Keeps only names that look like email addresses and drops duplicates. For
                    // example, the same address registered under two account types yields one
                    // entry.
                    if (account.name.matches(EMAIL_PATTERN)
                        && !accountEmails.contains(account.name)) {
                        accountEmails.add(account.name);
                    }
                }

                // Appended last so that the final spinner position means "type another address".
                // With no matching accounts, the list holds only this label.
                accountEmails.add(other);
                emails = accountEmails;
                // If the fragment is not yet added, the update is deferred to onResume through the
                // flag. Otherwise it is posted to the main thread, where views must be changed.
                if (!isAdded()) {
                    updateUI = true;
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            }
        }).start();
        FlurryAgent.logEvent("Subscribe to Update opened");
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // DialogFragment shows the dialog in onStart, so the positive button can be looked up here
        // rather than in onCreateDialog.
        setBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        setBtn.setEnabled(isCorrectEmailSet());
        if (updateUI) {
            updateUI = false;
            updateUI();
        }
    }

    /**
     * The typed field is checked first: when it is visible, only a validated selectedEmail counts.
     * Otherwise a visible spinner is enough, since every entry but the last is a filtered account
     * name.
     */
    private boolean isCorrectEmailSet() {
        if (input.getVisibility() == View.VISIBLE) {
            if (selectedEmail != null) {
                return true;
            }
        } else if (spinner.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void updateUI() {
        if (emails.size() > 1) {
            spinner.setVisibility(View.VISIBLE);
            initSpinner();
        } else {
            showInputField();
        }
        progress.setVisibility(View.GONE);
    }

    /**
     * Relies on setBtn, which is only assigned in onResume. Empty or non-matching text clears
     * selectedEmail and disables the button.
     */
    private void checkTextInput(String text) {
        if (Util.isNotNullOrEmpty(text) && text.matches(EMAIL_PATTERN)) {
            selectedEmail = text;
            setBtn.setEnabled(true);
        } else {
            selectedEmail = null;
            setBtn.setEnabled(false);
        }
    }

    private void showInputField() {
        input.setVisibility(View.VISIBLE);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the keyboard attaches to this field; SHOW_IMPLICIT asks for
        // it without forcing it.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideInputField() {
        input.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) input.getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard tied to the field's window, so switching back to an account does not
        // leave it open.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }


    public void initSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item, emails);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the "other" label. With three entries, position 2 shows the
                // field and revalidates any text already in it. Positions 0 and 1 hide the field
                // and take the account name directly, since it already passed EMAIL_PATTERN.
                if (emails.size() == position + 1) {
                    showInputField();
                    checkTextInput(input.getText().toString());
                } else {
                    hideInputField();
                    setBtn.setEnabled(true);
                    selectedEmail = emails.get(position);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sends the subscribe request off the main thread and maps the outcome to one of three result
     * codes, shown as a toast on completion.
     */
    private static class SubscribeTask extends AsyncTask<Void, Void, Integer> {
        int SUBSCRIBE_OK = 1;
        int SUBSCRIBE_ALREADY_DONE = 2;
        int SUBSCRIBE_FAILED = 3;
        String selectedEmail;
        Context context;

        public SubscribeTask(Activity activity, String selectedEmail) {
            // Keeps only the application context, so the activity is not referenced once the task
            // is built.
            context = activity.getApplicationContext();
            this.selectedEmail = selectedEmail;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(App.serverAddress("https://us1.api.mailchimp.com/2.0/lists/subscribe.json"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // The body is serialized before streaming is set up because
                // setFixedLengthStreamingMode needs its exact byte length. For non-ASCII text that
                // length can exceed the string length.
                byte[] body = createSubscribeJSONObject(context, selectedEmail)
                        .toString().getBytes();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                urlConnection.setFixedLengthStreamingMode(body.length);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(body);
                out.flush();

                urlConnection.connect();

                // A redirect to another host counts as a failure
                if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                    return SUBSCRIBE_FAILED;
                }
                // Any status other than 200 is judged from the error body, which may mark an
                // earlier subscription.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return SUBSCRIBE_OK;
                } else {
                    if (urlConnection.getErrorStream() != null) {
                        String error = readInputStream(urlConnection.getErrorStream());
                        // The error body must be JSON with an integer code field; otherwise the
                        // JSONException falls through to SUBSCRIBE_FAILED.
                        if (new JSONObject(error).getInt("code") == 214) {
                            return SUBSCRIBE_ALREADY_DONE;
                        }
                    }
                    return SUBSCRIBE_FAILED;
                }
            } catch (IOException ie) {
                // I/O and JSON errors are logged and end in SUBSCRIBE_FAILED below.
                Timber.e(ie, ie.toString());
            } catch (JSONException e) {
                Timber.e(e, e.toString());
            } finally {
                // Runs on every path, including the early returns inside the try.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return SUBSCRIBE_FAILED;
        }

        private static JSONObject createSubscribeJSONObject(Context context, String email)
                throws JSONException {
            JSONObject result = new JSONObject();
            result.put("apikey", "YOUR_MAILCHIMP_API_KEY");
            result.put("id", "YOUR_MAILCHIMP_LIST_ID");
            result.put("email", new JSONObject().put("email", email));

            JSONObject mergeVars = new JSONObject();
            mergeVars.put("FNAME", email.substring(0, email.indexOf("@")));
            mergeVars.put("APPNAME", "Battery Watch " + Util.getAppVersionName(context));
            result.put("merge_vars", mergeVars);
            return result;
        }

        /**
         * Lines are joined without separators. This does not change how the JSON parses, since
         * line breaks are only whitespace between JSON tokens.
         */
        private static String readInputStream(InputStream stream) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder input = new StringBuilder();
            while ((line = br.readLine()) != null) {
                input.append(line);
            }
            return input.toString();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, and the Integer result unboxes for the comparisons.
            // SUBSCRIBE_ALREADY_DONE formats the address into its message; any other value shows a
            // short failure toast.
            if (result == SUBSCRIBE_OK) {
                Toast.makeText(context, R.string.toast_subscription_reminder,
                    Toast.LENGTH_LONG).show();
            } else if (result == SUBSCRIBE_ALREADY_DONE) {
                Toast.makeText(context,
                    context.getResources().getString(R.string.toast_subscription_success,
                        selectedEmail),
                    Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.toast_subscription_failed, Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }
}
