package app.core;

import android.app.Dialog;
import android.view.View;

/**
 * Settings sheet rows, picked by action: 0 the push row, 1 and 2 the pin buttons, 3 clear cache.
 * The sheet closes after the action.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final Actions actions;
    public final int action;

    public SettingsClickListener(Dialog dialog, Actions actions, int action) {
        this.dialog = dialog;
        this.actions = actions;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                actions.onTogglePush.invoke();
                break;
            case 1:
                actions.onPinStatusWidget.invoke();
                break;
            case 2:
                actions.onPinOnlineWidget.invoke();
                break;
            default:
                actions.onClearCache.invoke();
                break;
        }
        dialog.dismiss();
    }
}
