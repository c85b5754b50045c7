package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation

/**
 * Smallest dispatched continuation: the wrapped continuation, its thread context count and the
 * reusable slot, swapped through reusableContinuationUpdater.
 */
class DispatchedContinuation<in T>(@JvmField val continuation: Continuation<T>) {
    @JvmField
    val countOrElement: Any? = null

    @Volatile
    @JvmField
    var _reusableCancellableContinuation: Any? = null

    companion object {
        @JvmField
        val reusableContinuationUpdater = AtomicReferenceFieldUpdater.newUpdater(
            DispatchedContinuation::class.java, Any::class.java, "_reusableCancellableContinuation"
        )
    }
}

/** Marks a reusable continuation as claimed by a holder. */
val REUSABLE_CLAIMED = Any()
