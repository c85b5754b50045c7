/*
 * Suspends while a single preference change is saved on the IO dispatcher, reading the user agent
 * from the request before switching threads.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationPrefsUpdater(
    private val context: Context,
    private val request: Actions,
    private val prefKey: String,
    private val prefValue: Boolean
) {
    suspend fun update() {
        val agent = request.userAgent
        withContext(Dispatchers.IO) {
            NotificationPrefsSaver(context, prefKey, prefValue, agent).save()
        }
    }
}
