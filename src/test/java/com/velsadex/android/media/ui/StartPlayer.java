package com.velsadex.android.media.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.velsadex.android.media.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * The start, not a test of the suite: launches VideoPlayActivity in its host, Robolectric, from
 * its launcher intent with play.url, play.duration and play.resume taken from the command line,
 * tells the media player shadow that the clip is play.duration ms long, lets a few seconds pass
 * on the main looper and prints what the screen shows. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("play.url");
        // play.duration must be given: Integer.getInteger answers null without it, and unboxing
        // that throws.
        int duration = Integer.getInteger("play.duration");
        // Registered before launch, so that the shadow knows the clip's length when the activity
        // prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("play.url", url).putExtra("play.duration", duration)
                .putExtra("play.resume", Integer.getInteger("play.resume", 0));
        // setup() runs create through resume and visible, so playback starts here.
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        VideoPlayActivity activity = controller.get();
        // Takes three samples, one looper second apart.
        for (int second = 1; second <= 3; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200); // the progress thread is a real one
            SeekBar bar = activity.findViewById(R.id.seek_progress);
            System.out.println("after " + second + " s: time label "
                    + ((TextView) activity.findViewById(R.id.current_Time)).getText()
                    + ", header " + shown(activity, R.id.media_Header) + ", bottom bar " + shown(activity, R.id.media_Bottom)
                    + ", pause notice " + shown(activity, R.id.press_Notice)
                    + ", bar " + bar.getProgress() + "/" + bar.getMax()
                    + ", position " + activity.videoView.getCurrentPosition() + " ms");
        }
        // Stops playback and the progress thread before the run ends.
        controller.pause().stop().destroy();
    }

    private static String shown(VideoPlayActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
