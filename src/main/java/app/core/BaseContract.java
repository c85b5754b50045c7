package app.core;

/**
 * Base contract that MergedContract combines.
 */
public interface BaseContract {
}
