/*
 * Adds no state or behaviour to schema 10 and only supplies constructors. One forwards a
 * caller-given version, and the other fixes the version at 11, so schema 11 sessions reuse all of
 * schema 10's command building and handling unchanged.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema11 : GssSessionStateSchema10 {
    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ): super(
        version, docSharing, stateParticipants, role,
        telestration, features, disabledFeatures, maxParticipantAllowed, callQuality
    )

    /**
     * Fixes the version at 11, and passes every other argument straight to schema 10.
     */
    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ): super(
        11, docSharing, stateParticipants, role,
        telestration, features, disabledFeatures, maxParticipantAllowed, callQuality
    )
}
