package app.core;

/**
 * Base of operation states such as FailureState.
 */
public abstract class OperationState {
}
