/*
 * Sends JSON POST requests to a backend using an anonymous session that is created and renewed on
 * demand. rpc and function both call accessToken first, then post, and turn any reply that carries
 * an error field into a Failure. accessToken also uses post, without a bearer, to reach the auth
 * endpoints. The access token, refresh token, expiry and user id live in Prefs and are the only
 * state shared between calls. post reports connection and I/O errors as offline, non-2xx replies
 * as the body's error code or http_<status>, and a blank 2xx body as an empty object.
 */
package com.cydato.app.helper

import android.content.Context
import com.cydato.app.Prefs
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Client for the backend's RPCs and functions. Auth is anonymous: the first call signs up and
 * the returned session is kept in [Prefs]; the publishable key is sent as the apikey header.
 *
 * Every call that reaches the network is blocking and MUST be made off the main thread. Failures
 * come back as [Failure] carrying the stable error code — nothing here produces user-facing text.
 */
object Backend {

    /**
     * The message equals the code, so a logged exception shows the same string that callers branch
     * on.
     */
    class Failure(val code: String) : Exception(code)

    private const val BACKEND_URL = "https://backend.example"
    private const val BACKEND_KEY = "YOUR_PUBLISHABLE_KEY"

    private val json = Json { ignoreUnknownKeys = true }

    /** False when the endpoint or key is missing; every call then fails with not_configured. */
    val configured: Boolean
        get() = BACKEND_URL.startsWith("https://") && BACKEND_KEY.isNotBlank()

    /** Authenticated RPC. Returns the reply object; a blank reply comes back as the empty object
     *  rather than null. */
    fun rpc(context: Context, name: String, args: JsonObject = JsonObject(emptyMap())): JsonObject {
        // accessToken runs before the request, so a sign-up or refresh may happen first. A reply
        // that parses to an array or a primitive becomes bad_reply.
        val reply = post("/rest/v1/rpc/$name", args, accessToken(context)) as? JsonObject
            ?: throw Failure("bad_reply")
        // An error key aborts the call even when the status was 2xx and other fields are present.
        reply["error"]?.let { throw Failure(it.jsonPrimitive.content) }
        return reply
    }

    /** Authenticated Edge Function call. */
    fun function(context: Context, name: String, body: JsonObject): JsonObject {
        // Reply handling matches rpc; only the path differs, and the body is passed through
        // unchanged.
        val reply = post("/functions/v1/$name", body, accessToken(context)) as? JsonObject
            ?: throw Failure("bad_reply")
        reply["error"]?.let { throw Failure(it.jsonPrimitive.content) }
        return reply
    }

    /** Returns a usable access token, minting the anonymous identity on first use and refreshing
     *  when the cached one is within a minute of expiry. */
    @Synchronized
    fun accessToken(context: Context): String {
        val prefs = Prefs(context)
        val now = System.currentTimeMillis()
        val cached = prefs.backendAccessToken
        // A cached token is used only with more than 60,000 ms left. A token expiring at now +
        // 59,000 is renewed, while one expiring at now + 61,000 is returned.
        if (cached != null && prefs.backendExpiresAt - now > 60_000) return cached

        // A failed refresh falls back to a fresh sign-up, which mints a new id.
        // Only offline and not_configured are rethrown.
        val auth = prefs.backendRefreshToken?.let {
            try {
                post(
                    "/auth/v1/token?grant_type=refresh_token",
                    buildJsonObject { put("refresh_token", it) },
                    bearer = null,
                )
            } catch (e: Failure) {
                // These failures would also hit sign-up, so they propagate instead of replacing
                // the stored identity with a new one.
                if (e.code == "offline" || e.code == "not_configured") throw e
                null
            }
        } ?: post("/auth/v1/signup", buildJsonObject {}, bearer = null)

        val session = auth as? JsonObject ?: throw Failure("bad_reply")
        val token = session["access_token"]?.jsonPrimitive?.content ?: throw Failure("bad_reply")
        prefs.backendAccessToken = token
        // A reply without refresh_token clears the stored one, so the next renewal goes straight
        // to sign-up.
        prefs.backendRefreshToken = session["refresh_token"]?.jsonPrimitive?.content
        // expires_in is in seconds; a missing or non-numeric value falls back to 3600. For
        // example, 3600 gives now + 3,600,000 ms.
        prefs.backendExpiresAt = now + (session["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600) * 1000L
        // Becomes null when the reply has no user object, overwriting any earlier id.
        prefs.backendUserId = (session["user"] as? JsonObject)?.get("id")?.jsonPrimitive?.content
        return token
    }

    private fun post(path: String, body: JsonObject, bearer: String?): JsonElement {
        // Checked before any connection is opened, so an unconfigured build never touches the
        // network.
        if (!configured) throw Failure("not_configured")
        val connection = try {
            (URL(BACKEND_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", BACKEND_KEY)
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
            }
        } catch (e: Exception) {
            // Any error while building the connection, including a malformed URL, is reported as
            // offline.
            throw Failure("offline")
        }
        try {
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            } catch (e: IOException) {
                throw Failure("offline")
            }
            val code = try {
                // Reading responseCode completes the exchange; a timeout surfaces here as an
                // IOException.
                connection.responseCode
            } catch (e: IOException) {
                throw Failure("offline")
            }
            // errorStream can be null, and a null stream yields empty text. A connection lost
            // while the body is read is offline too.
            val text = try {
                (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: IOException) {
                throw Failure("offline")
            }
            if (code !in 200..299) {
                // Prefer the error code carried in the body; fall back to the HTTP status.
                val parsed = runCatching { (json.parseToJsonElement(text) as JsonObject)["error"]?.jsonPrimitive?.content }.getOrNull()
                throw Failure(parsed ?: "http_$code")
            }
            // A 2xx body may be any JSON element; callers cast it and treat a non-object as
            // bad_reply.
            return if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text)
        } finally {
            // Runs on every exit path, including the Failure throws above.
            connection.disconnect()
        }
    }
}
