package app.core;

/**
 * Defaults that StreamUtil makes sure are loaded.
 */
public final class StreamDefaults {
}
