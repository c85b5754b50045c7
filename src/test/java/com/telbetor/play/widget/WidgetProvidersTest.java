/*
 * Robolectric tests that add each widget the way a launcher does and then inspect what was drawn
 * and which work was queued. ShadowAppWidgetManager.createWidget runs the provider's onUpdate, and
 * getViewFor inflates the RemoteViews that the provider pushed. Both providers share two unique
 * work names: the periodic "alcar_widget_sync" and the one-time "alcar_widget_immediate_sync".
 * Because both providers use these names, one widget's work is visible to the other, and the tests
 * rely on that. setUp must run first, so that the providers find an initialized WorkManager.
 */
package com.telbetor.play.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telbetor.play.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widgets as the launcher drives them (onUpdate, their refresh control). */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initializes the test WorkManager before any getInstance call, including the calls the
        // providers make inside onUpdate, so those calls all reach this synchronous test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Blocks on the future and returns every WorkInfo recorded under the name, finished ones
     * included, so a size of 1 means exactly one record is left.
     */
    private List<WorkInfo> unique(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void onUpdateWithNothingSavedDrawsEmptyStateAndSchedulesSyncAndCleanup() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        // Builds a finished record: the one-day delay keeps it from running before the cancel, and
        // the cancelled state then lasts until work is pruned.
        OneTimeWorkRequest finished = new OneTimeWorkRequest.Builder(WidgetSyncWorker.class)
                .setInitialDelay(1, TimeUnit.DAYS).build();
        work.enqueue(finished).getResult().get();
        work.cancelWorkById(finished.getId()).getResult().get();

        // No data is saved yet, so onUpdate draws the fallback name and the log-in prompt instead
        // of a user and an unread count.
        View status = widgets.getViewFor(widgets.createWidget(AlcarStatusWidget.class, R.layout.widget_status));
        assertEquals("Orbit Hub", ((TextView) status.findViewById(R.id.wStatusName)).getText().toString());
        assertEquals("Entre no app para ver seus alertas",
                ((TextView) status.findViewById(R.id.wStatusUnread)).getText().toString());
        assertPeriodicSyncEnqueued();
        assertNull(work.getWorkInfoById(finished.getId()).get()); // the cleanup pruned the finished run
        work.cancelUniqueWork("alcar_widget_sync").getResult().get(); // so the online widget must enqueue it anew

        View online = widgets.getViewFor(widgets.createWidget(AlcarOnlineWidget.class, R.layout.widget_online));
        assertEquals("Entre no app para ver quem está online",
                ((TextView) online.findViewById(R.id.wOnlineTitle)).getText().toString());
        // Every member slot must be hidden in the empty state, not just left blank.
        for (int slot : AlcarOnlineWidget.memberIds) {
            assertEquals(View.GONE, online.findViewById(slot).getVisibility());
        }
        assertPeriodicSyncEnqueued();
    }

    /**
     * A non-null PeriodicityInfo tells the periodic sync apart from the one-time immediate sync
     * that refresh checks, and both require a connected network.
     */
    private void assertPeriodicSyncEnqueued() throws Exception {
        List<WorkInfo> sync = unique("alcar_widget_sync");
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());
        assertNotNull(sync.get(0).getPeriodicityInfo());
        assertEquals(NetworkType.CONNECTED, sync.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void refreshOfEitherWidgetEnqueuesTheOneImmediateSync() throws Exception {
        // Each call asserts that the name holds exactly one work. Different ids under that single
        // entry show that the second refresh did not keep the first request.
        UUID fromStatus = refresh(AlcarStatusWidget.class, R.layout.widget_status);
        UUID fromOnline = refresh(AlcarOnlineWidget.class, R.layout.widget_online);
        assertNotEquals(fromStatus, fromOnline); // replaced under the shared name
    }

    /**
     * Taps the drawn refresh control and hands the broadcast to the provider it names, as a device
     * does (Robolectric would also give it to the other provider, whose filter has the same action).
     */
    private UUID refresh(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = widgets.createWidget(provider, layout);
        shadowOf(app).clearRegisteredReceivers();
        widgets.getViewFor(id).findViewById(R.id.wRefresh).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the most recent broadcast, the one the click has just sent.
        Intent intent = sent.get(sent.size() - 1);
        // The refresh intent is explicit and names its own provider class, which is what lets a
        // device route it to one provider only.
        assertEquals(provider.getName(), intent.getComponent().getClassName());
        widgets.getAppWidgetProviderFor(id).onReceive(app, intent);

        List<WorkInfo> sync = unique("alcar_widget_immediate_sync");
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());
        // A null PeriodicityInfo marks a one-time request.
        assertNull(sync.get(0).getPeriodicityInfo());
        assertEquals(NetworkType.CONNECTED, sync.get(0).getConstraints().getRequiredNetworkType());
        return sync.get(0).getId();
    }
}
