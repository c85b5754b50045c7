package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Smallest list node for JobNode: next reads the successor, nextUpdater swaps it and
 * removedRefUpdater holds the cached Removed marker.
 */
open class LockFreeLinkedListNode {
    @Volatile
    @JvmField
    var _next: Any? = this

    @Volatile
    @JvmField
    var _removedRef: Any? = null

    val next: Any? get() = _next

    /** Finishes unlinking once this node's predecessor has been swapped past it. */
    fun correctPrev() {
    }

    companion object {
        @JvmField
        val nextUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "_next")

        @JvmField
        val removedRefUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "_removedRef")
    }
}

/**
 * Marker put in place of a successor while its predecessor is unlinked.
 */
class Removed(@JvmField val ref: LockFreeLinkedListNode)
