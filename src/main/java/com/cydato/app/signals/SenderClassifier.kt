package com.cydato.app.signals

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.cydato.engine.MessageChecker
import com.cydato.engine.SenderKind

/**
 * Classifies an SMS sender into [SenderKind] using the local contacts.
 * Without the Contacts grant a self-named sender is UNKNOWN and anything else
 * is null. `null` means the kind could not be established.
 */
object SenderClassifier {

    fun classify(
        context: Context, name: String, contactUri: String?, selfNamed: Boolean = false
    ): SenderKind? {
        val hasContacts = hasContacts(context)
        // This gate comes first because every branch below reads contacts. Without the grant, only
        // self-named senders get a kind.
        if (!hasContacts) return if (selfNamed) SenderKind.UNKNOWN else null

        if (contactUri != null) {
            // A LIVE contact row → SAVED; a STALE URI (contact later deleted)
            // FALLS THROUGH to name resolution.
            if (contactUri.startsWith("content://com.android.contacts")) {
                // A stale or unreadable URI gives false here and falls through to the name rules
                // instead of returning.
                if (exists(context, contactUri)) return SenderKind.SAVED
            } else if (contactUri.startsWith("tel:")) {
                // A raw number is looked up directly.
                val num = Uri.decode(contactUri.removePrefix("tel:"))
                // A tel: URI always returns here, so the name rules never run for it.
                return if (PhoneNumbers.isSaved(context, num)) SenderKind.SAVED else SenderKind.UNKNOWN
            }
        }
        val n = name.trim()
        // A self-named sender that is not a saved contact is unknown.
        if (selfNamed && !nameInContacts(context, n)) return SenderKind.UNKNOWN

        if (n.isNotEmpty()) {
            // Registered sender IDs get no kind here.
            if (MessageChecker.isRegisteredSender(n)) return null
            if (n.startsWith("~")) return SenderKind.UNKNOWN // masked sender
            // A label with no letters, such as "+91 98765-43210", is looked up as a number.
            val looksAddress = n.any { it.isLetter() }
            return if (!looksAddress) {
                if (PhoneNumbers.isSaved(context, n)) SenderKind.SAVED else SenderKind.UNKNOWN
            } else {
                // A name with letters is looked up by display name, not by number.
                when {
                    nameInContacts(context, n) -> SenderKind.SAVED
                    selfNamed -> SenderKind.UNKNOWN
                    else -> SenderKind.BUSINESS
                }
            }
        }

        // A blank name with no resolving URI leaves the kind unknown.
        return null
    }

    private fun hasContacts(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

    /** Does a stored contact URI still resolve to a contact? Failed read → false. */
    private fun exists(context: Context, uri: String): Boolean = runCatching {
        context.contentResolver.query(
            Uri.parse(uri), arrayOf(ContactsContract.Contacts._ID), null, null, null
        )?.use { it.count > 0 } ?: false
    }.getOrDefault(false)

    private fun nameInContacts(context: Context, name: String): Boolean = runCatching {
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID),
            "${ContactsContract.Contacts.DISPLAY_NAME} = ? COLLATE NOCASE", arrayOf(name), null
        )?.use { it.count > 0 } ?: false
    }.getOrDefault(false)
}
