package app.core;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.telbetor.play.widget.WidgetSyncWorker;

import java.util.concurrent.TimeUnit;

/** Keeps the widgets' background sync scheduled. */
public final class WidgetScheduler {
    private WidgetScheduler() {
    }

    // One periodic sync for both widgets; an existing schedule is kept.
    public static void scheduleSync(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WidgetSyncWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(constraints).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork("alcar_widget_sync", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    // Drops the records of finished sync runs.
    public static void scheduleCleanup(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).pruneWork();
    }
}
