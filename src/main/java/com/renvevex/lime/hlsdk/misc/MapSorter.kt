/*
 * Returns a copy of the map whose iteration order follows the values as ranked by ValueComparator;
 * entries with equal values keep their original relative order.
 */
package com.renvevex.lime.hlsdk.misc

object MapSorter {
    fun <K, V : Comparable<V>> sortByValue(map: Map<K, V>): Map<K, V> {
        val list: MutableList<Map.Entry<K, V>> = ArrayList<Map.Entry<K, V>>(map.entries)
        list.sortWith(ValueComparator<K, V>())

        // LinkedHashMap keeps insertion order, so the sorted order of the list survives; a plain
        // HashMap would lose it.
        val sortedMap: MutableMap<K, V> = LinkedHashMap<K, V>()
        for (entry in list) {
            sortedMap.put(entry.key, entry.value)
        }

        return sortedMap
    }
}
