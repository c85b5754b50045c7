/*
 * Turns one action number into an operation on NativePlayerActivity, reading and writing the
 * activity's player fields and views directly; each button gets its own instance built with its
 * own number.
 */
package app.core;

import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.telbetor.play.NativePlayerActivity;

/**
 * The player's buttons, picked by action: 0 locks the screen, 1 unlocks it, 2 goes back with the
 * position, 3 steps the playback speed, 4 steps the resize mode, 5 enters picture-in-picture.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final NativePlayerActivity activity;
    public final int action;

    public ActivityClickListener(NativePlayerActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        NativePlayerActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.setScreenLocked(true);
                break;
            case 1:
                activity.setScreenLocked(false);
                break;
            case 2:
                activity.finishWithResult();
                break;
            case 3: {
                // Steps through playbackSpeeds and wraps to the start: with four speeds, index 3
                // becomes (3 + 1) % 4 = 0. The index advances even when no player exists, so the
                // button text and the next press stay in step.
                activity.speedIndex = (activity.speedIndex + 1) % activity.playbackSpeeds.length;
                float speed = activity.playbackSpeeds[activity.speedIndex];
                if (activity.exoPlayer != null) {
                    activity.exoPlayer.setPlaybackSpeed(speed);
                }
                activity.btnSpeed.setText(speed + "x");
                activity.showHud("Velocidade " + speed + "x");
                break;
            }
            case 4: {
                // Fit, then fill, then zoom, then fit again.
                PlayerView playerView = activity.playerView;
                int mode = playerView.getResizeMode();
                // Any mode other than fit or fill, zoom included, goes back to fit.
                int next = mode == AspectRatioFrameLayout.RESIZE_MODE_FIT ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                        : mode == AspectRatioFrameLayout.RESIZE_MODE_FILL ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        : AspectRatioFrameLayout.RESIZE_MODE_FIT;
                playerView.setResizeMode(next);
                // The label is picked from the new mode, not the old one, so the button names what
                // is now shown.
                String label = next == AspectRatioFrameLayout.RESIZE_MODE_FILL ? "Preencher"
                        : next == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "Zoom" : "Ajustar";
                activity.btnResize.setText(label);
                activity.showHud(label);
                break;
            }
            // Every action number above 4, not only 5, enters picture-in-picture.
            default:
                activity.enterPictureInPicture();
                break;
        }
    }
}
