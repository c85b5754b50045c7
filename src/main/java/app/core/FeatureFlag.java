/*
 * Base for named features. Each constructed instance adds itself to the static instances set.
 * isListedAsSupported checks featureValue against FeatureRegistry.supported, and each subclass
 * decides isAvailable.
 */
package app.core;

import android.os.Build;

import java.util.HashSet;

public abstract class FeatureFlag implements SupportedFeature {
    /**
     * Holds every instance ever constructed; nothing in this class removes entries.
     */
    public static final HashSet instances = new HashSet();
    public final String publicName;
    public final String featureValue;

    public FeatureFlag(String publicName, String featureValue) {
        this.publicName = publicName;
        this.featureValue = featureValue;
        instances.add(this);
    }

    // Debug builds also accept the ":dev" variant of the feature value.
    public boolean isListedAsSupported() {
        HashSet supported = FeatureRegistry.supported;
        String featureValue = this.featureValue;
        if (!supported.contains(featureValue)) {
            String buildType = Build.TYPE;
            // Example: for featureValue "x", the flag is listed if supported contains "x", or, on
            // an eng or userdebug build only, if it contains "x:dev".
            if (!"eng".equals(buildType) && !"userdebug".equals(buildType) || !supported.contains(featureValue.concat(":dev"))) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean isAvailable();
}
