package com.renvevex.libballyhooj.gss

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation

/**
 * Utility class for generating Telestration commands.
 */
object TelestrationCommandGenerator {

    /**
     * Generates a GssStateCommand to create a telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier for the telestration.
     * @param args The initial states to set for the telestration.
     * @return A GssStateCommand containing the CREATE operation.
     */
    fun createTelestration(telestrationType: TelestrationType, uid: String, vararg args: Any): GssStateCommand {
        // The address is "telestration/<type>/<uid>", with the type written by its toString(). The
        // varargs become the command's initial state values.
        val address = "telestration/$telestrationType/$uid"
        return GssStateCommand(address, StateOperation.CREATE, args.toList())
    }

    /**
     * Updates the color of a telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier of the telestration.
     * @param hexColor The new color value in hexadecimal string format.
     * @return A GssStateCommand containing the UPDATE operation.
     */
    fun updateColor(telestrationType: TelestrationType, uid: String, hexColor: String): GssStateCommand {
        val address = "telestration/$telestrationType/$uid/color"
        // The state value is the color string itself.
        return GssStateCommand(address, StateOperation.UPDATE, listOf(hexColor))
    }

    /**
     * Updates the end position of a telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier of the telestration.
     * @param end An array of doubles representing the new end position.
     * @return A GssStateCommand containing the UPDATE operation.
     */
    fun updateEnd(telestrationType: TelestrationType, uid: String, end: Array<Double>): GssStateCommand {
        val address = "telestration/$telestrationType/$uid/end"
        // The end array is wrapped so the whole array is one state value.
        return GssStateCommand(address, StateOperation.UPDATE, listOf(end))
    }

    /**
     * Deletes a telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier of the telestration.
     * @return A GssStateCommand containing the DELETE operation.
     */
    fun deleteTelestration(telestrationType: TelestrationType, uid: String): GssStateCommand {
        val address = "telestration/$telestrationType/$uid"
        // DELETE carries no state values, only the address.
        return GssStateCommand(address, StateOperation.DELETE, ArrayList<Any>())
    }

    /**
     * This builds the address "telestration/<type>/<uid>/<pathEnd>" and passes points through
     * unchanged as the command's value list. Callers decide whether their data is one value or
     * many.
     */
    private fun buildCommand(
        telestrationType: TelestrationType,
        uid: String,
        points: List<Any>,
        pathEnd: String,
        operation: StateOperation
    ): GssStateCommand {
        val address = "telestration/$telestrationType/$uid/$pathEnd"
        return GssStateCommand(address, operation, points)
    }

    /**
     * Appends a set of 2D points to the telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier of the telestration.
     * @param points A list of 2D points, each containing the X and Y coordinates of a point.
     * @return A GssStateCommand containing the operation.
     */
    fun append2DPoints(telestrationType: TelestrationType, uid: String, points: List<List<Double>>): GssStateCommand {
        // The point list is wrapped in another list, so all 2D points form a single value.
        // appendWorldPoints instead sends each point as its own value.
        return buildCommand(telestrationType, uid, listOf(points), "points", StateOperation.APPEND)
    }

    /**
     * Appends a set of world points to the telestration.
     *
     * @param telestrationType The type of telestration.
     * @param uid The unique identifier of the telestration.
     * @param points A list of world points, each a list of coordinates.
     * @return A GssStateCommand containing the operation.
     */
    fun appendWorldPoints(telestrationType: TelestrationType, uid: String, points: List<List<Double>>): GssStateCommand {
        // The points are passed unwrapped, so each world point is a separate value.
        return buildCommand(telestrationType, uid, points, "world_points", StateOperation.APPEND)
    }

    fun updatePose(telestrationType: TelestrationType, uid: String, pose: Array<Double>): GssStateCommand {
        // The pose array is wrapped, so it travels as one value.
        return buildCommand(telestrationType, uid, listOf(pose), "pose", StateOperation.UPDATE)
    }

    fun updatePosition(telestrationType: TelestrationType, uid: String, position: Array<Double>): GssStateCommand {
        return buildCommand(telestrationType, uid, listOf(position), "position", StateOperation.UPDATE)
    }

    fun updateCorrectionMatrix(telestrationType: TelestrationType, uid: String, correctionMatrix: Array<Double>): GssStateCommand {
        return buildCommand(telestrationType, uid, listOf(correctionMatrix), "correction_matrix", StateOperation.UPDATE)
    }

    fun updateWorldPoints(telestrationType: TelestrationType, uid: String, points: List<List<Double>>): GssStateCommand {
        // This matches appendWorldPoints: each point is its own value, but the operation is UPDATE
        // instead of APPEND.
        return buildCommand(telestrationType, uid, points, "world_points", StateOperation.UPDATE)
    }

    fun updateSurfaceVertices(telestrationType: TelestrationType, uid: String, vertices: Array<Double>): GssStateCommand {
        return buildCommand(telestrationType, uid, listOf(vertices), "surface_vertices", StateOperation.UPDATE)
    }

    fun updateSurfaceVertexIndices(telestrationType: TelestrationType, uid: String, vertexIndices: Array<Int>): GssStateCommand {
        // The indices are wrapped, so the whole array is one value.
        return buildCommand(telestrationType, uid, listOf(vertexIndices), "surface_vertex_indices", StateOperation.UPDATE)
    }

    fun updateZIndex(telestrationType: TelestrationType, uid: String): GssStateCommand {
        val address = "telestration/$telestrationType/$uid/zindex"
        // Unlike the other updates, this sends an empty array, so the caller supplies no z-index
        // value.
        return GssStateCommand(address, StateOperation.UPDATE, arrayOf<String>())
    }
}
