package app.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LazyUnmodifiableSet implements InstanceProvider {
    public volatile Set pendingSuppliers;
    public volatile Set resolvedSet;

    // Resolves every pending provider once, on first access, then drops the providers.
    @Override
    public final Object get() {
        // The volatile fields let this outer null check skip the lock once the set exists.
        if (this.resolvedSet == null) {
            synchronized (this) {
                if (this.resolvedSet == null) {
                    Set<Object> set = Collections.newSetFromMap(new ConcurrentHashMap());
                    synchronized (this) {
                        Iterator it = this.pendingSuppliers.iterator();
                        while (it.hasNext()) {
                            set.add(((InstanceProvider) it.next()).get());
                        }
                        // Published only once filled, so a call that skips the lock sees every element.
                        this.resolvedSet = set;
                        // Providers are dropped after resolving; get() never reads them again once
                        // resolvedSet is non-null.
                        this.pendingSuppliers = null;
                    }
                }
            }
        }
        // Each call wraps the same backing set in a new read-only view.
        return Collections.unmodifiableSet(this.resolvedSet);
    }
}
