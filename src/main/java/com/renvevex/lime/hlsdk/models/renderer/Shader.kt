package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30
import java.util.HashMap

/**
 * A class that wraps provides easy access to opengl shader attributes
 * Some facts:
 * - All handlers are instance of Int data type and bound by OGLES
 * - All OGLES functions that query information about specific handlers and use those handlers as argument can be simplified by being kept inside this class
 *
 * @property program OGLES pointer to the program object that all manipulations are performed for and contained in
 */
class Shader(private val program: Int) {
    //region static properties
    companion object {
        /** OpenGl  Program ID that would be assumed unbound or unused if linking a OpengGl shader fails */
        const val INVALID_PROGRAM = -1
    }
    //endregion

    //region instance properties
    val matrixLocation: Int = GLES30.glGetUniformLocation(program, "modelViewProjectionMatrix")
    /**
     * Locations are cached per program on first lookup, including -1 for names not found, so GL is
     * queried once per name. matrixLocation is read in the constructor, so a GL context must be
     * current when a Shader is built.
     */
    private val uniformLocations: MutableMap<String, Int> = HashMap()
    private val attribLocations: MutableMap<String, Int> = HashMap()
    //endregion


    /**
     * Disables a vertex attribute by using a handle string
     *
     * @param handle internally used by compiled shader to refer to the attribute
     */
    fun disableVertexAttrib(handle: String) {
        // This queries GL on every call instead of going through attribLocations.
        val attribLocation = GLES30.glGetAttribLocation(program, handle)
        GLES30.glDisableVertexAttribArray(attribLocation)
    }


    /**
     * Returns an int handle to an attribute of the shader
     *
     * @param name internally used by compiled shader to refer to the attribute
     * @return Attribute handle or -1 if [name] is `null`
     */
    fun getAttribLocation(name: String?): Int {
        // A null name returns -1, the same value GL gives for a missing attribute, so callers can
        // treat both cases alike.
        if(name == null) return -1
        return attribLocations[name] ?:
        GLES30.glGetAttribLocation(program, name)
                .also { attribLocations[name] = it }
    }


    /**
     *  Returns an int handle to the uniform matrix handler of the shader
     *
     *  @property matrixLocation The handler to the uniform matrix
     */
    fun getMatrixHandle(): Int {
        return matrixLocation
    }


    /**
     * Returns an int handle to a uniform of the shader
     *
     * @param name internally used by compiled shader to refer to the uniform
     * @return Uniform handle or -1 if [name] is `null`
     */
    fun getUniformLocation(name: String?): Int {
        if(name == null) return -1
        return uniformLocations[name] ?:
        GLES30.glGetUniformLocation(program, name)
            .also { uniformLocations[name] = it }
    }


    /** Returns the int handler to this shader */
    fun program() = program
}
