/*
 * A channel-backed flow that runs a producer block against the collector and then requires the
 * collector's channel to be closed for sending.
 */
package app.core

import kotlin.coroutines.CoroutineContext

class CallbackFlowBuilder(
    val block: suspend (SendScope) -> Unit,
    context: CoroutineContext,
    capacity: Int,
    overflowMode: Int
) : ChannelBackedFlow(context, capacity, overflowMode) {

    override suspend fun collect(collector: SendScope) {
        block(collector)
        // If block returns while the channel is still open, check throws an IllegalStateException
        // with the awaitClose message.
        check((collector as ChannelProducer).channel.isClosedForSend()) {
            "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\nOtherwise, a callback/listener may leak in case of external cancellation.\nSee callbackFlow API documentation for the details."
        }
    }

    override fun toString(): String = "block[$block] -> ${super.toString()}"
}
