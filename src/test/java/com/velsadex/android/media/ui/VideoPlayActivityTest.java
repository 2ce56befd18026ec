/*
 * Drives a launched VideoPlayActivity through key events and its exposed fields: videoView,
 * mediaProgress, the videoSeekProgress callback and the seekProgressRun thread. seconds() advances
 * simulated time on the main looper. await gives the real progress thread time to report.
 */
package com.velsadex.android.media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velsadex.android.media.R;
import com.velsadex.android.media.constant.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class VideoPlayActivityTest extends PlayerTest {

    private String timeLabel() {
        return ((TextView) activity.findViewById(R.id.current_Time)).getText().toString();
    }

    @Test
    public void launchPlaysTheIntentsClipFromItsResumePoint() throws Exception {
        // A 125000 ms clip shows "00:02:05" in current_Time, and the resume point of 5000 ms
        // becomes the starting position.
        launch(125000, 5000);
        assertEquals(CLIP, activity.url);
        assertEquals("00:02:05", timeLabel());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(5000, activity.videoView.getCurrentPosition());
        assertTrue(shown(R.id.media_Header) && shown(R.id.media_Bottom));
        assertEquals(R.drawable.media_state_playing, stateIcon());
    }

    @Test
    public void launchWithoutUrlKeepsTheDefault() throws Exception {
        // Built without an intent, so there is no play.url extra. The url read after create must
        // survive start unchanged.
        controller = Robolectric.buildActivity(VideoPlayActivity.class).create();
        activity = controller.get();
        String defaultUrl = activity.url;
        controller.start();
        assertEquals(defaultUrl, activity.url);
    }

    @Test
    public void lengthIsNotReadAsATimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Shanghai is UTC+8, so 120000 ms formatted as a time of day in this zone would read
        // "08:02:00" instead of "00:02:00".
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            launch(120000, 0);
            assertEquals("00:02:00", timeLabel());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void progressFollowsPlayback() throws Exception {
        start(120000, 0);
        final List<String> heard = new ArrayList<>();
        // The listener is set before resume so it hears the first reports. It is synchronized
        // because the progress thread calls it.
        activity.videoSeekProgress = (action, playingSec, speedCount) -> {
            synchronized (heard) {
                heard.add(action + "@" + playingSec);
            }
        };
        controller.resume().visible();
        seconds(30);
        final int position = activity.videoView.getCurrentPosition();
        assertTrue(position >= 30000);
        // The bar runs from 0 to 1000. For example, at 30000 ms of 120000 the progress is 250.
        assertTrue(await(() -> activity.mediaProgress.getProgress() == 1000 * position / 120000));
        assertTrue(await(() -> {
            synchronized (heard) {
                return heard.contains(Constant.MEDIA_PLAY_ACTION_PLAYING + "@" + position);
            }
        }));
    }

    @Test
    public void controlsHideFiveSecondsAfterTheLastKey() throws Exception {
        launch(120000, 0);
        seconds(3);
        // The key at 3 s restarts the five-second timer. The controls are still shown at 6 s (3 s
        // after the key) and hidden by 8.5 s (5.5 s after).
        press(KeyEvent.KEYCODE_DPAD_UP);
        seconds(3);
        assertTrue(shown(R.id.media_Header) && shown(R.id.media_Bottom));
        seconds(2.5);
        assertFalse(shown(R.id.media_Header) || shown(R.id.media_Bottom));
    }

    @Test
    public void centerPausesAndEnterResumes() throws Exception {
        launch(120000, 0);
        TextView code = new TextView(activity);
        code.setText("QR");
        // The popup is shown with the fast-hide flag. The checks below show it stays through 12 s
        // of pause and then hides between 9 and 10.5 s after playback resumes.
        activity.mediaProgress.showQRCodePopupWindow(code, "100,40", null, true);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.videoView.isPlaying());
        assertTrue(shown(R.id.media_Header) && shown(R.id.media_Bottom) && shown(R.id.press_Notice));
        assertEquals(R.drawable.media_state_pause, stateIcon());
        // Twelve seconds exceed both the three-second fast hide and the five-second control hide,
        // yet both stay up while paused.
        seconds(12);
        assertTrue(activity.mediaProgress.mPopupQRCodeWindow.isShowing());
        assertTrue(shown(R.id.media_Bottom));

        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.videoView.isPlaying());
        assertEquals(R.drawable.media_state_playing, stateIcon());
        assertFalse(shown(R.id.media_Header) || shown(R.id.media_Bottom) || shown(R.id.press_Notice));
        seconds(9);
        assertTrue(activity.mediaProgress.mPopupQRCodeWindow.isShowing());
        seconds(1.5);
        assertFalse(activity.mediaProgress.mPopupQRCodeWindow.isShowing());
    }

    @Test
    public void controlsListenerHearsShowsAndHides() throws Exception {
        launch(120000, 0);
        final List<Boolean> heard = new ArrayList<>();
        // The first center press shows the controls (true) and the second hides them (false).
        activity.setToggleVisiblityListener(heard::add);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of(true, false), heard);
    }

    @Test
    public void destroyStopsPlaybackAndTheProgressThread() throws Exception {
        launch(120000, 0);
        TextView code = new TextView(activity);
        activity.mediaProgress.showQRCodePopupWindow(code, "100,40", null, false);
        PopupWindow popup = activity.mediaProgress.mPopupQRCodeWindow;
        controller.pause().stop().destroy();
        assertFalse(activity.videoView.isPlaying());
        assertFalse(popup.isShowing());
        // join waits up to five real seconds for the progress thread to end.
        activity.seekProgressRun.join(5000);
        assertFalse(activity.seekProgressRun.isAlive());
    }

    private static int drawnFrom(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rightAndLeftSeekWhileHeld() throws Exception {
        // Resuming at 60000 in a 120000 ms clip leaves room to seek both ways.
        launch(120000, 60000);
        TextView popupTime = activity.mediaProgress.getSeekTimeTv();
        // Only the down event is sent, so the key counts as held until keyUp and keeps seeking.
        keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(await(() -> activity.playingsec >= 62000 && popupTime.isAttachedToWindow()
                && stateIcon() == R.drawable.media_state_forward));
        keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(await(() -> activity.videoView.getCurrentPosition() == activity.playingsec));
        int forward = activity.playingsec;
        assertTrue(activity.videoView.isPlaying());
        assertEquals(R.drawable.media_state_playing, stateIcon());
        assertEquals(R.drawable.forward_state, drawnFrom(activity.mediaProgress.rewindForwawrdImage));
        // The popup time uses 00 hours; for example, forward = 63500 gives "00:01:03".
        assertEquals(String.format("00:%02d:%02d", forward / 60000, forward / 1000 % 60), popupTime.getText().toString());
        // For the same 63500 ms, the progress is 1000 * 63500 / 120000 = 529.
        assertEquals(1000 * forward / 120000, activity.mediaProgress.getProgress());
        // The seek-time popup still shows 1.5 s after the key is released and is gone by 2.5 s.
        seconds(1.5);
        assertTrue(popupTime.isAttachedToWindow());
        seconds(1);
        assertFalse(popupTime.isAttachedToWindow());

        keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        // Going below forward - 1000 shows that rewind moved back by more than a small step.
        assertTrue(await(() -> activity.playingsec < forward - 1000 && stateIcon() == R.drawable.media_state_rewind));
        keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(await(() -> activity.videoView.getCurrentPosition() == activity.playingsec));
        assertTrue(activity.playingsec < forward && activity.videoView.isPlaying());
        assertEquals(R.drawable.rewind_state, drawnFrom(activity.mediaProgress.rewindForwawrdImage));
    }

    @Test
    public void seekHeldPastEitherEndStopsThere() throws Exception {
        // In a 30000 ms clip starting at 1000, holding left clamps at 0 and holding right clamps
        // at 30000.
        launch(30000, 1000);
        keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(await(() -> activity.playingsec == 0));
        keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
        // The check is under 500 rather than 0 because playback runs on after the key is released.
        assertTrue(await(() -> activity.videoView.getCurrentPosition() < 500));

        keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(await(() -> activity.playingsec == 30000));
        keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(await(() -> activity.videoView.getCurrentPosition() == 30000));
    }

    @Test
    public void seekStepGrowsWithTheLength() throws Exception {
        // Each row gives a clip length and its expected first step in ms: 59 s gives 500, 60 s
        // gives 600, 120 s gives 700, 200 s gives 1500 and 600 s gives 10000.
        int[][] lengthAndStep = {{59000, 500}, {60000, 600}, {120000, 700}, {200000, 1500}, {600000, 10000}};
        for (int[] row : lengthAndStep) {
            start(row[0], 0);
            final List<Integer> steps = new ArrayList<>();
            activity.videoSeekProgress = (action, playingSec, speedCount) -> {
                if (Constant.MEDIA_PLAY_ACTION_SPEED.equals(action)) {
                    synchronized (steps) {
                        steps.add(playingSec);
                    }
                }
            };
            controller.resume().visible();
            seconds(0.1);
            // Pausing keeps the position still, so the first reported speed value is the start
            // point plus the step.
            activity.videoView.pause();
            int from = activity.videoView.getCurrentPosition();
            keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(await(() -> {
                synchronized (steps) {
                    return !steps.isEmpty();
                }
            }));
            keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
            // For example, from = 100 with a 120000 ms clip expects 100 + 700 + 20 = 820.
            assertEquals("length " + row[0], from + row[1] + 20, (int) steps.get(0));
            // Each row is torn down so the next start builds a fresh activity.
            destroy();
        }
    }
}
