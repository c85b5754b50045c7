package app.core;

/**
 * Marks an adapter whose items span grid columns.
 */
public interface SpanAdapter {
}
