package com.cydato.engine

/** Пользователь открыл красную ссылку. */
data class RedLinkOpened(override val timeMs: Long) : Event
