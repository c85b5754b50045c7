package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map building for Java callers. */
public final class MapUtils {
    private MapUtils() {
    }

    // Keeps the pairs' order; a later pair with the same key replaces the earlier one.
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(ObjectPair<K, V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (ObjectPair<K, V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
