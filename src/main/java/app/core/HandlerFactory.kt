/*
 * Builds Handlers for a Looper and prefers asynchronous ones. On API 28 and up it uses the
 * createAsync factory, and on older versions it uses the hidden three-argument constructor with
 * the async flag set.
 */
package app.core

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * runCatching leaves this field null if building the main-looper dispatcher fails, instead of
     * failing the object's initialisation.
     */
    private val mainDispatcher = runCatching { LooperDispatcher(createHandler(Looper.getMainLooper()), false) }
        .getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper): Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        createAsyncHandler(looper)
    } else {
        createPostApi16Handler(looper)
    }

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
    private fun createAsyncHandler(looper: Looper): Handler {
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    }

    private fun createPostApi16Handler(looper: Looper): Handler {
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE
            )
        } catch (_: NoSuchMethodException) {
            // If that constructor is absent, a plain synchronous Handler is the fallback.
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
}
