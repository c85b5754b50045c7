/*
 * Fetches an update result on the IO dispatcher, then stores it on the activity, publishes its
 * state and applies it; a null result changes nothing.
 */
package app.core

import com.telbetor.play.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppConfigLoader(
    private val activity: MainActivity
) {
    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            UpdateService.fetch()
        } ?: return
        activity.pendingUpdate = result
        activity.appState.value = result.state
        activity.applyUpdateState(result)
    }
}
