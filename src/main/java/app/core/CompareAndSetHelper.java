/*
 * Implements the atomic-helper operations for a future's state with plain field writes under the
 * future's monitor. Each cas method replaces a field only if it still holds the expected
 * reference, and returns whether it did. setThread and setNext write waiter nodes without taking
 * the lock.
 */
package app.core;

public final class CompareAndSetHelper extends AtomicHelper {
	@Override
	public final void setThread(WaitNode waiter, Thread thread) {
		waiter.thread = thread;
	}

	@Override
	public final boolean casListeners(FutureState future, ListenerNode expect, ListenerNode update) {
		synchronized (future) {
			// Comparison uses reference identity (!=), not equals.
			if (future.listeners != expect) {
				return false;
			}
			future.listeners = update;
			return true;
		}
	}

	@Override
	public final boolean casWaiters(FutureState future, WaitNode expect, WaitNode update) {
		synchronized (future) {
			if (future.waiters != expect) {
				return false;
			}
			future.waiters = update;
			return true;
		}
	}

	@Override
	public final boolean casValue(FutureState future, Object expect, Object update) {
		synchronized (future) {
			if (future.value != expect) {
				return false;
			}
			future.value = update;
			return true;
		}
	}

	@Override
	public final void setNext(WaitNode waiter, WaitNode next) {
		waiter.next = next;
	}
}
