/*
 * Extends the schema-5 session state with an optional doc-sharing record. Commands that the
 * parent's applyGssStateCommand reports as unhandled (a negative result) are checked for a
 * "doc_sharing" path prefix. Those commands go to a private dispatcher, which picks a branch by
 * the second path segment, changes the record and then tells the listener the value it held
 * before. The read-only doc-sharing properties show the record's fields, falling back to -1, null
 * or DOC_SHARING_OFF when there is no record. photoLockRequired adds a doc-sharing condition ahead
 * of the parent's rule.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import android.util.SparseArray

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import timber.log.Timber

/**
 * This class manages the GSS state object, at a specific version.
 */
open class GssSessionStateSchema6 : GssSessionStateSchema5 {
    /**
     * Null until a full doc_sharing object arrives or is passed in. While it is null, sub-path
     * commands change nothing, yet each matched branch still notifies the listener.
     */
    private var docSharing: DocSharing? = null

    /**
     * Lets subclasses pass their own schema version, such as 7 or 8, through to the parent.
     */
    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures) {
        this.docSharing = docSharing
    }

    /**
     * Fixes the version at 6 for a state created directly as this schema.
     */
    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(
            6,
            stateParticipants,
            role,
            telestration,
            features,
            disabledFeatures
    ) {
        this.docSharing = docSharing
    }

    private fun applyDocSharingCommand(
        listener: GssSessionStateChangedListener,
        participantFrom: String,
        command: GssStateCommand
    ) {
        // A path such as "doc_sharing/pages/3" splits into ["doc_sharing", "pages", "3"]. The
        // segment count and the second segment pick the branch, and the third segment carries the
        // page index or participant id.
        val pathSegments = command.path.split("/").toTypedArray()
        // A one-segment path replaces the whole record with one parsed from the parameter map. A
        // second segment that matches no branch below does nothing and sends no notification.
        if (pathSegments.size == 1) {
            // docSharing path
            val docSharingDict = command.parameters as HashMap<String, Any>
            // The old mode is read before the record is replaced, so the listener can compare it
            // with the new record.
            val oldDocSharingMode = docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF
            docSharing = GssSessionStateDeserializer.parseDocSharing(6, docSharingDict)
            listener.onDocSharingChanged(participantFrom, oldDocSharingMode)
        } else if (TextUtils.equals(pathSegments[1], "mode")) {
            // docSharing -> mode path
            val newDocSharingMode = command.parameters as Int
            // The wire integer maps as follows: 1 is navigation, 2 is markup, and any other value,
            // including 0, turns sharing off.
            val mode = when (newDocSharingMode) {
                1 -> DocSharingMode.NAVIGATION_MODE
                2 -> DocSharingMode.MARKUP_MODE
                else -> DocSharingMode.DOC_SHARING_OFF
            }
            val oldDocSharingMode = docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF
            // The mode is stored only if a record exists, but the listener is called either way
            // with the mode it held before.
            if (docSharing != null) {
                docSharing!!.mode = mode
            }
            listener.onDocSharingModeChanged(participantFrom, oldDocSharingMode)
        } else if (TextUtils.equals(pathSegments[1], "pages")) {
            // docSharing -> docs path
            val page = pathSegments[2].toInt()
            // The parameters must be a map whose "resource_id" entry is the page's URL string; the
            // as-String cast throws if that entry is missing.
            val pageCommandDict = command.parameters as Map<String, Any?>
            val pageUrl = pageCommandDict[DOC_SHARING_PAGES_RESOURCE_UUID] as String
            if (docSharing != null) {
                docSharing!!.updatePage(page, pageUrl)
            }
            listener.onDocSharingPageChanged(participantFrom, page)
        } else if (TextUtils.equals(pathSegments[1], "showing")) {
            // docSharing -> showing path
            val participantId = pathSegments[2]
            val showing: Int
            // UPDATE stores the page index the participant named in the path is showing, and
            // DELETE removes that participant's entry. Any other operation is only logged, but the
            // listener is still notified.
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    showing = command.parameters as Int
                    if (docSharing != null) {
                        docSharing!!.updateShowing(participantId, showing)
                    }
                }
                StateOperation.DELETE -> if (docSharing != null) {
                    docSharing!!.removeShowing(participantId)
                }
                else -> Timber.w("Unsupported operation ${command.stateOperation} for doc sharing")
            }
            listener.onDocSharingParticipantPageShowingUpdated(participantFrom, participantId)
        } else if (TextUtils.equals(pathSegments[1], "current_page")) {
            // docSharing -> current_page path
            val oldCurrentPage = if (docSharing == null) -1 else docSharing!!.currentPage
            // With no record, the listener receives -1 as the old page and nothing is stored.
            if (docSharing != null) {
                docSharing!!.currentPage = command.parameters as Int
            }
            listener.onDocSharingCurrentPageChanged(participantFrom, oldCurrentPage)
        }
    }

    /**
     * Returns 0 when the parent handled the command or the path starts with "doc_sharing", even if
     * no doc-sharing branch matched. Returns -1 only when both fail.
     */
    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        command: MetaDataStateCommand
    ): Int {
        val result = super.applyGssStateCommand(listener, command)
        if (result < 0) {
            // Not implemented in schema5 => look at new schemas
            if (command.command.path.startsWith("doc_sharing")) {
                applyDocSharingCommand(listener, command.participantFrom, command.command)
            } else {
                return -1
            }
        }
        return 0
    }


    /**
     * Each getter falls back to -1, null or DOC_SHARING_OFF while no record exists.
     */
    override val docSharingCurrentPage: Int
        get() = if (docSharing == null) -1 else docSharing!!.currentPage

    /**
     * Depends only on the feature list, not on whether a doc-sharing record has been received.
     */
    override val docSharingEnabled: Boolean
        get() = features.contains(Feature.DOC_SHARING)

    override val docSharingMode: DocSharingMode
        get() = docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF

    override val docSharingPages: SparseArray<String>?
        get() = if (docSharing == null) null else docSharing!!.pages

    override val docSharingParticipantPageShowing: MutableMap<String, Int>?
        get() = docSharing?.participantPageShowing

    override val docSharingPresenterParticipantId: String?
        get() = if (docSharing == null) null else docSharing!!.presenterParticipantId

    override val docSharingTotalPages: Int
        get() = if (docSharing == null) -1 else docSharing!!.totalPages

    override val docSharingUuid: String?
        get() = if (docSharing == null) null else docSharing!!.uuid

    /**
     * Returns true when the doc-sharing feature is on and the mode is not off; otherwise the
     * parent decides.
     */
    override val photoLockRequired: Boolean
        get() {
            if (features.contains(Feature.DOC_SHARING) &&
                    (docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF) != DocSharingMode.DOC_SHARING_OFF) {
                return true
            }
            return super.photoLockRequired
        }

    companion object {
        /**
         * The key, inside a page command's parameters, that holds the page's URL string.
         */
        private const val DOC_SHARING_PAGES_RESOURCE_UUID = "resource_id"
    }
}
