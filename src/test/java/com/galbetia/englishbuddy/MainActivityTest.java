/*
 * Exercises MainActivity's WebView shell through the callbacks the WebView and the system would
 * deliver. The recorded WebViewClient and WebChromeClient are called directly with hand-built
 * requests, errors and permission objects. Effects are read back from the recording WebView
 * shadow, the activity's shadow and the text-to-speech shadow. Timing rules are checked by
 * advancing the main looper with idle. Each test starts from the AppTest fixture, so the start
 * page has already been loaded once.
 */
package com.galbetia.englishbuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/** Jobs 1 to 3 and 8 to 13: the WebView shell, speech, permissions, fullscreen, back and lifecycle. */
public class MainActivityTest extends AppTest {

    /**
     * Builds a GET request for url with a user gesture and no redirect; mainFrame decides whether
     * the client treats it as the top-level page or as a sub-resource.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Builds a connect error carrying description, the text the error page is expected to show
     * escaped.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /** What the WebView hands the page's getUserMedia call to. */
    private static class WebPermission extends PermissionRequest {
        final String[] resources;
        /**
         * granted stays null until grant is called, and denied stays false until deny is called,
         * so a test can tell an unanswered request from either answer.
         */
        String[] granted;
        boolean denied;

        WebPermission(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(MainActivity.LOAD_URL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Records whether the activity dismissed a fullscreen view through its callback.
     */
    private static class Fullscreen implements WebChromeClient.CustomViewCallback {
        boolean hidden;
        @Override public void onCustomViewHidden() { hidden = true; }
    }

    private View splash() {
        return activity.findViewById(R.id.splash);
    }

    /** The page asks for the microphone while RECORD_AUDIO is not held, so the user is asked. */
    private WebPermission askForMicrophone() {
        // Revoking the permission first makes the activity ask the user instead of granting at
        // once.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        WebPermission request = new WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowWeb.getWebChromeClient().onPermissionRequest(request);
        // idle(0) runs any work the client posted to the main looper, so the question has been
        // raised before the request is returned.
        idle(0);
        return request;
    }

    /** The user's answer to the one question a test asks. */
    private void answer(int result) {
        // Takes the request code and permissions from the activity's most recent request, so the
        // answer matches what was asked; one result suffices because one permission is requested.
        ShadowActivity.PermissionsRequest question = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(question.requestCode, question.requestedPermissions, new int[]{result});
    }

    /** As the WebView reports a failed start page: the error, then the failed URL's finish. */
    private void failMainFrame() {
        // The main-frame flag is true, and the description holds HTML-special characters (<, &,
        // both quote kinds) so that the error page's escaping can be checked.
        shadowWeb.getWebViewClient().onReceivedError(web, request(MainActivity.LOAD_URL, true), error("<b>&\"'"));
        // The finish for the failed URL follows the error, in the order the WebView reports them.
        shadowWeb.getWebViewClient().onPageFinished(web, MainActivity.LOAD_URL);
    }

    @Test
    public void startShowsSplashOverTheWebViewThatLoadsThePage() {
        // The splash and the WebView share a parent, and a higher child index means the splash is
        // drawn on top.
        ViewGroup root = (ViewGroup) web.getParent();
        assertTrue(root.indexOfChild(splash()) > root.indexOfChild(web));
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(page);
        assertEquals(MainActivity.LOAD_URL, shadowWeb.getLastLoadedUrl());

        // No onPageFinished is delivered here, so only the timeout can hide the splash: it is
        // still visible at 14 s and gone by 15.5 s.
        idle(14000);
        assertEquals("no page yet", View.VISIBLE, splash().getVisibility());
        idle(1500);
        assertEquals("gone after 15 s at the latest", View.GONE, splash().getVisibility());
    }

    @Test
    public void splashFadesOnceThePageFinishesButNotBefore800ms() {
        // Even when the page finishes at once, the splash stays visible at 500 ms and has gone by
        // 1200 ms.
        shadowWeb.getWebViewClient().onPageFinished(web, MainActivity.LOAD_URL);
        idle(500);
        assertEquals(View.VISIBLE, splash().getVisibility());
        idle(700);
        assertEquals(View.GONE, splash().getVisibility());
    }

    @Test
    public void failingMainFrameIsRetriedThreeTimesThenShowsTheEscapedErrorPage() {
        // Loads already made during setup are counted so that later counts are relative.
        int loads = shadowWeb.loads.size();
        // A failing sub-resource must neither use up a retry nor trigger a reload.
        shadowWeb.getWebViewClient().onReceivedError(web, request(MainActivity.LOAD_URL + ".js", false), error("x"));
        // Each retry fires two seconds after its failure. For retry 2, for example, the count is
        // still loads+1 at 1900 ms and becomes loads+2 at 2000 ms, the new load being the start
        // URL.
        for (int retry = 1; retry <= 3; retry++) {
            failMainFrame();
            idle(1900);
            assertEquals(loads + retry - 1, shadowWeb.loads.size());
            idle(100);
            assertEquals(loads + retry, shadowWeb.loads.size());
            assertEquals(MainActivity.LOAD_URL, shadowWeb.getLastLoadedUrl());
        }
        // After three retries no error page has been loaded yet.
        assertNull(shadowWeb.getLastLoadDataWithBaseURL());

        // A fourth failure exhausts the budget, so the error page is loaded as data instead of
        // retrying.
        failMainFrame();
        String html = shadowWeb.getLastLoadDataWithBaseURL().data;
        // The description appears HTML-escaped inside a b element: <, >, &, " and ' all become
        // entities.
        assertTrue(html.contains("<b>&lt;b&gt;&amp;&quot;&#39;</b>"));
        // The error page's buttons call back into the bridge to reload or to leave for the
        // browser.
        assertTrue(html.contains("Xiaohuoban.reload()"));
        assertTrue(html.contains("Xiaohuoban.openBrowser()"));

        boolean[] cancelled = {false};
        // Only cancel is recorded, so proceeding past the error would leave the flag false.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // An untrusted certificate must be cancelled and reported on the error page with its
        // numeric code; SSL_UNTRUSTED is 3 in the platform constants.
        shadowWeb.getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, MainActivity.LOAD_URL));
        assertTrue(cancelled[0]);
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("ERR_CERT code=3"));
    }

