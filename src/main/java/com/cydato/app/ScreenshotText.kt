package com.cydato.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.concurrent.thread

/** Reads the text in a screenshot on this phone, with ML Kit's on-device text recognition. */
object ScreenshotText {

    /** Loads the picture off the main thread; [onResult] gets its text, or null, on the main thread. */
    fun read(context: Context, uri: Uri, onResult: (String?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "ruko-screenshot") {
            val image = runCatching { InputImage.fromFilePath(context, uri) }.getOrNull()
            if (image == null) {
                RukoLog.log("SCREENSHOT_UNREADABLE")
                main.post { onResult(null) }
                return@thread
            }
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener {
                    RukoLog.log("SCREENSHOT_READ chars=${it.text.length}")
                    onResult(it.text.takeIf { t -> t.isNotBlank() })
                }
                .addOnFailureListener {
                    RukoLog.log("SCREENSHOT_UNREADABLE")
                    onResult(null)
                }
        }
    }
}
