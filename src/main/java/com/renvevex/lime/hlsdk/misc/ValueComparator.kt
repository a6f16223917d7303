package com.renvevex.lime.hlsdk.misc

/**
 * Orders map entries by their values.
 */
class ValueComparator<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(first: Map.Entry<K, V>, second: Map.Entry<K, V>): Int = first.value.compareTo(second.value)
}
