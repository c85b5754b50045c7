package app.core;

import android.app.Activity;
import android.view.View;

/** Click actions of the offline list, picked by action: 3 closes the screen ("← Voltar"). */
public final class ClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int action;

    public ClickListener(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 3:
                activity.finish();
                break;
            default:
                break;
        }
    }
}
