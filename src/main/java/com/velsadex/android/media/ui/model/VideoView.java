/*
 * Keeps one MediaPlayer per clip and draws it on this view's surface. Each setVideoPath goes
 * through openPlayer, which releases the previous player and clears its pending requests, sets the
 * rotation, wires the prepared and completion callbacks, and attaches the surface if it is already
 * valid. After that the path calls prepareAsync. start, pause and seekTo only record what was
 * asked until onPrepared applies it. The surface callbacks attach the player to the display and
 * detach it as the surface comes and goes.
 */
package com.velsadex.android.media.ui.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video through android.media.MediaPlayer on this view's surface, turned by the given
 * degrees. A seekTo or start given before the clip is prepared takes effect once it is. The
 * player's state is volatile, since the progress thread polls it.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Replaced on each setVideoPath and set to null by stopPlayback; the public methods touch it
	 * only while prepared is true.
	 */
	private volatile MediaPlayer mediaPlayer;
	private volatile boolean prepared;
	private volatile boolean startWhenPrepared;
	/**
	 * The last requested position in ms, which getCurrentPosition also answers before preparation;
	 * stopPlayback resets it to 0.
	 */
	private volatile int seekWhenPrepared;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoPath(String path, int degrees) {
		try {
			// openPlayer must run first, since it assigns the new player to mediaPlayer, which the
			// next line uses.
			openPlayer(degrees).setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("VideoView", "setVideoPath " + path, e);
		}
	}

	public void setVideoPath(AssetFileDescriptor fileDescriptor, int degrees) {
		try {
			openPlayer(degrees).setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e("VideoView", "setVideoPath " + fileDescriptor, e);
		}
	}

	private MediaPlayer openPlayer(int degrees) {
		// This also clears the seek and start flags, so a start() made before setVideoPath is
		// dropped.
		stopPlayback();
		setRotation(degrees);
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// A position of 0 is skipped. For example, seekTo(5000) then start() before
				// preparation seeks to 5000 here and then starts.
				if (seekWhenPrepared > 0) {
					mp.seekTo(seekWhenPrepared);
				}
				if (startWhenPrepared) {
					mp.start();
				}
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
			}
		});
		// The player can only take a live surface; otherwise surfaceCreated attaches it later.
		if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			player.setDisplay(getHolder());
		}
		mediaPlayer = player;
		return player;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	public void start() {
		startWhenPrepared = true;
		if (prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		startWhenPrepared = false;
		if (prepared) {
			mediaPlayer.pause();
		}
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : seekWhenPrepared;
	}

	/** The clip's length in milliseconds, -1 until it is prepared. */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int msec) {
		seekWhenPrepared = msec;
		if (prepared) {
			mediaPlayer.seekTo(msec);
		}
	}

	public void stopPlayback() {
		MediaPlayer player = mediaPlayer;
		// The flags are cleared before release, so the public methods that check prepared leave
		// the released player alone.
		prepared = false;
		startWhenPrepared = false;
		seekWhenPrepared = 0;
		mediaPlayer = null;
		if (player != null) {
			player.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			// The player is detached from the dying surface; surfaceCreated attaches it again when
			// a new one appears.
			mediaPlayer.setDisplay(null);
		}
	}
}
