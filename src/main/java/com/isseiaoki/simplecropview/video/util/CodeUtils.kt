/*
 * Holds one PNG-saving helper. The file name depends only on name, so a second save under the same
 * name replaces the earlier file.
 */
package com.isseiaoki.simplecropview.video.util

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException

object CodeUtils {
    // Writes the bitmap to <name>.png in the app's files directory and returns its path, or "" when it can't.
    fun saveBitmaptoFile(context: Context, bitmap: Bitmap?, name: String): String {
        if (bitmap == null || bitmap.isRecycled) return ""
        val file = File(context.filesDir, "$name.png")
        return try {
            // A false result from compress also gives "", as an IOException does.
            if (file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }) file.absolutePath else ""
        } catch (e: IOException) {
            ""
        }
    }
}
