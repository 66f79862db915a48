package com.cydato.app

import android.content.Context
import com.cydato.engine.DetectionData
import com.cydato.engine.Feed
import com.cydato.engine.Feeds
import com.cydato.engine.PracticeItem
import com.cydato.engine.ScamCard
import com.cydato.engine.ScamCards
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * The remote feed.
 *
 * The app is fully useful with no network ever — [feed] simply returns what was
 * last verified and cached. [refreshIfDue] may fetch and adopt a newer feed, but
 * only after it has passed the signature check, parsing, and a sequence check
 * against the active feed. The last accepted feed survives every failed refresh.
 */
object FeedRepo {

    /**
     * Unknown keys are ignored so that asset files carrying extra fields still parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private const val FEED = "feed.json"
    private const val SIGNATURE = "feed.json.sig"
    private const val MAX_BYTES = 2_000_000
    /**
     * 60 × 60 × 1000 = 3,600,000 ms between automatic refreshes.
     */
    private const val AUTO_REFRESH_MS = 60 * 60 * 1000L // 1h

    @Volatile private var bundled: DetectionData? = null
    @Volatile private var cached: Feed? = null
    @Volatile private var loaded = false
    @Volatile private var lastAutoRefresh: Long = 0

    private val _version = MutableStateFlow(0)

    /** Emits whenever a fresher feed is adopted, so the UI can recompose. */
    val version: StateFlow<Int> = _version

    /**
     * The active feed, or null if none has been accepted or the stored one fails
     * verification. Reads from disk once, then serves from memory.
     */
    fun feed(context: Context): Feed? {
        // Double-checked locking on the volatile flag means the disk is read at most once per
        // process.
        if (!loaded) synchronized(this) {
            if (!loaded) {
                cached = runCatching {
                    val dir = context.filesDir
                    // With no feed file the result is null; a feed file without its signature file
                    // throws, which also yields null.
                    val raw = File(dir, FEED).takeIf { it.exists() }?.readBytes() ?: return@runCatching null
                    val sig = File(dir, SIGNATURE).readText()
                    // The stored copy is verified again on every load, so a changed file on disk
                    // is never parsed.
                    if (Feeds.verify(raw, sig, publicKey(context))) parse(context, raw) else null
                }.getOrNull()
                // Set even when loading failed, so a missing or rejected stored feed stays null
                // until a refresh adopts a new one.
                loaded = true
            }
        }
        return cached
    }

    /** The feed's cards, or none when no feed is active. */
    fun cards(context: Context): List<ScamCard> = feed(context)?.cards ?: emptyList()

    /** Detection data from the feed, else the bundled data. */
    fun detection(context: Context): DetectionData =
        feed(context)?.detection ?: bundledDetection(context)

    /** Detection data shipped in assets, limited to the bundled card ids; EMPTY on any failure. */
    private fun bundledDetection(context: Context): DetectionData {
        bundled?.let { return it }
        return synchronized(this) {
            // EMPTY is cached like a success, so a broken asset is not read again.
            bundled ?: runCatching {
                val cardsText = context.assets.open("scam-cards.json").bufferedReader().use { it.readText() }
                val cardIds = ScamCards.parse(cardsText).cards.map { it.id }.toSet()
                val text = context.assets.open("detection.json").bufferedReader().use { it.readText() }
                DetectionData.parse(json.parseToJsonElement(text), cardIds)
            }.getOrDefault(DetectionData.EMPTY).also { bundled = it }
        }
    }

    /** Practice items for warning recognition — from the feed, else the built-in bank. */
    fun practice(context: Context): List<PracticeItem> =
        feed(context)?.practice?.takeIf { it.isNotEmpty() } ?: bundledPractice(context)