    @Test
    public void retryIsSkippedWhenAPageFinishedDuringTheWait() {
        int loads = shadowWeb.loads.size();
        failMainFrame();
        // A finish that arrives before the 2 s retry fires cancels that retry, so no load is
        // added.
        shadowWeb.getWebViewClient().onPageFinished(web, MainActivity.LOAD_URL);
        idle(2000);
        assertEquals(loads, shadowWeb.loads.size());
    }

    @Test
    public void linksOnTheAllowedHostStayAndOthersOpenOutside() {
        WebViewClient client = shadowWeb.getWebViewClient();
        ShadowActivity shadowActivity = shadowOf(activity);
        // Host matching ignores case and path: a mixed-case URL on the allowed host returns false,
        // so the WebView loads it itself and nothing is launched.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://WWW.BuddyHost.Example/app/unit/2", true)));
        assertNull(shadowActivity.getNextStartedActivity());

        // Both another host and a non-http scheme return true, so the WebView does not load them;
        // each is sent out as ACTION_VIEW with the same URL.
        for (String url : new String[]{"https://elsewhere.example/page", "mailto:buddy@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent outside = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
    }

    @Test
    public void speaksAWordInUsEnglishAtRate085CuttingOffThePrevious() {
        // Marking US English available gives the engine a voice to use; the next test leaves it
        // unmarked.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine counts as ready only once the test fires onInit with SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.speak("apple");
        // idle(0) runs whatever the bridge call posted to the main looper.
        idle(0);

        assertEquals("apple", shadowOf(tts).getLastSpokenText());
        // QUEUE_FLUSH drops any word that is still being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // The rate is read from the engine's parameter bundle, where the platform stores it in
        // hundredths, so 0.85 appears as 85.
        assertEquals(85, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Native speech sends no script to the page.
        assertTrue(shadowWeb.scripts.isEmpty());
    }

    @Test
    public void withoutAnEnglishVoiceThePageSpeaksTheWordQuotedSafely() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No language was marked available, so speech falls back to the page's
        // SpeechSynthesisUtterance.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.speak("say \"hi\\\n");
        idle(0);

        assertNull(shadowOf(tts).getLastSpokenText());
        String js = shadowWeb.getLastEvaluatedJavascript();
        // The word is embedded as a JavaScript string literal with its quote, backslash and
        // newline escaped, so the input cannot end the literal early.
        assertTrue(js, js.contains("new SpeechSynthesisUtterance(\"say \\\"hi\\\\\\n\");"));
    }

    @Test
    public void reloadRestoresTheRetryBudgetAndOpenBrowserLeavesTheApp() {
        // Four failures give three retries and then the error page, and the splash has been hidden
        // by then.
        for (int failure = 0; failure < 4; failure++) {
            failMainFrame();
            idle(2000);
        }
        assertNotNull(shadowWeb.getLastLoadDataWithBaseURL());
        assertEquals(View.GONE, splash().getVisibility());

        int loads = shadowWeb.loads.size();
        // reload shows the splash again and loads the start URL exactly once.
        page.reload();
        idle(0);
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals(loads + 1, shadowWeb.loads.size());
        assertEquals(MainActivity.LOAD_URL, shadowWeb.getLastLoadedUrl());
        // A new failure is retried instead of showing the error page, which shows that reload
        // restored the retry budget.
        failMainFrame();
        idle(2000);
        assertEquals("retried again", loads + 2, shadowWeb.loads.size());

        page.openBrowser();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MainActivity.LOAD_URL, browser.getDataString());
        // checkActivities(true) makes starting an unresolvable intent throw, so the second
        // openBrowser takes its fallback and shows a toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        page.openBrowser();
        assertEquals("系统浏览器不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microphoneIsGrantedWhenHeldOrOnceTheUserAllowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        // With the permission already held, the request is granted at once with exactly the
        // resources asked for, and no prompt is shown.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebPermission held = new WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        idle(0);
        assertArrayEquals(held.resources, held.granted);

        WebPermission asked = askForMicrophone();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is granted while the user's answer is pending.
        assertNull(asked.granted);
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(asked.resources, asked.granted);
    }

    @Test
    public void microphoneIsDeniedWithoutAudioOrWhenRefused() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        // A request without audio capture is denied outright, and no permission prompt is raised.
        WebPermission camera = new WebPermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        idle(0);
        assertTrue(camera.denied);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        WebPermission refused = askForMicrophone();
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        // A refusal denies the page's request and tells the user with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未授予麦克风权限"));
    }

    @Test
    public void cancelledMicrophoneRequestIsDropped() {
        WebPermission cancelled = askForMicrophone();
        // Once the WebView cancels, a later grant from the user must not reach the dropped
        // request.
        shadowWeb.getWebChromeClient().onPermissionRequestCanceled(cancelled);
        idle(0);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.granted);
    }

