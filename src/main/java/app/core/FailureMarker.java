/*
 * Marker object whose only behaviour is printing itself as Failed.
 */
package app.core;

public class FailureMarker {
    @Override // java.lang.Object
    public String toString() {
        return "Failed";
    }
}
