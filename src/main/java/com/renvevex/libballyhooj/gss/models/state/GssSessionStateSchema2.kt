/*
 * Extends the schema 1 session state with photo-mode tracking on the role and a replaceable
 * feature list, and sets version 2 unless a subclass passes its own. Incoming commands go through
 * applyGssStateCommand, which lets the parent try first. Only then does it send "role/params" to
 * handlePhotoModeChange and "features" updates to the diff-then-replace pair. Photo properties
 * read and write the shared role object, and the build methods produce outgoing UPDATE commands
 * for the participant video profile, the photo state and the photo URI.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import timber.log.Timber

open class GssSessionStateSchema2: GssSessionStateSchema1 {

    /**
     * Defaults the version to 2; the second constructor lets subclasses such as schema 3 pass a
     * higher number.
     */
    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : this(2, stateParticipants, role, telestration, features, disabledFeatures)
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    /**
     * Returns the symmetric difference between the current and incoming feature sets, not only
     * removals: new features first, then dropped ones. With current [A, B] and incoming names for
     * [B, C], the result is [C, A]. Each element must be a String or the cast throws, and a new
     * feature that appears twice in the incoming array is reported twice.
     */
    fun getChangedFeatures(newFeatures: Array<Any>): List<Feature> {
        val removed: MutableList<Feature> = ArrayList()
        val incoming: MutableList<Feature> = ArrayList()
        for (s in newFeatures) incoming.add(Feature.fromGssName(s as String))
        for (ip in incoming) if (!features.contains(ip)) removed.add(ip)
        for (f in features) if (!incoming.contains(f)) removed.add(f)
        return removed
    }

    /**
     * Clears and refills the shared features list in incoming order, so duplicates in the array
     * are kept and an empty array leaves no features.
     */
    fun replaceFeatures(features: Array<Any>) {
        this.features.clear()
        for (f in features) {
            val feature: Feature = Feature.fromGssName(f as String)
            this.features.add(feature)
        }
    }

    override fun buildUpdateCallProfileCommand(participantId: String, callProfile: Int): GssStateCommand {
        val path = "participants/$participantId/video_profile"
        val params: List<Any?> = listOf(callProfile)
        return GssStateCommand(path, StateOperation.UPDATE, params)
    }

    /**
     * Any positive use_photo state counts as photo mode; zero or a negative value does not.
     */
    override val inPhotoMode: Boolean get() {
        return role.usePhotoState > 0
    }

    override val photoMode: PhotoMode get() {
        return role.usePhotoMode
    }

    override var usePhotoInitiator: String? get() {
        return role.usePhotoInitiator
    }
    set(value) {
        role.usePhotoInitiator = value
    }

    override val usePhotoState: Int get() {
        return role.usePhotoState
    }

    override val giveHelpOnPhotoEnabled: Boolean get() {
        return features.contains(Feature.GIVE_HELP_ON_PHOTO)
    }

    /**
     * Reads through the parent's implementation but writes straight to the role.
     */
    override var usePhotoResourceId: String get() {
        return super.usePhotoResourceId
    }
    set(value) {
        role.usePhotoResourceId = value
    }

    /**
     * Applies each key of the parameter map to the role in map iteration order and ignores unknown
     * keys. Only a changed use_photo value triggers the listener. Initiator or URI updates on
     * their own stay silent, and setting use_photo to its current value does nothing.
     */
    private fun handlePhotoModeChange(listener: GssSessionStateChangedListener, updateCommand: GssStateCommand) {
        val values: Map<String, Any?> = updateCommand.parameters as Map<String, Any?>
        Timber.d("photoModeStateChange: %s", values)
        // Captured before the loop; the loop never assigns role.usePhotoMode, so this is the mode
        // handed to the listener.
        val pm = photoMode
        var notifyPhotoModeChanged = false
        for (key in values.keys) {
            when (key) {
                "use_photo_initiator" -> role.usePhotoInitiator = (values[key] as String?)
                "use_photo" -> if (role.usePhotoState != (values[key] as Int)) {
                    role.usePhotoState = (values[key] as Int)
                    notifyPhotoModeChanged = true
                }
                "photo_uri" -> role.usePhotoResourceId = (values[key] as String)
            }
        }
        if (notifyPhotoModeChanged) listener.onUsePhotoStateChanged(pm)
    }

    /**
     * A non-negative result from the parent means the parent consumed the command, and that result
     * is passed through unchanged. Otherwise photo params and feature paths are claimed with 0,
     * including a features command whose operation is not UPDATE. Any other path returns the
     * parent's negative value.
     */
    override fun applyGssStateCommand(listener: GssSessionStateChangedListener, command: MetaDataStateCommand): Int {
        var retval = super.applyGssStateCommand(listener, command)
        if (retval >= 0) return retval
        if (TextUtils.equals(command.command.path, "role/params")) {
            handlePhotoModeChange(listener, command.command)
        } else if (TextUtils.equals(command.command.path, "features")) {
            if (command.command.stateOperation === StateOperation.UPDATE) {
                // The diff must be taken before replaceFeatures overwrites the list; otherwise it
                // would always come back empty.
                val removed: List<Feature> = getChangedFeatures(command.command.parameters as Array<Any>)
                replaceFeatures(command.command.parameters as Array<Any>)
                listener.onFeaturesChanged(removed)
            }
        } else {
            return retval
        }
        retval = 0
        return retval
    }

    override fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand {
        return GssStateCommand("role/params/use_photo", StateOperation.UPDATE, listOf(state))
    }

    override fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_uri",
            StateOperation.UPDATE,
            listOf(ParamsBase.getResourceUriFromResourceId(resourceId))
        )
    }

}
