package app.core;

/**
 * A source of items, grouped by ItemSourceGroup.
 */
public interface ItemSource {
}
