package com.cydato.app.links

import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.cydato.app.CallMoment
import com.cydato.app.FeedRepo
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.helper.Backend
import com.cydato.app.signals.Answers
import com.cydato.engine.DomainAge
import com.cydato.engine.LinkChecker
import com.cydato.engine.LinkLevel
import com.cydato.engine.LinkReader
import com.cydato.engine.LinkSign
import com.cydato.engine.LinkVerdict
import com.cydato.engine.ShortLinks
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Link checking in one place:
 * reads the link, judges it, and opens it in a real browser outside the app.
 */
object LinkGuard {

    private var checker: LinkChecker? = null
    private var checkerFeed = -1

    // The checker is rebuilt only when the data version changes.
    @Synchronized
    private fun checker(context: Context): LinkChecker {
        val feed = FeedRepo.version.value
        val cached = checker
        if (cached != null && checkerFeed == feed) return cached
        return LinkChecker.withFeed(FeedRepo.detection(context)).also {
            checker = it
            checkerFeed = feed
        }
    }

    /**
     * Reads the link and judges it. A site the user marked before turns red.
     */
    fun check(context: Context, url: String): LinkVerdict? {
        val verdict = checker(context).check(url, CallMoment.risky()) ?: return null
        // The site falls back to the link's host when the site is empty, and to the verdict's site
        // when either is null.
        val site = verdict.link?.site?.ifEmpty { verdict.link?.host } ?: verdict.site
        // A site the user marked raises the verdict to red.
        if (verdict.level != LinkLevel.RED && Answers.siteMarked(context, site)) {
            return verdict.copy(level = LinkLevel.RED, sign = LinkSign.MARKED_BY_YOU)
        }
        // A site you trusted lowers only AMBER; anything more dangerous stays as it is.
        return if (verdict.level == LinkLevel.AMBER && Prefs(context).trustedSites.contains(code(verdict.site))) {
            verdict.copy(level = LinkLevel.NONE, sign = null)
        } else {
            verdict
        }
    }

    /** Puts a site on your trusted list so it does not bother you again. */
    fun trust(context: Context, site: String) {
        val prefs = Prefs(context)
        prefs.trustedSites = prefs.trustedSites + code(site)
        RukoLog.log("LINK_TRUSTED")
    }

    /** The Web Risk check is on and the server is configured. */
    private fun webRiskReady(context: Context): Boolean {
        val prefs = Prefs(context)
        return prefs.webRiskOn && Backend.configured
    }

    /**
     * The site-age check (RDAP) is on, and the link is not on shared hosting and has a site.
     */
    private fun ageReady(context: Context, verdict: LinkVerdict): Boolean =
        Prefs(context).domainAgeOn && verdict.link?.onHosting == false &&
            !verdict.link?.site.isNullOrEmpty()

    /** Whether a network check is allowed and one is on: never for red, an IP address or a trusted site. */
    fun canCheckOnline(context: Context, v: LinkVerdict): Boolean {
        val url = v.link?.host
        if (v.level == LinkLevel.RED || v.trustedSite || url.isNullOrEmpty()) return false
        // A verdict with no link counts as an IP address, so it is never checked online.
        if (v.link?.isIp ?: true) return false
        if (Prefs(context).trustedSites.contains(code(v.site))) return false
        // The first checks must stay the same as onlineAllowed. This adds only that at least one
        // check is enabled.
        return webRiskReady(context) || ageReady(context, v) || shortReady(context, v)
    }

    /**
     * Short-link lookup is on, and the link is a short link or on a known redirect service.
     */
    private fun shortReady(context: Context, verdict: LinkVerdict): Boolean =
        Prefs(context).shortLinkLookupOn && verdict.link != null &&
            (verdict.sign == LinkSign.SHORT_LINK || ShortLinks.isRedirector(verdict.link!!.host))

    /** Whether a network check is allowed for this verdict. */
    private fun onlineAllowed(context: Context, verdict: LinkVerdict): Boolean {
        val url = verdict.link?.host
        if (verdict.level == LinkLevel.RED || verdict.trustedSite || url.isNullOrEmpty()) return false
        if (verdict.link?.isIp ?: true) return false
        return !Prefs(context).trustedSites.contains(code(verdict.site))
    }

