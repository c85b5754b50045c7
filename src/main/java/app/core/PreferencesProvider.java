/*
 * Opens the private "alcar_app" preferences file each time invoke() runs, so the lookup waits
 * until a caller first needs it.
 */
package app.core;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/** Supplies the application's SharedPreferences lazily; 0 is the only selector used. */
public final class PreferencesProvider implements Function0<Object> {
    public final Context context;
    public final int selector;

    public PreferencesProvider(Context context, int selector) {
        this.context = context;
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        // This is a separate file from the "alcar_settings" one PreferenceStore opens.
        return context.getSharedPreferences("alcar_app", Context.MODE_PRIVATE);
    }
}
