package app.core

import kotlin.coroutines.CoroutineContext

/**
 * Smallest base of CallbackFlowBuilder: a flow that collects into a send scope.
 */
abstract class ChannelBackedFlow(context: CoroutineContext, capacity: Int, overflowMode: Int) {
    abstract suspend fun collect(collector: SendScope)
}

/** Scope that a callback flow sends through. */
interface SendScope

/** Send scope backed by a channel. */
interface ChannelProducer : SendScope {
    val channel: ProducerChannel
}

/** The channel of a ChannelProducer. */
interface ProducerChannel {
    fun isClosedForSend(): Boolean
}