    /**
     * Checks the link over the network on a background thread: the short link is followed first, then
     * Web Risk and the site's age run side by side within 2.5 seconds. The result comes from that thread.
     */
    fun checkOnline(context: Context, v0: LinkVerdict, onResult: (LinkVerdict) -> Unit) {
        // Without a host, onResult runs right away on the caller's thread. Every other path calls
        // it once, from the background thread.
        if (v0.link?.host == null) { onResult(v0); return }
        val app = context.applicationContext
        thread {
            // A short link: its redirects are followed first, then what lies behind it is checked.
            val onDestination = if (shortReady(app, v0)) {
                // If no destination is found, or the destination gives no verdict, the short
                // link's own verdict is kept.
                val target = lookUpShortLink(app, v0.link!!.raw)
                RukoLog.log("LINK_SHORT_LOOKUP found=${target != null}")
                target?.let { check(app, it) } ?: v0
            } else {
                v0
            }
            // The checks are repeated against the destination, which may itself be red, an IP
            // address or trusted.
            if (!onlineAllowed(app, onDestination)) { onResult(onDestination); return@thread }
            val targetHost = onDestination.link?.host ?: return@thread onResult(onDestination)
            // The two checks run side by side under one time limit.
            val done = CountDownLatch(2)
            var listed = false
            var days: Long? = null
            thread {
                // Web Risk through the server; any failure counts as not listed.
                if (webRiskReady(app)) {
                    // A thrown error, a missing field or a non-boolean value all give false.
                    listed = runCatching {
                        val body = buildJsonObject { put("host", targetHost) }
                        Backend.function(app, "check-link", body)["dangerous"]?.jsonPrimitive?.booleanOrNull
                    }.getOrNull() == true
                    RukoLog.log("LINK_ONLINE_CHECK listed=$listed")
                }
                done.countDown()
            }
            thread {
                // The age is asked of the registered site, not the host.
                if (ageReady(app, onDestination)) {
                    // The age lookup uses the registered site, so subdomains share one lookup.
                    days = DomainAge.ageDays(registeredAt(onDestination.link!!.site))
                    // "new" means under 30 days and is used only in the log.
                    RukoLog.log("LINK_AGE_CHECK new=${days != null && days!! < 30}")
                }
                done.countDown()
            }
            // After at most 2.5 seconds the result is built from whatever the two threads have
            // written by then. A check still running counts as not listed, or as unknown age.
            done.await(2_500, TimeUnit.MILLISECONDS)
            // A Web Risk listing wins over domain age. Age is applied only when the host is not
            // listed.
            val after = when {
                listed -> onDestination.copy(level = LinkLevel.RED, sign = LinkSign.KNOWN_DANGEROUS)
                else -> DomainAge.apply(onDestination, days)
            }
            onResult(after)
        }
    }

    /**
     * Follows the short link for up to three redirects and returns the first destination that is
     * not a short link.
     * null: no redirect, no connection, or a chain that did not end.
     */
    private fun lookUpShortLink(context: Context, raw: String): String? {
        var current = ShortLinks.withScheme(raw)
        // At most three hops are followed. A chain that is still short after the third hop gives
        // null.
        repeat(ShortLinks.MAX_HOPS) {
            val next = ShortLinks.next(current, redirectOf(current)) ?: return null
            // A destination the reader cannot parse is returned as is and is not followed further.
            val host = LinkReader.read(next)?.host ?: return next
            val resolved = checker(context).check(next)
            // Following stops at the first hop that is neither flagged as a short link nor a known
            // redirector.
            if (resolved?.sign != LinkSign.SHORT_LINK && !ShortLinks.isRedirector(host)) return next
            current = next
        }
        return null
    }

