package app.core;

/**
 * A listener registered on a FutureState.
 */
public final class ListenerNode {
}
