/*
 * Per-component binding record: it holds the component name, its binding, a bound flag, a queue of
 * pending items and an integer state.
 */
package app.core;

import android.content.ComponentName;

import java.util.ArrayDeque;

public final class ComponentQueue {
    public ServiceBinding connection;
    public final ComponentName componentName;
    public boolean bound = false;
    public final ArrayDeque pending = new ArrayDeque();
    public int state = 0;

    public ComponentQueue(ComponentName name) {
        this.componentName = name;
    }
}
