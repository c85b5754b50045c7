/*
 * Base node that a job holds either as its whole state or inside its listener list, and that is
 * invoked with the cancellation cause. dispose detaches the node without locks and retries
 * whenever a CAS fails. If the node is the job's sole state, it is swapped for EMPTY_ACTIVE. If
 * the job holds a list, the node is marked removed by wrapping its successor.
 */
package app.core

import kotlinx.coroutines.DisposableHandle

abstract class JobNode : LockFreeLinkedListNode(), Incomplete, DisposableHandle, (Throwable?) -> Unit {
    abstract fun onCancelled(t: Throwable?)
    /**
     * Must be set before dispose or toString runs, or lateinit throws.
     */
    lateinit var job: JobSupport
    override val isActive: Boolean get() = true
    override val list: NodeList? get() = null
    override fun dispose() {
        val job = job
        while (true) {
            val state = job.state
            if (state !is JobNode) {
                if (state is Incomplete && state.list != null) {
                    // Unlink this node from the job's list
                    while (true) {
                        val next = this.next
                        // The node is already removed or self-linked, so there is nothing to
                        // unlink.
                        if (next is Removed || next === this) return
                        next as LockFreeLinkedListNode
                        // The Removed wrapper is cached on next, so retries reuse one instance.
                        var removed = LockFreeLinkedListNode.removedRefUpdater.get(next) as Removed?
                        if (removed == null) {
                            removed = Removed(next)
                            LockFreeLinkedListNode.removedRefUpdater.lazySet(next, removed)
                        }
                        if (LockFreeLinkedListNode.nextUpdater.compareAndSet(this, next, removed)) {
                            // correctPrev then repairs the successor's back link.
                            next.correctPrev()
                            return
                        }
                    }
                }
                return
            }
            if (state !== this) return
            // This node is the job's only state: reset it to an empty active state
            if (JobSupport.stateUpdater.compareAndSet(job, state, EMPTY_ACTIVE)) return
        }
    }
    override fun toString() = "${javaClass.simpleName}@$hexAddress[job@${job.hexAddress}]"
}
