package app.core;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.telbetor.play.NativePlayerActivity;

/** The player's top overlay follows the controller, and stays hidden while the screen is locked. */
public final class ControllerVisibilityListener implements PlayerView.ControllerVisibilityListener {
    public final NativePlayerActivity activity;
    public final int selector;

    public ControllerVisibilityListener(NativePlayerActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public final void onVisibilityChanged(int visibility) {
        activity.topOverlay.setVisibility(activity.screenLocked ? View.GONE : visibility);
    }
}
