package com.renvevex.lime.hlsdk.models.galdr.state

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.hlsdk.models.gss.CallEndReason

/**
 * What to do once the client state next changes: leave the active call, and maybe then join a
 * contact or a help space.
 */
class CallIntent private constructor(
        val intent: Intent,
        val callEndReason: CallEndReason,
        val contact: BriefContact? = null,
        val helpSpaceUrl: String? = null,
) {
    enum class Intent {
        JOIN_CONTACT, JOIN_HELP_SPACE, LEAVE
    }

    constructor(callEndReason: CallEndReason) : this(Intent.LEAVE, callEndReason)

    constructor(contact: BriefContact, callEndReason: CallEndReason) : this(Intent.JOIN_CONTACT, callEndReason, contact)
}
