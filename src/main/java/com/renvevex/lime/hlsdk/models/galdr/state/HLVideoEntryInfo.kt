/*
 * Describes one video session entry: its session id and token, per-contact name, avatar and id
 * arrays, the request ids with their direction, and the request ids declined so far. The
 * single-value accessors read the first contact. isAllRequestIdsDeclined compares the request ids
 * with the list that onRequestDeclined fills.
 */
package com.renvevex.lime.hlsdk.models.galdr.state

import java.io.Serializable

class HLVideoEntryInfo {
    val sessionId: String
    val sessionToken: String

    /**
     * Filled only by onRequestDeclined. Duplicates are kept, and they do not change the result of
     * isAllRequestIdsDeclined.
     */
    private val declinedRequestIds: MutableList<String>

    /**
     * Support for multiple display names
     */
    val contactDisplayNames: Array<String>?
    val contactAvatarUrls: Array<String>?
    val contactIds: Array<String>?
    var galdrRequestArray: GaldrRequestArray

    /**
     * Wraps each single contact value in a one-element array and passes it to the array
     * constructor.
     */
    constructor(
            sessionId: String,
            sessionToken: String,
            contactDisplayName: String,
            contactAvatarUrl: String,
            contactId: String,
            galdrRequestArray: GaldrRequestArray,
    ) : this(
            sessionId,
            sessionToken,
            arrayOf<String>(contactDisplayName),
            arrayOf<String>(contactAvatarUrl),
            arrayOf<String>(contactId),
            galdrRequestArray,
    )

    /**
     * @param sessionId
     * @param sessionToken
     * @param contactDisplayNames
     * @param contactAvatarUrls
     * @param contactIds
     * @param galdrRequestArray
     */
    constructor(
            sessionId: String,
            sessionToken: String,
            contactDisplayNames: Array<String>?,
            contactAvatarUrls: Array<String>?,
            contactIds: Array<String>?,
            galdrRequestArray: GaldrRequestArray = GaldrRequestArray(arrayOf(), GaldrRequestArray.RequestDirection.NO_REQUEST),
    ) {
        this.sessionId = sessionId
        this.sessionToken = sessionToken
        this.contactDisplayNames = contactDisplayNames
        this.contactAvatarUrls = contactAvatarUrls
        this.contactIds = contactIds
        this.galdrRequestArray = galdrRequestArray
        declinedRequestIds = ArrayList()
    }

    /**
     * Returns the first name, or an empty string when the array is null. A non-null empty array
     * makes get(0) throw.
     */
    val contactDisplayName: String
        get() = contactDisplayNames?.get(0) ?: ""

    val contactAvatarUrl: String
        get() = contactAvatarUrls?.get(0) ?: ""

    val contactId: Serializable
        get() = contactIds?.get(0) ?: ""

    /**
     * Returns false for null request ids and true for an empty array. For example, ids [a, b] with
     * only a declined give false, and after onRequestDeclined(b) they give true.
     */
    fun isAllRequestIdsDeclined(): Boolean {
        val requestIds = galdrRequestArray.requestIds ?: return false
        requestIds.forEach {
            if (!declinedRequestIds.contains(it)) {
                return false
            }
        }

        return true
    }

    fun onRequestDeclined(requestId: String) {
        declinedRequestIds.add(requestId)
    }
}
