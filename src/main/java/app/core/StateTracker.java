package app.core;

/**
 * Tracks one device state that work constraints depend on.
 */
public abstract class StateTracker {
}
