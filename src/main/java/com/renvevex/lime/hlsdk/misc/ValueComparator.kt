package com.renvevex.lime.hlsdk.misc

/**
 * Orders map entries by their values, smallest first.
 */
class ValueComparator<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int = a.value.compareTo(b.value)
}
