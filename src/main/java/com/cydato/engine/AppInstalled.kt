package com.cydato.engine

/** A package was installed. */
data class AppInstalled(val packageName: String, val fromPlayStore: Boolean, val isRemoteAccess: Boolean, override val timeMs: Long) : Event
