package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Smallest list node for JobNode: f() reads the successor, e swaps it and g holds the cached
 * Removed marker.
 */
open class LockFreeLinkedListNode {
    @Volatile
    @JvmField
    var _next: Any? = this

    @Volatile
    @JvmField
    var _removedRef: Any? = null

    fun f(): Any? = _next

    /** Finishes unlinking once this node's predecessor has been swapped past it. */
    fun d() {
    }

    companion object {
        @JvmField
        val e = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "_next")

        @JvmField
        val g = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "_removedRef")
    }
}

/**
 * Marker put in place of a successor while its predecessor is unlinked.
 */
class Removed(@JvmField val ref: LockFreeLinkedListNode)
