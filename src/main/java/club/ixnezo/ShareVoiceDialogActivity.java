/*
 * Uploads a local voice under a name the user can edit, then opens sharing for the uid the upload
 * returns. The voice id and name come from the intent. The share button is enabled only when the
 * name is not blank and the public box is checked. Tapping it sets isUploading and calls
 * RemoteTaskService.uploadVoice. onVoiceUploadFinished then either opens sharing and closes the
 * dialog or shows the error. isUploading is also read from the service at creation, so reopening
 * the dialog during an upload shows progress.
 */
package club.ixnezo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import club.ixnezo.interfaces.RemoteTaskListener;
import club.ixnezo.utils.RemoteTaskService;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.Util;

import com.flurry.android.FlurryAgent;

import java.util.List;

import timber.log.Timber;

public class ShareVoiceDialogActivity extends FragmentActivity implements RemoteTaskListener {

  public static final String EXTRA_VOICE_NAME = "EXTRA_VOICE_NAME";
  public static final String EXTRA_VOICE_UID = "EXTRA_VOICE_UID";
  public static final String EXTRA_VOICE_ID = "EXTRA_VOICE_ID";

  private EditText inputVoiceName;
  private CheckBox checkboxPublic;

  private View loadingContainer;
  private View errorContainer;
  private TextView errorLabel;

  private ImageButton btnShare;

  private long voiceId;
  private String voiceName;
  private boolean isUploading;
  private String errorMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Keeps the dialog open when the user touches outside it, so an upload in progress is not
    // dismissed by accident.
    setFinishOnTouchOutside(false);

    setContentView(R.layout.share_voice_dialog);


    // A missing id gives 0.
    voiceId = getIntent().getLongExtra(EXTRA_VOICE_ID, 0);
    voiceName = getIntent().hasExtra(EXTRA_VOICE_NAME) ? getIntent().getStringExtra(EXTRA_VOICE_NAME) : "";


    inputVoiceName = (EditText) findViewById(R.id.input_voice_name);

    Timber.d("voiceName: " + voiceName + " vs inputVoiceNameHint: " + inputVoiceName.getHint().toString());

    // A name equal to the field's hint is not copied in, so the field stays empty and the share
    // button stays disabled until the user types a name.
    if (voiceName.compareTo(inputVoiceName.getHint().toString()) != 0) {
      inputVoiceName.setText(voiceName);
    }

    inputVoiceName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {

        updateUI();

      }
    });


    checkboxPublic = (CheckBox) findViewById(R.id.checkbox_public);
    // Starts checked only when the intent carries a non-empty voice uid.
    checkboxPublic.setChecked(Util.isNotNullOrEmpty(getIntent().getStringExtra(EXTRA_VOICE_UID)));
    checkboxPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateUI();
      }
    });

    btnShare = (ImageButton) findViewById(R.id.btn_share);
    btnShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before the call, so the button is hidden and the inputs are locked at once.
        isUploading = true;
        updateUI();
        RemoteTaskService.uploadVoice(ShareVoiceDialogActivity.this, voiceId, inputVoiceName.getText().toString());
      }
    });

    loadingContainer = findViewById(R.id.loading_container);
    errorContainer = findViewById(R.id.container_error);
    errorLabel = (TextView) findViewById(R.id.label_error);


    // Restores the uploading state when the dialog is recreated while the service is still
    // uploading this voice.
    isUploading = RemoteTaskService.isVoiceUploading(voiceId);


    updateUI();

    FlurryAgent.logEvent("Share Voice Dialog started");
  }


  private void updateUI() {


    // A name of only spaces trims to empty and keeps the button disabled, as does an unchecked
    // public box.
    btnShare.setEnabled(inputVoiceName.getText().toString().trim().length() > 0 && checkboxPublic.isChecked());
    btnShare.setVisibility(isUploading ? View.GONE : View.VISIBLE);

    loadingContainer.setVisibility(isUploading ? View.VISIBLE : View.GONE);

    inputVoiceName.setEnabled(!isUploading);
    checkboxPublic.setEnabled(!isUploading);


    // The error row is shown exactly when an error message is stored.
    errorContainer.setVisibility(errorMessage == null ? View.GONE : View.VISIBLE);
    errorLabel.setText(errorMessage == null ? "" : errorMessage);

  }

  @Override
  public void onVoiceUploadFinished(long uploadVoiceId, String voiceUid, boolean success, String errorMessage) {
    // Upload results for other voices are ignored, since every registered listener receives them.
    if (voiceId == uploadVoiceId) {
      isUploading = false;
      this.errorMessage = errorMessage;

      if (success) {

        // Shares under the name currently in the field, which is the one that was uploaded,
        // because the field is disabled during the upload.
        Util.openVoiceSharing(this, voiceUid, inputVoiceName.getText().toString());
        finish();
      } else {
        updateUI();
      }
    }
  }

  @Override
  public void onVoiceSearchResult(boolean success, List<SoundManager.VoiceItemRemote> remoteVoices) {

  }

  @Override
  public void onVoiceDownloadFinished(String voiceUid, Long localVoiceId, String voiceLocalPath, boolean success, String errorMessage) {

  }

  @Override
  protected void onResume() {
    super.onResume();

    App.activityResumed(this.getComponentName().flattenToString(), this);
  }

  @Override
  protected void onPause() {

    App.activityPaused(this.getComponentName().flattenToString());

    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
    RemoteTaskService.addListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    RemoteTaskService.removeListener(this);
  }
}
