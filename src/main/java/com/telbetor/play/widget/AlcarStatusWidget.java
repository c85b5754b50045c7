package com.telbetor.play.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;

import app.core.CollectionUtils;
import app.core.LazyFactory;
import app.core.SyncConstraints;
import app.core.SyncWorkRequest;
import app.core.WidgetData;
import app.core.WidgetDataStore;
import app.core.WidgetScheduler;
import app.core.WorkManagerHelper;
import app.core.WorkRequestBuilder;
import kotlin.jvm.internal.Intrinsics;

/**
 * Widget de status: desenha os dados salvos do widget e mantém a sincronização
 * em segundo plano agendada.
 */
public final class AlcarStatusWidget extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        WidgetData data = WidgetDataStore.loadWidgetData(context);
        if (data != null) {
            LazyFactory.render(context, appWidgetManager, appWidgetIds, data);
        } else {
            // Sem dados, o próprio renderer monta o estado vazio.
            LazyFactory.render(context, appWidgetManager, appWidgetIds, null);
        }
        WidgetScheduler.scheduleSync(context);
        WidgetScheduler.scheduleCleanup(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Called first so the standard update, delete and enable callbacks keep working for this
        // provider.
        super.onReceive(context, intent);
        // Atualização manual: agenda uma sincronização única e imediata com o WidgetSyncWorker.
        if (Intrinsics.areEqual(intent.getAction(), "com.telbetor.play.ACTION_WIDGET_REFRESH")) {
            SyncConstraints constraints = new SyncConstraints(2, false, false, false, false, -1L, -1L,
                CollectionUtils.toSet(new LinkedHashSet<String>()));
            SyncWorkRequest immediateSync = (SyncWorkRequest) ((WorkRequestBuilder) new WorkRequestBuilder(WidgetSyncWorker.class)
                .setConstraints(constraints)).build();
            // The application context is used because the receiver's context is only valid during
            // this call. The work name is shared with AlcarOnlineWidget.
            WorkManagerHelper.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "alcar_widget_immediate_sync", 1, immediateSync);
        }
    }
}
