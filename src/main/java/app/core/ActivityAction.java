/*
 * One instance can serve as either a one-argument callback or a click listener; a click passes a
 * null value into invoke, so clicks only suit actions that ignore the value.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.telbetor.play.MainActivity;
import com.telbetor.play.vault.OfflineDownloadsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * MainActivity actions, picked by action: 0 stores the biometric-lock value the settings sheet
 * reads back; 5 opens the offline downloads screen.
 */
public final class ActivityAction implements Function1<Object, Unit>, View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ActivityAction(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public Unit invoke(Object value) {
        switch (action) {
            case 0:
                // Needs a non-null Boolean, because the cast result is unboxed for putBoolean;
                // apply writes the preference in the background.
                new PreferenceStore(activity).getPreferences().edit().putBoolean("biometric_lock", (Boolean) value).apply();
                break;
            default:
                // Any action other than 0 lands here, not only 5.
                activity.startActivity(new Intent(activity, OfflineDownloadsActivity.class));
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onClick(View view) {
        invoke(null);
    }
}
