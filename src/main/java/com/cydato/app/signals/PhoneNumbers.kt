package com.cydato.app.signals

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * Sender-only phone-number signals — never message content. Numbers are only
 * passed on as a hash. Contact lookup uses the permission-gated local address book.
 */
object PhoneNumbers {

    /** Last 10 digits — tolerant to +country / 091 / spacing differences. */
    fun normalize(number: String): String =
        number.filter { it.isDigit() }.takeLast(10)

    /**
     * Hashing the normalized form makes "+91 98765 43210" and "098765 43210" give the same 64-char
     * hex key, so the key survives country-code and spacing differences.
     */
    fun hash(number: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalize(number).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** International = starts with + or 00, except the +91 / 0091 country code. */
    fun isInternational(number: String): Boolean {
        // Only spaces are removed, so a label starting with "(" or "-" is never treated as
        // international.
        val n = number.trim().replace(" ", "")
        return (n.startsWith("+") && !n.startsWith("+91")) ||
               (n.startsWith("00") && !n.startsWith("0091"))
    }

    /** True if this number is in the user's contacts (read-only local lookup). */
    fun isSaved(context: Context, number: String): Boolean {
        // A blank number would leave an empty lookup path, so it is reported as not saved without
        // querying.
        if (number.isBlank()) return false
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return false
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        return try {
            // A null cursor or a revoked grant mid-query counts as not saved.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * True when [name] matches a contact's display name (case-insensitive).
     * This covers senders that arrive as a name rather than a number, which a
     * `tel:` lookup can't see. Needs the READ_CONTACTS grant; without it this
     * returns false.
     */
    fun isSavedName(context: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return false
        return try {
            // This is an exact match ignoring case, not a substring match, so a partial name never
            // counts as saved.
            context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.DISPLAY_NAME} = ? COLLATE NOCASE",
                arrayOf(n),
                null
            )?.use { it.count > 0 } ?: false
        } catch (e: SecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * True for a domestic 10-digit number in the 1600 series, after dropping
     * a leading 91 and 0. International numbers never match.
     */
    fun isBankSeries(number: String): Boolean {
        if (isInternational(number)) return false
        // Each prefix is removed at most once: "+91 1600 123 456" becomes "911600123456", then
        // "1600123456", which is 10 digits and matches.
        val d = number.filter { it.isDigit() }.removePrefix("91").removePrefix("0")
        return d.length == 10 && d.startsWith("1600")
    }

    /** Build the caller signals for a call (no stored number — hash only). */
    fun describe(context: Context, number: String, nowMs: Long): IncomingInfo = IncomingInfo(
        numberHash = hash(number),
        isUnknown = !isSaved(context, number),
        isInternational = isInternational(number),
        timeMs = nowMs,
        bankSeries = isBankSeries(number)
    )

    // A sender label counts as a number when it is phone-shaped (a leading +
    // or digit followed by at least six digits, spaces, brackets or dashes)
    // or when it starts with the `~` mask.
    private val NUMBER_LIKE =
        Regex("^[+\\d][\\d\\s()-]{6,}$")

    /** True when [title] is a phone-shaped CALLER label, not a contact name. */
    fun looksLikeNumber(title: String): Boolean {
        // The "~" check runs on the trimmed label, so leading spaces do not hide the mask.
        val t = title.trim()
        return NUMBER_LIKE.matches(t) || t.startsWith("~")
    }

    /**
     * Stable key for a caller label: the last-10-digit hash when it carries at
     * least 7 digits, otherwise the sender hash of the label itself.
     */
    fun callerKey(title: String): String =
        if (normalize(title).length >= 7) hash(title)
        else RecentSender.hash(title)
}
