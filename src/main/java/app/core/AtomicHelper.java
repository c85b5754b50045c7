/*
 * Lets a subclass choose how a FutureState's value, listeners and waiters, and a WaitNode's thread
 * and next links, are updated; each cas method takes an expected and a new value.
 */
package app.core;

/**
 * Compare-and-set strategy for FutureState fields; CompareAndSetHelper is the lock-based one.
 */
public abstract class AtomicHelper {
	public abstract void setThread(WaitNode waiter, Thread thread);

	public abstract void setNext(WaitNode waiter, WaitNode next);

	public abstract boolean casWaiters(FutureState future, WaitNode expect, WaitNode update);

	public abstract boolean casListeners(FutureState future, ListenerNode expect, ListenerNode update);

	public abstract boolean casValue(FutureState future, Object expect, Object update);
}
