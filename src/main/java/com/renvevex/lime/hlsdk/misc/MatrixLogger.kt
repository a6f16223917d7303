/*
 * Writes a 16-element float array to the debug log as four rows of four values in array order, so
 * indices 0 to 3 form the first row, labelled with the given name.
 */
package com.renvevex.lime.hlsdk.misc

import timber.log.Timber

object MatrixLogger {
    /**
     * The array needs at least 16 elements, or indexing throws ArrayIndexOutOfBoundsException.
     */
    fun logMatrix(matrix: FloatArray, name: String) {
        Timber.d(
            "ANDRSDK-1153>>$name\n%s, %s, %s, %s\n%s, %s, %s, %s\n%s, %s, %s, %s\n%s, %s, %s, %s",
            matrix[0],
            matrix[1],
            matrix[2],
            matrix[3],
            matrix[4],
            matrix[5],
            matrix[6],
            matrix[7],
            matrix[8],
            matrix[9],
            matrix[10],
            matrix[11],
            matrix[12],
            matrix[13],
            matrix[14],
            matrix[15]
        )
    }
}
