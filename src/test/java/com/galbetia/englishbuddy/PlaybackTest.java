/*
 * Drives the real PlaybackService through the JsBridge the page uses, through notification action
 * intents and through the platform media session callback. The tests then check the player, the
 * foreground notification, the session's state and metadata, and the scripts sent back to the
 * page. Audio comes from silent WAV files written at run time, and private service fields are read
 * by reflection. Tests that need stable positions load a 40 s clip through loadAndHold; others let
 * a short clip play to its end and wait with await.
 */
package com.galbetia.englishbuddy;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Jobs 4 to 7: playback through the bridge, the notification and the media session. */
public class PlaybackTest extends AppTest {
    /**
     * Holds the player's playback looper once loadAndHold has paused it. It stays null if the test
     * never held the looper, so letGo resumes only a looper that was paused.
     */
    private Looper held;

    /**
     * Robolectric's AudioTrack counts all it is written as played, so a running player races
     * through its media. Tests that act on a playing episode load it paused, with the page's
     * pause queued behind the play before the player's own thread may run, then hold that
     * thread, so that only the app's calls change what the player reports. The clip is short
     * enough (40 s) to load whole, since a longer one stalls against that AudioTrack.
     */
    private void loadAndHold(boolean live) throws Exception {
        held = player().getPlaybackLooper();
        // Pausing the playback thread before play means both play and pause are queued ahead of
        // any player work.
        shadowOf(held).pause();
        if (live) page.playLive(wav(40000), "Radio", "Live now");
        else page.play(wav(40000), "Lesson 1", "Unit 2");
        page.pause();
        // idle(0) delivers the bridge's play and pause on the main looper.
        idle(0);
        shadowOf(held).unPause();
        // The thread is released only until the clip is prepared, and await polls until the player
        // reports ready.
        await("loaded", () -> player().getPlaybackState() == Player.STATE_READY);
        // Held again, so positions change only through the seeks the test makes.
        shadowOf(held).pause();
    }

    @After
    public void letGo() {
        // Resumes the held thread; JUnit runs a subclass's After methods before its superclass's,
        // so this comes before AppTest's release.
        if (held != null) shadowOf(held).unPause();
    }

