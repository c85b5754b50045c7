/*
 * Renders the status widget from WidgetDataStore data, showing a name with an unread alert count,
 * or a sign-in prompt when there is no data, and binds its root view through WidgetViews. Each
 * update also calls the scheduler for sync and cleanup. The refresh action queues an immediate
 * WidgetSyncWorker run that needs a network connection.
 */
package com.telbetor.play.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.LinkedHashSet;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core.WidgetData;
import app.core.WidgetDataStore;
import app.core.WidgetScheduler;
import app.core.WidgetViews;
import com.telbetor.play.R;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Widget de status: desenha os dados salvos do widget e mantém a sincronização
 * em segundo plano agendada.
 */
public final class AlcarStatusWidget extends AppWidgetProvider {

    /** Draws the user's name and unread count, or the empty state when there is no data. */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, WidgetData data) {
        // One RemoteViews is built and applied to every id in appWidgetIds, so all instances show
        // the same content.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_status);
        if (data != null) {
            // A null user name falls back to the same "Orbit Hub" label used in the empty state.
            views.setTextViewText(R.id.wStatusName, data.getUserName() != null ? data.getUserName() : "Orbit Hub");
            // Only a count of exactly 1 takes the singular; 0 shows "0 alertas não lidos".
            views.setTextViewText(R.id.wStatusUnread, data.getUnreadCount() == 1 ? "1 alerta não lido" : data.getUnreadCount() + " alertas não lidos");
        } else {
            views.setTextViewText(R.id.wStatusName, "Orbit Hub");
            views.setTextViewText(R.id.wStatusUnread, "Entre no app para ver seus alertas");
        }
        // Actions are bound before the push below, so they are part of the views applied to the
        // widgets.
        WidgetViews.bindWidgetActions(context, views, R.id.wStatusRoot, AlcarStatusWidget.class);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // Loading can return null, which updateWidget draws as the sign-in prompt.
        WidgetData data = WidgetDataStore.loadWidgetData(context);
        if (data != null) {
            updateWidget(context, appWidgetManager, appWidgetIds, data);
        } else {
            // Sem dados, o próprio renderer monta o estado vazio.
            updateWidget(context, appWidgetManager, appWidgetIds, null);
        }
        // The scheduler calls run on every update, whether or not data was found.
        WidgetScheduler.scheduleSync(context);
        WidgetScheduler.scheduleCleanup(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Calling super first keeps the standard widget broadcasts dispatched to onUpdate.
        super.onReceive(context, intent);
        // Atualização manual: agenda uma sincronização única e imediata com o WidgetSyncWorker.
        if (Intrinsics.areEqual(intent.getAction(), "com.telbetor.play.ACTION_WIDGET_REFRESH")) {
            // Only a connected network is required; the remaining flags, the -1 values and the
            // empty trigger set add no further condition.
            Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                CollectionsKt.toSet(new LinkedHashSet<Constraints.ContentUriTrigger>()));
            OneTimeWorkRequest immediateSync = new OneTimeWorkRequest.Builder(WidgetSyncWorker.class)
                .setConstraints(constraints).build();
            // REPLACE swaps out any pending run under this name, which AlcarOnlineWidget also
            // uses, so repeated taps on either widget leave at most one queued immediate sync.
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "alcar_widget_immediate_sync", ExistingWorkPolicy.REPLACE, immediateSync);
        }
    }
}
