/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition), whose on-device engine is
 * an Android-only native library. Holds the picture's bytes for the stand-in recognizer.
 */
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /** Reads the picture behind [uri]; throws IOException when it cannot be read. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("cannot open $uri"))
    }
}
