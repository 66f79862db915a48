package com.cydato.engine

/** The user opened a red link. */
data class RedLinkOpened(override val timeMs: Long) : Event
