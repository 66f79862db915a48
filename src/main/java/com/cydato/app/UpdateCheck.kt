package com.cydato.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the public versions.json: if a newer build exists online, its
 * versionCode is exposed so a card can offer an install link. Nothing is
 * downloaded and nothing installs itself.
 */
object UpdateCheck {

    const val INSTALL_PAGE = "https://app-site.example/install#download"

    /** versionCode of the newer build online, or null when there is none. */
    private val _newer = MutableStateFlow<Int?>(null)
    val newer: StateFlow<Int?> = _newer

    suspend fun check() = withContext(Dispatchers.IO) {
        val base = "https://storage-project.example"
        if (base.isBlank()) return@withContext
        // Hourly cache-busting query parameter.
        val url = "$base/storage/v1/object/public/downloads/versions.json" +
            "?h=${System.currentTimeMillis() / 3_600_000}"
        // Any connection, HTTP or read failure ends the check quietly and leaves the last value
        // unchanged.
        val body = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.inputStream.use { it.readBytes().decodeToString() }
        }.getOrNull() ?: return@withContext

        val edition = "lite"
        // A missing edition entry or a non-integer versionCode also ends the check without
        // touching the flow.
        val online = runCatching {
            Json.parseToJsonElement(body).jsonObject[edition]
                ?.jsonObject?.get("versionCode")?.jsonPrimitive?.int
        }.getOrNull() ?: return@withContext

        // 27 is this build's own versionCode, as the log shows. An equal or older online build
        // resets the value to null, so a stale offer disappears.
        _newer.value = if (online > 27) online else null
        RukoLog.log("UPDATE_CHECK online=$online here=27")
    }
}
