package app.core;

/**
 * The fields of a future that a ScopeProvider swaps: its value, listeners and waiters.
 */
public class FutureState {
	public volatile Object value;
	public volatile ListenerNode listeners;
	public volatile WaitNode waiters;
}
