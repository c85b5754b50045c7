/*
 * Draws the online widget from stored widget data through WidgetViews.updateOnlineWidgets and
 * calls the scheduler for sync and cleanup on each update. It answers the refresh broadcast by
 * queueing one WidgetSyncWorker run that needs network.
 */
package com.telbetor.play.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.telbetor.play.R;

import java.util.LinkedHashSet;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Collections;

import app.core.WidgetData;
import app.core.WidgetDataStore;
import app.core.WidgetScheduler;
import app.core.WidgetViews;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Widget "Online": mesmos dados e atualização do AlcarStatusWidget, com bloco
 * de até cinco membros (contêiner, foto e nome de cada um).
 */
public final class AlcarOnlineWidget extends AppWidgetProvider {

    /**
     * The three arrays are parallel: index i gives the container, name and image ids of the same
     * member slot, so they must keep the same length and order.
     */
    public static final int[] memberIds = {
        R.id.wMem1, R.id.wMem2, R.id.wMem3, R.id.wMem4, R.id.wMem5
    };
    public static final int[] memberNameIds = {
        R.id.wMem1Name, R.id.wMem2Name, R.id.wMem3Name, R.id.wMem4Name, R.id.wMem5Name
    };
    public static final int[] memberImageIds = {
        R.id.wMem1Img, R.id.wMem2Img, R.id.wMem3Img, R.id.wMem4Img, R.id.wMem5Img
    };

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        WidgetData data = WidgetDataStore.loadWidgetData(context);
        WidgetViews.updateOnlineWidgets(context, appWidgetManager, appWidgetIds, data, Collections.emptyMap());
        // Both scheduler calls run on every update, after the widget has been drawn.
        WidgetScheduler.scheduleSync(context);
        WidgetScheduler.scheduleCleanup(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Calling super first lets the standard widget broadcasts still reach onUpdate; the
        // refresh check below only adds to that.
        super.onReceive(context, intent);
        if (Intrinsics.areEqual(intent.getAction(), "com.telbetor.play.ACTION_WIDGET_REFRESH")) {
            // Only a connected network is required; the false flags, the -1 values and the empty
            // content-URI trigger set add no other condition. REPLACE swaps out any pending run
            // under this name, and AlcarStatusWidget uses the same name, so a refresh from either
            // widget replaces the other's queued run.
            Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                CollectionsKt.toSet(new LinkedHashSet<Constraints.ContentUriTrigger>()));
            // Atualização manual: agenda uma sincronização única e imediata com nome próprio.
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "alcar_widget_immediate_sync", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetSyncWorker.class).setConstraints(constraints).build());
        }
    }
}
