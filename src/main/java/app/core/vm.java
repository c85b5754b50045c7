package app.core;

import java.util.AbstractList;

/**
 * Read-only list base of EntryList; f() tells whether the list is a view over other storage.
 */
public abstract class vm extends AbstractList {
    public abstract boolean f();
}
