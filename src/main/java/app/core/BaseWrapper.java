package app.core;

/**
 * Base of DefaultWrapper.
 */
public class BaseWrapper {
}
