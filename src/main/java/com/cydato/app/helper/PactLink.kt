package com.cydato.app.helper

import android.content.Context
import com.cydato.app.Prefs
import com.cydato.engine.HelperMode
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// The watcher's side of a pact: creating it, pairing codes, status,
// settings and leaving. No Firebase here; that is the helper side
// (`HelperLink`).
object PactLink {
    class Code(
        val code: String,
        // ms epoch
        val expiresAt: Long,
    )

    // Creates the pact and returns the FIRST code. The prefs are written
    // only after the server answers. `details` is the standing detail choice
    fun create(
        context: Context,
        details: Boolean,
    ): Code {
        /**
         * The request runs first. A failure throws before any pref is touched.
         */
        val reply =
            Backend.rpc(context, "create_pact", buildJsonObject {
                put("p_detail", detail(details))
            })
        val prefs = Prefs(context)
        prefs.pactId = string(reply, "pact_id")
        /**
         * A new pact always starts unpaired until refresh() sees otherwise.
         */
        prefs.pactPaired = false
        prefs.pactDetails = details
        /**
         * A reply without a code throws bad_reply here, after the prefs are already written.
         */
        return code(reply)
    }

    // Mints an additional code on the active pact
    fun newCode(context: Context): Code {
        // With no local pact, this throws the same code the server uses.
        val pact = Prefs(context).pactId ?: throw Backend.Failure("not_found")
        val reply =
            Backend.rpc(context, "new_pair_code", buildJsonObject {
                put("p_pact", pact)
            })
        return code(reply)
    }

    // Re-reads the pact's state from the server. The local pact is cleared
    // when it is not found or has ended; other failures are rethrown
    @Throws(Backend.Failure::class)
    fun refresh(context: Context): Boolean {
        val prefs = Prefs(context)
        val pact = prefs.pactId ?: return false
        val status =
            try {
                Backend.rpc(context, "pact_status", buildJsonObject {
                    put("p_pact", pact)
                })
            } catch (e: Backend.Failure) {
                // Other failures leave the local pact untouched.
                if (e.code != "not_found") throw e
                // The pact no longer exists on the server
                prefs.clearPact()
                return false
            }
        if (status["ended"]?.jsonPrimitive?.booleanOrNull == true) {
            prefs.clearPact()
            return false
        }
        val paired = status["paired"]?.jsonPrimitive?.booleanOrNull == true
        prefs.pactPaired = paired
        // A paired pact puts the app in auto mode
        if (paired && prefs.mode != HelperMode.AUTO) prefs.mode = HelperMode.AUTO
        return paired
    }

    // Sends the current mode and detail choice to the server
    fun update(context: Context) {
        val prefs = Prefs(context)
        val pact = prefs.pactId ?: return
        // This `when` is exhaustive, so a new HelperMode does not compile until it is mapped.
        val mode = when (prefs.mode) {
            HelperMode.AUTO -> "auto"
            HelperMode.ASK_FIRST -> "ask_first"
            HelperMode.JUST_ME -> "just_me"
        }
        Backend.rpc(context, "set_pact", buildJsonObject {
            put("p_pact", pact)
            put("p_mode", mode)
            put("p_detail", detail(prefs.pactDetails))
        })
    }

    // Leaves the pact server-side and clears it locally. A failed request
    // doesn't block: the local state still has to go away
    fun leave(context: Context, pact: String? = Prefs(context).pactId) {
        if (pact == null) return
        runCatching {
            Backend.rpc(context, "leave_pact", buildJsonObject {
                put("p_pact", pact)
            })
        }
        // Only if it's still the active pact, so a newer one isn't cleared
        val prefs = Prefs(context)
        if (prefs.pactId == pact) prefs.clearPact()
    }

    // Sends a TEST alert through the active pact and returns the server's reply
    fun test(context: Context): JsonObject {
        val pact = Prefs(context).pactId ?: throw Backend.Failure("not_found")
        // This calls post() directly, so the delivery state is unchanged and a failure is never
        // retried.
        return HelperAlerts.post(context, pact, "TEST", 0)
    }

    /**
     * true maps to "details" and false maps to "minimal", both here and in update().
     */
    private fun detail(details: Boolean) = if (details) "details" else "minimal"

    private fun string(obj: JsonObject, key: String) =
        obj[key]?.jsonPrimitive?.content ?: throw Backend.Failure("bad_reply")

    private fun code(obj: JsonObject) =
        Code(
            code = string(obj, "code"),
            // An unparseable timestamp doesn't tank the creation: it only
            // moves the displayed expiry to 10 minutes from now
            expiresAt = runCatching {
                // A missing expires_at also lands in the fallback, because string() throws inside
                // runCatching. The fallback is now plus 600,000 ms.
                OffsetDateTime.parse(string(obj, "expires_at")).toInstant().toEpochMilli()
            }.getOrDefault(System.currentTimeMillis() + 10 * 60_000L)
        )
}
