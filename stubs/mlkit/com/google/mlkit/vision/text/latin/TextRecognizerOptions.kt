/*
 * Stand-in for ML Kit's TextRecognizerOptions: the Latin-script recognizer's settings.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
