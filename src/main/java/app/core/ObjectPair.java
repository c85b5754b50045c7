/*
 * Immutable, serializable pair compared by value. Equality checks both parts null-safely. The hash
 * is 31 times the hash of first, plus the hash of second, with null counting as 0. toString prints
 * "(first, second)".
 */
package app.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectPair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public ObjectPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ObjectPair)) return false;
        ObjectPair<?, ?> that = (ObjectPair<?, ?>) other;
        if (!Intrinsics.areEqual(this.first, that.first)) return false;
        if (!Intrinsics.areEqual(this.second, that.second)) return false;
        return true;
    }

    @Override public int hashCode() {
        int result = 0;
        // Starting from 0, the first step leaves only first's hash. Example: the pair (null, "a")
        // hashes to the same value as "a".hashCode().
        result = 31 * result + (this.first == null ? 0 : this.first.hashCode());
        result = 31 * result + (this.second != null ? this.second.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "("+ this.first +", "+ this.second +')';
    }
}
