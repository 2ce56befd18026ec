/*
 * Runs a local HTTP server that answers 200 only for /ok.mp4 and 404 for every other path. It
 * tells the media player shadow that ok lasts 120 s and web lasts 60 s. The play helper launches
 * the activity, lets the controls hide, sets the source fields and calls play(). It then waits for
 * the length label and returns it. Each test can tell which source was chosen from the length
 * shown.
 */
package com.velsadex.android.media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velsadex.android.media.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

/** play() and play(degrees) of the base activity, called on the launched VideoPlayActivity. */
public class MediaPlayerActivityTest extends PlayerTest {

    /**
     * A new server is started before each test and stopped after it.
     */
    private HttpServer server;
    private String ok;
    private String web;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body; only the status code matters here.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok.mp4") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ok = base + "/ok.mp4";
        web = base + "/web.mp4";
        // The two lengths differ so the source can be told apart: ok gives "00:02:00" and web
        // gives "00:01:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ok), new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /** Calls play() with that source once the launch's controls have hidden; answers the length it shows. */
    private String play(String url, AssetFileDescriptor descriptor) throws Exception {
        launch(30000, 0);
        // Six simulated seconds let the launch's controls hide, so the check on header and bottom
        // bar shows that play() itself brought them back.
        seconds(6);
        assertFalse(shown(R.id.media_Bottom));
        activity.url = url;
        activity.webUrl = web;
        activity.fileDescriptor = descriptor;
        activity.name = "Clip";
        activity.play();
        TextView length = activity.findViewById(R.id.duration_Time);
        // await keeps idling the main looper for up to five real seconds until the label has text.
        assertTrue(await(() -> length.length() > 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.media_Name)).getText().toString());
        assertTrue(activity.videoView.isPlaying());
        assertTrue(shown(R.id.media_Header) && shown(R.id.media_Bottom));
        return length.getText().toString();
    }

    @Test
    public void playPlaysTheUrlThatAnswers200() throws Exception {
        assertEquals("00:02:00", play(ok, null));
    }

    @Test
    public void playFallsBackToWebUrl() throws Exception {
        // "/missing.mp4" gets a 404, so the 60 s clip of the web URL is expected.
        assertEquals("00:01:00", play(ok.replace("ok", "missing"), null));
    }

    @Test
    public void aFileDescriptorWinsOverTheUrls() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes only give the file a length; the shadow entry below sets the
            // duration.
            out.write(new byte[64]);
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow entry uses the same descriptor, offset and length. Its 45000 ms shows as
        // "00:00:45", not ok's "00:02:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, file.length()),
                new ShadowMediaPlayer.MediaInfo(45000, 0));
        assertEquals("00:00:45", play(ok, descriptor));
    }

    @Test
    public void playWithDegreesPlaysAtOnceTurned() throws Exception {
        launch(30000, 0);
        // Pausing first means the isPlaying check shows that play(90) started playback again.
        activity.videoView.pause();
        activity.play(90);
        ShadowLooper.idleMainLooper();
        assertEquals(90f, activity.videoView.getRotation(), 0f);
        assertTrue(activity.videoView.isPlaying());
    }
}
