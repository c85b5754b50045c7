package app.core;

/** A mutable flag shared by the settings switches and their sync. */
public final class StateFlag {
    public boolean value;
}
