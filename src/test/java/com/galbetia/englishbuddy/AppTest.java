/*
 * Base fixture for the app's Robolectric tests. Before each test it creates and binds the real
 * PlaybackService, runs MainActivity through its full setup, and keeps the WebView, its recording
 * shadow and the object the page reaches as Xiaohuoban. After each test it destroys the service.
 * idle advances only the main looper's clock.
 */
package com.galbetia.englishbuddy;

import static android.os.Looper.getMainLooper;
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

import java.time.Duration;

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
        // This comes before the activity is built, because the activity binds the service during
        // setup and needs the binder registered here.
        service = Start.bindPlaybackService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        shadowWeb = Shadow.extract(web);
        // The cast lets a test call the bridge's methods directly, as the page's JavaScript would.
        page = (JsBridge) shadowWeb.getJavascriptInterface("Xiaohuoban");
    }

    /** Releases the player, so that no playback thread outlives its test. */
    @After
    public void release() {
        service.destroy();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task on it that falls due, so
        // delayed callbacks fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
