/*
 * Picks vertex and fragment shader resource pairs for a regular pass and a composer pass, based on
 * which of the receiver and giver renderables exist and on their input image types. It then builds
 * both as Shader objects through RenderModel.shaderManager. setupShader must run first to choose
 * the ids and names, then createShader, and only after that does getShader succeed. clearShader
 * drops both shaders, so getShader throws until createShader runs again.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.lime.hlsdk.R
import timber.log.Timber

internal class RoleCooperationShaderHolderImpl : RoleCooperationShaderHolder {

    // region properties

    var composerVertexShader = 0
    var composerFragmentShader = 0

    var regularVertexShader = 0
    var regularFragmentShader = 0

    var composerShaderName: String = NULL_NAME
    var regularShaderName: String = NULL_NAME

    private var regularShader: Shader? = null

    private var composerShader: Shader? = null

    // endregion

    // region renderer shader holder

    override fun setupShader(receiverRenderable: Renderable?, giverRenderable: Renderable?) {
        // With neither renderable present, both passes share the color vertex and black fragment
        // resources.
        if (receiverRenderable == null && giverRenderable == null) {
            val vertexShaderId = R.raw.color_vert
            val fragmentShaderId = R.raw.black_frag
            composerVertexShader = vertexShaderId
            composerFragmentShader = fragmentShaderId
            regularVertexShader = vertexShaderId
            regularFragmentShader = fragmentShaderId
        } else if (receiverRenderable == null && giverRenderable != null) {
            // A lone giver still gets the pair composer shaders, while a lone receiver gets the
            // single composer shaders.
            selectSingleRegularShaders(giverRenderable)
            setPairComposerShaders()
        } else if (receiverRenderable != null && giverRenderable == null) {
            selectSingleRegularShaders(receiverRenderable)
            setSingleComposerShaders()
        } else if (receiverRenderable != null && giverRenderable != null) {
            selectPairRegularShaders(receiverRenderable, giverRenderable)
            setPairComposerShaders()
        }

        // Names embed only the vertex resource id, and ShaderManager caches programs by name. Any
        // selection with the same vertex id therefore reuses the program first linked under that
        // name.
        composerShaderName = "composer_$composerVertexShader"
        regularShaderName = "regular_$regularVertexShader"
        Timber.d("shaderNameRegular: $regularShaderName and shaderNameComposer: $composerShaderName")
    }

    override fun activateShader(shader: Shader) {
        // Throws instead of skipping, so rendering without a manager fails loudly.
        val shaderManager = RenderModel.shaderManager ?: throw IllegalStateException("Trying to render with null shaderManger")
        shaderManager.activateShader(shader)
    }

    override fun clearShader() {
        // Only drops references here; the GL programs remain in the manager's cache.
        composerShader = null
        regularShader = null
    }

    override fun createShader() {
        // If the manager is null, both fields stay null and the later getShader call throws.
        composerShader = RenderModel.shaderManager?.createShader(composerShaderName, composerVertexShader, composerFragmentShader)
        regularShader = RenderModel.shaderManager?.createShader(regularShaderName, regularVertexShader, regularFragmentShader)
    }

    override fun getShader(useComposer: Boolean): Shader {
        return if(useComposer) {
            composerShader ?: throw IllegalStateException("Trying to render with null shader")
        } else
            regularShader ?: throw IllegalStateException("Trying to render with null shader")
    }

    // endregion

    // region shader selection helper functions

    // Shader selection functions
    private fun selectSingleRegularShaders(renderable: Renderable) {
        // Unmatched image types, or I420 with a role other than SHARING or MERGING, leave the
        // regular ids from the previous call unchanged (0 on the first call).
        when (renderable.getInputImageType()) {
            Buffer.ImageEnum.ARGB -> {
                regularVertexShader = R.raw.single_argb_vert
                regularFragmentShader = R.raw.single_argb_frag
            }
            Buffer.ImageEnum.I420 -> {
                when(renderable.shaderRole) {
                    ShaderRole.SHARING -> {
                        regularVertexShader = R.raw.single_i420_sharing_vert
                        regularFragmentShader = R.raw.single_i420_sharing_frag
                    }
                    ShaderRole.MERGING -> {
                        regularVertexShader = R.raw.single_i420_merging_vert
                        regularFragmentShader = R.raw.single_i420_merging_frag
                    }
                    else -> {}
                }
            }
            else -> {
                Timber.d("Not applicable image type 2: ${renderable.getInputImageType()}")
            }
        }
    }

    private fun setSingleComposerShaders() {
        composerVertexShader = R.raw.single_argb_vert
        composerFragmentShader = R.raw.single_rgba_frag
    }

    private fun selectPairRegularShaders(receiverRenderable: Renderable, giverRenderable: Renderable) {
        val imageType1 = receiverRenderable.getInputImageType()
        val imageType2 = giverRenderable.getInputImageType()
        when {
            imageType1 == Buffer.ImageEnum.ARGB && imageType2 == Buffer.ImageEnum.I420 -> {
                regularVertexShader = R.raw.local_argb_remote_i420_vert
                regularFragmentShader = R.raw.local_argb_remote_i420_frag
            }
            // Either order of ARGB and I420 maps to the same shader pair, so the receiver/giver
            // order does not change the regular pass.
            imageType1 == Buffer.ImageEnum.I420 && imageType2 == Buffer.ImageEnum.ARGB -> {
                regularVertexShader = R.raw.local_argb_remote_i420_vert
                regularFragmentShader = R.raw.local_argb_remote_i420_frag
            }
            imageType1 == Buffer.ImageEnum.I420 && imageType2 == Buffer.ImageEnum.I420 -> {
                regularVertexShader = R.raw.remote_i420_remote_i420_vert
                regularFragmentShader = R.raw.remote_i420_remote_i420_frag
            }
            else -> {
                // Pairs such as ARGB with ARGB fall through here, keeping the earlier regular ids.
                Timber.w("unknown image types. Type1: %s type2: %s", imageType1, imageType2)
            }
        }
    }

    private fun setPairComposerShaders() {
        composerVertexShader = R.raw.local_argb_remote_i420_vert
        composerFragmentShader = R.raw.local_rgba_remote_i420_frag
    }

    // endregion

    private companion object {
        /**
         * Placeholder name used until setupShader assigns real ones.
         */
        const val NULL_NAME = "null"
    }
}
