/*
 * Operation state that holds the failure cause; toString prints "FAILURE (" plus the throwable's
 * message, which shows as null when the throwable has no message.
 */
package app.core;

public final class FailureState extends OperationState {
    public final Throwable throwable;

    public FailureState(Throwable th) {
        super();
        this.throwable = th;
    }

    @Override
    public final String toString() {
        return "FAILURE (" + this.throwable.getMessage() + ")";
    }
}
