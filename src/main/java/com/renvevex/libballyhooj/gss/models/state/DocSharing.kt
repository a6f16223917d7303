/*
 * Holds one document-sharing session: its mode, presenter, current page, total pages, per-page
 * strings keyed by page number, and which page each participant is showing. The three methods
 * mutate those shared containers in place.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.util.SparseArray

data class DocSharing(
    val uuid: String,
    var mode: DocSharingMode, val presenterParticipantId: String, var currentPage: Int,
    val totalPages: Int, val pages: SparseArray<String>,
    val participantPageShowing: MutableMap<String, Int>
) {
    /**
     * put replaces any entry already stored for pageNum.
     */
    fun updatePage(pageNum: Int, pageInfo: String) {
        pages.put(pageNum, pageInfo)
    }

    fun updateShowing(participantId: String, pageNum: Int) {
        participantPageShowing[participantId] = pageNum
    }

    fun removeShowing(participantId: String) {
        participantPageShowing.remove(participantId)
    }
}
