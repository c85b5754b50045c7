package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Smallest thread context helpers for DispatchedTask and ForwardingCollector. No context element
 * is installed, so every call reports NO_THREAD_ELEMENTS.
 */
val NO_THREAD_ELEMENTS = Any()

fun threadContextElements(context: CoroutineContext): Any? = NO_THREAD_ELEMENTS

fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? = NO_THREAD_ELEMENTS

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
}

fun Continuation<*>.updateUndispatchedCompletion(context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? = null

suspend fun withContextUndispatched(
    context: CoroutineContext, value: Any?, countOrElement: Any?, block: suspend (Any?) -> Unit
) = block(value)

/** Completion of an undispatched coroutine that restores the thread context itself. */
class UndispatchedCompletion {
    fun clearThreadContext(): Boolean = true
}
