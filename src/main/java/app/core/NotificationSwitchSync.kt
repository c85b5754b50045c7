/*
 * Loads notification preferences on the IO dispatcher and copies them onto the matching switches
 * of a bottom-sheet dialog that is still open. Implementing the suspend function type lets it be
 * launched directly as a coroutine block.
 */
package app.core

import android.content.Context
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationSwitchSync(
    private val context: Context,
    private val request: Actions,
    private val dialog: BottomSheetDialog,
    private val loading: StateFlag,
    private val switchMap: Map<String, MaterialSwitch>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = sync()

    @androidx.annotation.MainThread
    suspend fun sync() {
        val agent = request.userAgent
        val prefs = withContext(Dispatchers.IO) {
            NotificationPrefsLoader(context, agent).load()
        }
        if (dialog.isShowing && prefs != null) {
            // loading stays true while isChecked is set, which brackets these programmatic
            // changes. Switches whose key is absent from prefs keep their state.
            loading.value = true
            for ((key, switchWidget) in switchMap) {
                if (prefs.has(key)) switchWidget.isChecked = prefs.optBoolean(key, true)
            }
            loading.value = false
        } else {
            // If the dialog has closed or the load returned null, the switches are left alone but
            // loading is still cleared.
            loading.value = false
        }
    }
}
