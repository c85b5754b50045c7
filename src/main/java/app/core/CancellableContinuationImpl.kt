package app.core

/**
 * Smallest cancellable continuation for CancelContinuationHandler: getContinuationCancellationCause
 * gives the cancel cause, isReusable() tells if the delegate is reused, cancel(cause) cancels and
 * detachChild() detaches.
 */
abstract class CancellableContinuationImpl<T> {
    abstract val delegate: Any?

    abstract fun getContinuationCancellationCause(job: JobSupport): Throwable

    abstract fun isReusable(): Boolean

    abstract fun cancel(cause: Throwable?): Boolean

    abstract fun detachChild()
}
