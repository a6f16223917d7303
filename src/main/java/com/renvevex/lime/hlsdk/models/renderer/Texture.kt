package com.renvevex.lime.hlsdk.models.renderer

/**
 * This abstract class represent a convenient interface to work with any textured data.
 * A Texture holds the sizes of its image, and the texCoords(TextureCoordinates) are the coordinates we gonna use
 * to bind to the shader
 * @property name
 * @property width
 * @property height
 * @property coordinates
 */
abstract class Texture(val name: String?) {

    //region static properties
    /** Constants for reference:
     *
     *  xEnd   y_start --> bot-right
     *  xStart y_start --> bot-left
     *  xEnd   y_end   --> top-right
     *  xStart y_end   --> top-left
     * */
    companion object {
        /** The index of the left x axis of `texCoords` */
        const val INDEX_X_START = 0
        /** The index of the left Y axis of `texCoords` */
        const val INDEX_Y_START = 1
        /** The index of the right x axis of `texCoords` */
        const val INDEX_X_END = 2
        /** The index of the right Y axis of `texCoords` */
        const val INDEX_Y_END = 3
    }
    //endregion

    //region regular properties
    /** Width of the bitmap */
    var width = 0
        /**
         * The size can change only through setWidth and setHeight, which subclasses call once they
         * know their image dimensions.
         */
        private set

    /** Height of the bitmap */
    var height = 0
        private set

    /**
     * Coordinates used for the texture.
     */
    var coordinates = floatArrayOf(0f, 0f, 1f, 1f)
    //endregion


    /** Bind the texture to the shader */
    abstract fun bind()

    /** Destroy the texture */
    abstract fun destroy()


    /** Setter for [height] */
    fun setHeight(height: Int) {
        // coordinates is separate from this size. It holds xStart, yStart, xEnd and yEnd in 0..1
        // texture space, read through the INDEX_ constants.
        this.height = height
    }

    /** Setter for [width] */
    fun setWidth(width: Int) {
        this.width = width
    }
}
