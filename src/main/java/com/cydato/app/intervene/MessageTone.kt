package com.cydato.app.intervene

/** How a message warning speaks: RED to stop now, CALM to take a moment. */
enum class MessageTone { RED, CALM }
