package app.core;

/**
 * A source that MergedContract combines with BaseContract.
 */
public interface DescribedSource {
}
