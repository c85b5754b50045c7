package app.core;

import android.app.Application;

/** First start-up step: the notification channels the app posts to. */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application app) {
        AlcarNotificationChannels.ensure(app);
    }
}
