package com.cydato.app.helper

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.cydato.app.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// The helper's side of a pact: joining with a pairing code, push
// registration, status refresh and leaving. The name and number given
// on joining are only kept locally.
object HelperLink {
    const val DEMO_CODE = "000000"

    // Throws Backend.Failure with the server's code
    fun join(context: Context, code: String, name: String, number: String) {
        // A reply without pact_id throws before any prefs are written.
        val pact = Backend.rpc(context, "pair", buildJsonObject {
            put("p_code", code)
        })["pact_id"]?.jsonPrimitive?.content
            ?: throw Backend.Failure("bad_reply")

        // Stored before the token step. A failed or timed-out token fetch still leaves the pact
        // stored locally.
        val prefs = Prefs(context)
        prefs.helpingPactId = pact
        prefs.helpingName = name
        prefs.helpingNumber = number

        // Enable FCM, fetch the token, register it
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // Tasks.await blocks for up to 20 s and throws on a timeout. It may not be called on the
        // main thread.
        val token = Tasks.await(
            FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS
        )
        registerToken(context, token)
    }

    fun registerToken(context: Context, token: String) {
        Backend.rpc(context, "register_device", buildJsonObject {
            put("p_token", token)
        })
    }

    fun leave(context: Context) {
        val prefs = Prefs(context)
        val pact = prefs.helpingPactId ?: return
        // A server failure is ignored, so leaving always clears the local link.
        runCatching {
            Backend.rpc(context, "leave_pact", buildJsonObject {
                put("p_pact", pact)
            })
        }
        prefs.clearHelping()
        stopPush()
    }

    // Re-reads the pact's state from the server. The local link is cleared
    // only when the pact ended or is not found, and only if it is still the
    // current one; any other failure clears nothing.
    fun refresh(context: Context) {
        val prefs = Prefs(context)
        val pact = prefs.helpingPactId ?: return
        val ended =
            try {
                Backend
                    .rpc(context, "pact_status", buildJsonObject { put("p_pact", pact) })["ended"]
                    ?.jsonPrimitive
                    ?.booleanOrNull == true
            } catch (e: Backend.Failure) {
                // Only not_found counts as ended. Any other failure leaves the link in place.
                e.code == "not_found"
            }
        // Checked again because another pact may have been joined while the request ran.
        if (ended && prefs.helpingPactId == pact) {
            prefs.clearHelping()
            stopPush()
        }
    }

    // The watcher's check that the helper can be reached: a TEST alert through the active pact.
    // True when it reached the helper's phone, false while it waits for that phone to register,
    // null when offline; any other failure is thrown.
    fun ping(context: Context): Boolean? = try {
        PactLink.test(context)["delivered"]?.jsonPrimitive?.booleanOrNull == true
    } catch (e: Backend.Failure) {
        if (e.code == "offline") null else throw e
    }

    // A helper with no list has nothing to receive: stop the token at the
    // source and mark FCM as down
    private fun stopPush() {
        // FCM errors are swallowed so that leaving or refreshing never fails here.
        runCatching {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            FirebaseMessaging.getInstance().deleteToken()
        }
    }
}
