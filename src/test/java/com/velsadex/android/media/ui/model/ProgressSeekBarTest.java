/*
 * Checks where the seek bar's popups appear, how long they stay and how notice points are drawn.
 * The bar comes from an activity launched on a 120 s clip. Popup positions are read from the
 * window layout params of the content's root view. Simulated seconds step each popup through its
 * timeout.
 */
package com.velsadex.android.media.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velsadex.android.media.R;
import com.velsadex.android.media.ui.PlayerTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The seek bar of a launched VideoPlayActivity. */
public class ProgressSeekBarTest extends PlayerTest {

    private ProgressSeekBar bar() throws Exception {
        return launch(120000, 0).findViewById(R.id.seek_progress);
    }

    private TextView text(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    private static int[] placed(View content) {
        // The popup window's root view holds the x and y at which the window was placed.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        return new int[] {params.x, params.y};
    }

    @Test
    public void qrCodePopupShowsAtItsLocationForTenSeconds() throws Exception {
        ProgressSeekBar bar = bar();
        TextView code = text("QR");
        // "300,40" places the popup at x 300 and y 40. Without the fast flag it still shows at 9.5
        // s and is gone at 10.5 s.
        bar.showQRCodePopupWindow(code, "300,40", "0", false);
        assertTrue(bar.mPopupQRCodeWindow.isShowing());
        assertEquals(Arrays.toString(new int[] {300, 40}), Arrays.toString(placed(code)));
        seconds(9.5);
        assertTrue(bar.mPopupQRCodeWindow.isShowing());
        seconds(1);
        assertFalse(bar.mPopupQRCodeWindow.isShowing());
    }

    @Test
    public void qrCodePopupFallsBackTo1460And210AndHidesFastAfterThreeSeconds() throws Exception {
        ProgressSeekBar bar = bar();
        // A null, empty, single-number or non-numeric location falls back to 1460,210. With the
        // fast flag each popup is gone within 3.5 s.
        for (String location : new String[] {null, "", "300", "x,40"}) {
            TextView code = text("QR");
            bar.showQRCodePopupWindow(code, location, "0", true);
            assertEquals(location, Arrays.toString(new int[] {1460, 210}), Arrays.toString(placed(code)));
            seconds(2.5);
            assertTrue(bar.mPopupQRCodeWindow.isShowing());
            seconds(1);
            assertFalse(bar.mPopupQRCodeWindow.isShowing());
        }
    }

    @Test
    public void noticePopupShowsAboveTheThumbForThreeSeconds() throws Exception {
        ProgressSeekBar bar = bar();
        TextView start = text("Notice");
        bar.updateNoticePopupWindow(start, 0);
        int atStart = placed(start)[0];
        TextView end = text("Notice");
        // At the maximum the thumb lies further right, so the popup's x is larger.
        bar.updateNoticePopupWindow(end, bar.getMax());
        assertTrue(placed(end)[0] > atStart);
        seconds(2.5);
        // The first popup is gone at 2.5 s while the second still shows, so the new popup replaces
        // the old one.
        assertFalse(start.isAttachedToWindow());
        assertTrue(end.isAttachedToWindow());
        seconds(1);
        assertFalse(end.isAttachedToWindow());
    }

    @Test
    public void noticePointsAreDrawnAsRedDots() throws Exception {
        ProgressSeekBar layoutBar = bar();
        // A bar made in code draws the same dots as the layout's.
        for (ProgressSeekBar bar : new ProgressSeekBar[] {layoutBar, new ProgressSeekBar(activity)}) {
            assertEquals(Arrays.asList(40f, 200f), dotsDrawnBy(bar));
        }
    }

    private static List<Float> dotsDrawnBy(ProgressSeekBar bar) {
        final List<Float> dots = new ArrayList<>();
        // The canvas records the x centre of each red circle and ignores all other drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (paint.getColor() == Color.RED) {
                    dots.add(cx);
                }
            }
        };
        // Notice points 40 and 200 are expected back as dots at x 40 and x 200.
        bar.invalidateNoticePoint(Arrays.asList(40, 200));
        bar.draw(canvas);
        return dots;
    }
}
