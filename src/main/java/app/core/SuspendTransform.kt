package app.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies [transform] to [it] and emits the result to this collector.
 */
suspend inline fun <T, R> FlowCollector<R>.transform(
    it: T,
    crossinline transform: suspend (T) -> R
) {
    // The transform finishes before emit, so an exception from it emits nothing.
    val value = transform(it)
    emit(value)
}
