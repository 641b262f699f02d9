/*
 * Searches remote voices by a text query, starting with the term from the launching intent, and
 * lists the results with buttons to preview each sound type or download the voice. startSearch
 * sets isSearching, clears the list and asks RemoteTaskService to search. The answer comes back
 * through onVoiceSearchResult, because the activity registers as a listener in onStart. That
 * method fills the adapter, and updateUI then switches between the loading, list and empty views.
 * A download first asks for the storage write permission through Dexter and only then calls the
 * service.
 */
package club.ixnezo;

import android.Manifest;
import android.app.ActionBar;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import club.ixnezo.interfaces.RemoteTaskListener;
import club.ixnezo.utils.RemoteTaskService;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.Util;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchVoicesActivity extends FragmentActivity implements RemoteTaskListener {

  public static final String EXTRA_SEARCH_TERM = "EXTRA_SEARCH_TERM";

  private EditText searchInput;
  private Button btnSearch;
  /**
   * True from the moment a search starts until its result arrives; updateUI locks the input and
   * shows the progress view while it is set.
   */
  private boolean isSearching;
  /**
   * Set only by a search result; it decides between the list and the empty view once searching
   * stops.
   */
  private boolean isEmpty;


  private View viewLoading;
  private View viewEmpty;


  private RecyclerView recyclerView;

  // The layout manager used to place items
  private RecyclerView.LayoutManager layoutManager;

  // The adapter used to show the search result
  private SearchVoicesAdapter mAdapter;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_search_voices);


    // ======================================================
    // Toolbar

    final ActionBar actionBar = this.getActionBar();
    // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
    actionBar.setDisplayHomeAsUpEnabled(true);


    // ======================================================
    // Search Container

    searchInput = (EditText) findViewById(R.id.input_search_voices);
    btnSearch = (Button) findViewById(R.id.btn_search_voices);

    viewLoading = findViewById(R.id.progress_bar);
    viewEmpty = findViewById(R.id.empty_view);


    // ======================================================
    // Recycler View

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);


    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);


    mAdapter = new SearchVoicesAdapter(new SearchVoicesClickListener() {
      @Override
      public void onSoundClick(final SearchVoicesViewHolder holder, SoundManager.SOUND_TYPE soundType) {
        // Plays the voice bound to the holder at the time of the click, so recycled rows play
        // their current voice.
        SoundManager.playSound(recyclerView.getContext(), holder.voice, soundType);
      }

      @Override
      public void onDownloadClick(final SearchVoicesViewHolder holder) {

        // The composite listener runs both parts: the first starts the download once permission is
        // granted, and the dialog listener shows an explanation dialog when permission is denied.
        Dexter.withActivity(SearchVoicesActivity.this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new CompositePermissionListener(new PermissionListener() {
                  @Override
                  public void onPermissionGranted(PermissionGrantedResponse response) {

                    Toast.makeText(getApplicationContext(), R.string.toast_downloading_voice, Toast.LENGTH_SHORT).show();


                    // Only the uid goes to the service; its completion callback,
                    // onVoiceDownloadFinished, does nothing here.
                    RemoteTaskService.downloadVoice(getApplicationContext(), holder.voice.uid);

                  }

                  @Override
                  public void onPermissionDenied(PermissionDeniedResponse response) {

                  }

                  @Override
                  public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                  }
                }, DialogOnDeniedPermissionListener.Builder
                        .withContext(SearchVoicesActivity.this)
                        .withTitle(getString(R.string.permission_title_storage))
                        .withMessage(R.string.permission_msg_storage)
                        .withButtonText(android.R.string.ok)
                        .withIcon(R.drawable.ic_launcher)
                        .build())).check();
      }
    });

    recyclerView.setAdapter(mAdapter);



    // ======================================================
    // Events

    btnSearch.setOnClickListener(v -> onSearchClicked());

    // Lets the keyboard's search key act like the button; returning false for other actions leaves
    // their default handling in place.
    searchInput.setOnEditorActionListener((v, actionId, event) -> {

      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        onSearchClicked();
        return true;
      }

      return false;
    });


    // ======================================================
    // Starting the Search

    String searchTerm = getIntent().getStringExtra(EXTRA_SEARCH_TERM);
    // The extra may be missing, giving null; startSearch then does nothing and the screen keeps
    // its initial state.
    searchInput.setText(searchTerm);

    startSearch(searchTerm);
  }


  private void onSearchClicked() {
    // Trimming first means input such as " a " counts as one character and is ignored by
    // startSearch.
    startSearch(searchInput.getText().toString().trim());
  }

  private void startSearch(String query) {

    // Queries need at least two characters: "a" starts nothing, while "ab" starts a search.
    if (query != null && query.length() > 1) {
      isSearching = true;
      updateUI();

      // Old results are dropped before the request, so a failed search cannot leave the previous
      // list showing.
      mAdapter.updateRemoteVoices(Collections.<SoundManager.VoiceItemRemote>emptyList());

      RemoteTaskService.searchVoices(getApplicationContext(), query);
    }
  }

  /**
   * Three states: while searching, only the progress view shows and the input is disabled;
   * afterwards, either the empty view or the list shows, chosen by isEmpty. INVISIBLE keeps each
   * view's space in the layout.
   */
  private void updateUI() {
    searchInput.setEnabled(!isSearching);
    btnSearch.setEnabled(!isSearching);
    viewLoading.setVisibility(isSearching ? View.VISIBLE : View.INVISIBLE);
    recyclerView.setVisibility((isSearching || isEmpty) ? View.INVISIBLE : View.VISIBLE);
    viewEmpty.setVisibility((isSearching || !isEmpty) ? View.INVISIBLE : View.VISIBLE);
  }


  @Override
  public void onVoiceSearchResult(boolean success, List<SoundManager.VoiceItemRemote> remoteVoices) {


    // A null result leaves the adapter as startSearch cleared it; isEmpty below still turns on the
    // empty view.
    if (remoteVoices != null) {
      mAdapter.updateRemoteVoices(remoteVoices);
    }


    // An empty list and a null list both count as empty.
    isEmpty = remoteVoices == null || remoteVoices.size() == 0;


    // Clearing the flag before updateUI re-enables the input and hides the progress view.
    isSearching = false;
    updateUI();
  }

  @Override
  public void onVoiceDownloadFinished(String voiceUid, Long localVoiceId, String voiceLocalPath, boolean success, String errorMessage) {

  }

  @Override
  public void onVoiceUploadFinished(long voiceId, String voiceUid, boolean success, String errorMessage) {

  }


  @Override
  protected void onResume() {
    super.onResume();

    // The flattened component name is the key that the matching App.activityPaused call in onPause
    // also uses.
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
    // The listener stays until onDestroy, so a result that arrives while the activity is stopped
    // is still shown on return.
    RemoteTaskService.addListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removing the listener here pairs with addListener in onStart, so results arriving after
    // destruction are not delivered to this activity.
    RemoteTaskService.removeListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  /**
   * Keeps its own copy of the result list; rows are bound from that copy and clicks are forwarded
   * to the listener given at construction.
   */
  public static class SearchVoicesAdapter extends RecyclerView.Adapter<SearchVoicesViewHolder> {


    private SearchVoicesClickListener listener;
    /**
     * Shared by all adapters, since the format does not change; used to show upload times.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Remote voices found by the search
    private List<SoundManager.VoiceItemRemote> remoteVoices;

    public SearchVoicesAdapter(SearchVoicesClickListener listener) {

      this.remoteVoices = new ArrayList<>();

      this.listener = listener;
    }


    public void updateRemoteVoices(List<SoundManager.VoiceItemRemote> voices) {

      // Copying means later changes to the caller's list do not change what the adapter shows.
      remoteVoices = new ArrayList<>(voices);

      // Redraws every row, because the whole list is replaced.
      notifyDataSetChanged();
    }



    @Override
    public SearchVoicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      View localGroupItemView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.remote_voice_list_item, parent, false);
      // Click handlers are attached once per holder and read vh.voice when clicked, so they follow
      // whatever row the holder is bound to later.
      final SearchVoicesViewHolder vh = new SearchVoicesViewHolder(localGroupItemView);

      vh.btnStarted.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onSoundClick(vh, SoundManager.SOUND_TYPE.CHARGING_STARTED);
          }
        }
      });

      vh.btnCompleted.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onSoundClick(vh, SoundManager.SOUND_TYPE.CHARGING_COMPLETED);
          }
        }
      });


      vh.btnLow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onSoundClick(vh, SoundManager.SOUND_TYPE.BATTERY_LOW);
          }
        }
      });


      vh.btnDownload.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onDownloadClick(vh);
          }
        }
      });


      return vh;
    }

    @Override
    public void onBindViewHolder(SearchVoicesViewHolder holder, int position) {


      // Storing the voice on the holder is what lets the click handlers know which voice to play
      // or download.
      holder.voice = remoteVoices.get(position);
      holder.labelName.setText(remoteVoices.get(position).name);
      holder.labelLanguage.setText(Util.getLanguageName(remoteVoices.get(position).language));

      // uploadedAt is read as seconds since the epoch in UTC; for example, 0 prints as "1970-01-01
      // 00:00:00".
      holder.labelDate.setText(LocalDateTime.ofEpochSecond(remoteVoices.get(position).uploadedAt, 0, ZoneOffset.UTC).format(dateFormatter));

    }


    @Override
    public int getItemCount() {
      return remoteVoices.size();
    }
  }


  public interface SearchVoicesClickListener {

    /**
     * Called with the holder whose button was pressed and the sound type that button stands for.
     */
    void onSoundClick(SearchVoicesViewHolder sender, SoundManager.SOUND_TYPE soundType);

    void onDownloadClick(SearchVoicesViewHolder sender);

  }


  /**
   * Holds the row views of one remote voice, plus the voice currently bound to it, which the
   * adapter sets in onBindViewHolder.
   */
  public static class SearchVoicesViewHolder extends RecyclerView.ViewHolder {

    public TextView labelName;
    public TextView labelLanguage;
    public TextView labelDate;

    public View layoutView;
    public View btnStarted;
    public View btnCompleted;
    public View btnLow;
    public View btnDownload;
    public SoundManager.VoiceItemRemote voice;

    public SearchVoicesViewHolder(View layoutView) {
      super(layoutView);

      this.layoutView = layoutView;

      labelName = (TextView) layoutView.findViewById(R.id.voice_name);
      labelLanguage = (TextView) layoutView.findViewById(R.id.voice_language);
      labelDate = (TextView) layoutView.findViewById(R.id.voice_date);


      btnStarted = layoutView.findViewById(R.id.btnSoundStarted);
      btnCompleted = layoutView.findViewById(R.id.btnSoundCompleted);
      btnLow = layoutView.findViewById(R.id.btnSoundLow);
      // The layout's select button doubles as the download button; the lines below change its
      // label, icon and icon tint to fit.
      btnDownload = layoutView.findViewById(R.id.btnSoundSelect);


      ((TextView) layoutView.findViewById(R.id.labelSoundSelect)).setText(R.string.btn_download);
      ((ImageView) layoutView.findViewById(R.id.iconSoundSelect)).setImageResource(android.R.drawable.stat_sys_download);
      ((ImageView) layoutView.findViewById(R.id.iconSoundSelect)).setColorFilter(ContextCompat.getColor(layoutView.getContext(), R.color.font_color_state_green), PorterDuff.Mode.MULTIPLY);

    }
  }
}
