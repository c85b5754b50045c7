package app.core;

/**
 * A thread waiting on a FutureState, linked to the next waiter.
 */
public final class WaitNode {
	public volatile Thread thread;
	public volatile WaitNode next;
}
