/*
 * Enables or disables an app component through PackageManager, writing a new setting only when the
 * requested state differs from whether the component is currently marked explicitly enabled.
 * Writes use DONT_KILL_APP, and every outcome, including a caught failure, is reported through the
 * shared Logging instance under LOG_TAG.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class ComponentStateHelper {
    public static final String LOG_TAG = Logging.tag("PackageManagerHelper");

    public static void setComponentEnabled(Context context, Class<?> componentClass, boolean enabled) {
        try {
            String className = componentClass.getName();
            ComponentName component = new ComponentName(context, className);
            PackageManager packageManager = context.getPackageManager();
            // Only COMPONENT_ENABLED_STATE_ENABLED counts as enabled here, so a component in the
            // default state is treated as disabled: requesting false for it is skipped, while
            // requesting true writes an explicit enabled setting.
            int setting = packageManager.getComponentEnabledSetting(component);
            boolean isEnabledInPackageManager =
                    setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if (enabled != isEnabledInPackageManager) {
                packageManager.setComponentEnabledSetting(
                        new ComponentName(context, componentClass.getName()),
                        enabled
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Logging.get()
                        .debug(
                                LOG_TAG,
                                componentClass.getName()
                                        + " "
                                        + (enabled ? "enabled" : "disabled"));
            } else {
                Logging.get()
                        .debug(
                                LOG_TAG,
                                "Skipping component enablement for "
                                        + componentClass.getName());
            }
        } catch (Exception e) {
            Logging logger = Logging.get();
            String message =
                    componentClass.getName()
                            + "could not be "
                            + (enabled ? "enabled" : "disabled");
            if (logger.minimumLevel <= Log.DEBUG) {
                Log.d(LOG_TAG, message, e);
            }
        }
    }
}
