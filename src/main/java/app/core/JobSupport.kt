package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Smallest job state holder for JobNode: state reads the state and stateUpdater swaps it.
 */
open class JobSupport {
    @Volatile
    @JvmField
    var _state: Any? = EMPTY_ACTIVE

    val state: Any? get() = _state

    companion object {
        @JvmField
        val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "_state")
    }
}

/** A job state that is not final yet. */
interface Incomplete {
    val isActive: Boolean
    val list: NodeList?
}

/** List of the handler nodes a job keeps. */
class NodeList

/** A node that is told when its job starts cancelling. */
abstract class JobCancellingNode : JobNode()

/** The state of an active job with no handlers. */
val EMPTY_ACTIVE = Any()

/** Identity hash of an object in hex, for toString. */
val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))
