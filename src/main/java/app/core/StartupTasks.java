/*
 * Asks AppWidgetManager for the placed instances of both widget providers and calls scheduleSync
 * once if either has any.
 */
package app.core;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.telbetor.play.widget.AlcarOnlineWidget;
import com.telbetor.play.widget.AlcarStatusWidget;

/** Last start-up step: keeps the widget sync scheduled while any widget is placed. */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run(Application app) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The || short-circuits, so the online widget is queried only when no status widget
        // exists; with neither, this schedules nothing.
        if (manager != null && (manager.getAppWidgetIds(new ComponentName(app, AlcarStatusWidget.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(app, AlcarOnlineWidget.class)).length > 0)) {
            WidgetScheduler.scheduleSync(app);
        }
    }
}
