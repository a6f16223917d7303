/*
 * Keeps the shared state of a GSS session: the participant map, feature lists, role-derived photo
 * settings and a Telestration model of drawn items. applyStateCommand takes one incoming command
 * and a split path, reads the item kind from the second path element and the item id from the
 * third, and then creates, updates, appends to, deletes or clears items in telestration. After
 * that it notifies the listener. Creation goes through the private add…2 helpers, which build a
 * model object and pass it to telestration. Fake participants are merged into the participant map
 * at construction and again whenever the map is replaced. The doc-sharing and screen-sharing
 * values are fixed "off" defaults in this class.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.graphics.PointF
import android.text.TextUtils
import android.util.SparseArray

import com.renvevex.libballyhooj.gss.models.ARArrow
import com.renvevex.libballyhooj.gss.models.ARCurve
import com.renvevex.libballyhooj.gss.models.ARPushPin
import com.renvevex.libballyhooj.gss.models.Arrow
import com.renvevex.libballyhooj.gss.models.Curve
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.Pointer
import com.renvevex.libballyhooj.gss.models.PushPin
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.utils.Utils

import timber.log.Timber

/**
 * The constructor arguments seed the participant map, the telestration and both feature lists.
 * role is read on every access by frozen, photoLocks, shareMode and photoTransformationMatrix, so
 * assigning a new role changes all four at once.
 */
