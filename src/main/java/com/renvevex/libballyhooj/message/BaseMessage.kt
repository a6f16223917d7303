package com.renvevex.libballyhooj.message

/**
 * A chat message of either chat; messages order by timestamp.
 */
interface BaseMessage : Comparable<BaseMessage> {
    val body: String
    val timestamp: Double
    val sender: String

    override fun compareTo(other: BaseMessage): Int = timestamp.compareTo(other.timestamp)
}
