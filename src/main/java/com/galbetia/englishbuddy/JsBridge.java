/*
 * Exposes native actions to page script through the object MainActivity registers with the
 * WebView. Each method forwards its arguments to the matching MainActivity method, and that method
 * posts the real work to the main-thread handler. These methods therefore return at once and
 * report no result back to the page.
 */
package com.galbetia.englishbuddy;

import android.webkit.JavascriptInterface;

/**
 * JavaScript 桥接：网页里通过 window.Xiaohuoban.xxx() 调用原生能力。
 * 所有方法都被 @JavascriptInterface 标注，运行在 WebView 的后台线程，
 * 因此统一转发到 MainActivity，由它处理线程切换。
 */
public class JsBridge {
    /**
     * Every call is routed through this activity, so the bridge holds no state of its own.
     */
    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void play(String url, String title, String sub) {
        activity.nativePlayEpisode(url, title, sub);
    }

    @JavascriptInterface
    public void playLive(String url, String title, String sub) {
        activity.nativePlayLive(url, title, sub);
    }

    @JavascriptInterface
    public void pause() { activity.nativePause(); }

    @JavascriptInterface
    public void resume() { activity.nativeResume(); }

    @JavascriptInterface
    public void stop() { activity.nativeStop(); }

    /**
     * Any nonzero value skips forward and zero skips back, e.g. skip15(1) or skip15(-1) is forward
     * and skip15(0) is backward.
     */
    @JavascriptInterface
    public void skip15(int forward) { activity.nativeSkip15(forward != 0); }

    @JavascriptInterface
    public void seekPercent(int pct) { activity.nativeSeekPercent(pct); }

    @JavascriptInterface
    public void speak(String word) { activity.nativeSpeak(word); }

    @JavascriptInterface
    public void reload() { activity.nativeReload(); }

    @JavascriptInterface
    public void openBrowser() { activity.nativeOpenBrowser(); }
}
