/*
 * Full-screen media3 player for either a downloaded vault entry or an https stream, chosen from
 * the intent extras. onCreate checks the source and wires the overlay buttons. It then builds an
 * ExoPlayer whose data source reads from the vault or over HTTP with fixed headers, and adds a
 * MediaSession and touch handling. The playback position is written back to VaultStore on stop, on
 * destroy and on exit, and is returned to the caller as "alcar_result_pos_ms". Screen lock,
 * picture-in-picture and the gesture HUD all change topOverlay and the player controller, each in
 * its own way.
 */
package com.telbetor.play;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.core.ActivityClickListener;
import app.core.BaseActivity;
import app.core.ControllerVisibilityListener;
import app.core.GestureListener;
import app.core.NativePlayerHideTask;
import app.core.PlayerTouchListener;
import app.core.UrlPolicy;
import app.core.VaultDataSourceFactory;
import app.core.VaultEntry;
import app.core.VaultStore;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NativePlayerActivity extends BaseActivity {
    /**
     * Set only for offline playback, after the entry checks pass; saveProgress does nothing while
     * it is null, so streams never write to VaultStore.
     */
    public String vaultId;
    public int lastSavedPositionMs;
    /**
     * While true the controller and top overlay stay hidden, and back unlocks instead of exiting.
     */
    public boolean screenLocked;
    public boolean gestureSeekActive;
    public ExoPlayer exoPlayer;
    public PlayerView playerView;
    public View topOverlay;
    public TextView tvTitle;
    public TextView tvSubtitle;
    public TextView btnSpeed;
    public TextView btnResize;
    public TextView btnPip;
    public TextView btnLock;
    public TextView btnUnlock;
    public TextView tvGestureHud;
    public MediaSession mediaSession;
    /**
     * Main-thread handler that runs the delayed HUD task; onDestroy clears its queue.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so showHud can cancel the pending run before posting a new one.
     */
    public final NativePlayerHideTask hideHudRunnable = new NativePlayerHideTask(this, 1);
    public final float[] playbackSpeeds = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Starts at index 1, which selects 1.0f in playbackSpeeds.
     */
    public int speedIndex = 1;

    public float gestureStartX;
    public float gestureStartY;
    public int gestureVolumeStart;
    public float gestureBrightness = 0.5f;
    /**
     * Fallback of 15, replaced in onCreate by the music stream maximum when an AudioManager is
     * available.
     */
    public int maxVolume = 15;

    /**
     * Does nothing below API 26 or without the picture-in-picture system feature. It hides the
     * overlay and the controller first so the small window shows only video, and fixes the ratio
     * at 16:9.
     */
    public final void enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            View topOverlay = this.topOverlay;
            if (topOverlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("topOverlay");
                throw null;
            }
            topOverlay.setVisibility(8);
            PlayerView playerView = this.playerView;
            if (playerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("playerView");
                throw null;
            }
            playerView.hideController();
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }

    /**
     * Saves progress before finishing and reports the current position in milliseconds with
     * RESULT_OK; with no player the reported position is 0.
     */
    public final void finishWithResult() {
        saveProgress();
        Player player = this.exoPlayer;
        long positionMs = player != null ? player.getCurrentPosition() : 0L;
        setResult(-1, new Intent().putExtra("alcar_result_pos_ms", positionMs));
        finish();
    }

    public final void saveProgress() {
        String currentVaultId = this.vaultId;
        if (currentVaultId != null) {
            Player player = this.exoPlayer;
            // Milliseconds become seconds; e.g. 90500 ms gives 90.5.
            double positionSec = (player != null ? player.getCurrentPosition() : 0L) / 1000.0;
            // Positions of one second or less are not saved, so leaving at once does not overwrite
            // an earlier resume point with about zero.
            if (positionSec > 1.0) {
                // The load, modify and save steps run under VaultStore.lock so concurrent writers
                // cannot drop each other's changes. Other entries are copied unchanged and keep
                // their order.
                synchronized (VaultStore.lock) {
                    Iterable<VaultEntry> entries = VaultStore.getVaults(this);
                    ArrayList<VaultEntry> updated = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
                    for (VaultEntry entry : entries) {
                        if (entry.id.equals(currentVaultId)) {
                            // For the matching id, VaultEntry.copy receives the position in
                            // seconds, floored at zero.
                            entry = VaultEntry.copy(entry, 0.0, positionSec < 0.0 ? 0.0 : positionSec, 0L, 0L, null, 0L, 129023);
                        }
                        updated.add(entry);
                    }
                    VaultStore.saveVaults(updated, this);
                }
                // Listeners are notified only after the lock is released.
                VaultStore.notifyListeners();
            }
        }
    }

    /**
     * Locking turns off the controller, hides the top overlay and shows only the unlock button.
     * Unlocking reverses this and shows the controller at once, and both states show a HUD
     * message.
     */
    public final void setScreenLocked(boolean locked) {
        this.screenLocked = locked;
        PlayerView playerView = this.playerView;
        if (playerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        playerView.setUseController(!locked);
        View topOverlay = this.topOverlay;
        if (topOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("topOverlay");
            throw null;
        }
        topOverlay.setVisibility(!locked ? 0 : 8);
        TextView btnUnlock = this.btnUnlock;
        if (btnUnlock == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnUnlock");
            throw null;
        }
        btnUnlock.setVisibility(locked ? 0 : 8);
        if (locked) {
            showHud("Tela travada");
            return;
        }
        PlayerView playerView2 = this.playerView;
        if (playerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        playerView2.showController();
        showHud("Controles liberados");
    }

    /**
     * Each call replaces the text and makes the HUD visible.
     */
    public final void showHud(String text) {
        TextView hud = this.tvGestureHud;
        if (hud == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvGestureHud");
            throw null;
        }
        hud.setText(text);
        TextView hud2 = this.tvGestureHud;
        if (hud2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvGestureHud");
            throw null;
        }
        hud2.setVisibility(0);
        Handler handler = this.uiHandler;
        NativePlayerHideTask hideTask = this.hideHudRunnable;
        // Removing the pending task before posting restarts the 950 ms timer, so quick repeated
        // messages keep the HUD up until 950 ms after the last one.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 950L);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        Object obj;
        super.onCreate(bundle);
        // Finishing here leaves every view and the player null.
        if (!UrlPolicy.hasValidSignature(this)) {
            finish();
            return;
        }

        // Draws edge to edge with the system bars hidden; a swipe shows them briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_native_player);
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(3);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());


        this.playerView = findViewById(R.id.playerView);
        this.topOverlay = findViewById(R.id.playerTopOverlay);
        this.tvTitle = findViewById(R.id.tvPlayerTitle);
        this.tvSubtitle = findViewById(R.id.tvPlayerSubtitle);
        this.btnSpeed = findViewById(R.id.btnPlayerSpeed);
        this.btnResize = findViewById(R.id.btnPlayerResize);
        this.btnPip = findViewById(R.id.btnPlayerPip);
        this.btnLock = findViewById(R.id.btnPlayerLock);
        this.btnUnlock = findViewById(R.id.btnPlayerUnlock);
        this.tvGestureHud = findViewById(R.id.tvGestureHud);

        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("alcar_vault_id");
        // A blank vault id counts as missing, which selects streaming.
        String vaultIdRaw = (stringExtra == null || StringsKt.isBlank(stringExtra)) ? null : stringExtra;
        Intent intent2 = getIntent();
        String stringExtra2 = intent2.getStringExtra("alcar_stream_url");
        String streamUrl = stringExtra2 == null ? "" : stringExtra2;
        // A usable vault id selects offline mode even when a stream URL is also given.
        boolean offline = vaultIdRaw != null;
        if (offline) {
            VaultEntry entry = VaultStore.getVault(this, vaultIdRaw);
            // Offline playback needs a completed download. A licenseExpiresAt of 0 or less means
            // the download never expires.
            if (entry == null || !entry.status.equals("completed")) {
                Toast.makeText(this, "Download indisponível ou expirado.", 0).show();
                finish();
                return;
            }
            if (entry.licenseExpiresAt > 0 && System.currentTimeMillis() > entry.licenseExpiresAt) {
                Toast.makeText(this, "Licença offline expirada. Conecte-se à internet para renovar.", 1).show();
                finish();
                return;
            }
            this.vaultId = vaultIdRaw;
            // FLAG_SECURE: keeps offline content out of screenshots and recordings
            getWindow().addFlags(8192);
        } else {
            try {
                obj = Uri.parse(streamUrl);
            } catch (Throwable th) {
                obj = ResultKt.createFailure(th);
            }
            Uri uri = (Uri) (obj instanceof Result.Failure ? null : obj);
            // The stream must parse as a Uri whose scheme equals "https", compared
            // case-sensitively. A parse throwable counts as null, and any other value finishes the
            // activity without a message.
            if (uri == null || !Intrinsics.areEqual(uri.getScheme(), "https")) {
                finish();
                return;
            }
        }

        Intent intent3 = getIntent();
        String stringExtra3 = intent3.getStringExtra("alcar_stream_title");
        String streamTitle = stringExtra3 == null ? "" : stringExtra3;
        // A blank title falls back to "Media Player", and the subtitle view is set and shown only
        // for a non-blank subtitle.
        if (StringsKt.isBlank(streamTitle)) {
            streamTitle = "Media Player";
        }
        Intent intent4 = getIntent();
        String stringExtra4 = intent4.getStringExtra("alcar_stream_subtitle");
        String streamSubtitle = stringExtra4 == null ? "" : stringExtra4;
        Intent intent5 = getIntent();
        double startSeconds = intent5.getDoubleExtra("alcar_stream_start_sec", 0.0);
        // Start seconds become milliseconds, clamped at zero; e.g. 12.5 gives 12500 ms and -5
        // gives 0.
        long initialPositionMs = Math.max(0L, (long) (startSeconds * 1000.0));

        Intent intent6 = getIntent();
        String stringExtra5 = intent6.getStringExtra("alcar_stream_cookie");
        String cookie = stringExtra5 == null ? "" : stringExtra5;
        Intent intent7 = getIntent();
        String stringExtra6 = intent7.getStringExtra("alcar_stream_ua");
        // Only a missing user agent falls back to the fixed string; an empty one is passed
        // through.
        if (stringExtra6 == null) {
            stringExtra6 = "PlayerApp/5.1.0 build/14";
        }
        String userAgent = stringExtra6;
        TextView textView = this.tvTitle;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
            throw null;
        }
        textView.setText(streamTitle);
        
        if (!StringsKt.isBlank(streamSubtitle)) {
            TextView textView2 = this.tvSubtitle;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvSubtitle");
                throw null;
            }
            textView2.setText(streamSubtitle);
            TextView textView3 = this.tvSubtitle;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvSubtitle");
                throw null;
            }
            textView3.setVisibility(0);
        }

        ImageButton btnBack = findViewById(R.id.btnPlayerBack);
        // Every control uses ActivityClickListener, told apart by the integer passed with the
        // activity.
        btnBack.setOnClickListener(new ActivityClickListener(this, 2));

        TextView textView4 = this.btnSpeed;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSpeed");
            throw null;
        }
        textView4.setOnClickListener(new ActivityClickListener(this, 3));

        TextView textView5 = this.btnResize;
        if (textView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnResize");
            throw null;
        }
        textView5.setOnClickListener(new ActivityClickListener(this, 4));

        TextView textView6 = this.btnPip;
        if (textView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPip");
            throw null;
        }
        // The PiP button is shown only when the same API and feature test used by
        // enterPictureInPicture passes.
        textView6.setVisibility(Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature("android.software.picture_in_picture") ? 0 : 8);
        TextView textView7 = this.btnPip;
        if (textView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPip");
            throw null;
        }
        textView7.setOnClickListener(new ActivityClickListener(this, 5));

        TextView textView8 = this.btnLock;
        if (textView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLock");
            throw null;
        }
        textView8.setOnClickListener(new ActivityClickListener(this, 0));

        TextView textView9 = this.btnUnlock;
        if (textView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnUnlock");
            throw null;
        }
        textView9.setOnClickListener(new ActivityClickListener(this, 1));

        DataSource.Factory dataSourceFactory;
        // Offline items are read through VaultDataSourceFactory for this vault id, while streams
        // go over HTTP.
        if (offline) {
            dataSourceFactory = new VaultDataSourceFactory(this, vaultIdRaw);
        } else {
            Map<String, String> requestProperties = new LinkedHashMap<>();
            // The Cookie header is added only when non-blank, while the Referer is always sent.
            if (!StringsKt.isBlank(cookie)) {
                requestProperties.put("Cookie", cookie);
            }
            requestProperties.put("Referer", "https://media.example/");

            // Redirects that change protocol are refused; connecting times out after 12 s and
            // reading after 18 s.
            DataSource.Factory factory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setAllowCrossProtocolRedirects(false)
                    .setConnectTimeoutMs(12000)
                    .setReadTimeoutMs(18000)
                    .setDefaultRequestProperties(requestProperties);
            Intrinsics.checkNotNull(factory);
            dataSourceFactory = factory;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(3)
                .build();
        Intrinsics.checkNotNullExpressionValue(audioAttributes, "build(...)");

        // Passing true with the audio attributes lets the player handle audio focus. It also
        // pauses when audio output becomes noisy, e.g. headphones unplugged, and seek back and
        // forward move 10 s.
        ExoPlayer exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                .build();
        Intrinsics.checkNotNullExpressionValue(exoPlayer, "build(...)");
        this.exoPlayer = exoPlayer;

        MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                .setTitle(streamTitle)
                .setSubtitle(streamSubtitle)
                .build();
        Intrinsics.checkNotNullExpressionValue(mediaMetadata, "build(...)");

        // Offline items get an alcarvault URI holding the vault id in place of a network address.
        String mediaUri = offline ? ("alcarvault://" + vaultIdRaw) : streamUrl;
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mediaUri)
                .setMediaMetadata(mediaMetadata)
                .build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "build(...)");

        // The start position is passed with the media item before prepare, so playback begins
        // there without a separate seek.
        exoPlayer.setMediaItem(mediaItem, initialPositionMs);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        PlayerView playerView = this.playerView;
        if (playerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        playerView.setPlayer(exoPlayer);

        PlayerView playerView2 = this.playerView;
        if (playerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        playerView2.setControllerVisibilityListener(new ControllerVisibilityListener(this, 11));

        // Exposes the player to system media controls; onDestroy releases it.
        this.mediaSession = new MediaSession.Builder(this, exoPlayer).build();

        // From API 31 the system enters PiP by itself when the user leaves; older releases rely on
        // onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= 31 && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            PictureInPictureParams pipParams = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).setAutoEnterEnabled(true).build();
            setPictureInPictureParams(pipParams);
        }

        AudioManager audioManager = getSystemService(AudioManager.class);
        // Floored at 1 so the value is never zero; with no AudioManager the fallback of 15 stays.
        this.maxVolume = audioManager != null ? Math.max(1, audioManager.getStreamMaxVolume(3)) : 15;

        GestureDetector gestureDetector = new GestureDetector(this, new GestureListener(this));
        PlayerView playerView3 = this.playerView;
        if (playerView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        // Touches on the player go to PlayerTouchListener, which also gets the GestureDetector and
        // the AudioManager.
        playerView3.setOnTouchListener(new PlayerTouchListener(this, gestureDetector, audioManager));
    }

    @Override
    public final void onStop() {
        // Progress is saved on every stop. Playback pauses unless the activity is in PiP, where
        // the small window keeps playing.
        saveProgress();
        if (Build.VERSION.SDK_INT < 26 || !isInPictureInPictureMode()) {
            ExoPlayer exoPlayer = this.exoPlayer;
            if (exoPlayer != null) {
                exoPlayer.pause();
            }
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Saves while exoPlayer still exists, then drops pending HUD callbacks so none runs after
        // teardown.
        saveProgress();
        uiHandler.removeCallbacksAndMessages(null);

        MediaSession mediaSession = this.mediaSession;
        if (mediaSession != null) {
            mediaSession.release();
        }
        this.mediaSession = null;

        // The view is missing when onCreate finished at the signature check.
        PlayerView playerView = this.playerView;
        if (playerView != null) {
            // The view is detached from the player before the player is released.
            playerView.setPlayer(null);
        }

        ExoPlayer exoPlayer = this.exoPlayer;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        // With the field null, a later saveProgress reads position 0, which is below its
        // one-second threshold, so nothing is written.
        this.exoPlayer = null;
        super.onDestroy();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only API 26 to 30 enters PiP here, and only while playing; API 31 and up uses the
        // auto-enter params set in onCreate.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 31) {
            ExoPlayer exoPlayer = this.exoPlayer;
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                enterPictureInPicture();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // With the screen locked, back only unlocks; a second back exits with the result.
        if (this.screenLocked) {
            setScreenLocked(false);
        } else {
            finishWithResult();
        }
    }



    @Override
    public final void onPictureInPictureModeChanged(boolean z, Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onPictureInPictureModeChanged(z, newConfig);
        // Entering PiP hides the overlay and turns off the controller.
        if (z) {
            View topOverlay = this.topOverlay;
            if (topOverlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("topOverlay");
                throw null;
            }
            topOverlay.setVisibility(8);
            PlayerView playerView = this.playerView;
            if (playerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("playerView");
                throw null;
            }
            playerView.setUseController(false);
            return;
        }
        PlayerView playerView2 = this.playerView;
        if (playerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerView");
            throw null;
        }
        // Back from PiP the controller is turned on unless the screen is locked, and the system
        // bars are hidden again as in onCreate.
        playerView2.setUseController(!screenLocked);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());

    }

}
