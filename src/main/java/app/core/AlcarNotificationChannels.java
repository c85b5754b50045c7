/*
 * Registers two high-importance channels on Android 8.0 and later, where a notification needs a
 * channel; on earlier versions ensure returns without doing anything.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The channels of the site's alerts (purchases) and of the unread summary (messages). */
public final class AlcarNotificationChannels {
    private AlcarNotificationChannels() {
    }

    public static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so ensure can run
        // at each start.
        manager.createNotificationChannel(new NotificationChannel("alcar_purchases", "Compras e alertas", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("alcar_messages", "Mensagens", NotificationManager.IMPORTANCE_HIGH));
    }
}
