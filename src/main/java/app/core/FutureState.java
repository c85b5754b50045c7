package app.core;

/**
 * The fields of a future that an AtomicHelper swaps: its value, listeners and waiters.
 */
public class FutureState {
	public volatile Object value;
	public volatile ListenerNode listeners;
	public volatile WaitNode waiters;
}
