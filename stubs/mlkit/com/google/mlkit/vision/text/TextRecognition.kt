/*
 * Stand-in for ML Kit's TextRecognition and TextRecognizer. ML Kit's on-device engine is an
 * Android-only native library; this recognizer hands the picture to Debian's tesseract
 * (packages tesseract-ocr and tesseract-ocr-eng) on a background thread.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val result = TaskCompletionSource<Text>()
        worker.execute {
            val picture = File.createTempFile("ocr", ".img")
            try {
                picture.writeBytes(image.bytes)
                val run = ProcessBuilder("tesseract", picture.path, "stdout").redirectErrorStream(false).start()
                val out = run.inputStream.bufferedReader().readText()
                run.errorStream.readBytes()
                if (run.waitFor() != 0) throw IOException("tesseract failed")
                result.setResult(Text(out.trim()))
            } catch (e: Exception) {
                result.setException(e)
            } finally {
                picture.delete()
            }
        }
        return result.task
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "ocr").apply { isDaemon = true } }
    }
}
