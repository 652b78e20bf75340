/*
 * Robolectric tests that play from a local HTTPS stream server through the activity's player and
 * check the Play button, the now-playing text, phone-call handling and the ICY data source. A
 * fresh server is started before each test with two titles, and it is closed only after the
 * activity is torn down. waitFor both sleeps in real time and advances the main looper, because
 * the player's network threads run outside Robolectric's clock while its screen updates are posted
 * to the main thread.
 */
package com.mellanex.radiogomer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stream.StreamServer;

/** Play / Stop, the now-playing title and calls, against the stand-in stream server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Base address; the bitrate and .aac are appended to it, as the recorded request paths show.
     */
    private static final String STREAM = "https://stream.example/listen/station/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private ActivityController<MainActivity> controller;
    private Button play;
    private TextView track;

    @Before
    public void start() throws Exception {
        // 443 is the HTTPS default port, matching a stream address that names no port.
        server = new StreamServer(443, "First Song", "Second Song");
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            // The activity is torn down before the server closes, so the player is released first.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        play = controller.get().findViewById(R.id.buttonPlay);
        track = controller.get().findViewById(R.id.textCurrentTrack);
    }

    /** Lets the player's threads and Robolectric's clock run until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, about ten seconds of real time and as much looper
        // time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // On timeout the message lists every request the server saw, which shows whether the
        // player connected at all.
        assertTrue(server.requests.toString(), condition.getAsBoolean());
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing ? "Stop" : "Play", play.getText().toString());
        // The background is expected to be a plain ColorDrawable: red while playing, green when
        // stopped.
        assertEquals(app.getColor(playing ? R.color.redColor : R.color.greenColor),
                ((ColorDrawable) play.getBackground()).getColor());
        // Stopped hides the title with INVISIBLE, not GONE.
        assertEquals(playing ? View.VISIBLE : View.INVISIBLE, track.getVisibility());
    }

    @Test
    public void playShowsStreamTitlesAndStopHidesThem() throws Exception {
        launch();
        play.performClick();
        assertPlaying(true);
        waitFor(() -> server.requests.size() == 1);
        // With no quality stored, play requests the 128 stream and asks for ICY metadata.
        assertEquals("/listen/station/live128.aac Icy-MetaData: 1", server.requests.get(0));
        // The server changes titles only after several metadata blocks, so both titles appear, in
        // order.
        waitFor(() -> track.getText().toString().equals("Now playing: First Song"));
        waitFor(() -> track.getText().toString().equals("Now playing: Second Song"));
        play.performClick();
        assertPlaying(false);

        MainActivity activity = controller.get();
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Choosing bit64 while stopped makes the next play open a new connection for the 64
        // stream.
        activity.onOptionsItemSelected(menu.findItem(R.id.bit64));
        play.performClick();
        waitFor(() -> server.requests.size() == 2);
        assertEquals("/listen/station/live64.aac Icy-MetaData: 1", server.requests.get(1));
    }

    @Test
    public void callStopsPlaybackAndIdleRestartsIt() throws Exception {
        // With READ_PHONE_STATE granted the screen is expected to follow call states.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        launch();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An idle call state before any play must not start playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertPlaying(false);

        play.performClick();
        waitFor(() -> server.requests.size() == 1);
        // Ringing stops playback; going idle again restarts it on a second connection with the
        // same path and metadata request.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(getMainLooper()).idle();
        assertPlaying(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertPlaying(true);
        waitFor(() -> server.requests.size() == 2);
        assertEquals(server.requests.get(0), server.requests.get(1));

        // play and track are not reassigned, so the checks below still look at the first
        // activity's views.
        controller.recreate();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(getMainLooper()).idle();
        assertPlaying(true); // the recreated screen's old button: its listener is gone
    }

    @Test
    public void icySourceTakesMetadataBlocksOutOfTheAudio() throws Exception {
        List<String> titles = new ArrayList<>();
        // The builder gets an empty headers listener and a listener that collects each title; its
        // field a is the factory.
        DataSource source = new a.a.a.a.b.a_2("radio gomer").a(new a.a.a.a.a_2.c() {})
                .a(data -> titles.add(data.a)).a.createDataSource();
        source.open(new DataSpec(Uri.parse(STREAM + "128.aac")));
        // The server sends icy-metaint, but the data source must hide it from its callers.
        assertFalse(source.getResponseHeaders().containsKey("icy-metaint"));
        // Three metadata intervals of audio; read may return fewer bytes than asked, hence the
        // loop.
        byte[] audio = new byte[3 * StreamServer.METAINT];
        for (int done = 0; done < audio.length; ) {
            done += source.read(audio, done, audio.length - done);
        }
        source.close();
        // With the blocks removed, the audio is the server's 371-byte frames back to back, so
        // every 371st byte pair must be the ADTS sync word 0xFFF1; one leftover metadata byte
        // would shift them.
        for (int frame = 0; frame + 1 < audio.length; frame += 371) {
            assertEquals("ADTS sync at " + frame, 0xFFF1, (audio[frame] & 0xFF) << 8 | audio[frame + 1] & 0xFF);
        }
        // Reading 3 × 4096 bytes crosses two blocks, after the first and second intervals, while
        // the third block is only read on a later call; both carry the first title, as the server
        // changes titles only after several blocks.
        assertEquals(Arrays.asList("First Song", "First Song"), titles);
    }
}
