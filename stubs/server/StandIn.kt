/*
 * Local stand-in for the app's servers, which cannot be had here: the backend (backend.example:
 * sign-in, pacts between a person and their helper, alerts, heartbeat, feedback, link check), the
 * signed scam feed (feed.example), versions.json (storage-project.example), RDAP site ages
 * (rdap.org) and a link shortener (bit.ly). HTTPS on 443 and plain HTTP on 80, on this machine;
 * the JVM settings in the README point the app's host names here. State lives in memory.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StandIn(private val dir: File = File("stubs/server"), private val keys: File = File("target/tls")) {

    class Pact(val id: String, val owner: String, var detail: String, var code: String, var codeExpiresAt: Long) {
        var helper: String? = null
        var mode = "auto"
        var ended = false
        var lastSeen: Long? = null
    }

    class Alert(val id: String, val pact: String, val rule: String, val score: Int, val at: Long, val device: String?) {
        var status = "sent"
    }

    // Backend state, guarded by this object's lock.
    private val sessions = HashMap<String, Pair<String, Long>>() // access token -> user, expiry
    private val refreshTokens = HashMap<String, String>()       // refresh token -> user
    val pacts = LinkedHashMap<String, Pact>()
    val devices = HashMap<String, String>()                      // user -> push token
    val alerts = ArrayList<Alert>()
    val feedback = HashMap<String, Int>()                        // "rule answer" -> count
    private val wrongTries = HashMap<String, Int>()

    /** Makes the backend drop every connection partway through its reply. */
    @Volatile var dropBackend = false
    /** How long a pairing code lasts. */
    var codeTtlMs = 10 * 60_000L
    var versionCode = Json.parseToJsonElement(File(dir, "versions.json").readText())
        .jsonObject["lite"]!!.jsonObject["versionCode"]!!.jsonPrimitive.intOrNull!!
    var feed: ByteArray = File(dir, "ruko-feed.json").readBytes()
    /** Base64 DER ECDSA-SHA256 signature of [feed] with the stand-in's feed key. */
    var feedSignature: String = sign(feed)
    private val dangerous = File(dir, "dangerous-hosts.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()
    private val shortLinks = File(dir, "short-links.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { it.substringBefore(' ') to it.substringAfter(' ').trim() }
    private val registry = Json.parseToJsonElement(File(dir, "rdap.json").readText()).jsonObject

    private var https: HttpsServer? = null
    private var http: HttpServer? = null

    /** Alerts waiting for the device with this push token. */
    @Synchronized
    fun alertsFor(token: String): List<Alert> = alerts.filter { it.device == token }

    fun sign(bytes: ByteArray): String {
        val pem = File(keys, "feed-key.pem").readText().lines().filter { !it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        return Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run {
            initSign(key); update(bytes); sign()
        })
    }

    fun start(addr: String = "127.0.0.1", httpsPort: Int = 443, httpPort: Int = 80): StandIn {
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(keys, "server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }
        // Inside Robolectric, Conscrypt comes first and the JDK's own TLS engine cannot start there.
        val tls = SSLContext.getInstance("TLS", if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE")
        tls.init(kmf.keyManagers, null, null)
        https = HttpsServer.create(InetSocketAddress(addr, httpsPort), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
        http = HttpServer.create(InetSocketAddress(addr, httpPort), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        https?.stop(0); http?.stop(0)
        https = null; http = null
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        if (dropBackend && host == "backend.example") {
            // The reply breaks off after its first byte: thrown out of the handler, the server
            // closes the connection.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.apply { write('{'.code); flush() }
            throw IOException("dropped")
        }
        try {
            val path = ex.requestURI.path
            when (host) {
                "feed.example" -> when (path) {
                    "/storage/v1/object/public/feed/v1/ruko-feed.json" -> reply(ex, 200, feed)
                    "/storage/v1/object/public/feed/v1/ruko-feed.json.sig" -> reply(ex, 200, feedSignature.toByteArray())
                    else -> reply(ex, 404, ByteArray(0))
                }
                "storage-project.example" ->
                    if (path == "/storage/v1/object/public/downloads/versions.json")
                        json(ex, 200, buildJsonObject { put("lite", buildJsonObject { put("versionCode", versionCode) }) })
                    else reply(ex, 404, ByteArray(0))
                "rdap.org" -> rdap(ex, path.removePrefix("/domain/").lowercase())
                "backend.example" -> backend(ex, path)
                else -> shortLinks[host + path]?.let {
                    ex.responseHeaders.set("Location", it)
                    reply(ex, 301, ByteArray(0))
                } ?: reply(ex, 404, ByteArray(0))
            }
        } catch (e: Exception) {
            runCatching { reply(ex, 500, ByteArray(0)) }
        }
    }

    private fun rdap(ex: HttpExchange, domain: String) {
        val entry = registry[domain]?.jsonObject ?: return reply(ex, 404, ByteArray(0))
        // When an entry has no fixed "registered" date, the date is worked out as now minus
        // age_days. The site's age then stays the same on any day the code runs, whereas a real
        // registry reports a fixed registration date.
        val registered = entry["registered"]?.jsonPrimitive?.contentOrNull
            ?: Instant.now().minus(entry["age_days"]!!.jsonPrimitive.intOrNull!!.toLong(), ChronoUnit.DAYS).toString()
        // The reply carries only objectClassName, ldhName and a single registration event. A full
        // RDAP domain answer also carries status, nameservers and entities.
        json(ex, 200, Json.parseToJsonElement(
            """{"objectClassName":"domain","ldhName":"$domain","events":[{"eventAction":"registration","eventDate":"$registered"}]}""",
        ).jsonObject)
    }

    private fun backend(ex: HttpExchange, path: String) {
        if (ex.requestHeaders.getFirst("apikey") != API_KEY) return error(ex, 401, "bad_key")
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { return error(ex, 400, "bad_input") }
        val out = synchronized(this) {
            when {
                path == "/auth/v1/signup" -> session(UUID.randomUUID().toString())
                path == "/auth/v1/token" -> refreshTokens.remove(body.text("refresh_token"))?.let { session(it) }
                    ?: return error(ex, 400, "invalid_grant")
                else -> {
                    val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                        ?.let { sessions[it] }?.takeIf { it.second > System.currentTimeMillis() }?.first
                        ?: return error(ex, 401, "not_authenticated")
                    when {
                        path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), user, body)
                        path.startsWith("/functions/v1/") -> function(path.removePrefix("/functions/v1/"), user, body)
                        else -> Failure("not_found")
                    }
                }
            }
        }
        if (out is Failure) error(ex, 400, out.code) else json(ex, 200, out as JsonObject)
    }

    private class Failure(val code: String)

    private fun session(user: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[access] = user to System.currentTimeMillis() + 3_600_000
        refreshTokens[refresh] = user
        return buildJsonObject {
            put("access_token", access); put("refresh_token", refresh); put("expires_in", 3600)
            put("user", buildJsonObject { put("id", user) })
        }
    }

    private fun newCode(): String = (0 until 6).joinToString("") { Random.nextInt(10).toString() }.takeIf { it != "000000" } ?: newCode()

    private fun codeReply(p: Pact) = buildJsonObject {
        put("pact_id", p.id); put("code", p.code); put("expires_at", Instant.ofEpochMilli(p.codeExpiresAt).toString())
    }

    /** A live pact this user belongs to (as its owner, or as its helper when [helperToo]). */
    private fun pactOf(user: String, id: String?, helperToo: Boolean = true): Pact? =
        pacts[id]?.takeIf { !it.ended && (it.owner == user || (helperToo && it.helper == user)) }

    private fun rpc(name: String, user: String, a: JsonObject): Any = when (name) {
        "create_pact" -> Pact(UUID.randomUUID().toString(), user, a.text("p_detail") ?: "details", newCode(),
            System.currentTimeMillis() + codeTtlMs).also { pacts[it.id] = it }.let { codeReply(it) }
        "new_pair_code" -> pactOf(user, a.text("p_pact"), helperToo = false)?.let {
            it.code = newCode(); it.codeExpiresAt = System.currentTimeMillis() + codeTtlMs; codeReply(it)
        } ?: Failure("not_found")
        "pair" -> {
            val tries = wrongTries[user] ?: 0
            val p = pacts.values.firstOrNull {
                !it.ended && it.helper == null && it.code == a.text("p_code") && it.codeExpiresAt > System.currentTimeMillis()
            }
            when {
                tries >= MAX_TRIES -> Failure("too_many_tries")
                p == null -> { wrongTries[user] = tries + 1; Failure("wrong_code") }
                else -> { p.helper = user; p.lastSeen = System.currentTimeMillis(); buildJsonObject { put("pact_id", p.id) } }
            }
        }
        "register_device" -> a.text("p_token")?.let { devices[user] = it; JsonObject(emptyMap()) } ?: Failure("bad_input")
        "pact_status" -> pacts[a.text("p_pact")]?.takeIf { it.owner == user || it.helper == user }?.let {
            buildJsonObject { put("paired", it.helper != null); put("ended", it.ended); put("mode", it.mode) }
        } ?: Failure("not_found")
        "set_pact" -> pactOf(user, a.text("p_pact"), helperToo = false)?.let {
            it.mode = a.text("p_mode") ?: it.mode; it.detail = a.text("p_detail") ?: it.detail; JsonObject(emptyMap())
        } ?: Failure("not_found")
        "leave_pact" -> pactOf(user, a.text("p_pact"))?.let { it.ended = true; JsonObject(emptyMap()) } ?: Failure("not_found")
        "mark_alert" -> alerts.firstOrNull { it.id == a.text("p_alert") && pacts[it.pact]?.helper == user }?.let {
            it.status = a.text("p_status") ?: it.status; JsonObject(emptyMap())
        } ?: Failure("not_found")
        else -> Failure("not_found")
    }

    private fun function(name: String, user: String, a: JsonObject): Any = when (name) {
        "heartbeat" -> when (a.text("action")) {
            "ping" -> pactOf(user, a.text("pact_id"), helperToo = false)?.let {
                it.lastSeen = System.currentTimeMillis(); JsonObject(emptyMap())
            } ?: Failure("not_found")
            "status" -> pacts[a.text("pact_id")]?.takeIf { it.helper == user }?.let { p ->
                buildJsonObject {
                    put("watching", !p.ended)
                    p.lastSeen?.let { put("last_seen", Instant.ofEpochMilli(it).toString()) }
                }
            } ?: Failure("not_found")
            else -> Failure("bad_input")
        }
        "send-alert" -> sendAlert(user, a)
        "feedback" -> {
            val answer = a.text("answer")
            if (answer !in setOf("yes", "no", "not_sure") || a.text("rule_id") == null) Failure("bad_input")
            else { feedback.merge("${a.text("rule_id")} $answer", 1, Int::plus); JsonObject(emptyMap()) }
        }
        "check-link" -> a.text("host")?.lowercase()?.let { host ->
            buildJsonObject { put("dangerous", dangerous.any { host == it || host.endsWith(".$it") }) }
        } ?: Failure("bad_input")
        else -> Failure("not_found")
    }

    private fun sendAlert(user: String, a: JsonObject): Any {
        val rule = a.text("rule_id")
        val score = (a["score"] as? JsonPrimitive)?.intOrNull
        if (rule == null || score == null || rule !in RULES) return Failure("bad_input")
        val p = pactOf(user, a.text("pact_id"), helperToo = false) ?: return Failure("not_found")
        val helper = p.helper ?: return Failure("not_paired")
        // Only the person's own warnings wait for the auto mode; tests, all-clears, protection lost
        // and long calls (which the person switched on) go out in any mode.
        if (p.mode != "auto" && rule in WARNINGS) return Failure("not_auto")
        val now = System.currentTimeMillis()
        if (alerts.count { it.pact == p.id && now - it.at < 3_600_000 } >= MAX_ALERTS_PER_HOUR) return Failure("too_many")
        val alert = Alert(UUID.randomUUID().toString(), p.id, rule, score, now, devices[helper])
        alerts += alert
        return buildJsonObject { put("alert_id", alert.id); put("delivered", alert.device != null) }
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun json(ex: HttpExchange, code: Int, body: JsonElement) {
        ex.responseHeaders.set("Content-Type", "application/json")
        reply(ex, code, body.toString().toByteArray())
    }

    private fun error(ex: HttpExchange, code: Int, error: String) =
        json(ex, code, buildJsonObject { put("error", error) })

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    companion object {
        /** The publishable key the app sends as its apikey header. */
        const val API_KEY = "YOUR_PUBLISHABLE_KEY"
        private const val MAX_TRIES = 5
        private const val MAX_ALERTS_PER_HOUR = 30
        private val WARNINGS = setOf("R1", "R2", "R3", "R6", "R7", "R8")
        private val RULES = WARNINGS + setOf("R4", "TEST", "CLEAR", "OFF")
    }
}

/** java standin.StandInKt [stubs/server] [target/tls]: runs the stand-in on 127.0.0.1:443 and :80. */
fun main(args: Array<String>) {
    StandIn(File(args.getOrElse(0) { "stubs/server" }), File(args.getOrElse(1) { "target/tls" })).start()
    println("stand-in listening on 127.0.0.1:443 (https) and :80 (http)")
}
