package app.core;

/**
 * Connection to a bound service.
 */
public final class ServiceBinding {
}
