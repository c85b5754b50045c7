/*
 * Handles touches on the native player view, keeping gesture state in fields of
 * NativePlayerActivity. In picture-in-picture no touch is consumed. While the screen is locked
 * every touch is swallowed, and lifting a finger shows the unlock button for 2.6 seconds.
 * Otherwise each event goes to the GestureDetector first. A down event records the start point,
 * brightness and volume. A mostly vertical drag then turns on swipe mode, which adjusts brightness
 * on the left half and volume on the right, until up or cancel ends it.
 */
package app.core;

import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telbetor.play.NativePlayerActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PlayerTouchListener implements View.OnTouchListener {

	public final NativePlayerActivity activity;
	public final GestureDetector gestureDetector;
	public final AudioManager audioManager;

	public PlayerTouchListener(NativePlayerActivity nativePlayerActivity, GestureDetector gestureDetector, AudioManager audioManager) {
		this.activity = nativePlayerActivity;
		this.gestureDetector = gestureDetector;
		this.audioManager = audioManager;
	}

	@Override // android.view.View.OnTouchListener
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		// isInPictureInPictureMode exists only from API 26; returning false leaves the touch
		// unconsumed.
		if (Build.VERSION.SDK_INT >= 26 && this.activity.isInPictureInPictureMode()) {
			return false;
		}
		boolean locked = this.activity.screenLocked;
		if (locked) {
			// Action 1 is ACTION_UP; every other event during the lock is consumed and ignored.
			if (motionEvent.getAction() != 1) {
				return true;
			}
			View unlockButton = this.activity.btnUnlock;
			if (unlockButton == null) {
				Intrinsics.throwUninitializedPropertyAccessException("btnUnlock");
				throw null;
			}
			unlockButton.setVisibility(0);
			Handler handler = this.activity.uiHandler;
			// Removing pending callbacks with the same token restarts the 2600 ms hide timer
			// instead of stacking several timers.
			handler.removeCallbacksAndMessages("unlock_hide");
			androidx.core.os.HandlerCompat.postDelayed(handler, new NativePlayerHideTask(this.activity, 0), "unlock_hide", 2600L);
			return true;
		}
		// The detector sees every unlocked event, including ones this method then consumes.
		this.gestureDetector.onTouchEvent(motionEvent);
		int actionMasked = motionEvent.getActionMasked();
		AudioManager audioManager = this.audioManager;
		NativePlayerActivity nativePlayerActivity = this.activity;
		// Masked actions: 0 is down, 1 up, 2 move and 3 cancel; any other action is not consumed.
		if (actionMasked != 0) {
			if (actionMasked != 1) {
				if (actionMasked != 2) {
					if (actionMasked != 3) {
						return false;
					}
				} else {
					// Vertical swipe: left half changes brightness, right half changes volume.
					float deltaY = nativePlayerActivity.gestureStartY - motionEvent.getY();
					float deltaX = Math.abs(motionEvent.getX() - nativePlayerActivity.gestureStartX);
					// Example: a drag 40 px up and 20 px across starts swipe mode, since 40 > 32
					// and 40 > 20 × 1.4 = 28. Once on, swipe mode stays on until up or cancel.
					if (!nativePlayerActivity.gestureSeekActive && Math.abs(deltaY) > 32.0f && Math.abs(deltaY) > deltaX * 1.4f) {
						nativePlayerActivity.gestureSeekActive = true;
					}
					if (nativePlayerActivity.gestureSeekActive) {
						int height = view.getHeight();
						// deltaY is positive for upward drags. It is scaled by 65% of the view
						// height, with the height floored at 1 so the division is never by zero.
						// On a 1000 px view, 325 px of upward drag adds 0.5.
						float fraction = deltaY / ((height < 1 ? 1 : height) * 0.65f);
						if (nativePlayerActivity.gestureStartX < view.getWidth() / 2.0f) {
							float brightness = nativePlayerActivity.gestureBrightness + fraction;
							// Brightness is clamped to 0.02–1.0, so a swipe never sets the window
							// to zero brightness.
							if (brightness < 0.02f) {
								brightness = 0.02f;
							} else if (brightness > 1.0f) {
								brightness = 1.0f;
							}
							Window window = nativePlayerActivity.getWindow();
							WindowManager.LayoutParams attributes = nativePlayerActivity.getWindow().getAttributes();
							attributes.screenBrightness = brightness;
							window.setAttributes(attributes);
							nativePlayerActivity.showHud("Brilho " + ((int) (100 * brightness)) + "%");
							return true;
						} else if (audioManager != null) {
							// Example: with maxVolume 15, a start volume of 5 and a fraction of
							// 0.4, the volume becomes 5 + 6 = 11, clamped to 0–15. Stream 3 is
							// STREAM_MUSIC, and flags 0 show no system volume UI.
							int volume = RangesKt.coerceIn(nativePlayerActivity.gestureVolumeStart + ((int) (fraction * nativePlayerActivity.maxVolume)), 0, nativePlayerActivity.maxVolume);
							audioManager.setStreamVolume(3, volume, 0);
							nativePlayerActivity.showHud("Volume " + ((int) ((float) volume / nativePlayerActivity.maxVolume * 100.0f)) + "%");
						}
						return true;
					}
					return false;
				}
			}
			// Up and cancel are consumed only if a swipe was in progress, and they clear the flag.
			if (!nativePlayerActivity.gestureSeekActive) {
				return false;
			}
			nativePlayerActivity.gestureSeekActive = false;
			return true;
		}
		nativePlayerActivity.gestureStartX = motionEvent.getX();
		nativePlayerActivity.gestureStartY = motionEvent.getY();
		nativePlayerActivity.gestureSeekActive = false;
		// screenBrightness is negative when the window follows the system setting, and any value
		// outside 0–1 makes the swipe start from 0.5.
		float currentBrightness = nativePlayerActivity.getWindow().getAttributes().screenBrightness;
        float startBrightness = 0.5f;
        if (0.0f <= currentBrightness && currentBrightness <= 1.0f) {
            startBrightness = currentBrightness;
        }
        nativePlayerActivity.gestureBrightness = startBrightness;
		// Without an AudioManager the start volume defaults to 5.
		nativePlayerActivity.gestureVolumeStart = audioManager != null ? audioManager.getStreamVolume(3) : 5;
		// Returning false lets the view's own handling also receive the down event.
		return false;
	}
}
