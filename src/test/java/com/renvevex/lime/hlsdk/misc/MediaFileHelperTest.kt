/*
 * Checks that MediaFileHelper.getContentSize gives 0 for a picked file when the content provider's
 * cursor has no size column, and when it has no row for the file at all. NamesOnlyProvider is
 * registered with Robolectric under the authority files.example, so both queries go to it.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaFileHelperTest {

    /** A file app's provider that gives no size column, and no row for a file it doesn't have. */
    class NamesOnlyProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The cursor has only the display-name column; it gets a row just for valve.png, so
         * gone.png yields an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "valve.png") addRow(arrayOf("valve.png")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aPickedFileWithoutASizeColumnOrRowHasSizeZero() {
        Robolectric.setupContentProvider(NamesOnlyProvider::class.java, "files.example")
        val app = RuntimeEnvironment.getApplication()

        // A row without a size column gives 0.
        assertEquals(0, MediaFileHelper.getContentSize(app, Uri.parse("content://files.example/valve.png")))
        // No row at all also gives 0.
        assertEquals(0, MediaFileHelper.getContentSize(app, Uri.parse("content://files.example/gone.png")))
    }
}
