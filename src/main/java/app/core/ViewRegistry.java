package app.core;

import java.util.WeakHashMap;

/**
 * Views known to the app, held weakly.
 */
public abstract class ViewRegistry {
    public static final WeakHashMap views = new WeakHashMap();
}
