/*
 * Hosts one WebView showing a remote page and links it to native features: a JS bridge,
 * text-to-speech, microphone permission, fullscreen video and a bound PlaybackService. Page script
 * calls bridge methods, which post their work to the main-thread handler. Service listener
 * callbacks go back to the page as window.onNative* calls through callJs. The fields pageLoaded,
 * loadRetries and mainFrameFailed are shared between the WebViewClient callbacks, the delayed
 * retries, the error page and the splash screen. A play request made before the service connects
 * is held in pendingPlay and posted once onServiceConnected fires.
 */
package com.galbetia.englishbuddy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * 主 Activity —— 管理 WebView 容器、TTS、JS 桥接、播放服务绑定
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only navigations whose host equals this, ignoring case, stay inside the WebView; every other
     * URL is handed to an external ACTION_VIEW activity.
     */
    private static final String HOST_ALLOW = "www.buddyhost.example";
    public static final String LOAD_URL = "https://" + HOST_ALLOW + "/app/index.html";

    private WebView web;
    private TextToSpeech tts;
    private PlaybackService svc;
    private boolean svcBound = false;
    /**
     * Holds at most one play request made while svc is null; a newer request replaces an older
     * one, and onServiceConnected posts and clears it.
     */
    private Runnable pendingPlay = null;

    // 网页启动/重试
    private boolean ttsReady = false;
    private View splash;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long splashShownAt = 0;   // 启动页最短展示起点，避免一闪而过
    private boolean pageLoaded = false;
    /**
     * Counts main-frame failures since the last success or reload. With a limit of 3, the first
     * three failures each schedule a retry, and the fourth shows the error page.
     */
    private int loadRetries = 0;
    private boolean mainFrameFailed = false;  // 主页面加载失败，其随后的 onPageFinished 不算加载成功
    private static final int MAX_LOAD_RETRIES = 3;

    // 网页自定义视频全屏容器
    private View customView = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;

    // 录音权限（AI 口语对话需要）：网页请求麦克风时回调到这里
    private static final int REQ_MIC = 7001;
    /**
     * The web microphone request waiting on the system RECORD_AUDIO dialog; only one is kept, so a
     * newer request overwrites it.
     */
    private PermissionRequest pendingWebPerm = null;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 启动页 + 网页 + 错误重试
        splash = findViewById(R.id.splash);
        splashShownAt = System.currentTimeMillis();
        web = findViewById(R.id.webview);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio and video from script without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT); // 走默认 HTTP 缓存策略
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The name must match what page script and the error page's buttons call, and what
        // onDestroy removes.
        web.addJavascriptInterface(new JsBridge(this), "Xiaohuoban");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A URL with no host fails the match and goes outside as well. Returning true
                // cancels the in-WebView load even when no activity can open the URL.
                String host = request.getUrl().getHost();
                if (host != null && host.equalsIgnoreCase(HOST_ALLOW)) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception ignore) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The WebView also reports a failed main frame as finished; that finish leaves the
                // queued retry or the error page to go ahead.
                if (mainFrameFailed) { mainFrameFailed = false; return; }
                // Any URL on that domain counts, so loadRetries resets after a retry succeeds.
                // pageLoaded is also set for any URL by dismissSplash just below.
                if (LOAD_URL.equals(url) || url.contains("buddyhost.example")) {
                    pageLoaded = true;
                    loadRetries = 0;
                }
                dismissSplash();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as images are ignored; only the top-level
                // document triggers a retry or the error page.
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    String desc = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // desc stays empty if reading it throws, and the error page then shows its
                        // unknown-error text.
                        try { desc = error.getDescription() == null ? "" : error.getDescription().toString(); } catch (Exception ignore) {}
                    }
                    // Example: the first failure sets loadRetries to 1 and reloads 2 s later, but
                    // only if no page has finished by then. The fourth failure reaches the else
                    // branch.
                    if (loadRetries < MAX_LOAD_RETRIES) {
                        loadRetries++;
                        final int retry = loadRetries;
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (!pageLoaded) {
                                    Log.w("EnglishBuddy", "retry load " + retry + "/" + MAX_LOAD_RETRIES);
                                    web.loadUrl(LOAD_URL);
                                }
                            }
                        }, 2000);
                    } else {
                        showErrorPage(desc);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuses the certificate, so nothing from that page is shown; only the primary
                // error number reaches the error page.
                handler.cancel();
                showErrorPage("ERR_CERT code=" + (error == null ? "?" : error.getPrimaryError()));
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // JS 报错输出到 logcat，便于排查 H5 问题
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                String msg = cm.message();
                // Only messages containing Error, error or Uncaught are logged; returning true
                // marks every message as handled.
                if (msg != null && (msg.contains("Error") || msg.contains("error") || msg.contains("Uncaught"))) {
                    Log.w("H5Console", msg + " @" + cm.lineNumber());
                }
                return true;
            }

            /** 网页要用麦克风（AI 口语对话）：先确保录音权限，再授权给网页 */
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // Runs on the main thread, the same thread where onRequestPermissionsResult reads
                // pendingWebPerm.
                handler.post(new Runnable() { @Override public void run() {
                    handleWebPermission(request);
                }});
            }

            /** 网页撤销了权限请求，直接拒绝避免悬挂 */
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                handler.post(new Runnable() { @Override public void run() {
                    // Clears the pending request only when it is this one, so a later dialog
                    // result has nothing left to answer.
                    if (pendingWebPerm != null && pendingWebPerm.equals(request)) pendingWebPerm = null;
                    try { request.deny(); } catch (Exception ignore) {}
                }});
            }

            // 网页 <video> 调用全屏：把全屏 View 接管过来，支持横屏看视频
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second fullscreen request while one is showing is refused by hiding it at
                // once.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = cb;
                web.setVisibility(View.GONE);
                // 全屏强制横屏（允许随传感器在两个横向间切换）
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The fullscreen view is layered over the hidden WebView in the same parent, which
                // must be a ViewGroup; exitFullscreen removes it from that parent.
                ViewGroup root = (ViewGroup) web.getParent();
                view.setBackgroundColor(Color.BLACK);
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
            }
            @Override public void onHideCustomView() { exitFullscreen(); }
        });

        // Loading starts before TTS init. The splash stays up until onPageFinished, the error
        // page, or the 15 s fallback.
        web.loadUrl(LOAD_URL);

        // 初始化 TTS
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // Until this callback succeeds, nativeSpeak uses the page's speechSynthesis
                // instead.
                ttsReady = (status == TextToSpeech.SUCCESS);
                if (ttsReady) {
                    // 设置英语：优先美式，不支持则退回通用英语
                    int r = tts.setLanguage(Locale.US);
                    // If US English lacks data or support, Locale.ENGLISH is tried; ttsReady ends
                    // up true only if one of the two is usable.
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        r = tts.setLanguage(Locale.ENGLISH);
                        ttsReady = (r != TextToSpeech.LANG_MISSING_DATA
                                && r != TextToSpeech.LANG_NOT_SUPPORTED);
                    }
                }
            }
        });

        // 兜底 15 秒后无条件撤掉 splash
        handler.postDelayed(new Runnable() { @Override public void run() { forceDismissSplash(); }}, 15000);
    }

    /**
     * 关闭启动页（保证至少展示 800ms 再消失）
     * 由 onPageFinished 与 showErrorPage 触发。
     */
    private void dismissSplash() {
        // Also set for the error page, so any retry still queued finds pageLoaded true and does
        // not load over it.
        pageLoaded = true;
        long elapsed = System.currentTimeMillis() - splashShownAt;
        // Example: if the page finishes 300 ms after the splash appeared, the delay is 500 ms; at
        // 1200 ms the delay is 0.
        long delay = Math.max(0, 800 - elapsed);
        handler.postDelayed(new Runnable() { @Override public void run() {
            forceDismissSplash();
        }}, delay);
    }

    private void forceDismissSplash() {
        // Returns once the splash is GONE. During the 280 ms fade it is still VISIBLE, so a call
        // in that window starts the fade again.
        if (splash == null || splash.getVisibility() != View.VISIBLE) return;
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(280);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                // The splash becomes GONE only after the fade ends.
                splash.setVisibility(View.GONE);
            }
        });
        splash.startAnimation(fade);
    }

    /** 显示出错兜底页（网络不通） */
    private void showErrorPage(String err) {
        // 引导用户手动重试 + 切换网络；错误信息先做 HTML 转义
        String safeErr = err == null ? "" : err
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
        // The buttons call back through the injected Xiaohuoban object, so the bridge must still
        // be registered when this page runs.
        String html =
                "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<style>body{font-family:sans-serif;background:#0d1b33;color:#fff;text-align:center;padding-top:32%;}" +
                "button{background:#f59f00;color:#0d1b33;border:none;border-radius:18px;padding:12px 30px;font-size:15px;margin-top:24px;font-weight:bold;}" +
                ".sub{opacity:.85;font-size:12.5px;margin-top:18px;word-break:break-all;padding:0 24px;line-height:1.7}" +
                ".btn2{background:transparent;border:1.5px solid #5a89c9;color:#a9c4e8;margin-top:14px;font-weight:normal}" +
                "</style></head><body>" +
                "<div style='font-size:46px'>📡</div>" +
                "<h3>连接不上服务器</h3>" +
                "<p style='opacity:.7;font-size:13px'>已自动重试 " + MAX_LOAD_RETRIES + " 次，仍无法访问</p>" +
                "<div class='sub'>失败原因：<b>" + (safeErr.isEmpty() ? "未知（网络错误）" : safeErr) + "</b><br>" +
                "可尝试：切换 Wi-Fi / 蜂窝网络后重试；或用系统浏览器打开对照测试</div>" +
                "<button onclick=\"Xiaohuoban.reload()\">重新加载</button><br>" +
                "<button class='btn2' onclick=\"Xiaohuoban.openBrowser()\">系统浏览器打开</button>" +
                "</body></html>";
        // With no base URL, the page's links and navigation never match HOST_ALLOW.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // Sets pageLoaded and lets the splash fade even when no real page ever loaded.
        dismissSplash();
    }

    // ===== 服务绑定 =====

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be PlaybackService's LocalBinder, which means the
            // service runs in this process.
            svc = ((PlaybackService.LocalBinder) binder).getService();
            svc.setListener(new PlaybackService.PlaybackListener() {
                @Override
                public void onProgress(final long cur, final long dur) {
                    // Milliseconds are rounded to whole seconds with half rounding up: 61499 gives
                    // 61 and 61500 gives 62.
                    long curSec = Math.round(cur / 1000.0);
                    long durSec = Math.round(dur / 1000.0);
                    callJs(String.format("window.onNativeProgress(%d,%d)", curSec, durSec));
                }

                @Override
                public void onStateChanged(final boolean isPlaying) {
                    // Java prints the boolean as true or false, which is also a valid JS literal.
                    callJs("window.onNativeState(" + isPlaying + ")");
                }

                @Override
                public void onEnded() {
                    callJs("window.onNativeEnded()");
                }
            });
            // The queued request is posted rather than run inline, so it runs after this callback
            // returns.
            if (pendingPlay != null) {
                Runnable r = pendingPlay;
                pendingPlay = null;
                handler.post(r);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing svcBound lets onStart or ensureServiceRunning bind again later.
            svc = null;
            svcBound = false;
        }
    };

    /**
     * Posting runs evaluateJavascript on the main thread whatever thread the caller is on. Once
     * onDestroy has nulled web, the script is dropped.
     */
    private void callJs(final String js) {
        handler.post(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript(js == null ? "" : js, null);
        }});
    }

    // ===== 供 JsBridge 调用的原生方法 =====

    /** 播放单集音频；服务尚未连上时暂存，连上后再播 */
    void nativePlayEpisode(final String url, final String title, final String sub) {
        handler.post(new Runnable() {
            @Override public void run() {
                // Starts the service on every play, then binds if needed. svc stays null until
                // onServiceConnected, so a first play is queued in pendingPlay.
                ensureServiceRunning();
                if (svc != null) {
                    svc.playEpisode(url, title, sub);
                } else {
                    pendingPlay = new Runnable() {
                        @Override public void run() {
                            if (svc != null) svc.playEpisode(url, title, sub);
                        }
                    };
                }
            }
        });
    }

    /** 播放直播流；服务尚未连上时暂存，连上后再播 */
    void nativePlayLive(final String url, final String title, final String sub) {
        handler.post(new Runnable() {
            @Override public void run() {
                // Same queueing as nativePlayEpisode; a live request and an episode request share
                // the single pendingPlay slot.
                ensureServiceRunning();
                if (svc != null) {
                    svc.playLive(url, title, sub);
                } else {
                    pendingPlay = new Runnable() {
                        @Override public void run() {
                            if (svc != null) svc.playLive(url, title, sub);
                        }
                    };
                }
            }
        });
    }

    /**
     * Pause, resume, stop, skip and seek are dropped while svc is null; unlike the play calls,
     * none of them is queued.
     */
    void nativePause() {
        handler.post(new Runnable() { @Override public void run() {
            if (svc != null) svc.pause();
        }});
    }

    void nativeResume() {
        handler.post(new Runnable() { @Override public void run() {
            if (svc != null) svc.resume();
        }});
    }

    void nativeStop() {
        handler.post(new Runnable() { @Override public void run() {
            if (svc != null) svc.stopPlayback();
        }});
    }

    void nativeSkip15(final boolean forward) {
        handler.post(new Runnable() { @Override public void run() {
            if (svc != null) svc.skip15(forward);
        }});
    }

    void nativeSeekPercent(final int pct) {
        handler.post(new Runnable() { @Override public void run() {
            // pct is passed on unchecked.
            if (svc != null) svc.seekPercent(pct);
        }});
    }

    void nativeSpeak(final String word) {
        handler.post(new Runnable() { @Override public void run() {
            if (ttsReady && tts != null) {
                // The rate 0.85 matches u.rate in the fallback. QUEUE_FLUSH cuts off any word
                // still being spoken, and the utterance id is "word_" plus the word.
                tts.setSpeechRate(0.85f);
                tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "word_" + word);
                return;
            }
            // TTS 不可用时退回 WebView 端 SpeechSynthesis
            if (web != null) {
                // The word goes through jsQuote, so quotes or newlines in it stay inside the
                // string literal.
                String js = "try{window.speechSynthesis.cancel();var u=new SpeechSynthesisUtterance("
                          + jsQuote(word) + ");u.lang='en-US';u.rate=0.85;window.speechSynthesis.speak(u);}catch(e){}";
                web.evaluateJavascript(js, null);
            }
        }});
    }

    /** 字符串转义为 JS 字符串字面量 */
    private String jsQuote(String s) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    /** 重新加载：重置重试计数 + 显示 splash + 重新 loadUrl */
    void nativeReload() {
        handler.post(new Runnable() { @Override public void run() {
            // Gives the next failures a fresh set of three retries. pageLoaded false lets those
            // retries fire again.
            loadRetries = 0;
            pageLoaded = false;
            if (splash != null) splash.setVisibility(View.VISIBLE);
            splashShownAt = System.currentTimeMillis();
            web.loadUrl(LOAD_URL);
            // 重置 15s 兜底
            handler.postDelayed(new Runnable() { @Override public void run() { forceDismissSplash(); }}, 15000);
        }});
    }

    /** 用系统浏览器打开，便于对照排查是否是 App 专属问题 */
    void nativeOpenBrowser() {
        try {
            // Opens the same URL outside the app; if no activity can handle it, a toast is shown
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LOAD_URL)));
        } catch (Exception e) {
            Toast.makeText(this, "系统浏览器不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void ensureServiceRunning() {
        Intent intent = new Intent(this, PlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binds again whenever svc is still null, including while an earlier bind has not yet
        // connected.
        if (!svcBound || svc == null) {
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
            svcBound = true;
        }
    }

    /**
     * 网页要用麦克风（AI 口语对话）：确保系统录音权限，再把授权交给网页。
     * 网页未请求麦克风时直接拒绝。
     */
    private void handleWebPermission(PermissionRequest request) {
        String[] res = request.getResources();
        boolean wantAudio = false;
        // Any entry equal to audio capture sets wantAudio, even when other resources are requested
        // alongside it.
        for (String r : res) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantAudio = true;
        }
        if (!wantAudio) {
            try { request.deny(); } catch (Exception ignore) {}
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Grants every requested resource, not only audio.
            try { request.grant(request.getResources()); } catch (Exception ignore) {}
            return;
        }
        // 没麦克风权限 —— 弹系统授权框，结果在 onRequestPermissionsResult 里交给网页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingWebPerm = request;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        } else {
            try { request.deny(); } catch (Exception ignore) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes, and ignores results that arrive after the web request was
        // cancelled.
        if (requestCode != REQ_MIC || pendingWebPerm == null) return;
        // An empty grantResults, as when the dialog is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        try {
            if (granted) pendingWebPerm.grant(pendingWebPerm.getResources());
            else pendingWebPerm.deny();
        } catch (Exception ignore) {}
        pendingWebPerm = null;
        if (!granted) {
            Toast.makeText(this, "未授予麦克风权限，AI陪练无法对话；可到 设置→应用→英语小伙伴→权限 开启", Toast.LENGTH_LONG).show();
        }
    }

    // ===== 生命周期 =====

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds each time the activity starts, because onStop unbinds; the page gets progress
        // callbacks only while the activity is started.
        if (!svcBound) {
            Intent intent = new Intent(this, PlaybackService.class);
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
            svcBound = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (svcBound) {
            // The listener is cleared before unbinding, so a still-running service stops calling
            // callJs on a stopped activity.
            if (svc != null) svc.setListener(null);
            unbindService(conn);
            svcBound = false;
            svc = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放所有延迟任务 / TTS / 全屏容器，避免 Activity 泄漏
        handler.removeCallbacksAndMessages(null);
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        // Must run before web is destroyed, because exitFullscreen reads web.getParent().
        exitFullscreen();   // 兜底先退全屏
        if (web != null) {
            web.removeJavascriptInterface("Xiaohuoban");
            web.destroy();
            web = null;
        }
    }

    /** 退出全屏：移除网页全屏 View，恢复网页可见与竖屏，并通知网页 */
    private void exitFullscreen() {
        if (customView == null) return;
        // Relies on web still being non-null here.
        ViewGroup root = (ViewGroup) web.getParent();
        root.removeView(customView);
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        web.setVisibility(View.VISIBLE);
        // 恢复竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Restores the system bars and drops the keep-screen-on flag that onShowCustomView set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // 先退全屏；再让页面的弹层（词典/AI对话/单词本）自己关掉，关不掉再把 App 退到后台
        if (customView != null) {
            exitFullscreen();
            return;
        }
        if (web != null) {
            // The script yields true only when the page defines nativeBack and it returns exactly
            // true. The callback receives that as the JSON text "true", and any other value sends
            // the task to the background rather than finishing it.
            web.evaluateJavascript("(window.nativeBack ? window.nativeBack() : false) === true", new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    if (!"true".equals(v)) moveTaskToBack(true);
                }
            });
        } else {
            moveTaskToBack(true);
        }
    }
}
