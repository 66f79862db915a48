/*
 * Checks feed signatures and turns feed JSON into a Feed. verify yields false on any failure
 * rather than throwing. parse returns null only when the root, format or sequence is unusable, and
 * otherwise drops bad cards and practice items one by one, using trusted to vet every card source.
 */
package com.cydato.engine

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Feed verification and parsing.
 */
object Feeds {

    const val FORMAT = 1

    /** Verify an ECDSA/SHA-256 signature over [bytes] against a PEM-encoded EC public key. */
    fun verify(bytes: ByteArray, signatureBase64: String, publicKeyPem: String): Boolean =
        runCatching {
            // Strips the PEM armour and all whitespace so only the base64 DER body is decoded; a
            // bad key ends in false via runCatching.
            val der = Base64.getDecoder().decode(
                publicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .filterNot { it.isWhitespace() },
            )
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(bytes)
                verify(Base64.getDecoder().decode(signatureBase64.trim()))
            }
        }.getOrDefault(false)

    fun parse(text: String, bundledCardIds: Set<String>, trustedDomains: List<String>): Feed? {
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return null
        // A missing or non-numeric format gives null, which also fails the check below.
        val format = (root["format"] as? JsonPrimitive)?.longOrNull?.toInt()
        if (format != FORMAT) return null
        val sequence = (root["sequence"] as? JsonPrimitive)?.longOrNull ?: return null
        // Unlike sequence, a missing published value falls back to an empty string.
        val published = (root["published"] as? JsonPrimitive)?.content ?: ""

        // Cards failing any rule are dropped, not fatal.
        val cards = (root["cards"] as? JsonArray)
            ?.mapNotNull {
                // Decoding each card separately means one malformed card does not discard the
                // rest.
                runCatching { json.decodeFromJsonElement(ScamCard.serializer(), it) }.getOrNull()
            }
            ?.filter {
                it.status == "approved" &&
                    it.sources.isNotEmpty() &&
                    it.sources.all { s -> trusted(s.url, trustedDomains) }
            }
            .orEmpty()

        // Detection data may refer to bundled cards or to cards accepted from this feed.
        val knownCards = bundledCardIds + cards.map { it.id }
        val detection = DetectionData.parse(root["detection"], knownCards)

        val practice = (root["practice"] as? JsonArray)
            ?.mapNotNull {
                runCatching { json.decodeFromJsonElement(PracticeItem.serializer(), it) }.getOrNull()
            }
            ?.filter {
                it.label in setOf("scam", "real") &&
                    it.channel in setOf("sms", "whatsapp", "call") &&
                    it.text.isNotBlank() && it.clue.isNotBlank()
            }
            ?.filter { it.source?.url?.startsWith("https://") ?: true }
            .orEmpty()

        return Feed(sequence, published, cards, detection, practice)
    }

    /** True if the URL's host (without "www.") is one of [domains] or a subdomain of one. */
    fun trusted(url: String, domains: List<String>): Boolean {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase()?.removePrefix("www.")
            ?: return false
        return domains.any { host == it || host.endsWith(".$it") }
    }

    private val json = Json { ignoreUnknownKeys = true }
}
