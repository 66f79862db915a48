/*
 * Keeps the app's settings and small records as typed properties over one private
 * SharedPreferences file. Each getter reads the store when it is accessed, and each setter writes
 * through an edit block straight away, so an instance caches nothing and any two Prefs objects see
 * the same values. Setting a string to null removes its key. A missing key reads as false, null, 0
 * or an empty set unless a default is named. hasHelper, pactConnected and effectiveMode are worked
 * out from the stored keys on every read.
 */
package com.cydato.app

import android.content.Context
import androidx.core.content.edit
import com.cydato.app.helper.Backend
import com.cydato.engine.HelperMode

/**
 * Everything the app remembers between runs, in the shared preferences file "ruko". Cheap to
 * create: each instance reads and writes the same process-wide store.
 */
class Prefs(context: Context) {
    /**
     * Taken from the application context, so the store is not tied to whichever screen or service
     * passed the context in; MODE_PRIVATE keeps the file to this app.
     */
    private val sp = context.applicationContext.getSharedPreferences("ruko", Context.MODE_PRIVATE)

    private fun bool(key: String, default: Boolean = false) = sp.getBoolean(key, default)
    private fun putBool(key: String, value: Boolean) = sp.edit { putBoolean(key, value) }
    private fun text(key: String): String? = sp.getString(key, null)
    /**
     * Null removes the key instead of storing anything, so a later text() returns null again.
     */
    private fun putText(key: String, value: String?) = sp.edit { if (value == null) remove(key) else putString(key, value) }
    /**
     * The set Android returns is copied, so callers get their own set; a missing key reads as an
     * empty set, never null.
     */
    private fun stringSet(key: String): Set<String> = sp.getStringSet(key, null)?.toSet() ?: emptySet()
    /**
     * The whole set is stored in one write and replaces the old one; copying it first keeps later
     * changes to the caller's set out of the store.
     */
    private fun putSet(key: String, value: Set<String>) = sp.edit { putStringSet(key, value.toSet()) }

    var setupDone: Boolean get() = bool("setup_done"); set(v) = putBool("setup_done", v)
    var finishSetupDone: Boolean get() = bool("finish_setup_done"); set(v) = putBool("finish_setup_done", v)
    var checkTipSeen: Boolean get() = bool("check_tip_seen"); set(v) = putBool("check_tip_seen", v)

    // The helper the person chose, and how much the helper is told.
    var helperName: String? get() = text("helper_name"); set(v) = putText("helper_name", v)
    var helperNumber: String? get() = text("helper_number"); set(v) = putText("helper_number", v)
    val hasHelper: Boolean get() = helperName != null
    /**
     * Forgetting the helper also drops the mode back to JUST_ME; these are three separate writes,
     * one for each property.
     */
    fun removeHelper() { helperName = null; helperNumber = null; mode = HelperMode.JUST_ME }

    /**
     * A missing key, or a stored name that matches no HelperMode constant, reads as JUST_ME
     * instead of throwing; the setter stores the constant's name.
     */
    var mode: HelperMode
        get() = text("mode")?.let { runCatching { HelperMode.valueOf(it) }.getOrNull() } ?: HelperMode.JUST_ME
        set(v) = putText("mode", v.name)

    /** The mode in force: AUTO only while a helper is connected through the backend, else asking first. */
    val effectiveMode: HelperMode
        get() = mode.let { if (it == HelperMode.AUTO && !(Backend.configured && pactConnected)) HelperMode.ASK_FIRST else it }

    /** SHA-256 codes of the numbers the person knows. */
    val knownHashes: Set<String> get() = stringSet("known_hashes")
    /**
     * Reads the current set and writes it back with the hash added; adding a hash that is already
     * there leaves the set as it was.
     */
    fun addKnown(hash: String) = putSet("known_hashes", knownHashes + hash)
    fun clearKnown() = putSet("known_hashes", emptySet())

