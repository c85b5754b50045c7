package app.core

/**
 * Smallest cancellable continuation for CancelContinuationHandler: h is the delegate, p(job)
 * gives the cancel cause, v() tells if it is reusable, h(cause) cancels and m() detaches.
 */
abstract class CancellableContinuationImpl<T> {
    abstract val h: Any?

    abstract fun p(job: JobSupport): Throwable

    abstract fun v(): Boolean

    abstract fun h(cause: Throwable?): Boolean

    abstract fun m()
}
