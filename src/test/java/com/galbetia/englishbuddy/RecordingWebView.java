/*
 * Shadows WebView so that tests see every evaluated script and every loaded URL, in order. Each
 * override appends before delegating to Robolectric's ShadowWebView, which still keeps its
 * last-value getters and callbacks.
 */
package com.galbetia.englishbuddy;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView shadow keeps only the last script and URL; this keeps every one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    /**
     * Only loadUrl calls are recorded here; loadDataWithBaseURL does not add to this list.
     */
    final List<String> loads = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads.add(url);
        super.loadUrl(url);
    }
}