    /**
     * Fetch at most once per [AUTO_REFRESH_MS] unless [force] is set.
     * Returns null when the refresh was skipped.
     */
    suspend fun refreshIfDue(context: Context, force: Boolean = false): FeedResult? {
        val now = System.currentTimeMillis()
        if (!force && now - lastAutoRefresh < AUTO_REFRESH_MS) return null
        // The timestamp is stamped before fetching, so a failed refresh also waits a full
        // interval.
        lastAutoRefresh = now
        return refresh(context)
    }

    suspend fun refresh(context: Context): FeedResult = withContext(Dispatchers.IO) {
        val body = get("https://feed.example/storage/v1/object/public/feed/v1/ruko-feed.json")
            ?: return@withContext FeedResult.FAILED
        val sigText = get("https://feed.example/storage/v1/object/public/feed/v1/ruko-feed.json.sig")
            ?.decodeToString() ?: return@withContext FeedResult.FAILED

        // The signature is checked before parsing, so unverified bytes never reach the parser.
        if (!Feeds.verify(body, sigText, publicKey(context))) {
            RukoLog.log("FEED_REJECTED reason=signature")
            return@withContext FeedResult.FAILED
        }

        val candidate = parse(context, body) ?: return@withContext FeedResult.FAILED

        // With no active feed the baseline is 0, so any positive sequence is adopted; equal or
        // older sequences are never adopted.
        val currentSequence = feed(context)?.sequence ?: 0L
        if (candidate.sequence <= currentSequence) return@withContext FeedResult.SAME

        // Write both files to temp, then replace the originals.
        val dir = context.filesDir
        // Both temp files are fully written before either original is removed.
        val tmpFeed = File(dir, "$FEED.tmp").apply { writeBytes(body) }
        val tmpSig = File(dir, "$SIGNATURE.tmp").apply { writeText(sigText) }
        tmpFeed.renameTo(File(dir, FEED).also { it.delete() })
        tmpSig.renameTo(File(dir, SIGNATURE).also { it.delete() })

        // Memory is updated only after the files are replaced, so the next process start loads
        // this same feed.
        cached = candidate
        loaded = true
        // Bumping the counter is what triggers collectors of version.
        _version.value = _version.value + 1

        NewScamAlert.show(context, candidate.cards)
        RukoLog.log("FEED_UPDATED seq=${candidate.sequence} cards=${candidate.cards.size} detection=${candidate.detection.size}")
        FeedResult.UPDATED
    }

    private fun parse(context: Context, body: ByteArray): Feed? =
        Feeds.parse(
            body.decodeToString(),
            CardsRepo.bundledIds(context),
            trustedDomains(context),
        )

    /** Plain HTTPS GET with hard size and time caps. Null on any failure. */
    private fun get(url: String): ByteArray? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("User-Agent", "Ruko")
        }
        try {
            // Any status other than 200, including a redirect, counts as failure.
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The check runs after each chunk, so at most one 16 KiB read beyond MAX_BYTES
                    // is buffered before giving up.
                    if (out.size() > MAX_BYTES) return@runCatching null
                }
                out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /** The feed's public key, shipped in assets — the trust anchor. */
    private fun publicKey(context: Context): String =
        context.assets.open("feed_public_key.pem").bufferedReader().use { it.readText() }

    /**
     * One malformed entry makes the whole list empty, not just drops that entry.
     */
    private fun trustedDomains(context: Context): List<String> = runCatching {
        val text = context.assets.open("sources.json").bufferedReader().use { it.readText() }
        val root = json.parseToJsonElement(text) as JsonObject
        (root["sources"] as JsonArray).map {
            (it as JsonObject)["domain"]!!.jsonPrimitive.content
        }
    }.getOrDefault(emptyList())

    /**
     * Used when the feed has no practice items or an empty list.
     */
    private fun bundledPractice(context: Context): List<PracticeItem> = runCatching {
        val text = context.assets.open("spot-the-scam.json").bufferedReader().use { it.readText() }
        val root = json.parseToJsonElement(text) as JsonObject
        (root["items"] as JsonArray).map { item ->
            json.decodeFromJsonElement<PracticeItem>(item)
        }
    }.getOrDefault(emptyList())
}
