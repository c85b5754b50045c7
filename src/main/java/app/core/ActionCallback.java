package app.core;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.telbetor.play.MainActivity;
import com.telbetor.play.widget.AlcarOnlineWidget;
import com.telbetor.play.widget.AlcarStatusWidget;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Settings sheet actions, picked by action: 4 the push row, 5 and 6 pin the status and the online
 * widget, 7 clears the WebView's cache.
 */
public final class ActionCallback implements Function0<Unit> {
    public final MainActivity activity;
    public final int action;

    public ActionCallback(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public Unit invoke() {
        switch (action) {
            case 4:
                // Without the notification permission the system is asked first; its answer
                // accepts push consent through the launcher.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    activity.notificationLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
                } else {
                    activity.getAlcarApp().acceptPushConsent();
                }
                break;
            case 5:
                pinWidget(AlcarStatusWidget.class);
                break;
            case 6:
                pinWidget(AlcarOnlineWidget.class);
                break;
            default:
                activity.webView.clearCache(true);
                break;
        }
        return Unit.INSTANCE;
    }

    private void pinWidget(Class<?> provider) {
        AppWidgetManager manager = activity.getSystemService(AppWidgetManager.class);
        if (Build.VERSION.SDK_INT >= 26 && manager != null && manager.isRequestPinAppWidgetSupported()) {
            manager.requestPinAppWidget(new ComponentName(activity, provider), null, null);
        }
    }
}
