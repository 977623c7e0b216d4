package com.galbetia.englishbuddy;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app as the program joins it: the real service bound, MainActivity set up, the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {
    ServiceController<PlaybackService> service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    RecordingWebView shadowWeb;
    JsBridge page;

    @Before
    public void launch() {
        service = Start.bindPlaybackService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        shadowWeb = Shadow.extract(web);
        page = (JsBridge) shadowWeb.getJavascriptInterface("Xiaohuoban");
    }

    /** Releases the player, so that no playback thread outlives its test. */
    @After
    public void release() {
        service.destroy();
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Advances Robolectric's clock in small steps until the condition holds, within 20 s. */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            idle(10);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitScript(String script) {
        await(script + " in " + shadowWeb.scripts, () -> shadowWeb.scripts.contains(script));
    }

    /** Writes a silent 4 kHz mono 16-bit PCM WAV of the given length and gives its file:// URL. */
    static String wav(int millis) throws IOException {
        int dataBytes = millis * 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(4000).putInt(8000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(dataBytes);
        File file = File.createTempFile("clip", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataBytes]);
        }
        return "file://" + file.getAbsolutePath();
    }
}
