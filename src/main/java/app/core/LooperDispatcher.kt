package app.core

import android.os.Handler

/**
 * Dispatcher bound to a Handler; immediate tells whether it runs work in place.
 */
class LooperDispatcher(@JvmField val handler: Handler, @JvmField val immediate: Boolean)
