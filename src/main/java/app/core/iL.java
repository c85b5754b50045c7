package app.core;

import java.util.Objects;

/**
 * Index checks for EntryList.
 */
public abstract class iL {
    public static int m(int index, int size) {
        return Objects.checkIndex(index, size);
    }
}
