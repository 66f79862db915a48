package com.cydato.app.signals

/**
 * Built by LastRiskyMessage with only the first line, never full text.
 */
data class MessageOrigin(
    val sender: String,   // raw sender name
    val app: String,      // package
    val timeMs: Long,
    val firstLine: String, // first non-empty line of the message
)
