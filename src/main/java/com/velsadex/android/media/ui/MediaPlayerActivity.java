/*
 * Base activity for a key-driven video player. play() probes url on a worker thread, falls back to
 * webUrl on failure, then loads the source on the main thread, and onPrepared starts playback and
 * the controls timer. One background SeekProgressRun thread loops over shared volatile flags:
 * during playback it maps the position onto the progress bar, and while a left or right key is
 * held it steps a target position and seeks when the key is released. Key handlers set those
 * flags, dueTimerRun hides the controls after about five idle seconds, and destory() stops the
 * thread and playback.
 */
package com.velsadex.android.media.ui;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.android.media.constant.Constant;
import com.velsadex.android.media.ui.model.ProgressSeekBar;
import com.velsadex.android.media.ui.model.VideoView;
import com.velsadex.android.media.util.LogUtil;
import com.velsadex.android.media.util.ResourcesUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MediaPlayerActivity extends Activity {
	private final String TAG = "MediaPlayerActivity";
    protected ImageView mediaState;
    protected TextView mediaName;
    protected TextView currentTime;
    protected TextView durationTime;
    protected VideoView videoView;
    protected ProgressSeekBar mediaProgress;
    protected ImageView ad;

    /**
     * In this file it formats only the duration label in onPrepared.
     */
    protected SimpleDateFormat formatterM = new SimpleDateFormat("HH:mm:ss");
    protected View mediaBottom;
    protected View headerView;
    protected View loading_normal;
    protected View press_notice;

    /**
     * Tried first by play(); replaced by webUrl when the probe fails, and ignored whenever
     * fileDescriptor is set.
     */
    protected String url = "";
    protected String webUrl = "";
    protected AssetFileDescriptor fileDescriptor;
    protected String name;
    /**
     * Start offset in milliseconds, applied with seekTo only when greater than zero.
     */
    protected int resume;
    protected int duration;

    /**
     * playState itself is only ever set to PLAY or PAUSE; REWIND and FORWARD are passed to
     * setMediaStateImage just to pick the icon.
     */
    protected static enum MEDIAPLAYER_STATE {
        PLAY, PAUSE, REWIND, FORWARD
    }

    protected MEDIAPLAYER_STATE playState = MEDIAPLAYER_STATE.PLAY;
    protected SeekProgressRun seekProgressRun = null;
    protected Handler handler = new Handler();
    /**
     * Count of one-second ticks tolerated before the controls hide, so they hide on the fifth
     * tick.
     */
    private int dueTimer = 4;
    protected int currentCount = 0;

    /**
     * Invoked from the background progress thread, not the UI thread, with the current action,
     * position in milliseconds and speedCount.
     */
    public interface VideoSeekProgress {
        public void run(String action, int playingSec, int speedCount);
    }

    protected VideoSeekProgress videoSeekProgress;

    /**
     * Single background worker that owns progress updates and key-driven seeking; it stops only
     * when destory() clears isSeekProgressRun.
     */
    protected class SeekProgressRun extends Thread {
        private VideoSeekProgress videoSeekProgress;

        public SeekProgressRun(VideoSeekProgress videoSeekProgress) {
            this.videoSeekProgress = videoSeekProgress;
        }

        @Override
        public void run() {
            Log.i(TAG, "############# vexa player start ###########");
            Log.i(TAG, " SeekProgressRun  run start ");
            // Each pass picks a branch from action and speedCount, which the key handlers write
            // from the UI thread.
            while (isSeekProgressRun) {
                if (isSeekProgressRun) {
                    // Normal tracking runs only when no seek request is pending.
                    if (Constant.MEDIA_PLAY_ACTION_PLAYING.equals(action) && speedCount <= 0) {
                        try {
                            if (isProgressRun && videoView.isPlaying()) {
                                canvasPlaying();
                            }
                        } catch (Exception e) {
                        }

                    } else if (Constant.MEDIA_PLAY_ACTION_SPEED.equals(action) || speedCount > 0) {
                        // Blocks inside canvasSpeed until the key is released, then performs one
                        // seek.
                        try {
                            canvasSpeed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public void canvasPlaying() {
            try {
                // Flags are checked again because a key press may change them between the loop's
                // test and this call.
                if (speedCount > 0 || !isProgressRun || Constant.MEDIA_PLAY_ACTION_SPEED.equals(action)) {
                    return;
                }
                // Multiplying before dividing keeps int precision: if getMax() returns 1000, a
                // position of 30000 ms in a 120000 ms video gives 250; a zero duration throws
                // ArithmeticException, which the catch swallows.
                int current = mediaProgress.getMax() * videoView.getCurrentPosition() / videoView.getDuration();
                playingsec = videoView.getCurrentPosition();
                mediaProgress.setProgress(current);
                if (videoSeekProgress != null) {
                    videoSeekProgress.run(action, playingsec, speedCount);
                }
                // Paces updates to about fifty per second.
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Moves a private target position in steps while the key is held, without seeking, and
         * seeks once at the end.
         */
        public void canvasSpeed() {
            int seekTo = videoView.getCurrentPosition();

            int seekStep = 500;
            int speed = 20;
            int steps = 0;
            try {
                // Step size grows with the video length in seconds
                int sec = videoView.getDuration() / 1000;
                // For example, a 150-second video falls in the 120 to 200 band and moves 700 ms
                // per step.
                if (sec < 60) {
                    seekStep = 500;
                } else if (sec >= 60 && sec < 120) {
                    seekStep = 600;
                } else if (sec >= 120 && sec < 200) {
                    seekStep = 700;
                } else if (sec >= 200 && sec < 600) {
                    seekStep = 1500;
                } else {
                    seekStep = 10000;
                }
                // onKeyDown sets speedCount to 1, so a single short press still takes one step
                // even if onKeyUp clears isKeyUp first.
                while ((isKeyUp && MEDIAPLAYER_STATE.PLAY == playState) || speedCount > 0) {
                    // Reference comparison holds because onKeyDown assigns the constant itself to
                    // playingSpeed.
                    if (playingSpeed == Constant.MEDIA_PLAY_SPEED_LEFT) {
                        seekTo -= seekStep;
                        // Icon updates are posted to the handler because this loop runs off the UI
                        // thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                setMediaStateImage(MEDIAPLAYER_STATE.REWIND);
                                mediaProgress.setRewindForwawrdImage(true);
                            }
                        });
                    } else {
                        seekTo += seekStep;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                setMediaStateImage(MEDIAPLAYER_STATE.FORWARD);
                                mediaProgress.setRewindForwawrdImage(false);
                            }
                        });
                    }
                    steps++;
                    if (steps > 3) {
                        speed = 20;
                    }
                    // Each pass also adds speed, so with a 1500 ms step a forward pass advances
                    // 1520 ms and a rewind pass moves back 1480 ms.
                    seekTo += speed;

                    int current = mediaProgress.getMax() * seekTo / videoView.getDuration();
                    // Clamps the target into the range from zero to the duration.
                    seekTo = seekTo < 0 ? 0 : seekTo;
                    seekTo = (seekTo >= videoView.getDuration()) ? videoView.getDuration() : seekTo;
                    playingsec = seekTo;
                    mediaProgress.setProgress(current);
                    mediaProgress.updatePopuTime(current, playingsec);
                    if (videoSeekProgress != null) {
                        videoSeekProgress.run(action, playingsec, speedCount);
                    }
                    // Cleared after the first step so that only a held key keeps the loop going.
                    speedCount = 0;
                    // With 1500 ms steps, holding the key for one second makes about fifty passes,
                    // moving roughly 76 seconds.
                    Thread.sleep(speed);
                }

                // Reached after the key is released: hides the time popup and jumps playback to
                // the final target.
                mediaProgress.hidePopupTimeWindow();
                mediaSeekTo(playingsec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These fields are written on the UI thread and read by SeekProgressRun; volatile makes each
     * write visible to that thread.
     */
    protected volatile boolean isSeekProgressRun = true;
    protected volatile boolean isProgressRun = true;
    protected volatile boolean isKeyUp = false;
    protected volatile String action = Constant.MEDIA_PLAY_ACTION_PLAYING;/*
                                                                 * 获取当前视频进度判断是否为快进、快退或者是播放
                                                                 */
    protected int playingsec = 0;
    protected volatile int speedCount = 0;/*
                                 * 用于增量式控制播放速度
                                 */
    protected String playingSpeed = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lengths in milliseconds, not times of day: GMT keeps the hour field at zero offset.
        formatterM.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Expects the views to be bound and url, webUrl or fileDescriptor set before it is called.
     */
    protected void play() {
        showFirstLoadingView();

        // The HTTP probe runs on a worker thread because Android forbids network access on the
        // main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Any response other than 200, or any exception such as an empty or malformed URL,
                // switches to webUrl.
                boolean isOk = judgeUrlAble(url);
                if (!isOk) {
                    url = webUrl;
                }

                // Loading the video is posted back to the handler so the view is touched from the
                // thread that created the handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (fileDescriptor != null) {
                            System.out.println("@@@@@@@----------fileDescriptor--1-->" + fileDescriptor);
                            videoView.setVideoPath(fileDescriptor, 0);
                        } else {
                            System.out.println("@@@@@@@-------url---url---->" + url);
                            videoView.setVideoPath(url, 0);
                        }

                        Log.i("", "pt------onSuccess---url----->>" + url);
                        if (resume > 0) {
                            videoView.seekTo(resume);
                        }
                    }
                });

            }
        }).start();

        mediaName.setText(name);
        // Once the source is ready, playback starts, the duration label is filled and the controls
        // timer restarts.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                closeFirstLoadingView();
                videoView.start();

                durationTime.setText(formatterM.format(videoView.getDuration()));

                restartMediaController();

            }

        });

        // Only one progress thread is created per activity; later calls reuse it.
        if (seekProgressRun == null) {
            seekProgressRun = new SeekProgressRun(videoSeekProgress);
            seekProgressRun.start();
        }
    }

    /**
     * Synchronous variant with no probe and no loading view; degrees is passed through to
     * setVideoPath.
     */
    protected void play(int degrees) {
        // && binds tighter than ||, so this means a non-empty url or a non-null fileDescriptor.
        if (url != null && !"".equals(url) || fileDescriptor != null) {
            System.out.println("@@@@@@@----------fileDescriptor---->" + fileDescriptor);
            if (fileDescriptor != null) {
                System.out.println("@@@@@@@----------fileDescriptor---->" + fileDescriptor);
                videoView.setVideoPath(fileDescriptor, degrees);
            } else {
                System.out.println("@@@@@@@-------url---url---->" + url);
                videoView.setVideoPath(url, degrees);
            }
            if (resume > 0) {
                videoView.seekTo(resume);
            }

            restartMediaController();

            videoView.start();

        }

        if (seekProgressRun == null) {
            seekProgressRun = new SeekProgressRun(videoSeekProgress);
            seekProgressRun.start();
        }
    }

    /**
     * Removing the pending tick first keeps two timer chains from running at once and hiding the
     * controls early.
     */
    protected void restartMediaController() {
        handler.removeCallbacks(dueTimerRun);
        currentCount = 0;
        toggleVisiblity(true, false);

        handler.postDelayed(dueTimerRun, 1000);
        playState = MEDIAPLAYER_STATE.PLAY;
        setMediaStateImage(playState);
    }

    /**
     * isShow controls the header and bottom bar, pause controls the press notice; hiding also
     * closes the time popup and cancels the hide timer.
     */
    protected void toggleVisiblity(boolean isShow, boolean pause) {
        if (isShow) {
            headerView.setVisibility(View.VISIBLE);
            mediaBottom.setVisibility(View.VISIBLE);
        } else {
            mediaProgress.hidePopupTimeWindow();
            headerView.setVisibility(View.GONE);
            mediaBottom.setVisibility(View.GONE);
            handler.removeCallbacks(dueTimerRun);
        }

        if (pause) {
            press_notice.setVisibility(View.VISIBLE);
        } else {
            press_notice.setVisibility(View.INVISIBLE);
        }
        if (toggleVisiblityListener != null)
            toggleVisiblityListener.toggleVisiblity(isShow);
    }

    /**
     * 控制容器显示或隐藏时回调
     */
    public interface ToggleVisiblityListener {
        public void toggleVisiblity(boolean isShow);
    }

    private ToggleVisiblityListener toggleVisiblityListener;

    public void setToggleVisiblityListener(ToggleVisiblityListener toggleVisiblityListener) {
        this.toggleVisiblityListener = toggleVisiblityListener;
    }

    /**
     * Calls the subclass hook, then hides the press notice unless playback is paused.
     */
    protected Runnable backPressRunnable = new Runnable() {
        @Override
        public void run() {
            setPressGoOnView();
            if (playState != MEDIAPLAYER_STATE.PAUSE) {
                press_notice.setVisibility(View.INVISIBLE);
            }

        }
    };

    protected void setPressGoOnView() {

    }

    /**
     * Ticks once a second: after restartMediaController the counts run 1 to 5, and on 5 the
     * controls hide; dispatchKeyEvent resets the count, so keys delay hiding.
     */
    protected Runnable dueTimerRun = new Runnable() {
        @Override
        public void run() {
            currentCount++;
            if (currentCount > dueTimer) {
                currentCount = 0;
                toggleVisiblity(false, false);

            } else {
                handler.postDelayed(dueTimerRun, 1000);
            }

        }
    };

    /**
     * Hook for subclasses; empty here.
     */
    protected void showFirstLoadingView() {

    }

    protected void closeFirstLoadingView() {

    }

    /**
     * 暂停播放后由子类处理
     */
    protected void mediaNowPause(boolean isQRCodePopupWindow) {
    }

    /**
     * 恢复播放后由子类处理
     */
    protected void mediaNowResume() {
    }

    /**
     * Clearing isKeyUp ends the canvasSpeed loop, and restoring isProgressRun and the playing
     * action hands the thread back to normal tracking.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.infoLog(TAG, " onKeyUp start " + videoView.isPlaying() + " keyCode=" + keyCode + " event=" + event.getKeyCode());

        isKeyUp = false;
        isProgressRun = true;
        action = Constant.MEDIA_PLAY_ACTION_PLAYING;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        LogUtil.infoLog(TAG, "onKeyLongPress start " + videoView.isPlaying() + " keyCode=" + keyCode + " event=" + event.getKeyCode());
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.infoLog(TAG, " ## onKeyDown start keyCode=" + keyCode + " event=" + event.getKeyCode());
        // Enter or centre pauses while playing and otherwise resumes.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (MEDIAPLAYER_STATE.PAUSE != playState && videoView.isPlaying()) {
                handler.removeCallbacks(dueTimerRun);

                mediaPause();
                toggleVisiblity(true, true);
            } else {
                if (handler != null && dueTimerRun != null) {
                    handler.post(dueTimerRun);

                    mediaResume();
                    toggleVisiblity(false, false);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left or right starts a seek: the controls show and stay visible while the thread
            // steps the target.
            handler.removeCallbacks(dueTimerRun);

            playState = MEDIAPLAYER_STATE.PLAY;
            toggleVisiblity(true, false);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                playingSpeed = Constant.MEDIA_PLAY_SPEED_LEFT;
            } else {
                playingSpeed = Constant.MEDIA_PLAY_SPEED_RIGHT;
            }
            speedCount = 1;
            // Stops the playing branch from overwriting the progress bar while the seek target
            // moves.
            isProgressRun = false;
            isKeyUp = true;
            action = Constant.MEDIA_PLAY_ACTION_SPEED;

            // Restarts the hide countdown, which dispatchKeyEvent keeps resetting while keys
            // repeat.
            handler.postDelayed(dueTimerRun, 1000);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.infoLog(TAG, "dispatchKeyEvent start event=" + event.getKeyCode());
        // Every key event resets the idle counter of dueTimerRun.
        currentCount = 0;
        return super.dispatchKeyEvent(event);
    }

    /**
     * The QR popup state is read after pauseHideQRCodePopupWindow so the hook sees whether it is
     * still showing.
     */
    protected void mediaPause() {
        if (videoView == null) {
            return;
        }
        videoView.pause();
        loading_normal.setVisibility(View.INVISIBLE);
        playState = MEDIAPLAYER_STATE.PAUSE;
        setMediaStateImage(playState);
        mediaProgress.pauseHideQRCodePopupWindow();
        boolean isQRCodePopupWindow = (mediaProgress.mPopupQRCodeWindow == null ? false : mediaProgress.mPopupQRCodeWindow.isShowing());
        mediaNowPause(isQRCodePopupWindow);
    }

    protected void mediaResume() {
        if (videoView == null) {
            return;
        }
        videoView.start();
        playState = MEDIAPLAYER_STATE.PLAY;
        setMediaStateImage(playState);
        mediaProgress.resumeHideQRCodePopupWindow(false);
        mediaNowResume();
    }

    /**
     * Called from the progress thread; UI work is posted to the handler, and playback restarts if
     * the seek left it stopped.
     */
    protected void mediaSeekTo(int msec) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMediaStateImage(playState);
                mediaNowResume();
            }
        });
        videoView.seekTo(msec);
        if (!videoView.isPlaying()) {
            videoView.start();
        }

        playState = MEDIAPLAYER_STATE.PLAY;
        mediaProgress.resumeHideQRCodePopupWindow(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destory();
        super.onDestroy();
    }

    /**
     * Called from onDestroy; clearing the flags before interrupt lets the loops exit, and
     * interrupt wakes the thread from sleep.
     */
    protected void destory() {
        if (handler != null) {
            handler.removeCallbacks(dueTimerRun);
            handler.removeCallbacks(backPressRunnable);
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (seekProgressRun != null) {
            isSeekProgressRun = false;
            isProgressRun = false;
            isKeyUp = false;
            seekProgressRun.interrupt();
        }
        if (mediaProgress != null) {
            mediaProgress.destory();
        }
        Log.i(TAG, "############# vexa player end ###########");
    }

    /**
     * Safe to call from any thread because the icon change is always posted; the parameter shadows
     * the playState field.
     */
    private void setMediaStateImage(final MEDIAPLAYER_STATE playState) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                switch (playState) {
                case PLAY:
                    // Passes the drawable name and type to ResourcesUtil.getResourceId to resolve
                    // the icon.
                    mediaState.setImageResource(ResourcesUtil.getResourceId("media_state_playing", "drawable", MediaPlayerActivity.this));
                    break;
                case PAUSE:
                    mediaState.setImageResource(ResourcesUtil.getResourceId("media_state_pause", "drawable", MediaPlayerActivity.this));
                    break;
                case REWIND:
                    mediaState.setImageResource(ResourcesUtil.getResourceId("media_state_rewind", "drawable", MediaPlayerActivity.this));
                    break;
                case FORWARD:
                    mediaState.setImageResource(ResourcesUtil.getResourceId("media_state_forward", "drawable", MediaPlayerActivity.this));
                    break;
                }
            }
        });
    }

    /**
     * 判断url是否可用
     */
    private boolean judgeUrlAble(String playUrl) {
        // Returns true only for HTTP 200; the connect timeout is 100 ms, and any exception yields
        // false.
        boolean isOk = false;
        try {
            URL url = new URL(playUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(100);
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code == HttpURLConnection.HTTP_OK) {
                isOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

}
