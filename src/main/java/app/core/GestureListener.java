/*
 * A GestureDetector calls this listener. It acts only on double taps and shows the jump on the
 * activity's HUD in whole seconds.
 */
package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.media3.exoplayer.ExoPlayer;

import com.telbetor.play.NativePlayerActivity;

/** Double tap on the left half seeks back, on the right half forward, by the player's increments. */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final NativePlayerActivity activity;

    public GestureListener(NativePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        ExoPlayer player = activity.exoPlayer;
        if (player == null) {
            // Returning false leaves the double tap unhandled while no player exists.
            return false;
        }
        if (event.getX() < activity.playerView.getWidth() / 2.0f) {
            player.seekBack();
            // The increments are in milliseconds and divided as integers, so 10000 ms shows -10s
            // and 1500 ms shows -1s.
            activity.showHud("-" + player.getSeekBackIncrement() / 1000 + "s");
        } else {
            player.seekForward();
            activity.showHud("+" + player.getSeekForwardIncrement() / 1000 + "s");
        }
        return true;
    }
}
