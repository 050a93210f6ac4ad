package com.sylatix.enterprise.application.security.core.policy.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for maps from a key to a list of values; removeValue drops a key once its list becomes
 * empty.
 */
public final class MultiValueMapUtil {

    private MultiValueMapUtil() {

    }

    /**
     * Get Total Size
     * @param map
     * @return
     */
    public static int totalSize(final Map<String, List<String>> map) {
    // Counts values, not keys, e.g. {a:[1,2], b:[3]} gives 3; every list must be non-null.
    int totalSize = 0;
    for(Map.Entry<String,List<String>> entry: map.entrySet()) {
        totalSize += entry.getValue().size();
    }
     return totalSize;
    }

    /**
     * Put
     * @param map
     * @param key
     * @param value
     */
    public static void put(final Map<String ,List<String>> map, final String key, final String value) {
        final List<String> list = getOrCreateList(map, key);
        list.add(value);
    }

    /**
     * Put All
     * @param map
     * @param mapToAdd
     */
    public static void putAll(final Map<String, List<String>> map,final Map<String, List<String>> mapToAdd) {
        // Values are copied into this map's own lists, so the maps never share a list; an empty
        // source list still creates an empty entry.
        for(Map.Entry<String,List<String>> entry: mapToAdd.entrySet()) {
            final List<String> list = getOrCreateList(map,entry.getKey());
            list.addAll(entry.getValue());
        }
    }

    /**
     * Retrieve list
     * @param map
     * @param key
     * @return
     */
    private static List<String> getOrCreateList(final Map<String ,List<String>> map, final String key) {
        // Adds a list only when the key is absent or mapped to null.
        map.computeIfAbsent(key, k -> new ArrayList<>());
        return map.get(key);
    }

    /**
     * Remove Value
     * @param map
     * @param key
     * @param value
     */
    public static void removeValue(final Map<String ,List<String>> map, final String key, final String value) {
        final List<String> valueList = map.get(key);
        if(valueList != null) {
            // Removes only the first equal element, so a remaining duplicate keeps the key.
            valueList.remove(value);

            //Check if list is empty, remove the list to true empty state
            if(valueList.isEmpty()) {
                removeList(map, key);
            }
        }
    }

    /**
     * Remove List
     * @param map
     * @param key
     */
    private static void removeList(final Map<String ,List<String>> map, final String key) {
        final List<String> list = map.get(key);
        if(list != null && list.isEmpty()) {
            map.remove(key);
        }
    }
}
