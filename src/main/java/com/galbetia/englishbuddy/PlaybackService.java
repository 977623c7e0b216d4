/*
 * Plays audio from a URL with ExoPlayer inside an Android service, either as a seekable episode
 * ("ep") or as a live stream ("radio"). Clients bind through LocalBinder, register a
 * PlaybackListener and call playEpisode or playLive. From then on, player events drive the
 * listener, the foreground notification and the media session. The shared kind field marks idle
 * (empty) or the mode, and it gates resume, seeking, progress ticks, notification buttons and
 * session metadata. Notification buttons reach the same pause, resume, stop and skip methods
 * through onStartCommand actions, and media session callbacks call those methods directly.
 */
package com.galbetia.englishbuddy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class PlaybackService extends Service {

    /**
     * The same channel and notification id are used for every startForeground and notify call, so
     * each update replaces the single playback notification.
     */
    public static final String CHANNEL_ID = "playback";
    public static final int NOTIF_ID = 1001;

    // ───── Listener ─────
    public interface PlaybackListener {
        void onProgress(long posMs, long durMs);
        void onStateChanged(boolean playing);
        void onEnded();
    }

    private SimpleExoPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Only one listener is held; a new setListener call replaces it, and null silences all
     * callbacks.
     */
    private PlaybackListener listener;

    /**
     * Runs the progress ticks on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The empty string means nothing is loaded; resume, seekPercent, the notification and the
     * session all read this to decide what to show or allow.
     */
    private String kind = "";              // "", "ep", "radio"
    private String curTitle = "";
    private String curSub = "";
    /**
     * Records whether startForeground is in effect, so updateNotification and stopPlayback leave
     * the foreground state only once.
     */
    private boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new SimpleExoPlayer.Builder(this).build();
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
        // Passing true lets the player handle audio focus, pausing or ducking when another app
        // takes it.
        player.setAudioAttributes(aa, true);
        // Pauses automatically when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Holds wake and Wi-Fi locks during playback, so a network stream keeps going with the
        // screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (listener != null) listener.onStateChanged(isPlaying);
                updateNotification();
                updateMediaSession();
                // Progress ticks start only for episodes; a pause, or any live stream, cancels the
                // pending tick.
                if (isPlaying && "ep".equals(kind)) {
                    scheduleProgress();
                } else {
                    mainHandler.removeCallbacks(progressRunnable);
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED && listener != null) listener.onEnded();
                updateMediaSession();
            }
            // Errors are reported as onEnded and then handled as a full stop, which also leaves
            // the foreground state and stops the service.
            @Override public void onPlayerError(PlaybackException error) {
                if (listener != null) listener.onEnded();
                stopPlayback();
            }
        });

        mediaSession = new MediaSessionCompat(this, "EnglishBuddyMediaSession");
        mediaSession.setActive(true);
        // Lock-screen and headset controls are mapped to the same methods the notification buttons
        // use.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopPlayback(); }
            @Override public void onSeekTo(long pos) { if (player != null) player.seekTo(pos); }
            @Override public void onRewind() { skip15(false); }
            @Override public void onFastForward() { skip15(true); }
        });
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            ensureForeground();
        } else switch (action) {
            case "toggle":
                if (isPlaying()) pause(); else resume();
                break;
            case "stop":
                stopPlayback();
                break;
            case "rew15":
                skip15(false);
                break;
            case "fwd15":
                skip15(true);
                break;
        }
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() { return PlaybackService.this; }
    }
    private final IBinder binder = new LocalBinder();

    // ───── Public API ─────
    public void setListener(PlaybackListener l) {
        this.listener = l;
    }

    public void playEpisode(String url, String title, String sub) {
        play(url, title, sub, "ep");
    }

    public void playLive(String url, String title, String sub) {
        play(url, title, sub, "radio");
    }

    /**
     * Replaces whatever is loaded. kind and the texts are set first, so the notification and
     * session built at the end reflect the new item. A null title or sub becomes an empty string.
     */
    private void play(String url, String title, String sub, String newKind) {
        if (player == null) return;
        kind = newKind;
        curTitle = title != null ? title : "";
        curSub = sub != null ? sub : "";

        // Uses 15 s connect and read timeouts, and follows redirects that switch between http and
        // https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("EnglishBuddy/1.0 (Android)")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource serves local file, asset and content URIs itself and hands http(s)
        // URIs to the HTTP factory above.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, http);
        ProgressiveMediaSource.Factory msf = new ProgressiveMediaSource.Factory(
                dataFactory, new DefaultExtractorsFactory());
        MediaItem item = MediaItem.fromUri(url);
        player.setMediaSource(msf.createMediaSource(item));
        player.prepare();
        // Playback begins once enough is buffered; onIsPlayingChanged then starts the progress
        // ticks and refreshes the notification.
        player.setPlayWhenReady(true);

        ensureForeground();
        updateNotification();
        updateMediaSession();
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resume() {
        if (player == null) return;
        // Does nothing when idle, since no media is loaded to resume.
        if (kind.isEmpty()) return;
        player.setPlayWhenReady(true);
    }

    /**
     * kind is cleared so later notification and session builds show the idle state.
     * stopForeground(true) also removes the notification. For a bound service, stopSelf ends it
     * only after clients unbind.
     */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        kind = "";
        mainHandler.removeCallbacks(progressRunnable);
        if (listener != null) listener.onStateChanged(false);
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        stopSelf();
    }

    public void skip15(boolean forward) {
        if (player == null) return;
        long cur = player.getCurrentPosition();
        // Only the lower bound is clamped here: rewinding at 10 000 ms gives max(0, -5000) = 0,
        // while fast-forwarding at 10 000 ms seeks to 25 000 ms.
        long newPos = Math.max(0, cur + (forward ? 15000 : -15000));
        player.seekTo(newPos);
    }

    /**
     * Ignored for live streams and when the duration is zero or unknown. Multiplying before
     * dividing keeps precision in long arithmetic: a 600 000 ms episode at pct 25 seeks to 150 000
     * ms.
     */
    public void seekPercent(int pct) {
        if (player == null || "radio".equals(kind)) return;
        long dur = player.getDuration();
        if (dur > 0) player.seekTo(dur * pct / 100);
    }

    public boolean isPlaying() { return player != null && player.isPlaying(); }

    // ───── Internal helpers ─────
    private void scheduleProgress() {
        mainHandler.removeCallbacks(progressRunnable);
        progressRunnable.run();
    }

    /**
     * Reports the position, then re-posts itself every 500 ms while the player is playing, so the
     * chain ends by itself once playback stops. An unknown (negative) duration is reported as 0.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (player != null && "ep".equals(kind) && listener != null) {
                long dur = player.getDuration();
                long pos = player.getCurrentPosition();
                listener.onProgress(pos, dur < 0 ? 0 : dur);
            }
            if (player != null && player.isPlaying()) {
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    private void ensureForeground() {
        startForeground(NOTIF_ID, buildNotification());
        foreground = true;
    }

    /**
     * Channels exist only on Android 8 and later. The channel is created once, with low
     * importance, so updates make no sound.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name),
                        NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * An idle notification shows the app name and the ready text with no buttons. Otherwise the
     * action order is rewind, toggle, stop for episodes and toggle, stop for live streams. The
     * compact-view indices {0,1,2} or {0,1} therefore cover every added button.
     */
    private NotificationCompat.Builder baseBuilder() {
        ensureChannel();
        boolean playing = isPlaying();
        boolean idle = kind.isEmpty();

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_note)
                .setContentTitle(idle ? getString(R.string.app_name) : curTitle)
                .setContentText(idle ? getString(R.string.notif_ready) : curSub)
                .setContentIntent(activityIntent())
                .setOngoing(playing && !idle)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setShowWhen(false);

        if (!idle) {
            if ("ep".equals(kind)) {
                b.addAction(R.drawable.ic_rew15, "后退15秒", actionIntent("rew15"));
            }
            b.addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                    playing ? "暂停" : "播放", actionIntent("toggle"));
            b.addAction(R.drawable.ic_stop, "停止", actionIntent("stop"));

            int[] compactActions = "ep".equals(kind) ? new int[]{0, 1, 2} : new int[]{0, 1};
            b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(compactActions));
        }
        return b;
    }

    private Notification buildNotification() {
        return baseBuilder().build();
    }

    /**
     * While media is loaded, startForeground is called again with the fresh notification. Once
     * idle while still in the foreground, the idle notification is posted first and
     * stopForeground(false) then detaches it, so it stays visible. When idle and already out of
     * the foreground, nothing is posted.
     */
    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel();
        boolean idle = kind.isEmpty();
        Notification n = buildNotification();
        if (!idle) {
            startForeground(NOTIF_ID, n);
            foreground = true;
        } else if (foreground) {
            nm.notify(NOTIF_ID, n);
            stopForeground(false);
            foreground = false;
        }
    }

    private PendingIntent activityIntent() {
        Intent i = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity forward instead of stacking a new one.
        // FLAG_IMMUTABLE is added from Android M on.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(this, 0, i, flags);
    }

    private PendingIntent actionIntent(String action) {
        Intent i = new Intent(this, PlaybackService.class);
        i.setAction(action);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Each action gets its own request code from action.hashCode(), so each button gets a
        // PendingIntent of its own.
        return PendingIntent.getService(this, action.hashCode(), i, flags);
    }

    /**
     * Live streams, and episodes whose duration is still unset, both report -1, so no duration
     * metadata is set for them. Speed is 1 while playing and 0 otherwise, which lets controllers
     * project the position from this snapshot between state changes.
     */
    private void updateMediaSession() {
        if (mediaSession == null) return;
        boolean playing = isPlaying();
        long pos = player == null ? 0 : player.getCurrentPosition();
        long dur = (player == null || "radio".equals(kind)) ? -1 : player.getDuration();
        if (dur < 0) dur = -1;
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_REWIND)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING :
                                (kind.isEmpty() ? PlaybackStateCompat.STATE_NONE : PlaybackStateCompat.STATE_PAUSED),
                        pos, playing ? 1f : 0f);
        mediaSession.setPlaybackState(psb.build());

        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        kind.isEmpty() ? getString(R.string.app_name) : curTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        kind.isEmpty() ? "" : curSub)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                        "radio".equals(kind) ? "LIVE" : "Lesson");
        if (dur > 0) mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, dur);
        mediaSession.setMetadata(mb.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app is swiped from recents, the service survives only if audio is actually
        // playing; paused or idle playback is stopped.
        if (player == null || !player.isPlaying()) stopPlayback();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels ticks and releases the session and the player. Nulling the fields makes the null
        // checks in the public methods return early if they are called afterwards.
        mainHandler.removeCallbacks(progressRunnable);
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
