package com.galbetia.englishbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start. Its host here is Robolectric, which builds MainActivity; this does the host's
 * part and no more, then prints what the app shows. It is run by the README's start command, not
 * by the test command, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Robolectric creates no service when an activity binds one, so this does what Android would:
     * it creates the real PlaybackService and registers its binder for bindService.
     */
    static ServiceController<PlaybackService> bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        return service;
    }

    @Test
    public void start() {
        bindPlaybackService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("bridge Xiaohuoban registered: " + (web.getJavascriptInterface("Xiaohuoban") != null));
        System.out.println("splash up: " + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE));
    }
}
