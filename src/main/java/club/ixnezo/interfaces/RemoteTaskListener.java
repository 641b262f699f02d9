/*
 * Callbacks that report how remote voice uploads, downloads and searches ended. Each one carries a
 * success flag. Uploads and downloads also pair a local id with a remote id and pass an info
 * string, and searches pass the remote items that were found.
 */
package club.ixnezo.interfaces;

import club.ixnezo.utils.SoundManager;

import java.util.List;

public interface RemoteTaskListener {

    public void onVoiceUploadFinished(long localId,
                                      String remoteId,
                                      boolean successful,
                                      String info);

    public void onVoiceDownloadFinished(String remoteId,
                                        Long localId,
                                        String voicesFolderPath,
                                        boolean isSuccessful,
                                        String info);

    public void onVoiceSearchResult(boolean isSuccessful,
                                    List<SoundManager.VoiceItemRemote> foundItems);
}
