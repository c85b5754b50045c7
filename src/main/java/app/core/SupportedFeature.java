package app.core;

/**
 * A feature that may or may not be available on this device.
 */
public interface SupportedFeature {
}
