package app.core

/**
 * Base of DispatchedTask: a Runnable with the task context that is told when it finishes.
 */
abstract class SchedulerTask : Runnable {
    lateinit var taskContext: TaskContext
}

/** Context of a scheduled task. */
interface TaskContext {
    fun afterTask()
}

/** A result that failed with cause. */
class CompletedExceptionally(@JvmField val cause: Throwable)

/** A failure inside the coroutine machinery itself. */
class CoroutinesInternalError(message: String, cause: Throwable) : Error(message, cause)
