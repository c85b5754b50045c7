/*
 * Base for activity-result contracts: subclasses build the launch Intent and parse the result code
 * and Intent.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public abstract class ResultContract {
    public abstract Intent createIntent(Context context, Object obj);

    /**
     * Returning null means no shortcut result is available, so the activity is launched, unless a
     * subclass overrides this.
     */
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object obj) {
        return null;
    }

    public abstract Object parseResult(int i, Intent intent);
}
