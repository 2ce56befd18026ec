/*
 * Full-screen video playback screen built on MediaPlayerActivity. onCreate requests a title-less
 * full-screen window, binds the media_player layout's views to fields the superclass declares,
 * attaches the prepare, completion and seek-bar listeners, and sets a default url. onStart lets
 * the launching intent's play.url, play.duration and play.resume extras replace those values, and
 * onResume then starts playback through play. The key callbacks only log each event and return
 * what the superclass returns.
 */
package com.velsadex.android.media.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.velsadex.android.media.R;

public class VideoPlayActivity extends MediaPlayerActivity {

	private final String TAG = "VideoPlayActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this and the flags stay
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 将状态栏设为全屏

		// Every lookup below needs this layout inflated first; an id absent from media_player
		// leaves its field null.
		setContentView(R.layout.media_player);
		videoView = findViewById(R.id.video_view);
		mediaProgress = findViewById(R.id.seek_progress);
		mediaBottom = findViewById(R.id.media_Bottom);
		mediaState = findViewById(R.id.media_State);
		mediaProgress.setOnSeekBarChangeListener(seekBarChangeListener);
		currentTime = findViewById(R.id.current_Time);
		durationTime = findViewById(R.id.duration_Time);
		headerView = findViewById(R.id.media_Header);
		mediaName = findViewById(R.id.media_Name);
		press_notice = findViewById(R.id.press_Notice);
		loading_normal = findViewById(R.id.loading_Normal);
		// Once the media is prepared the duration is known, so the time label shows the total
		// length.
		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				currentTime.setText(formatterM.format(videoView.getDuration()));
			}
		});
		// The completion listener only logs, so reaching the end changes nothing on screen.
		videoView.setOnCompletionListener(completionListener);

		// Both calls use superclass members; dueTimerRun first runs one second after creation on
		// the shared handler.
		toggleVisiblity(true, false);
		handler.postDelayed(dueTimerRun, 1000L);
		url = "http://203.0.113.30/test/sample_video.mp4";
	}

	@Override
	protected void onStart() {

		Intent mainIntent = getIntent();
		// An intent's url and duration replace the default url set in onCreate; without one it
		// stays.
		if (mainIntent.hasExtra("play.url") && !url.equals(mainIntent.getStringExtra("play.url"))) {
			url = mainIntent.getStringExtra("play.url");
			duration = mainIntent.getIntExtra("play.duration", 0);
		}
		// resume is read on every start and defaults to 0, while passing the current url again
		// keeps the earlier duration.
		resume = mainIntent.getIntExtra("play.resume", 0);
		// The fields are set before super.onStart() so they are already in place when it runs.
		super.onStart();
	}

	@Override
	protected void onResume() {
		// 0 is the rotation in degrees; play seeks to the resume value read in onStart.
		play(0);
		super.onResume();
	}

	private OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
            Log.i(TAG, "###########播放完毕");
		}
	};
	/**
	 * All three callbacks are empty, so nothing in this class reacts to the bar being moved.
	 */
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

	};

	/**
	 * Like the other key callbacks, this only logs and returns the superclass result, which
	 * decides whether the key is consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, " onKeyUp start " + videoView.isPlaying() + " keyCode="
				+ keyCode + " event=" + event.getKeyCode());
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.i(TAG, "## onKeyLongPress start " + videoView.isPlaying()
				+ " keyCode=" + keyCode + " event=" + event.getKeyCode());
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG,
				" ## onKeyDown start keyCode=" + keyCode + " event="
						+ event.getKeyCode());
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs before onKeyDown and onKeyUp for the same key, so its log line appears first.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG, " dispatchKeyEvent start   event=" + event.getKeyCode());
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
