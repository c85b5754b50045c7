package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's plain settings: device token, biometric lock and the last unread count notified. */
public final class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("alcar_settings", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    // The token DeviceTokenRegistrar stored, or null when the device is not registered.
    public String getDeviceToken() {
        return preferences.getString("device_token", null);
    }
}
