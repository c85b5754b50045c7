/*
 * Hides one NativePlayerActivity overlay, chosen by the id passed in. Id 0 hides the unlock
 * button, but only while the screen is locked; any other id hides the gesture HUD. Either view
 * must already be set, or the Kotlin uninitialized-property exception is thrown.
 */
package app.core;

import android.view.View;

import com.telbetor.play.NativePlayerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerHideTask implements Runnable {
    public final int taskId;
    public final NativePlayerActivity activity;

    public NativePlayerHideTask(NativePlayerActivity nativePlayerActivity, int i) {
        this.taskId = i;
        this.activity = nativePlayerActivity;
    }

    @Override
    public final void run() {
        NativePlayerActivity nativePlayerActivity = this.activity;
        switch (taskId) {
            case 0:
                // Unlocked, id 0 does nothing and leaves the button as it is.
                if (nativePlayerActivity.screenLocked) {
                    View unlockButton = nativePlayerActivity.btnUnlock;
                    if (unlockButton != null) {
                        // 8 is View.GONE, so the hidden view takes no layout space.
                        unlockButton.setVisibility(8);
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("btnUnlock");
                        throw null;
                    }
                }
                break;
            default:
                View gestureHud = nativePlayerActivity.tvGestureHud;
                if (gestureHud != null) {
                    gestureHud.setVisibility(8);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvGestureHud");
                    throw null;
                }
        }
    }
}
