/*
 * Runs a resumed coroutine continuation as a scheduler task. run() takes the stored state, splits
 * it into a success value or an exception, and resumes the underlying continuation with that
 * result. In a cancellable mode with an inactive job, it instead fails the continuation with the
 * job's cancellation cause. Around the resume it installs the continuation's thread-context
 * elements and restores them afterwards. Errors from this machinery and from
 * taskContext.afterTask() are combined and reported through handleFatalException. Subclasses
 * supply takeState, cancelCompletedResult and delegate, and run() needs delegate to be a
 * DispatchedContinuation.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : SchedulerTask() {
    internal abstract fun takeState(): Any?
    public abstract fun cancelCompletedResult(takenState: Any?, cause: CancellationException)
    /**
     * By default the state is returned as the value itself; subclasses can override this to unwrap
     * it.
     */
    public open fun <T> getSuccessfulResult(state: Any?): T = state as T
    /**
     * Only a CompletedExceptionally state yields an exception; any other state, null included, is
     * treated as success.
     */
    public open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    internal abstract val delegate: Continuation<T>

    /**
     * When both throwables are present, the finally one is attached as suppressed to the primary
     * one; cause is non-null because at least one input is.
     */
    internal fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!)
        handleCoroutineException(this.delegate.context, reason)
    }

    public override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val continuationContext = continuation.context
            // NO_THREAD_ELEMENTS means nothing was installed, so no undispatched completion needs
            // tracking.
            val oldValue = updateThreadContext(continuationContext, delegate.countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(continuationContext, oldValue)
            } else {
                null
            }
            try {
                val context = continuation.context
                val state = takeState()
                val exception = getExceptionalResult(state)
                /*
                 * If the continuation was resumed with an exception, that exception
                 * is delivered instead of checking for cancellation.
                 * Modes 1 and 2 are the cancellable resume modes.
                 */
                val job = if (exception == null && (resumeMode == 1 || resumeMode == 2)) context[Job] else null
                // The job check runs only for a successful result in mode 1 or 2. For example, in
                // mode 1 with a cancelled job and state 5, cancelCompletedResult receives 5 and
                // the continuation gets the cancellation exception.
                if (job !== null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelCompletedResult(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(exception))
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                // Restoration is skipped only when an undispatched completion exists and its
                // clearThreadContext() returns false.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(continuationContext, oldValue)
                }
            }
        } catch (e: Throwable) {
            // The error is kept rather than rethrown, so afterTask() still runs in the finally
            // block.
            fatalException = e
        } finally {
            // runCatching stops an afterTask() failure from replacing the primary error; both go
            // to handleFatalException.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }
}
