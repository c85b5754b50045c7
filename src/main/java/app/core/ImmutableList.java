package app.core;

import java.util.AbstractList;

/**
 * Read-only list base of EntryList; isPartialView() tells whether the list is a view over other storage.
 */
public abstract class ImmutableList extends AbstractList {
    public abstract boolean isPartialView();
}
