/*
 * Concrete BaseWrapper subclass that adds no members of its own.
 */
package app.core;

public final class DefaultWrapper extends BaseWrapper {
}
