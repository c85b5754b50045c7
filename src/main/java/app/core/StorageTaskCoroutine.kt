package app.core

import com.telbetor.play.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
Saves the web portal username and password off the main thread.
@param webUsername web portal username
@param webPassword web portal password
 */
suspend fun MainActivity.saveLoginInformation(webUsername: String, webPassword: String?) {
    val context = applicationContext
    // The password is unwrapped on the calling thread, so a null throws before any IO work starts.
    val password = webPassword!!
    withContext(Dispatchers.IO) {
        SaveTask(context, webUsername, password).save()
    }

}
