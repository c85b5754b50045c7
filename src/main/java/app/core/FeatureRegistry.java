package app.core;

import java.util.HashSet;

/**
 * Feature values this device lists as supported.
 */
public abstract class FeatureRegistry {
    public static final HashSet supported = new HashSet();
}
