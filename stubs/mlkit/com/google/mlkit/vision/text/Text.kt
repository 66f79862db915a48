/*
 * Stand-in for ML Kit's Text: the text recognised in a picture.
 */
package com.google.mlkit.vision.text

class Text(val text: String)
