package app.core

import android.content.Context
import android.widget.CompoundButton
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Sends a notification switch the user changed to the site, but not while the sync sets it. */
class PreferenceSwitchListener(
    private val flag: StateFlag,
    private val context: Context,
    private val owner: LifecycleOwner,
    private val actions: Actions,
    private val key: String
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (flag.value) return
        owner.lifecycleScope.launch { NotificationPrefsUpdater(context, actions, key, isChecked).update() }
    }
}
