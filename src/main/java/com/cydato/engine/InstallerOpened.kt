package com.cydato.engine

/**
 * A package-installer screen was opened.
 */
data class InstallerOpened(
    override val timeMs: Long,
) : Event