    var hasSafeWord: Boolean get() = bool("has_safe_word"); set(v) = putBool("has_safe_word", v)
    /**
     * Unlike the other flags here, this one and longCallAlert read as on until the person turns
     * them off.
     */
    var weeklyScamOn: Boolean get() = bool("weekly_scam_on", true); set(v) = putBool("weekly_scam_on", v)
    /** Cards the weekly notice already named. */
    var weeklyScamsSent: Set<String> get() = stringSet("weekly_sent"); set(v) = putSet("weekly_sent", v)
    var shareAnswersOn: Boolean get() = bool("share_answers_on"); set(v) = putBool("share_answers_on", v)
    var silentMode: Boolean get() = bool("silent_mode"); set(v) = putBool("silent_mode", v)
    var longCallAlert: Boolean get() = bool("long_call_alert", true); set(v) = putBool("long_call_alert", v)
    var lastProtectionOn: Boolean get() = bool("last_protection_on"); set(v) = putBool("last_protection_on", v)

    // The online link checks, each switched on in Settings.
    val webRiskOn: Boolean get() = bool("web_risk_on")
    fun setWebRiskOn(on: Boolean) = putBool("web_risk_on", on)
    val domainAgeOn: Boolean get() = bool("domain_age_on")
    fun setDomainAgeOn(on: Boolean) = putBool("domain_age_on", on)
    val shortLinkLookupOn: Boolean get() = bool("short_link_lookup_on")
    fun setShortLinkLookupOn(on: Boolean) = putBool("short_link_lookup_on", on)

    /**
     * Each of these sets is replaced whole on assignment, so adding one entry means assigning the
     * old set plus it, as in trustedSites = trustedSites + site.
     */
    var trustedSites: Set<String> get() = stringSet("trusted_sites"); set(v) = putSet("trusted_sites", v)
    var realBrowser: String? get() = text("real_browser"); set(v) = putText("real_browser", v)
    var trustedSenderKeys: Set<String> get() = stringSet("trusted_sender_keys"); set(v) = putSet("trusted_sender_keys", v)
    var scamMarks: Set<String> get() = stringSet("scam_marks"); set(v) = putSet("scam_marks", v)
    var notScamMarks: Set<String> get() = stringSet("not_scam_marks"); set(v) = putSet("not_scam_marks", v)

    // The "was this a scam?" question about the last warning.
    var pendingFeedbackRule: String? get() = text("pending_rule"); set(v) = putText("pending_rule", v)
    var pendingFeedbackAt: Long get() = sp.getLong("pending_at", 0L); set(v) = sp.edit { putLong("pending_at", v) }
    var pendingFeedbackSender: String? get() = text("pending_sender"); set(v) = putText("pending_sender", v)
    var pendingFeedbackSites: Set<String> get() = stringSet("pending_sites"); set(v) = putSet("pending_sites", v)
    var pendingFeedbackCard: String? get() = text("pending_card"); set(v) = putText("pending_card", v)

    // The protected person's pact with their helper.
    var pactId: String? get() = text("pact_id"); set(v) = putText("pact_id", v)
    var pactPaired: Boolean get() = bool("pact_paired"); set(v) = putBool("pact_paired", v)
    var pactDetails: Boolean get() = bool("pact_details", true); set(v) = putBool("pact_details", v)
    /**
     * A stored id alone is not enough: the pact counts as connected only once pactPaired is also
     * true, and effectiveMode allows AUTO only then.
     */
    val pactConnected: Boolean get() = pactId != null && pactPaired
    fun clearPact() { pactId = null; pactPaired = false }

    // On a helper's phone: the person they help.
    var helpingPactId: String? get() = text("helping_pact_id"); set(v) = putText("helping_pact_id", v)
    var helpingName: String? get() = text("helping_name"); set(v) = putText("helping_name", v)
    var helpingNumber: String? get() = text("helping_number"); set(v) = putText("helping_number", v)
    var helperStaleNotifiedFor: String? get() = text("helper_stale_for"); set(v) = putText("helper_stale_for", v)
    /**
     * Clears all four helping keys, helperStaleNotifiedFor among them.
     */
    fun clearHelping() { helpingPactId = null; helpingName = null; helpingNumber = null; helperStaleNotifiedFor = null }

    // The backend session.
    var backendAccessToken: String? get() = text("backend_access"); set(v) = putText("backend_access", v)
    var backendRefreshToken: String? get() = text("backend_refresh"); set(v) = putText("backend_refresh", v)
    var backendExpiresAt: Long get() = sp.getLong("backend_expires", 0L); set(v) = sp.edit { putLong("backend_expires", v) }
    var backendUserId: String? get() = text("backend_user"); set(v) = putText("backend_user", v)
}
