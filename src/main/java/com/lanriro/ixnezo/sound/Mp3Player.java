/*
 * Wraps one shared MediaPlayer, kept in the static mp3player, to play a single track named by the
 * static Path and report its state to a PlaySoundListener. Calls go getInstance, then setup to
 * load and prepare the source, then play, pause and stop, and finally finish. The instance methods
 * act on mp3player rather than this, so they assume the object came from getInstance. finish
 * clears the instance, so the next getInstance builds a fresh player.
 */
package com.lanriro.ixnezo.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class Mp3Player extends MediaPlayer {

	public static Mp3Player mp3player = null;
	public static String Path = null;
	private static final char zero = '0';
	final static public String TAG = "Mp3Player";
	public PlaySoundListener psListener;

	static public Mp3Player getInstance(){
		if(mp3player == null){
			mp3player = new Mp3Player();
		}
		return mp3player;
	}
	
	static public String getPath() {
		return Path;
	}
	
	public void setup(Context context, String Path, PlaySoundListener 
			psListener) {
		this.psListener = psListener;
		Mp3Player.Path = Path;

		try {
			// prepare() loads synchronously. If it fails with one of the caught exceptions, the
			// error is only logged and the player stays unprepared.
			mp3player.setDataSource(context, Uri.parse(Path));
			mp3player.prepare();
			mp3player.setOnPreparedListener(new OnPreparedListener(){
				public void onPrepared(MediaPlayer mp) {
				}
			});
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public void play() {
		
		// Set on every play so that playFinished reaches the listener given to the latest setup;
		// psListener must already be non-null here.
		mp3player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				psListener.playFinished();
			}
		});
	
		
		// A position of 0 means a fresh start or a rewind done by stop; any other position is a
		// resume after pause.
		if (mp3player.getCurrentPosition() == 0) {
			psListener.startPlaying();
		} else {
			psListener.playResumed();
		}
		try {
			mp3player.start();
		} catch (IllegalStateException e) {
			psListener.setErrorMedia(Path);
			psListener.playError();
			Log.e(TAG, e.toString());
		}
	}
	
	public void stop(String Path) {
		// Path must have been set by setup or setPath before this call, and a request naming a
		// different path is ignored.
		if (Mp3Player.Path.equals(Path)) {
			// Only rewinds a loaded track that is paused or finished; a track that is still
			// playing is left as it is.
			if (!mp3player.isPlaying() && mp3player.getDuration() > 0) {
				try {
					mp3player.seekTo(0);
					psListener.playReset();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}
	
	public void pause(String Path) {
		if (Mp3Player.Path.equals(Path)) {
			if (mp3player.isPlaying()) {
				try {
					mp3player.pause();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}
	
	public static void pauseForRefreshScreen(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for callers to see.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Formats milliseconds as m:ss/m:ss, padding seconds but not minutes; 75000 and 200000 give
	 * "1:15/3:20".
	 */
	public static String getPlaybackTime(int currentPosition,int Duration) {
		String txt_current_pos_min = String.valueOf(currentPosition / 1000/ 60);
		String txt_current_pos_sec;
		if ((currentPosition / 1000) % 60 < 10) {
			txt_current_pos_sec = "0"+ String.valueOf((currentPosition / 1000) % 60);
		} else {
			txt_current_pos_sec = String.valueOf((currentPosition / 1000) % 60);
		}

		String txt_duration_min = String.valueOf(Duration/ 1000/ 60);
		String txt_duration_sec;
		if ((Duration / 1000) % 60 < 10) {
			txt_duration_sec = "0"+ String.valueOf((Duration / 1000) % 60);
		} else {
			txt_duration_sec = String.valueOf((Duration / 1000) % 60);
		}
		return txt_current_pos_min
				+ ":"
				+ txt_current_pos_sec
				+ "/" + txt_duration_min + ":" + txt_duration_sec;
	}

	public void setPath(String Path) {
		Mp3Player.Path = Path;
	}
	
	public void finish() {
		if (mp3player.isPlaying()) {
			mp3player.pause();
		}
		// The player is paused, reset and released before the reference is dropped, so instance
		// calls need a new getInstance afterwards.
		mp3player.reset();
		mp3player.release();
		mp3player = null;
	}
}
