/*
 * Cancels a suspended continuation when its job is cancelled. Reusable continuations get extra
 * handling because their dispatched delegate may currently be claimed by another suspension.
 */
package app.core

internal class CancelContinuationHandler(@JvmField val continuation: CancellableContinuationImpl<*>) : JobCancellingNode()  {

    override fun invoke(cause: Throwable?) {
        onCancelled(cause)
    }

    override fun onCancelled(cause: Throwable?) {
        // The cause is read once from the job, so every path below hands on the same throwable.
        val cancelled = continuation.getContinuationCancellationCause(job)

        if (continuation.isReusable()) {
            val dispatched = continuation.delegate as DispatchedContinuation<*>
            // A claimed reusable continuation takes the cancellation later; otherwise release it and cancel now
            while (true) {
                val updater = DispatchedContinuation.reusableContinuationUpdater
                val state = updater.get(dispatched)
                if (state == REUSABLE_CLAIMED) {
                    // A claimed slot gets the cause stored in it, leaving the cancellation to the
                    // claimer; if the CAS fails the state has moved, so the loop reads it again.
                    if (updater.compareAndSet(dispatched, REUSABLE_CLAIMED, cancelled)) return
                    continue
                }
                // A Throwable already stored means a cause was recorded earlier, so nothing more
                // is done.
                if (state is Throwable) return
                if (updater.compareAndSet(dispatched, state, null)) break
            }
        }
        continuation.cancel(cancelled)
        // Reusable continuations stay attached to their parent.
        if (!continuation.isReusable()) continuation.detachChild()
    }
}