    /** One hop: the next target, or null when there is no redirect or it fails. */
    private fun redirectOf(url: String): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are read one at a time so each hop can be checked before following it.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 1_000
        connection.readTimeout = 1_000
        try {
            val code = connection.responseCode
            // Only a 3xx answer gives a next hop. Any other code ends the chain.
            if (code in 300..399) connection.getHeaderField("Location") else null
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * The site's registration date from the internet registry (RDAP) within 1.5 seconds; any fault gives null.
     */
    private fun registeredAt(site: String?): Instant? = try {
        val connection = URL("https://rdap.org/domain/$site").openConnection() as HttpURLConnection
        connection.connectTimeout = 1_500
        connection.readTimeout = 1_500
        connection.setRequestProperty("Accept", "application/rdap+json")
        try {
            // Any answer other than 200 gives null, the same as a network failure.
            if (connection.responseCode != 200) null
            else DomainAge.registeredAt(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        null
    }

    /** The reason text shown for each sign. */
    fun reason(sign: LinkSign?): Int = when (sign) {
        LinkSign.BRAND -> R.string.link_reason_brand
        LinkSign.BANK_IN_LOOKALIKE -> R.string.link_reason_bank_in
        LinkSign.ADDRESS_TRICK -> R.string.link_reason_trick
        LinkSign.IP_ADDRESS -> R.string.link_reason_ip
        LinkSign.APP_FILE -> R.string.link_reason_app_file
        LinkSign.NON_ENGLISH_LETTERS -> R.string.link_reason_letters
        LinkSign.OPENS_AN_APP -> R.string.link_reason_opens_app
        LinkSign.TUNNEL -> R.string.link_reason_tunnel
        LinkSign.REPORTED_SCAM -> R.string.link_reason_reported
        LinkSign.NEW_SITE -> R.string.link_reason_new_site
        LinkSign.GOVERNMENT_WORD -> R.string.link_reason_government
        LinkSign.SCAM_WORDS -> R.string.link_reason_scam_words
        LinkSign.FREE_SITE_WITH_LURE -> R.string.link_reason_free_site
        LinkSign.RISKY_ENDING -> R.string.link_reason_cheap_ending
        LinkSign.RISKY_ENDING_WITH_LURE -> R.string.link_reason_risky_ending
        LinkSign.NOT_A_PAGE -> R.string.link_reason_not_page
        LinkSign.SHORT_LINK -> R.string.link_reason_short
        LinkSign.KNOWN_DANGEROUS -> R.string.link_reason_known
        LinkSign.MARKED_BY_YOU -> R.string.link_reason_marked
        // A risky moment and a missing sign share the same text.
        LinkSign.RISKY_MOMENT, null -> R.string.link_reason_moment
    }

    /** Is this app the default browser? */
    fun gatewayOn(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above the browser role decides. Older systems compare the default handler
            // for an https link.
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_BROWSER) == true
        } else {
            val resolved = context.packageManager
                .resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
            resolved == context.packageName
        }

    /** Asks the system for the default browser role. */
    fun gatewayRequest(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This throws if RoleManager or the request intent is unavailable.
            context.getSystemService(RoleManager::class.java)!!
                .createRequestRoleIntent(RoleManager.ROLE_BROWSER)!!
        } else {
            // On an older system the user picks by hand on the default apps screen.
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        }

    fun defaultAppsSettings(): Intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)

    /**
     * The installed browsers other than this app:
     * the chosen one first, then Chrome, then the rest.
     */
    fun realBrowsers(context: Context): List<String> {
        val candidates = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            PackageManager.MATCH_ALL
        ).map { it.activityInfo.packageName }.distinct().filter { it != context.packageName }

        val chosen = Prefs(context).realBrowser
        // sortedBy is stable, so browsers of the same rank keep the order the query returned them
        // in.
        return candidates.sortedBy {
            when (it) {
                chosen -> 0
                "com.android.chrome" -> 1
                else -> 2
            }
        }
    }

    /** Opens the link in the first real browser, outside the app. Returns false if there is none. */
    fun open(context: Context, url: String): Boolean {
        // Browsers are tried in ranked order. Only ActivityNotFoundException moves on to the next
        // one; other errors propagate.
        for (pkg in realBrowsers(context)) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setPackage(pkg)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return true
            } catch (_: ActivityNotFoundException) {
                // try the next one
            }
        }
        return false
    }

    /** The site's SHA-256 fingerprint, stored instead of its name. */
    fun code(site: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(site.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
}
