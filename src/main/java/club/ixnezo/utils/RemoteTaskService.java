/*
 * Runs each voice-server task on a new thread and posts its outcome to all registered listeners on
 * the main thread; deleteVoice notifies no one. Requests go through App's shared OkHttpClient to
 * addresses from voiceUrl, which App.serverAddress may redirect. call turns a failed response into
 * a ServerException that carries the server's message, and errorMessage maps that exception to its
 * text and any other failure to a general string. An upload's voice id stays in uploadingVoiceIds
 * from the start of uploadVoice until its result is posted.
 */
package club.ixnezo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import club.ixnezo.App;
import club.ixnezo.R;
import club.ixnezo.interfaces.RemoteTaskListener;
import club.ixnezo.state.BatteryStateDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Talks to the voice server: searches shared voices, downloads one into "downloaded voices",
 * uploads a recorded voice and deletes an uploaded one. Each task runs on its own thread; the
 * listeners hear of the result on the main thread.
 *
 * Protocol (JSON over HTTP, under VOICE_SERVER_URL):
 * GET voices?q=term → {"voices":[voice...]}; GET voices/uid → voice;
 * voice = {"uid","name","language","uploaded_at" (epoch seconds),"url_started","url_completed","url_low"};
 * POST voices (multipart: uid (optional, to replace), name, language, files started, completed, low)
 * → {"uid"}; DELETE voices/uid → {}; any error → {"error": message} with a 4xx/5xx code.
 */
public class RemoteTaskService {

    private static final String VOICE_SERVER_URL = "https://voices.example/api/voices";

    private static final MediaType MEDIA_TYPE_AAC = MediaType.get("audio/aac");

