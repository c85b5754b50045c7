/*
 * Robolectric tests for the native player's controls: lock and unlock, speed, resize,
 * picture-in-picture, the gesture HUD, brightness and volume swipes, double-tap seeks and saving
 * progress when the player is left. setUp inflates the layout into the already finished activity,
 * assigns its view fields and wires ActivityClickListener indexes 0 to 5 to the buttons. It also
 * builds an ExoPlayer with 10-second seek steps and installs a PlayerTouchListener fed by a
 * GestureDetector. Touch events get their times from the clock field. idle advances it in step
 * with the main looper, while tap advances it alone, so gesture timing and posted timers are
 * driven separately.
 */
package com.telbetor.play.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.telbetor.play.NativePlayerActivity;
import com.telbetor.play.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ActivityClickListener;
import app.core.ControllerVisibilityListener;
import app.core.GestureListener;
import app.core.PlayerTouchListener;
import app.core.VaultEntry;
import app.core.VaultStore;
import app.stubs.AndroidKeyStoreStub;

/**
 * The native player's controls. The activity finishes at its signature check; the test then
 * sets up its views and player as onCreate does past that check and drives the code behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    private NativePlayerActivity activity;
    private ControllerVisibilityListener controllerListener;
    private PlayerTouchListener touch;
    private AudioManager audio;
    /**
     * Event time in uptime milliseconds for the synthetic MotionEvents.
     */
    private long clock;

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        activity = Robolectric.buildActivity(NativePlayerActivity.class,
                new Intent().putExtra("alcar_vault_id", "v1")).create().get();
        // Confirms that create stopped before building the player, so the wiring below is the only
        // copy of it.
        assertTrue(activity.isFinishing());
        assertNull(activity.playerView);

        activity.setContentView(R.layout.activity_native_player);
        activity.playerView = activity.findViewById(R.id.playerView);
        activity.topOverlay = activity.findViewById(R.id.playerTopOverlay);
        activity.btnSpeed = activity.findViewById(R.id.btnPlayerSpeed);
        activity.btnResize = activity.findViewById(R.id.btnPlayerResize);
        activity.btnPip = activity.findViewById(R.id.btnPlayerPip);
        activity.btnLock = activity.findViewById(R.id.btnPlayerLock);
        activity.btnUnlock = activity.findViewById(R.id.btnPlayerUnlock);
        activity.tvGestureHud = activity.findViewById(R.id.tvGestureHud);
        // As the tests use them, the indexes give 2 back, 3 speed, 4 resize, 5 pip, 0 lock and 1
        // unlock.
        activity.findViewById(R.id.btnPlayerBack).setOnClickListener(new ActivityClickListener(activity, 2));
        activity.btnSpeed.setOnClickListener(new ActivityClickListener(activity, 3));
        activity.btnResize.setOnClickListener(new ActivityClickListener(activity, 4));
        activity.btnPip.setOnClickListener(new ActivityClickListener(activity, 5));
        activity.btnLock.setOnClickListener(new ActivityClickListener(activity, 0));
        activity.btnUnlock.setOnClickListener(new ActivityClickListener(activity, 1));
        // The 10-second increments match the -10s and +10s HUD text the double-tap test expects.
        activity.exoPlayer = new ExoPlayer.Builder(activity)
                .setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).build();
        activity.playerView.setPlayer(activity.exoPlayer);
        // Kept in a field so tests can call onVisibilityChanged themselves, as the player view
        // would when its controller shows or hides.
        controllerListener = new ControllerVisibilityListener(activity, 11);
        activity.playerView.setControllerVisibilityListener(controllerListener);
        audio = activity.getSystemService(AudioManager.class);
        activity.maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        touch = new PlayerTouchListener(activity, new GestureDetector(activity, new GestureListener(activity)), audio);
        activity.playerView.setOnTouchListener(touch);
        // A 1000x600 size puts x 100 and 200 on the left half (brightness, seek back) and x 800
        // and 900 on the right half (volume, seek forward).
        activity.playerView.layout(0, 0, 1000, 600);
        clock = SystemClock.uptimeMillis();
    }

    @After
    public void tearDown() {
        // Releases the player so its resources do not outlive the test.
        activity.exoPlayer.release();
    }

    @Test
    public void lockLeavesOnlyUnlockAndATapShowsItFor2600ms() {
        activity.btnLock.performClick();
        assertEquals(View.GONE, activity.topOverlay.getVisibility());
        assertFalse(activity.playerView.getUseController());
        assertEquals(View.VISIBLE, activity.btnUnlock.getVisibility());
        assertHud("Tela travada");
        // While locked, the top overlay must stay hidden even when the controller reports itself
        // visible.
        controllerListener.onVisibilityChanged(View.VISIBLE);
        assertEquals(View.GONE, activity.topOverlay.getVisibility());

        tap(500, 300);
        // A locked tap shows unlock for exactly 2600 ms: it is still visible after 2599 ms and
        // gone 1 ms later.
        idle(2599);
        assertEquals(View.VISIBLE, activity.btnUnlock.getVisibility());
        idle(1);
        assertEquals(View.GONE, activity.btnUnlock.getVisibility());
        tap(500, 300);
        // In looper time the second tap comes at 2000 ms and moves the hide to 4600 ms, so the
        // button is still up at 4000 ms and gone after 600 ms more.
        idle(2000);
        tap(500, 300);
        idle(2000);
        assertEquals("a later tap restarts the 2.6 s", View.VISIBLE, activity.btnUnlock.getVisibility());
        idle(600);
        assertEquals(View.GONE, activity.btnUnlock.getVisibility());

        // The hide timer has already run, so the button is shown again before it is clicked, as
        // after a tap.
        activity.btnUnlock.setVisibility(View.VISIBLE);
        activity.btnUnlock.performClick();
        assertTrue(activity.playerView.getUseController());
        assertEquals(View.VISIBLE, activity.topOverlay.getVisibility());
        assertEquals(View.GONE, activity.btnUnlock.getVisibility());
        assertHud("Controles liberados");
        // Once unlocked, the top overlay follows the controller again and hides with it.
        controllerListener.onVisibilityChanged(View.GONE);
        assertEquals(View.GONE, activity.topOverlay.getVisibility());
    }

    @Test
    public void speedResizeAndPipButtonsAndHudHides950msAfterTheLastMessage() {
        // One click takes the speed from 1.0 to 1.25.
        activity.btnSpeed.performClick();
        assertEquals(1.25f, activity.exoPlayer.getPlaybackParameters().speed, 0);
        assertEquals("1.25x", activity.btnSpeed.getText().toString());
        assertHud("Velocidade 1.25x");
        // Part of the HUD delay passes here, so the resize clicks must restart it.
        idle(600);
        // Three clicks cycle Preencher, Zoom and Ajustar and end on fit mode again.
        for (String label : Arrays.asList("Preencher", "Zoom", "Ajustar")) {
            activity.btnResize.performClick();
            assertEquals(label, activity.btnResize.getText().toString());
            assertHud(label);
        }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, activity.playerView.getResizeMode());
        // The HUD hides 950 ms after the last message: still visible at 949 ms, gone at 950 ms.
        idle(949);
        assertEquals(View.VISIBLE, activity.tvGestureHud.getVisibility());
        idle(1);
        assertEquals(View.GONE, activity.tvGestureHud.getVisibility());
        // From 1.25, four clicks lead back to 1.0, so the speed cycle holds five values.
        for (int i = 0; i < 4; i++) activity.btnSpeed.performClick();
        assertEquals(1.0f, activity.exoPlayer.getPlaybackParameters().speed, 0);

        // With picture-in-picture declared as a system feature, the pip button must enter the mode
        // and hide the top overlay.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        activity.btnPip.performClick();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(View.GONE, activity.topOverlay.getVisibility());
    }

    @Test
    public void verticalSwipesSetBrightnessLeftAndVolumeRightAndDoubleTapsSeek() {
        // An upward swipe of 119 px on the left half must set the window brightness, read back
        // from the window attributes.
        swipe(200, 500, 381);
        assertEquals(0.805f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertHud("Brilho 80%");

        // The music stream starts at 5, so the 195 px upward swipe on the right half must raise it
        // to 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipe(800, 500, 305);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertHud("Volume 80%");

        // Two taps whose downs are 120 ms apart in event time form a double tap; on the left they
        // seek back.
        tap(100, 300);
        tap(100, 300);
        assertHud("-10s");
        // A second passes in both looper and event time before the right-side pair.
        idle(1000);
        tap(900, 300);
        tap(900, 300);
        assertHud("+10s");
    }

    @Test
    public void backSavesProgressOnItsEntryOnlyAndReturnsThePosition() {
        // Two entries are saved so the test can check that only v1 changes.
        VaultStore.saveVaults(Arrays.asList(entry("v1", 2, 7.0), entry("v2", 1, 7.0)), activity);
        activity.vaultId = "v1";

        // After back at 900 ms, v1 still holds 7.0, so this position does not replace the saved
        // one, yet the result still carries 900 ms.
        activity.exoPlayer.seekTo(900);
        activity.findViewById(R.id.btnPlayerBack).performClick();
        assertEquals(7.0, VaultStore.getVault(activity, "v1").storedDuration, 0);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(900L, shadowOf(activity).getResultIntent().getLongExtra("alcar_result_pos_ms", -1));

        // At 65 400 ms, finishing stores 65.4 seconds on v1 only and leaves v2 and the list order
        // unchanged.
        activity.exoPlayer.seekTo(65_400);
        activity.finishWithResult();
        assertEquals(Arrays.asList(entry("v1", 2, 65.4), entry("v2", 1, 7.0)), VaultStore.getVaults(activity));
        assertEquals(65_400L, shadowOf(activity).getResultIntent().getLongExtra("alcar_result_pos_ms", -1));
    }

    /**
     * The entries differ only in id, position and createdAt, so list equality checks just those
     * fields.
     */
    private static VaultEntry entry(String id, long createdAt, double position) {
        return new VaultEntry(id, "101", id, 1L, "series", "Série", "T1", "Ep", "", "", 90.0, position, 100L, 100L,
                "completed", 0L, createdAt);
    }

    private void assertHud(String text) {
        assertEquals(View.VISIBLE, activity.tvGestureHud.getVisibility());
        assertEquals(text, activity.tvGestureHud.getText().toString());
    }

    /**
     * Advances looper time and the event clock together, so posted timers and later event times
     * stay in step.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        clock += ms;
    }

    /**
     * Moves only the event clock, not the looper, so the 60 ms gaps count for gesture detection
     * but not for posted timers.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        clock += 60;
        touch(MotionEvent.ACTION_UP, x, y);
        clock += 60;
    }

    /**
     * Down, move and up share one event time; the move jumps straight to toY.
     */
    private void swipe(float x, float fromY, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        touch(MotionEvent.ACTION_MOVE, x, toY);
        touch(MotionEvent.ACTION_UP, x, toY);
    }

    /**
     * Each event is dated at the current clock, with the same down and event time and no meta
     * state. It is handed straight to the touch listener rather than dispatched through the view,
     * then recycled.
     */
    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(clock, clock, action, x, y, 0);
        touch.onTouch(activity.playerView, event);
        event.recycle();
    }
}
