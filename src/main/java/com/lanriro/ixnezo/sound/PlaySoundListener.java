/*
 * Callbacks a player uses to tell its UI about start, resume, pause, reset, finish, progress and
 * errors.
 */
package com.lanriro.ixnezo.sound;

public interface PlaySoundListener {
	public static final int ERROR_FILE_NOT_EXISTS = 1;

	public void playFinished();

	public void setCurrentPosition(int currentPosition,int Duration);
	
	public void playReset();
	
	public void playPaused();

	public void startPlaying();
	
	public void playResumed();

	public void playError();
	
	/**
	 * Mp3Player passes the failing path here just before calling playError.
	 */
	public void setErrorMedia(String path);
}
