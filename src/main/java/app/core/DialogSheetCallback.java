/*
 * Attached to a dialog's BottomSheetBehavior. Only the hidden state acts; other states, such as
 * collapsed or expanded, leave the dialog open.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Dismisses a bottom sheet dialog once its sheet is swiped hidden. */
public final class DialogSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    public final Dialog dialog;

    public DialogSheetCallback(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dialog.dismiss();
        }
    }

    /**
     * Slide progress is ignored; only the final state matters.
     */
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }
}
