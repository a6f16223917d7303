/*
 * Holds a resource's id, creation time as a Double, mime type and url.
 */
package com.renvevex.libballyhooj.client.models

data class ResourceInfo(
    val id: String,
    val createdAt: Double,
    val mimeType: String,
    val url: String
)
