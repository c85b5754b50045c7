package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector with two modes: mode 0 passes a value downstream only when it differs from the
 * previous one, mode 1 emits every value downstream within a fixed context without dispatching.
 */
class ForwardingCollector : FlowCollector<Any?> {
    private val mode: Int
    private val source: Any?
    private val state: Any?
    private val target: Any?

    constructor(flow: DistinctFlow, previous: ValueHolder, downstream: FlowCollector<Any?>) {
        mode = 0
        source = flow
        state = previous
        target = downstream
    }

    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) {
        mode = 1
        source = context
        // Thread context elements are captured once, at construction, and reused for every emit.
        state = threadContextElements(context)
        val emitter: suspend (Any?) -> Unit = { downstream.emit(it) }
        target = emitter
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val previousState = state as ValueHolder
                val last = previousState.value
                // The NULL sentinel marks that nothing has been emitted yet, so the first value
                // always passes. Later values pass only when not equal to the last one.
                if (last === NULL || last != value) {
                    previousState.value = value
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
            else -> withContextUndispatched(
                source as CoroutineContext, value, state, target as suspend (Any?) -> Unit
            )
        }
    }
}