    private SimpleExoPlayer player() {
        // Reads the service's private player field by reflection.
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private long position() {
        return player().getCurrentPosition();
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is posted.
        return shadowOf(nm).getNotification(PlaybackService.NOTIF_ID);
    }

    private static String[] actionTitles(Notification n) {
        // The length is zero when the notification has no actions, as with the idle notification.
        String[] titles = new String[n.actions == null ? 0 : n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        return titles;
    }

    /** Delivers a notification action's intent to the service, as the system does on a tap. */
    private void tap(int action) {
        // The pending intent's saved intent is what the system would deliver on a tap, so it goes
        // straight to onStartCommand.
        service.get().onStartCommand(shadowOf(shown().actions[action].actionIntent).getSavedIntent(), 0, 1);
        idle(0);
    }

    private MediaSessionCompat session() {
        return ReflectionHelpers.getField(service.get(), "mediaSession");
    }

    private int sessionState() {
        return session().getController().getPlaybackState().getState();
    }

    private MediaMetadataCompat metadata() {
        // Reads the metadata last set on the compat session through its private implementation
        // fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
    }

    private String lastScript() {
        return shadowWeb.scripts.get(shadowWeb.scripts.size() - 1);
    }

    @Test
    public void playsAnEpisodeWithNotificationSessionAndPageEvents() throws Exception {
        // A 1.5 s clip is short enough to play to its end without holding the thread.
        page.play(wav(1500), "Lesson 1", "Unit 2");
        awaitScript("window.onNativeEnded()");
        assertTrue(shadowWeb.scripts.contains("window.onNativeState(true)"));
        // 1.5 s rounds to 2 whole seconds.
        assertTrue(shadowWeb.scripts.toString(), shadowWeb.scripts.stream().anyMatch(s -> s.matches("window\\.onNativeProgress\\([0-2],2\\)")));
        // Play also starts the service, not only binds it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Lesson 1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unit 2", n.extras.getString(Notification.EXTRA_TEXT));
        // An on-demand episode gets three actions, with play/pause in the middle; that toggle is
        // not playing once the clip has ended.
        assertArrayEquals(new String[]{"后退15秒", "播放", "停止"}, actionTitles(n));
        assertEquals("Lesson 1", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Unit 2", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Lesson", metadata().getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        // Non-live metadata carries the duration in ms; the live test checks that it is absent
        // there.
        assertEquals(1500, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    }

    @Test
    public void playRequestedBeforeTheServiceIsBoundIsReplayed() throws Exception {
        // Built with create only, so the bridge's play arrives before the service has been bound.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().get();
        RecordingWebView freshWeb = Shadow.extract(fresh.findViewById(R.id.webview));
        ((JsBridge) freshWeb.getJavascriptInterface("Xiaohuoban")).play(wav(1500), "Lesson 1", "Unit 2");
        // The ended event reaching the fresh page shows that the early play was kept and carried
        // out later.
        await("replayed play", () -> freshWeb.scripts.contains("window.onNativeEnded()"));
    }

    @Test
    public void playsLiveRadioWithoutProgressOrSeeking() throws Exception {
        loadAndHold(true);
        page.resume();
        idle(0);
        assertEquals("window.onNativeState(true)", lastScript());
        // Live playback drops the back-skip action, leaving pause and stop.
        assertArrayEquals(new String[]{"暂停", "停止"}, actionTitles(shown()));
        assertEquals("LIVE", metadata().getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        assertFalse(metadata().containsKey(MediaMetadataCompat.METADATA_KEY_DURATION));

        idle(1000);
        page.pause();
        idle(0);
        long before = position();
        // Seeking is ignored for live streams, so the position stays put.
        page.seekPercent(50);
        idle(0);
        assertEquals(before, position());
        // Live playback sends no progress events to the page.
        for (String script : shadowWeb.scripts) assertFalse(script, script.startsWith("window.onNativeProgress"));
    }

    @Test
    public void pageTransportPausesResumesSeeksAndStops() throws Exception {
        page.resume();
        idle(0);
        // With nothing loaded, resume does not set the player to play.
        assertFalse("resume with nothing loaded", player().getPlayWhenReady());

        loadAndHold(false);
        page.resume();
        idle(0);
        assertTrue(service.get().isPlaying());
        assertTrue(shadowWeb.scripts.contains("window.onNativeState(true)"));
        assertEquals("暂停", actionTitles(shown())[1]);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        page.pause();
        idle(0);
        assertFalse(service.get().isPlaying());
        assertEquals("window.onNativeState(false)", lastScript());
        assertEquals("播放", actionTitles(shown())[1]);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());

        page.seekPercent(50);
        idle(0);
        // 50 % of the 40 s clip is 20000 ms.
        assertEquals(20000, position());
        // skip15(0) goes back 15 s, from 20000 to 5000, and skip15(1) goes forward again to 20000.
        page.skip15(0);
        idle(0);
        assertEquals(5000, position());
        page.skip15(1);
        idle(0);
        assertEquals(20000, position());
        // 1 % is 400 ms, so going back 15 s would be negative and is clamped to 0.
        page.seekPercent(1);
        page.skip15(0);
        idle(0);
        assertEquals("back-skips clamp at 0", 0, position());

        // stop sends a final paused state, removes the notification and stops the service.
        page.stop();
        idle(0);
        assertEquals("window.onNativeState(false)", lastScript());
        assertNull(shown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationActionsIdleStartAndSwipedTask() throws Exception {
        // Started without an episode, the service posts the idle notification with the app title,
        // the ready text and no actions.
        service.startCommand(0, 1);
        Notification ready = shown();
        assertEquals("英语小伙伴", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notif_ready), ready.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, actionTitles(ready).length);

        loadAndHold(false);
        // Action 1 is the play/pause toggle.
        tap(1);
        assertTrue(service.get().isPlaying());
        // Removing the task while audio is playing leaves the service running.
        service.get().onTaskRemoved(null);
        assertFalse("a swiped task keeps playing audio", shadowOf(service.get()).isStoppedBySelf());
        tap(1);
        assertFalse(service.get().isPlaying());

        // fwd15 has no notification action, so it is sent as a bare intent. From 0, two forward
        // skips reach 30000, and the back action then returns to 15000.
        service.get().onStartCommand(new Intent("fwd15"), 0, 2);
        service.get().onStartCommand(new Intent("fwd15"), 0, 3);
        assertEquals(30000, position());
        tap(0);
        assertEquals(15000, position());
        // While paused, removing the task stops the service and its notification.
        service.get().onTaskRemoved(null);
        assertTrue("a swiped task stops when not playing", shadowOf(service.get()).isStoppedBySelf());
        assertNull(shown());

        page.play(wav(1500), "Lesson 1", "Unit 2");
        idle(0);
        // Action 2 is stop, which removes the notification.
        tap(2);
        assertNull(shown());
    }

    @Test
    public void mediaSessionCallbacksDriveThePlayer() throws Exception {
        loadAndHold(false);
        // The system reaches the app through the platform session's callback.
        MediaSession platform = (MediaSession) session().getMediaSession();
        // Two reflective steps unwrap the platform session's callback holder to the
        // MediaSession.Callback that the system would call.
        MediaSession.Callback system = ReflectionHelpers.getField(ReflectionHelpers.getField(platform, "mCallback"), "mCallback");

        system.onPlay();
        assertTrue(service.get().isPlaying());
        system.onPause();
        assertFalse(service.get().isPlaying());
        system.onSeekTo(20000);
        assertEquals(20000, position());
        // Rewind and fast-forward move by the same 15 s as skip15: from 20000 to 5000, then back
        // to 20000.
        system.onRewind();
        assertEquals(5000, position());
        system.onFastForward();
        assertEquals(20000, position());
        system.onStop();
        // idle(0) lets the notification removal that follows onStop run.
        idle(0);
        assertNull(shown());
    }

    /** Advances Robolectric's clock in small steps until the condition holds, within 20 s. */
    static void await(String what, BooleanSupplier condition) {
        // The 20 s limit is real wall time from nanoTime, while each step advances Robolectric's
        // clock by only 10 ms.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            idle(10);
            try {
                // The 1 ms real sleep gives the player's own thread time to run between steps.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    void awaitScript(String script) {
        // The message is built once, so it lists the scripts sent before waiting began.
        await(script + " in " + shadowWeb.scripts, () -> shadowWeb.scripts.contains(script));
    }

    /** Writes a silent 4 kHz mono 16-bit PCM WAV of the given length and gives its file:// URL. */
    static String wav(int millis) throws IOException {
        // 4000 samples/s × 2 bytes gives 8 bytes per ms, so 40000 ms means 320000 data bytes.
        int dataBytes = millis * 8;
        // The header is the standard 44-byte RIFF layout: size 36 plus data, a 16-byte fmt chunk,
        // PCM format 1, one channel, 4000 Hz, 8000 bytes/s, block align 2 and 16 bits.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(4000).putInt(8000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(dataBytes);
        File file = File.createTempFile("clip", ".wav");
        // The file is deleted when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // Zero samples are silence in 16-bit signed PCM.
            out.write(new byte[dataBytes]);
        }
        return "file://" + file.getAbsolutePath();
    }
}
