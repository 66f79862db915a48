package com.cydato.engine

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Domain age from an RDAP response.
 *
 * RDAP is the machine-readable JSON successor of WHOIS; registration data comes as
 * events.
 *
 * The age only feeds in as the signal "new" (< [NEW_DAYS] days). An old domain never
 * becomes "safe" through its age. If the age cannot be determined, nothing is added
 * to the verdict (fail open).
 */
object DomainAge {

    /** A domain younger than this many days counts as new. */
    const val NEW_DAYS = 30L

    /**
     * Registration instant from an RDAP response: the date of the "registration" event.
     * Where the JSON does not deliver one, or is malformed -> null (age unknown).
     */
    fun registeredAt(rdapJson: String): Instant? = runCatching {
        // A top-level value that is not an object means age unknown, not an error.
        val root = Json.parseToJsonElement(rdapJson) as? JsonObject ?: return@runCatching null
        val events = root["events"] as? JsonArray ?: return@runCatching null
        // Only the first "registration" event is read; later ones are ignored.
        val date = events
            .mapNotNull { it as? JsonObject }
            .find { (it["eventAction"] as? JsonPrimitive)?.content == "registration" }
            ?.get("eventDate")?.let { (it as? JsonPrimitive)?.content }
        // A timestamp without a zone offset fails to parse, and runCatching turns it into null.
        date?.let { OffsetDateTime.parse(it).toInstant() }
    }.getOrNull()

    /** Domain age in days from a known registration date. */
    fun ageDays(registered: Instant?, now: Instant = Instant.now()): Long? =
        registered?.let { Duration.between(it, now).toDays().coerceAtLeast(0) }

    /**
     * Let the age enter the verdict: a new domain only ever raises the level by one
     * step, never lowers it, and a trusted site is left as it is. The raised verdict
     * carries the sign NEW_SITE.
     */
    fun apply(v: LinkVerdict, ageDays: Long?): LinkVerdict {
        // 29 days counts as new, 30 does not. A future registration date is coerced to 0 and
        // counts as new.
        if (ageDays == null || ageDays >= NEW_DAYS || v.trustedSite) return v
        // There is no else branch, so a new LinkLevel must be handled here.
        return when (v.level) {
            LinkLevel.NONE -> v.copy(LinkLevel.AMBER, LinkSign.NEW_SITE)
            LinkLevel.AMBER -> v.copy(LinkLevel.RED, LinkSign.NEW_SITE)
            LinkLevel.RED -> v   // already worst: nothing left to escalate
        }
    }
}