    /**
     * Copy-on-write, so the result loops iterate over a snapshot and listeners can be added or
     * removed meanwhile.
     */
    private static final List<RemoteTaskListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Added to on the caller's thread and removed on the main thread, and it can be queried from
     * any thread, hence the synchronized wrapper.
     */
    private static final Set<Long> uploadingVoiceIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Bound to the main looper, so posted results run on the UI thread whatever thread posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void addListener(RemoteTaskListener listener) {
        // Adding a listener that is already registered is ignored, so each listener hears a result
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(RemoteTaskListener listener) {
        listeners.remove(listener);
    }

    public static boolean isVoiceUploading(long voiceId) {
        return uploadingVoiceIds.contains(voiceId);
    }

    /** the address of the voices, or of one voice, read through the address setting at each call */
    public static String voiceUrl(String uid) {
        // For example, uid "abc" gives VOICE_SERVER_URL + "/abc". null gives the collection
        // address that search and upload use.
        return App.serverAddress(uid == null ? VOICE_SERVER_URL : VOICE_SERVER_URL + "/" + uid);
    }

    public static void searchVoices(Context context, final String term) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SoundManager.VoiceItemRemote> found = null;
                try {
                    // The term is encoded as query parameter q. HttpUrl.get throws on a malformed
                    // address, which lands in the catch like any network failure.
                    HttpUrl url = HttpUrl.get(voiceUrl(null)).newBuilder().addQueryParameter("q", term).build();
                    JSONObject json = call(new Request.Builder().url(url).build());
                    JSONArray voices = json.getJSONArray("voices");
                    found = new ArrayList<>(voices.length());
                    for (int i = 0; i < voices.length(); i++) {
                        // A voice without uid, name or any of the three urls makes getString
                        // throw, which fails the whole search, not just that entry.
                        found.add(toRemoteVoice(voices.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    Timber.d(e, "searchVoices failed");
                }
                // null marks failure, and listeners then get success false with a null list. An
                // empty server list gives success true with an empty list.
                final List<SoundManager.VoiceItemRemote> result = found;
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (RemoteTaskListener listener : listeners) {
                            listener.onVoiceSearchResult(result != null, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the three sounds of the shared voice under App.VOICES_FOLDER_PATH and adds it to the
     * "downloaded voices" category.
     */
    public static void downloadVoice(Context context, final String uid) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Long localId = null;
                String error = null;
                try {
                    SoundManager.VoiceItemRemote voice = toRemoteVoice(call(new Request.Builder().url(voiceUrl(uid)).build()));
                    // For example, uid "abc" gives sound_started_, sound_completed_ and sound_low_
                    // files ending in the prefix, "_abc" and ".aac". Downloading the same uid
                    // again writes the same three paths.
                    String nameUnique = SoundManager.VOICE_PREFIX_DOWNLOADED_VOICE + "_" + uid;
                    String pathStarted = App.VOICES_FOLDER_PATH + "/sound_started_" + nameUnique + ".aac";
                    String pathCompleted = App.VOICES_FOLDER_PATH + "/sound_completed_" + nameUnique + ".aac";
                    String pathLow = App.VOICES_FOLDER_PATH + "/sound_low_" + nameUnique + ".aac";
                    // Recreated here in case the folder was removed after App.onCreate made it.
                    new File(App.VOICES_FOLDER_PATH).mkdirs();
                    saveFile(voice.urlSoundStarted, pathStarted);
                    saveFile(voice.urlSoundCompleted, pathCompleted);
                    // The database row is added only after all three files have been saved.
                    saveFile(voice.urlSoundLow, pathLow);

                    BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(appContext);
                    // The value addVoice returns becomes the local id reported to listeners; it
                    // stays null when any step throws.
                    localId = dbAdapter.addVoice(new SoundManager.VoiceItemRecord(0,
                            SoundManager.VOICE_CATEGORY_ID_DOWNLOADED_VOICES, nameUnique, uid, voice.name, null,
                            pathStarted, pathCompleted, pathLow), BatteryStateDBAdapter.VOICE_TYPE.DOWNLOADED_VOICE);
                    dbAdapter.close();
                } catch (Exception e) {
                    Timber.d(e, "downloadVoice failed");
                    error = errorMessage(appContext, e);
                }
                final Long id = localId;
                final String errorMessage = error;
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (RemoteTaskListener listener : listeners) {
                            // A null error message is what marks success for the listeners.
                            listener.onVoiceDownloadFinished(uid, id, App.VOICES_FOLDER_PATH, errorMessage == null, errorMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uploads the three recorded sounds of a voice under the given name; on success the voice keeps
     * the uid the server returns and the name.
     */
    public static void uploadVoice(Context context, final long voiceId, final String name) {
        final Context appContext = context.getApplicationContext();
        // Added on the calling thread before the worker starts, so isVoiceUploading is already
        // true when uploadVoice returns.
        uploadingVoiceIds.add(voiceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uid = null;
                String error = null;
                // Opened outside the try, so finally closes it on every path.
                BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(appContext);
                try {
                    SoundManager.VoiceItemRecord voice = (SoundManager.VoiceItemRecord) dbAdapter.getVoice(voiceId);
                    MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("name", name)
                            .addFormDataPart("language", Locale.getDefault().getLanguage())
                            .addFormDataPart("started", "started.aac", RequestBody.create(new File(voice.pathSoundStarted), MEDIA_TYPE_AAC))
                            .addFormDataPart("completed", "completed.aac", RequestBody.create(new File(voice.pathSoundCompleted), MEDIA_TYPE_AAC))
                            .addFormDataPart("low", "low.aac", RequestBody.create(new File(voice.pathSoundLow), MEDIA_TYPE_AAC));
                    // A voice uploaded before sends its uid, so the server replaces that entry
                    // instead of creating a new one.
                    if (voice.uid != null) {
                        body.addFormDataPart("uid", voice.uid);
                    }
                    uid = call(new Request.Builder().url(voiceUrl(null)).post(body.build()).build()).getString("uid");
                    // The local record changes only after the server has answered with a uid; if
                    // getString throws, the voice keeps its old uid and name.
                    dbAdapter.updateVoice(voiceId, uid, name, true);
                } catch (Exception e) {
                    Timber.d(e, "uploadVoice failed");
                    error = errorMessage(appContext, e);
                } finally {
                    dbAdapter.close();
                }
                final String voiceUid = uid;
                final String errorMessage = error;
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removed on the main thread just before the listeners run, so they see
                        // the upload as finished.
                        uploadingVoiceIds.remove(voiceId);
                        for (RemoteTaskListener listener : listeners) {
                            listener.onVoiceUploadFinished(voiceId, voiceUid, errorMessage == null, errorMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes an uploaded voice on the server, then the voice itself; a voice the server no longer
     * has is deleted as well.
     */
    public static void deleteVoice(Context context, final long voiceId) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatteryStateDBAdapter dbAdapter = new BatteryStateDBAdapter(appContext);
                SoundManager.VoiceItemRecord voice = (SoundManager.VoiceItemRecord) dbAdapter.getVoice(voiceId);
                // The adapter is closed before the network request, so it is not held open while
                // waiting on the server.
                dbAdapter.close();
                try (Response response = App.getHttpClient().newCall(
                        new Request.Builder().url(voiceUrl(voice.uid)).delete().build()).execute()) {
                    // A 404 counts as done: the server no longer has the voice, so it is removed
                    // locally as well. Other codes and IO errors leave the voice in place and tell
                    // no listener.
                    if (response.isSuccessful() || response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        SoundManager.deleteVoiceItem(appContext, voice);
                    } else {
                        Timber.d("deleteVoice failed with code: " + response.code());
                    }
                } catch (IOException e) {
                    Timber.d(e, "deleteVoice failed");
                }
            }
        }).start();
    }

    /**
     * Reads the body before checking the status, so an error body can be searched for a message.
     * For example, a 400 with {"error":"name taken"} throws ServerException("name taken"), and a
     * 500 with an HTML page throws ServerException("HTTP 500"). A successful response that is not
     * JSON throws JSONException, which callers handle as a general failure.
     */
    private static JSONObject call(Request request) throws Exception {
        try (Response response = App.getHttpClient().newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                String message = null;
                try {
                    // optString with a null fallback yields null when "error" is absent, which
                    // leads to the status-code message.
                    message = new JSONObject(body).optString("error", null);
                } catch (Exception e) {
                    // not JSON
                }
                throw new ServerException(message != null ? message : "HTTP " + response.code());
            }
            return new JSONObject(body);
        }
    }

    /**
     * Copies the response to the file in 8 KB chunks, so a whole sound is never held in memory. A
     * non-2xx status throws before the output file is opened.
     */
    private static void saveFile(String url, String path) throws IOException {
        try (Response response = App.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    private static SoundManager.VoiceItemRemote toRemoteVoice(JSONObject json) throws Exception {
        // uid, name and the three urls are required, because getString throws when any is missing.
        // When absent, language becomes an empty string and uploaded_at becomes 0.
        return new SoundManager.VoiceItemRemote(json.getString("uid"), json.getString("name"),
                json.optString("language"), json.optLong("uploaded_at"), null,
                json.getString("url_started"), json.getString("url_completed"), json.getString("url_low"));
    }

    /** the server's own message, or a general one when the server could not be reached */
    private static String errorMessage(Context context, Exception e) {
        // IO and JSON failures give the localized general string; only ServerException passes the
        // server's text on.
        return e instanceof ServerException ? e.getMessage() : context.getString(R.string.error_voice_server);
    }

    private static void onMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Marks failures whose message came from the server's response, as opposed to IO or parsing
     * errors.
     */
    private static class ServerException extends Exception {
        ServerException(String message) {
            super(message);
        }
    }
}
