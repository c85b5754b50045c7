package app.core;

import android.view.View;

/**
 * Redraws a view when run; kind 0 is the only kind.
 */
public final class ViewRefreshRunnable implements Runnable {
    public final View view;
    public final int kind;

    public ViewRefreshRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        view.invalidate();
    }
}