abstract class GssSessionStateBase(
    override val version: Int,
    participants: Map<String, StateParticipant>,
    var role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
): GssSessionState {
    /**
     * The incoming map is cast, not copied, so the fake participants and later addStateParticipant
     * calls are written into that same map object.
     */
    var stateParticipantsHolder = participants as MutableMap<String, StateParticipant>
    override var stateParticipants: Map<String, StateParticipant>
        get() = stateParticipantsHolder
        set(value) {
            // Swapping the holder discards everything that was only in the old map, so the fakes
            // must be added again after the swap. A fake whose participantId matches an incoming
            // entry replaces that entry.
            stateParticipantsHolder = value as MutableMap<String, StateParticipant>
            // Fake participants are always merged into the participant map
            FakeParticipantsProvider.getFakeParticipants().forEach { addStateParticipant(it) }
        }

    /**
     * This is a var because a SYSTEM UPDATE command replaces the whole Telestration object rather
     * than editing it.
     */
    override var telestration: Telestration = telestration
    /**
     * Fixed at 3 in this class, whatever the size of the participant map.
     */
    override val maxParticipantAllowed: Int = 3
    override var taskFieldType = TaskFieldType.NONE
    /**
     * The -1 page counts, null ids and DOC_SHARING_OFF mode together describe "no document is
     * being shared". ScreenSharing(false, null) likewise starts with screen sharing off.
     */
    override val docSharingTotalPages: Int = -1
    override val docSharingUuid: String? = null
    override val docSharingPresenterParticipantId: String? = null
    override val docSharingCurrentPage: Int = -1
    override val docSharingPages: SparseArray<String>? = null
    override val docSharingParticipantPageShowing: Map<String, Int>? = null
    override val docSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF
    override val screenSharing: ScreenSharing = ScreenSharing(false, null)
    /**
     * Both parts start out null until something assigns a new LastSharedVideo.
     */
    override var lastSharedVideo = LastSharedVideo(null, null)

    /**
     * This block runs after the property initializers above it, so stateParticipantsHolder already
     * exists. It writes the fakes the same way addStateParticipant does, keyed by participantId.
     */
    init {
        for (participant in FakeParticipantsProvider.getFakeParticipants()) {
            stateParticipantsHolder[participant.participantId] = participant
        }
    }

    /**
     * Both lists are built from the GSS feature names passed to the constructor. The init block
     * above does not read them, so their later declaration order does no harm.
     */
    override val features: MutableList<Feature> = Feature.fromGssNames(features)
    protected val storedDisabledFeatures: MutableList<Feature> = Feature.fromGssNames(disabledFeatures)
    /**
     * Returns the same list object as storedDisabledFeatures, so a change made through either name
     * shows up in both.
     */
    override val disabledFeatures: MutableList<Feature>
        get() = storedDisabledFeatures
    override val frozen: Boolean
        get() = role.frozen
    override val photoLocks: MutableMap<String, PhotoLockType>
        get() = role.photoLocks
    override val shareMode: ShareMode
        get() = role.shareMode
    override val photoTransformationMatrix: FloatArray
        get() = role.photoTransformationMatrix
    /**
     * Fixed at false in this class.
     */
    override val photoLockRequired: Boolean = false

    /**
     * Returns the live features list, not a copy, so a caller that mutates it changes this state.
     */
    fun getEnabledFeatureList(): MutableList<Feature> {
        return features
    }

    /**
     * Like getEnabledFeatureList, this hands out the live disabled list itself.
     */
    fun getDisabledFeatureList(): MutableList<Feature> {
        return disabledFeatures
    }

    /**
     * Walks every key and keeps the last one that differs from localId, so with several other
     * participants (fakes included) the result depends on map iteration order. For keys {A, B} and
     * localId A it returns B. If no other key exists it returns the empty string it started with.
     */
    fun getRemoteParticipantId(localId: String): String {
        var remoteId = ""
        stateParticipants.keys.forEach { participantId ->
            if(!participantId.equals(localId)) {
                remoteId = participantId
            }
        }
        return remoteId
    }

    /**
     * put keys by participantId, so adding a participant whose id is already present replaces the
     * earlier entry.
     */
    override fun addStateParticipant(stateParticipant: StateParticipant) {
        val id = stateParticipant.participantId
        stateParticipantsHolder.put(id, stateParticipant)
    }

    /**
     * Answers only when at least two participants exist (fakes count) and some feature is
     * disabled; otherwise it returns false. It compares the highest schema of participantId with
     * that of the first other participant found in values order. A missing entry or an empty
     * schema list counts as 0. Example: local [1, 2] gives 2, remote [1, 2, 3] gives 3, and 3 > 2
     * returns true.
     */
    override fun shouldShowCurrentUserNeedsUpgradeMessage(participantId: String): Boolean {
        var hasUpgraded = false

        if (stateParticipants.size >= 2 && disabledFeatures.isNotEmpty()) {
            val localGssSchema = stateParticipants.get(participantId)?.supportedSchemas?.maxOrNull() ?: 0
            val remoteGssSchema =
                stateParticipants.values.firstOrNull { it.participantId != participantId}?.supportedSchemas?.maxOrNull() ?: 0
            hasUpgraded = remoteGssSchema > localGssSchema
        }
        return hasUpgraded
    }

    /**
     * Under the same two-participant and disabled-feature guard, this compares the given
     * participant's highest supported schema with this state's version. It returns true only when
     * that schema is strictly greater: version 3 with schemas [2, 4] gives 4 > 3, so true. A
     * missing participant or empty schema list gives false.
     */
    override fun shouldShowOtherUserNeedsUpgradeMessage(participantId: String): Boolean {
        var hasUpgraded = false
        if (stateParticipants.size >= 2 && disabledFeatures.isNotEmpty()) {

            stateParticipants.get(participantId)?.supportedSchemas?.maxOrNull()?.let { maxRemoteSupportedSchema ->
                if (maxRemoteSupportedSchema > version) {
                    hasUpgraded = true
                }
            }
        }
        return hasUpgraded
    }

    /**
     * Applies one remote change to telestration. Element 1 of brokenPath picks the branch, element
     * 2 is the item id, and for UPDATE the last element names the field to change. A non-DELETE
     * branch that doesn't return falls through to a final onTelestrationChanged(participantFrom,
     * false). That includes unsupported operations, which are only logged. A DELETE returns right
     * after onTelestrationDeleted, so no change callback follows it.
     */
    fun applyStateCommand(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        participantFrom: String,
        command: GssStateCommand
    ) {
        Timber.d("andr-1708 ${brokenPath.contentToString()} $command ")

        // Example: ["telestration", "arrows", "a1", "end"] gives type "arrows", id "a1" and field
        // "end". A path shorter than 2 stays "SYSTEM" with an empty id, and a path of exactly 2
        // gets an empty id from getOrElse.
        var type = "SYSTEM"
        var id = ""
        if (brokenPath.size >= 2) {
            type = brokenPath[1]
            id = brokenPath.getOrElse(2) { "" }
        }
        when (type) {
            "SYSTEM" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // The whole telestration is rebuilt from the parameter map. Any reference
                        // to the old Telestration object held elsewhere stops seeing later
                        // changes. The listener gets onTelestrationChanged with true here and then
                        // again with false at the end of the method.
                        val map = command.parameters as Map<String, Any?>
                        telestration = GssSessionStateDeserializer.parseTelestration(map)
                        listener.onTelestrationChanged(participantFrom, true)
                    }
                    StateOperation.CLEAR_ALL -> {
                        // Each clear works in place on the current telestration. It fires its own
                        // listener callback and then the generic change callback at the end.
                        telestration.clear()
                        listener.onTelestrationCleared(participantFrom)
                    }
                    StateOperation.CLEAR_TOS -> {
                        telestration.clear2d()
                        listener.onTelestration2dCleared(participantFrom)
                    }
                    StateOperation.CLEAR_TOF -> {
                        telestration.clear3d()
                        listener.onTelestration3dCleared(participantFrom)
                    }
                    else -> {
                        Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                    }
                }
            }
            "arrows" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // "end" expects a two-element array of Doubles, [x, y]. For example,
                        // [0.25, 0.75] becomes PointF(0.25f, 0.75f). Any other field name, or an
                        // unknown arrow id, changes nothing, but the change callback still fires.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "end")) {
                            val arrow = telestration.getArrow(id)
                            if (arrow != null) {
                                val end = command.parameters as Array<Any?>
                                arrow.end = PointF((end[0] as Double).toFloat(), (end[1] as Double).toFloat())
                            }
                        }
                        else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val arrow = telestration.getArrow(id)
                            arrow?.color = command.parameters.toString()
                        }
                    }
                    StateOperation.CREATE -> {
                        // The CREATE payload is a HashMap keyed by item id, and the entry under id
                        // holds the item's fields. The casts are strict: zindex must arrive as Int
                        // and the coordinates as Double, or the cast throws. Parameters that are
                        // not a HashMap are skipped quietly.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val arrowPayload = params[id] as HashMap<String, Any?>
                            val owner = arrowPayload["owner"] as String
                            val start = arrowPayload["start"] as Array<Any?>
                            val end = arrowPayload["end"] as Array<Any?>
                            val zIndex = arrowPayload["zindex"] as Int
                            val color = arrowPayload["color"] as String?
                            val startPointF = PointF((start[0] as Double).toFloat(), (start[1] as Double).toFloat())
                            val endPointF = PointF((end[0] as Double).toFloat(), (end[1] as Double).toFloat())
                            addArrow2(owner, id, startPointF, endPointF, zIndex, color)
                        }
                    }

                    StateOperation.DELETE -> {
                        // Returns early, so the listener sees only onTelestrationDeleted for this
                        // command.
                        telestration.removeArrow(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "ar_push_pins" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // An unknown id skips the whole block. pose and correction_matrix arrive
                        // as object arrays and are turned into float arrays by
                        // Utils.getFloatArrayFromObjectArray before they are stored.
                        val arPushPin = telestration.getARPushPin(id)
                        arPushPin?.let {
                            if (TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex")) {
                                arPushPin.setzIndex(command.parameters as Int)
                            }
                            else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                                arPushPin.color = command.parameters.toString()
                            }
                            else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "pose")) {
                                val pose = command.parameters as Array<Any?>
                                val tempPose = Utils.getFloatArrayFromObjectArray(pose)
                                arPushPin.pose = tempPose
                            }
                            else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix")) {
                                val matrix = command.parameters as Array<Any?>
                                val tempMatrix = Utils.getFloatArrayFromObjectArray(matrix)
                                arPushPin.setCorrectionMatrix(tempMatrix)
                            }
                        }
                    }

                    StateOperation.CREATE -> {

                        // All four AR push-pin fields come from the entry under id. pose and
                        // correction_matrix are passed raw, and addARPushPin2 converts them.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val arPushPinPayload = params[id] as HashMap<String, Any?>

                            val owner = arPushPinPayload["owner"] as String
                            val color = arPushPinPayload["color"] as String?
                            val zIndex = arPushPinPayload["zindex"] as Int
                            val pose = arPushPinPayload["pose"] as Array<Any?>
                            val correctionMatrix = arPushPinPayload["correction_matrix"] as Array<Any?>
                            addARPushPin2(owner, id, zIndex, color, pose, correctionMatrix)
                        }

                    }

                    StateOperation.DELETE -> {
                        telestration.removeARPushPin(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "ar_arrows" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        val arArrow = telestration.getARArrow(id)
                        // Here, unlike the other fields, surface_vertices goes through
                        // GssSessionStateDeserializer.parseFloatArray with a nullable array cast.
                        // The correction_matrix field is applied only when the arrow exists.
                        if(TextUtils.equals(brokenPath[brokenPath.size - 1], "surface_vertices")) {
                            arArrow?.setVertices(GssSessionStateDeserializer.parseFloatArray(command.parameters as Array<Any?>?))
                        }
                        else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            arArrow?.setColor(command.parameters.toString())
                        }
                        else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix") && arArrow != null) {
                            val matrix = command.parameters as Array<Any?>
                            val tempMatrix = Utils.getFloatArrayFromObjectArray(matrix)
                            arArrow.setCorrectionMatrix(tempMatrix)
                        }
                    }
                    StateOperation.CREATE -> {
                        // The surface vertices and correction matrix are passed to addARArrow2 as
                        // raw arrays, to be converted there.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val arArrowPayload = params[id] as HashMap<String, Any?>

                            val owner = arArrowPayload["owner"] as String
                            val surfaceVertices = arArrowPayload["surface_vertices"] as Array<Any?>
                            val color = arArrowPayload["color"] as String?
                            val correctionMatrix = arArrowPayload["correction_matrix"] as Array<Any?>
                            addARArrow2(owner, id, color, surfaceVertices, correctionMatrix)
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeARArrow(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "ar_curves" -> {
                // The lookup happens once, before the operation is chosen, so UPDATE and APPEND
                // both use the curve that existed when the command arrived.
                val arCurve = telestration.getARCurve(id)
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        if (arCurve != null) {
                            if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                                arCurve?.setColor(command.parameters.toString())
                            }
                            else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "world_points")) {
                                // world_points is passed to setPoints unconverted, as the raw
                                // object array.
                                arCurve?.setPoints(command.parameters as Array<Any?>)
                            }
                            else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix")) {
                                val matrix = command.parameters as Array<Any?>
                                val tempMatrix = Utils.getFloatArrayFromObjectArray(matrix)
                                arCurve?.setCorrectionMatrix(tempMatrix)
                            }
                        }
                    }

                    StateOperation.CREATE -> {
                        // World points and the correction matrix stay raw arrays here, and
                        // addARCurve2 handles them.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val arCurvePayload = params[id] as HashMap<String, Any?>

                            val owner = arCurvePayload["owner"] as String
                            val worldPoints = arCurvePayload["world_points"] as Array<Any?>
                            val color = arCurvePayload["color"] as String?
                            val correctionMatrix = arCurvePayload["correction_matrix"] as Array<Any?>
                            addARCurve2(owner, id, worldPoints, color, correctionMatrix)
                        }
                    }

                    StateOperation.DELETE -> {
                        telestration.removeARCurve(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    StateOperation.APPEND -> {
                        // APPEND adds the raw array to the existing points. For an unknown id it
                        // sends the same final change callback and stops.
                        if (arCurve != null) {
                            arCurve.addPoints(command.parameters as Array<Any?>)
                        } else {
                            listener.onTelestrationChanged(participantFrom, false)
                            return
                        }
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "curves" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // Only the color field is handled for 2D curves. Any other field name
                        // changes nothing.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val curve = telestration.getCurve(id)
                            curve?.color = command.parameters.toString()
                        }
                    }

                    StateOperation.CREATE -> {
                        // points is an array of [x, y] Double pairs. For example, [[1.0, 2.0],
                        // [3.0, 4.0]] becomes two PointF values, in the same order.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val curvePayload = params[id] as HashMap<String, Any?>
                            val owner = curvePayload["owner"] as String
                            val points = curvePayload["points"] as Array<Any?>
                            val pointsList = mutableListOf<PointF>()
                            points.forEach { point ->
                                val pointArray = point as Array<Any?>
                                pointsList.add(PointF((pointArray[0] as Double).toFloat(), (pointArray[1] as Double).toFloat()))
                            }
                            val zIndex = curvePayload["zindex"] as Int
                            val color = curvePayload["color"] as String?
                            addCurve2(owner, id, pointsList, zIndex, color)
                        }
                    }

                    StateOperation.DELETE -> {
                        telestration.removeCurve(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    StateOperation.APPEND -> {
                        // Appended points use the same [x, y] Double pair format as CREATE and go
                        // to curve.addPoints. An unknown curve id ends with the change callback
                        // alone.
                        val curve = telestration.getCurve(id)
                        if (curve != null) {
                            val jsonPoints = command.parameters as Array<Any?>
                            val pointsList = mutableListOf<PointF>()
                            jsonPoints.forEach { point ->
                                val pointArray = point as Array<Any?>
                                pointsList.add(PointF((pointArray[0] as Double).toFloat(), (pointArray[1] as Double).toFloat()))
                            }
                            curve.addPoints(pointsList)
                        } else {
                            listener.onTelestrationChanged(participantFrom, false)
                            return
                        }
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "overlay_images" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        val overlayImage = telestration.getOverlayImage(id)
                        // Only pose, resource_uri, mime_type and zindex are matched. Any other
                        // field name, or an unknown image id, changes nothing.
                        when {
                            TextUtils.equals(brokenPath[brokenPath.size - 1], "pose") -> {
                                overlayImage?.pose = Utils.getFloatArrayFromObjectArray(
                                    command.parameters as Array<Any?>
                                )
                            }
                            TextUtils.equals(brokenPath[brokenPath.size - 1], "resource_uri") -> {
                                overlayImage?.resourceUri = command.parameters.toString()
                            }
                            TextUtils.equals(brokenPath[brokenPath.size - 1], "mime_type") -> {
                                overlayImage?.mimeType = command.parameters.toString()
                            }
                            TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex") -> {
                                overlayImage?.zIndex = (command.parameters as Int)
                            }
                        }
                    }

                    StateOperation.CREATE -> {
                        // resource_uri and mime_type must be non-null Strings and zindex an Int.
                        // The converted pose is asserted non-null, so a null conversion result
                        // throws here. Once the image is added, onQkoCreated fires before the
                        // generic change callback.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val overlayImagePayload = params[id] as HashMap<String, Any?>

                            val owner = overlayImagePayload["owner"] as String
                            val resourceUri = overlayImagePayload["resource_uri"] as String
                            val mimeType = overlayImagePayload["mime_type"] as String
                            val zIndex = overlayImagePayload["zindex"] as Int
                            val pose = overlayImagePayload["pose"] as Array<Any?>
                            val tempPose = Utils.getFloatArrayFromObjectArray(pose)!!

                            addOverlayImage2(owner, id, resourceUri, mimeType, zIndex, tempPose)

                            listener.onQkoCreated(participantFrom, id)
                        }
                    }

                    StateOperation.DELETE -> {
                        telestration.removeOverlayImage(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "push_pins" -> {
                when(command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // The position and zindex updates need the exact types shown: a two-Double
                        // array and an Int.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "position")) {
                            val pushPin = telestration.getPushPin(id)
                            if (pushPin != null) {
                                val position = command.parameters as Array<Any?>
                                pushPin?.position = PointF((position[0] as Double).toFloat(), (position[1] as Double).toFloat())
                            }
                        }
                        else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val pushPin = telestration.getPushPin(id)
                            pushPin?.color = command.parameters.toString()

                        }
                        else if(TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex")) {
                            val pushPin = telestration.getPushPin(id)
                            pushPin?.zIndex = (command.parameters as Int)

                        }
                    }
                    StateOperation.CREATE -> {
                        // position is a two-Double array [x, y], converted to a PointF before
                        // addPushPin2 is called.
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val pushPinPayload = params[id] as HashMap<String, Any?>

                            val owner = pushPinPayload["owner"] as String
                            val position = pushPinPayload["position"] as Array<Any?>
                            val zIndex = pushPinPayload["zindex"] as Int
                            val color = pushPinPayload["color"] as String?
                            val positionPointF = PointF((position[0] as Double).toFloat(), (position[1] as Double).toFloat())
                            addPushPin2(owner, id, positionPointF, zIndex, color)
                        }
                    }

                    StateOperation.DELETE -> {
                        telestration.removePushPin(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            "pointers" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // Unlike the other branches, color here is cast to String instead of going
                        // through toString(), so a non-string value throws.
                        telestration.getPointer(id)?.let { pointer ->
                            when {
                                TextUtils.equals(brokenPath[brokenPath.size - 1], "location") -> {
                                    val location = command.parameters as Array<Any?>
                                    pointer.location = PointF((location[0] as Double).toFloat(), (location[1] as Double).toFloat())
                                }
                                TextUtils.equals(brokenPath[brokenPath.size - 1], "color") -> {
                                    val color = command.parameters as String
                                    pointer.color = color
                                }
                            }
                        }
                    }
                    StateOperation.CREATE -> {
                        if (command.parameters is HashMap<*, *>) {
                            val params = command.parameters as HashMap<String, Any?>
                            val pointerPayload = params[id] as HashMap<String, Any?>

                            val owner = pointerPayload["owner"] as String
                            val location = pointerPayload["location"] as Array<Any?>
                            val color = pointerPayload["color"] as String?
                            val x = location[0].toString().toFloat()
                            val y = location[1].toString().toFloat()
                            addPointer2(owner, id, PointF(x, y), color)
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removePointer(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> Timber.w("Unsupported state operation ${command.stateOperation} for type $type")
                }
            }
            else -> {
                // An unknown item kind still notifies the listener of a change, but nothing in
                // telestration is touched.
                listener.onTelestrationChanged(participantFrom, false)
                return
            }
        }
        // The common end of every non-returning branch, including unsupported operations and
        // ignored field names.
        listener.onTelestrationChanged(participantFrom, false)
    }

    /**
     * Builds the AR arrow from its parts, parsing the vertices with parseFloatArray and the
     * correction matrix with Utils.getFloatArrayFromObjectArray, then registers it in the current
     * telestration.
     */
    private fun addARArrow2(owner: String, telestrationId: String, color: String?, vertices: Array<Any?>, correctionMatrix: Array<Any?>) {
        val arArrow = ARArrow()
        arArrow.id = telestrationId
        arArrow.setOwner(owner)
        arArrow.setColor(color)
        arArrow.setVertices(GssSessionStateDeserializer.parseFloatArray(vertices))

        val tempVertices = Utils.getFloatArrayFromObjectArray(correctionMatrix)
        arArrow.setCorrectionMatrix(tempVertices)

        telestration.addARArrow(arArrow)
    }

    /**
     * The points are handed to setPoints as raw objects. Only the correction matrix is converted
     * to floats before it is set.
     */
    private fun addARCurve2(owner: String, telestrationId: String, pointArray: Array<Any?>, color: String?, correctionMatrix: Array<Any?>) {
        val arCurve = ARCurve().apply {
            id = telestrationId
            setOwner(owner)
            setColor(color)
            setPoints(pointArray)

            val tempMatrix = Utils.getFloatArrayFromObjectArray(correctionMatrix)
            setCorrectionMatrix(tempMatrix)
        }
        telestration.addARCurve(arCurve)
    }

    /**
     * Both pose and correction matrix arrive as object arrays and are converted to float arrays
     * before they are set on the pin.
     */
    private fun addARPushPin2(owner: String, telestrationId: String, zIndex: Int, color: String?, pose: Array<Any?>, correctionMatrix: Array<Any?>) {
        val arPushPin = ARPushPin().apply {
            id = telestrationId
            setOwner(owner)
            setColor(color)
            setzIndex(zIndex)

            val tempPose = Utils.getFloatArrayFromObjectArray(pose)
            setPose(tempPose)

            val tempMatrix = Utils.getFloatArrayFromObjectArray(correctionMatrix)
            setCorrectionMatrix(tempMatrix)
        }
        telestration.addARPushPin(arPushPin)
    }

    /**
     * Inside apply, the parameters share names with the properties, so this. is needed for zIndex,
     * color, start and end. Without it, each assignment would not set the arrow's property.
     */
    private fun addArrow2(owner: String, telestrationId: String, start: PointF, end: PointF, zIndex: Int, color: String?) {
        val arrow = Arrow().apply {
            id = telestrationId
            setOwner(owner)
            this.zIndex = zIndex
            this.color = color
            this.start = start
            this.end = end
        }
        telestration.addArrow(arrow)
    }

    /**
     * As in addArrow2, this. makes zIndex, color and position assign the push pin's properties
     * rather than the same-named parameters.
     */
    private fun addPushPin2(owner: String, telestrationId: String, position: PointF, zIndex: Int, color: String?) {
        val pushPin = PushPin().apply {
            id = telestrationId
            setOwner(owner)
            this.zIndex = zIndex
            this.color = color
            this.position = position
        }
        telestration.addPushPin(pushPin)
    }

    /**
     * The constructor takes zIndex, resourceUri, pose and mimeType, which is a different order
     * from this method's parameters. Keep that in mind when editing either signature.
     */
    private fun addOverlayImage2(owner: String, telestrationId: String, resourceUri: String, mimeType: String, zIndex: Int, pose: FloatArray) {
        val overlayImage = OverlayImage(zIndex, resourceUri, pose, mimeType).apply {
            id = telestrationId
            setOwner(owner)
        }

        telestration.addOverlayImage(overlayImage)
    }

    /**
     * color and zIndex use this. to reach the curve's properties past the same-named parameters.
     * The PointF list is passed to setPoints as given.
     */
    private fun addCurve2(owner: String, telestrationId: String, pointArray: List<PointF>, zIndex: Int, color: String?) {
        val curve = Curve().apply {
            id = telestrationId
            setOwner(owner)
            this.color = color
            this.zIndex = zIndex
            setPoints(pointArray)
        }
        telestration.addCurve(curve)
    }

    /**
     * The starting point becomes the pointer's location, and the color is set through setColor, so
     * a null color is passed on as-is.
     */
    private fun addPointer2(owner: String, telestrationId: String, startingPoint: PointF, color: String?) {
        val pointer = Pointer().apply {
            location = startingPoint
            id = telestrationId
            setOwner(owner)
            setColor(color)
        }
        telestration.addPointer(pointer)
    }

    /**
     * Returns null here, so callers must handle the nullable result. Because it is an override,
     * subclasses can still override it again.
     */
    override fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String): GssStateCommand? {
        return null
    }

    /**
     * The parameters are an empty mutable list. The SYSTEM CLEAR_ALL branch of applyStateCommand
     * does not read parameters, so nothing more is needed there.
     */
    override fun buildClearAllTelestrationCommand(): GssStateCommand {
        return GssStateCommand("telestration", StateOperation.CLEAR_ALL, mutableListOf<Any>())
    }

}
