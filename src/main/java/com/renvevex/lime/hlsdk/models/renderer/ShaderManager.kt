package com.renvevex.lime.hlsdk.models.renderer

import android.content.res.Resources
import android.graphics.Rect
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber
import java.util.HashMap

/**
 * Compiles and links programs from raw resources, caches them by name, and holds the orthographic
 * view matrix shared by every shader.
 */
class ShaderManager {
    //region static properties
    companion object {
        /** Constants for Opengl matrices */
        private const val MATRIX_LENGTH = 16
        /** Near clipping plane for [viewMatrix]'s camera view */
        private const val NEAR_PLANE = -100f
        /** Far clipping plane for [viewMatrix]'s camera view */
        private const val FAR_PLANE = 100f
    }
    //endregion


    //region regular properties
    /** Current view width in context of draning */
    var viewWidth = 0
    /** Current view height in context of draning */
    var viewHeight = 0

    /** The view matrix: those are 4x4 matrices that represent the renderer's orthographic camera */
    val viewMatrix = FloatArray(MATRIX_LENGTH)

    /** An identifier for each unique opengl shader */
    var shaderCache: HashMap<String, Shader> = hashMapOf()
    //endregion


    /**
     * Given vertex and fragment shader IDs, link them together or return an error
     *
     * @param vertexShaderId the ID for vertex shader for reuquired rendering modality
     * @param fragmentShaderId the ID for fragment shader for reuquired rendering modality
     *
     * @return the [program] of the linked shaders, or -1 if linking fails
     */
    fun linkProgram(vertexShaderId: Int, fragmentShaderId: Int): Int {
        // Compile failures are only logged in compileShader. They show up as a link failure below.
        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexShaderId)
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderId)
        var program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        GLES30.glDetachShader(program, vertexShader)
        GLES30.glDetachShader(program, fragmentShader)
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        // If linking fails, log error and return.
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Timber.e("Could not link program: ")
            Timber.e(GLES30.glGetProgramInfoLog(program))
            GLES30.glDeleteProgram(program)
            // -1 equals Shader.INVALID_PROGRAM. createShader still wraps and caches it, so a
            // failed name is not relinked until the cache is reset.
            program = -1
        }
        return program
    }


    /**
     * Delete the shader AKA program object in OpenGL rendering pipeline
     *
     * @param shader
     */
    fun deleteProgram(shader: Shader) {
        // Program 0 is skipped.
        if (shader.program() != 0) {
            GLES30.glDeleteProgram(shader.program())
        }
    }


    /**
     * Taking the ID of a raw file, may it be a VERTEX or FRAGMENT, and return all its script in a string form
     *
     * @param rawId of a VERTEX or FRAGMENT shader raw file
     * @return script as a single string
     */
    @Suppress("SameParameterValue")
    fun rawFileToString2(rawId: Int): String? {
        return try {
            // A null context, resources object or stream gives null rather than throwing. Only a
            // missing resource id is caught.
            HLGssVideoManager.context?.resources?.openRawResource(rawId)?.bufferedReader()?.use {
                it.readText()
            }
        } catch (e: Resources.NotFoundException) {
            Timber.e(e, "rawFileToString($rawId) failed")
            null
        }
    }


    /**
     * Activate shader.
     *
     * @param shader a shader wrapper instance
     * @param useDefaultMatrix a boolean to indicate weather to use [viewMatrix] or not
     */
    fun activateShader(shader: Shader, useDefaultMatrix: Boolean = true) {
        GLES30.glUseProgram(shader.program())
        if (useDefaultMatrix)
            // Must follow glUseProgram, because glUniform* writes to the program currently in use.
            GLES30.glUniformMatrix4fv(shader.getMatrixHandle(), 1, false, viewMatrix, 0)
    }


    /**
     * Compiles a VERTEX or FRAGMENT shader from the script of a raw file
     *
     * @param shaderType of a VERTEX or FRAGMENT shader raw file
     * @param shaderId Pointer to constant definition in R.raw.
     * @return OpenGl shader reference, in int format
     */
    private fun compileShader(shaderType: Int, shaderId: Int): Int {
        val shader = GLES30.glCreateShader(shaderType)
        GLES30.glShaderSource(shader, rawFileToString2(shaderId))
        GLES30.glCompileShader(shader)
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            Timber.e("Could not compile shader $shaderType:")
            Timber.e(GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader)
        }

        return shader
    }


    fun createShader(name: String, vertexShader: Int, fragmentShader: Int): Shader {
        // A hit depends on the name alone. The ids passed in are ignored when the name is already
        // cached.
        shaderCache[name]?.let { return it }

        Timber.d("opengl3 shader name: %s", name)
        val program = linkProgram(vertexShader, fragmentShader)
        val shader = Shader(program)
        shaderCache[name] = shader
        return shader
    }


    /**
     * Resets the shader cache
     */
    fun setup() {
        // This replaces the map without deleting its programs. Call tearDown first if any of them
        // are still alive.
        shaderCache = HashMap()
    }

    /**
     * Deletes all cached shader programs and clears the cache
     */
    fun tearDown() {
        shaderCache.keys.forEach {
            deleteProgram(shaderCache[it]!!)
        }
        shaderCache.clear()
    }

    fun updateViewMatrix(rect: Rect) {
        // The matrix is rebuilt only when the size changes. viewWidth and viewHeight start at 0,
        // so a first 0x0 rect leaves viewMatrix all zeros.
        if (rect.width() != viewWidth || rect.height() != viewHeight) {
            viewWidth = rect.width()
            viewHeight = rect.height()
            val temp = FloatArray(MATRIX_LENGTH); Matrix.setIdentityM(temp, 0)
            val proj = FloatArray(MATRIX_LENGTH); Matrix.setIdentityM(proj, 0)
            // The y axis points up from the bottom-left corner. For a 1280x720 rect, x 0..1280 and
            // y 0..720 both map to -1..1.
            Matrix.orthoM(proj, 0, 0f, viewWidth.toFloat(), 0f, viewHeight.toFloat(), NEAR_PLANE, FAR_PLANE)
            // temp is the identity, so viewMatrix ends up equal to proj.
            Matrix.multiplyMM(viewMatrix, 0, proj, 0, temp, 0)
        }
    }
}
