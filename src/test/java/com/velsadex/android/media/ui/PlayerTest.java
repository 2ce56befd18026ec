package com.velsadex.android.media.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.android.media.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts VideoPlayActivity from its launcher intent, on a clip the media player shadow knows. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTest {

    /**
     * Serves as a key for the shadow's media info; start() registers its length.
     */
    protected static final String CLIP = "http://127.0.0.1:8080/clip.mp4";

    protected ActivityController<VideoPlayActivity> controller;
    protected VideoPlayActivity activity;

    /** Created and started, not yet resumed, so that fields can be set before play(0). */
    protected VideoPlayActivity start(int length, int resume) {
        // Each call registers CLIP again, so the latest length applies when a test starts several
        // activities.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(length, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("play.url", CLIP).putExtra("play.resume", resume);
        // Stops short of resume, so that fields set now are in place before playback begins.
        controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).create().start().postCreate(null);
        return activity = controller.get();
    }

    /** Launched, once the progress thread has seen the clip play from its resume point. */
    protected VideoPlayActivity launch(int length, int resume) throws InterruptedException {
        start(length, resume);
        controller.resume().visible();
        ShadowLooper.idleMainLooper();
        // The result is not checked, so launch returns even if the resume point is never reached;
        // tests assert on their own.
        await(() -> activity.playingsec >= resume);
        return activity;
    }

    @After
    public void destroy() {
        // Skips an activity the test has already destroyed itself.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** A remote's key, down and up as it sends them. */
    protected void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
        // Runs what the key handling posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    protected void keyDown(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    protected void keyUp(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    protected static void seconds(double seconds) {
        // Advances only the main looper's clock. For example, 1.5 is 1500 ms. The real progress
        // thread is not sped up.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for at most five real seconds. */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time with 10 ms sleeps, because the progress thread is a real one. The
        // answer is false on timeout, so callers must assert it.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected int stateIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.media_State)).getDrawable()).getCreatedFromResId();
    }
}