    @Test
    public void fullscreenVideoCoversTheWebViewInLandscapeUntilBackOrThePageEndsIt() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        View video = new View(activity);
        Fullscreen first = new Fullscreen();
        // Showing a custom view attaches it to the WebView's parent, hides the WebView, requests
        // sensor landscape, keeps the screen on and sets sticky immersive mode.
        chrome.onShowCustomView(video, first);
        assertSame(web.getParent(), video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        Fullscreen second = new Fullscreen();
        View other = new View(activity);
        // While one custom view is up, a second one is refused through its own callback and never
        // attached.
        chrome.onShowCustomView(other, second);
        assertTrue("a second request is dismissed", second.hidden);
        assertNull(other.getParent());

        // Back during fullscreen only leaves fullscreen: the view is removed, its callback fires,
        // portrait and the screen-on flag are restored, and the task stays in front.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(first.hidden);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse("back only left fullscreen", shadowOf(activity).isTaskMovedToBack());

        Fullscreen again = new Fullscreen();
        // The page can end fullscreen too, and onHideCustomView undoes the same state.
        chrome.onShowCustomView(video, again);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(again.hidden);
    }

    @Test
    public void backLetsThePageCloseItsLayerElseMovesTheTaskBack() {
        // Back first asks the page; the expression is true only if window.nativeBack exists and
        // returns true.
        activity.onBackPressed();
        assertEquals("(window.nativeBack ? window.nativeBack() : false) === true", shadowWeb.getLastEvaluatedJavascript());
        // The callback gets the result as a JSON string, so "true" means the page handled back and
        // nothing more happens.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.onBackPressed();
        // "false" moves the task to the back instead of finishing the activity, so the activity
        // stays alive.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boundOnStartDetachedOnStopAndReleasedOnDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        // Setup leaves one bound connection, and stop unbinds it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // A state change after the activity has stopped must not reach the detached activity as a
        // script.
        service.get().stopPlayback();
        idle(0);
        assertTrue("no calls into a stopped activity", shadowWeb.scripts.isEmpty());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity removes the bridge, destroys the WebView and shuts the speech
        // engine down; the player field is cleared only when the service itself is destroyed.
        controller.destroy();
        assertNull(shadowWeb.getJavascriptInterface("Xiaohuoban"));
        assertTrue(shadowWeb.wasDestroyCalled());
        assertTrue(shadowOf(tts).isShutdown());
        service.destroy();
        assertNull(ReflectionHelpers.getField(service.get(), "player"));
    }
}
