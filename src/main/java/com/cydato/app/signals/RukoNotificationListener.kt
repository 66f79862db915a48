package com.cydato.app.signals

import android.app.Notification
import android.content.Context
import android.content.res.Resources
import android.media.AudioManager
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat

import com.cydato.app.AppLanguage
import com.cydato.app.AppLists
import com.cydato.app.BuildConfig
import com.cydato.app.CallMoment
import com.cydato.app.FeedRepo
import com.cydato.app.Prefs
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.WatchService
import com.cydato.app.intervene.ContactCheck
import com.cydato.engine.BankSmsArrived
import com.cydato.engine.BankSmsType
import com.cydato.engine.MessageChecker
import com.cydato.engine.SenderKind

/**
 * The place where Android's notifications enter the engine: messages from messaging apps are
 * checked, and call notifications from WhatsApp and dialers are announced on the signal bus.
 *
 * The engine itself is not wrapped in try/catch; try/catch surrounds only the edges - the
 * service's start and the reading of Android extras.
 */
class RukoNotificationListener : NotificationListenerService() {

    private val prefs by lazy { Prefs(this) }

    private var currentChecker: MessageChecker? = null
    private var checkerVersion = -1

    /**
     * Ongoing WhatsApp call notifications we've already announced by their key. WhatsApp re-posts
     * the notification on every minor state change without removing it, so we distinguish a fresh
     * call from these updates; the set is pruned on removal (the call ended).
     */
    private val activeWhatsAppCalls = mutableSetOf<String>()

    // Timestamp of the newest message we saw under each notification key. Messaging apps re-post the
    // whole conversation under the same key, so without this we'd read the same message every time
    // something new is added to that chat.
    private val lastSeen = mutableMapOf<String, Long>()

    // Messages we've already parsed, so a re-post isn't read twice. Bounded, oldest out.
    private val checked = object : LinkedHashMap<Int, Unit>() {
        // At most 300 codes are kept. Insertion order is used, so a code that is seen again does
        // not move and can still age out first.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Unit>?) = size > 300
    }

    // Messages older than this are never read, whatever the watermark says.
    private val OLD_MESSAGE_MS = 24L * 60 * 60_000

    private val CONFIDENT_TIERS = true

    override fun attachBaseContext(base: Context) {
        // getString calls such as the app-name fallback resolve through this wrapped context.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    // Rebuilt whenever the feed version changes.
    private fun getChecker(): MessageChecker {
        val version = FeedRepo.version.value
        // Any feed version change rebuilds the checker with fresh detection data and answers.
        if (currentChecker == null || version != checkerVersion) {
            currentChecker = MessageChecker(
                isTrusted = { prefs.trustedSenderKeys.contains(RecentSender.hash(it)) },
                detection = FeedRepo.detection(this),
                strict = false,
                confidentTiers = CONFIDENT_TIERS,
                answers = Answers.marks(this),
            )
            checkerVersion = version
        }
        return currentChecker!!
    }

    override fun onListenerConnected() {
        RukoLog.log("LISTENER_CONNECTED")
        // Once setup is done, the watch service is started along with the listener.
        if (Prefs(this).setupDone) try { WatchService.start(this) } catch (_: Throwable) { }
        // Seed `checked` from what's already shown, so messages posted before we connected aren't read
        // again on their next re-post - only messages that arrive while we're listening.
        try { activeNotifications.orEmpty().filter { it.packageName in AppLists.MESSAGING_APPS }.forEach { sbn ->
            val n = sbn.notification ?: return@forEach
            val t = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages.orEmpty().forEach {
                // Built exactly as checkMessage builds it: the person's name or else the title,
                // and the text. Only then do seeded entries match later lookups.
                checked[messageCode(sbn.packageName, it.person?.name?.toString() ?: t, it.text?.toString().orEmpty())] = Unit
            }
            // The watermark starts at "now", so messages already visible at connect time are never
            // read, even if they are not in `checked`.
            lastSeen[sbn.key] = System.currentTimeMillis() // start the watermark at "now": only newer messages read
        } } catch (_: Throwable) { }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        val n = sbn.notification ?: return
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

        // Calls are announced but never parsed as messages.
        if (pkg in AppLists.WHATSAPP && n.category == Notification.CATEGORY_CALL) {
            onWhatsAppCallNotification(sbn, n, title, text); return
        }
        if (pkg in AppLists.DIALERS && n.category == Notification.CATEGORY_CALL) {
            // Only an announcement - the body is never read.
            if (title.isNotBlank()) SignalBus.emit(Signal.PhoneCallShown(title, System.currentTimeMillis()))
            return
        }
        // Call-category notifications from other messaging apps are dropped here without an
        // announcement.
        if (pkg !in AppLists.MESSAGING_APPS || n.category == Notification.CATEGORY_CALL) return
        // Group summaries repeat their children's messages; skip them.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val msgs = style?.messages.orEmpty()
        // Either the style's group flag or the shortcut suffix marks a group. When both are
        // missing the message is treated as one-to-one.
        val isGroup = style?.isGroupConversation == true || n.shortcutId?.endsWith("@g.us") == true

        if (msgs.isEmpty()) {
            // No MessagingStyle: the flat title and text are all we can read.
            checkMessage(pkg, title, text, n.`when`, contactUri = peopleUri(n), isGroup = isGroup)
        } else {
            // Read every message that arrived since we last looked, so a burst doesn't lose any, but
            // never anything older than a day.
            val newest = maxOf(lastSeen[sbn.key] ?: 0L, System.currentTimeMillis() - OLD_MESSAGE_MS)
            // With no watermark yet, the cutoff is now minus 86,400,000 ms (24 h). A 10:00
            // watermark from one hour ago cuts at 10:00.
            val fresh = msgs.filter { it.timestamp > newest }
            fresh.forEach { m -> checkMessage(pkg, m.person?.name?.toString() ?: title, m.text?.toString().orEmpty(), m.timestamp, contactUri = m.person?.uri ?: peopleUri(n), isGroup = isGroup) }
            // The watermark is set from every message, not only the fresh ones. If a re-post
            // carried only old messages, the next re-post still skips them.
            lastSeen[sbn.key] = msgs.maxOf { it.timestamp } // remember, even when we skipped, so we don't retreat
        }
    }

    // The first person's URI from the notification's people list; any failure reading extras gives null.
    private fun peopleUri(n: Notification): String? =
        if (Build.VERSION.SDK_INT >= 28) try { n.extras.getParcelableArrayList<android.app.Person>(Notification.EXTRA_PEOPLE_LIST)?.firstOrNull()?.uri } catch (_: Throwable) { null } else null

    // Text Android shows in place of a hidden notification body: the English default plus the
    // framework's own string. Looked up once.
    private val hiddenByAndroid: Set<String> by lazy {
        val res = Resources.getSystem()
        // getIdentifier gives 0 when the framework has no such string, and then only the English
        // default is matched.
        val id = res.getIdentifier("redacted_notification_message", "string", "android")
        setOfNotNull("Sensitive notification content hidden",
            if (id != 0) try { res.getString(id) } catch (_: Throwable) { null } else null)
    }

    // Identity of a message by app, sender and text, ignoring surrounding whitespace.
    private fun messageCode(pkg: String, sender: String, text: String) = listOf(pkg, sender.trim(), text.trim()).hashCode()

    private fun checkMessage(pkg: String, rawSender: String, text: String, timeMs: Long, contactUri: String?, isGroup: Boolean = false) {
        if (text.isBlank()) return
        // Only an exact match after trimming counts. A placeholder inside a longer text is checked
        // as a normal message.
        if (hiddenByAndroid.any { text.trim() == it }) {
            // Hidden body: nothing readable survives, but the sender may have sent a code, so it is
            // treated as a bank code arriving.
            if (checked.put(messageCode(pkg, rawSender, text + timeMs), Unit) != null) return
            if (BuildConfig.DEBUG) RukoLog.log("MESSAGE_SEEN app=${pkg.substringAfterLast('.')} hidden_by_android=true")
            LastBankCode.remember(null, hidden = true, now = System.currentTimeMillis())
            SignalBus.emit(Signal.EngineEvent(BankSmsArrived(BankSmsType.OTP, false, timeMs, hiddenByPhone = true)))
            return
        }
        // put returns the previous value, which is Unit for a known code and null for a new one.
        if (checked.put(messageCode(pkg, rawSender, text), Unit) != null) return // already parsed, re-posted
        val kind = SenderClassifier.classify(this, rawSender, contactUri, selfNamed = pkg in AppLists.SELF_NAMED_APPS)
        // An un-saved sender keeps the "~" marker downstream, so a self-chosen name with the
        // right phone-number shape can never verify as a registered short code. A SAVED contact keeps
        // their real name.
        val senderName = if (pkg in AppLists.SELF_NAMED_APPS && kind != SenderKind.SAVED) "~${rawSender.trim().removePrefix("~")}" else rawSender
        val v = getChecker().check(senderName, text, timeMs, kind, isGroup)
        if (BuildConfig.DEBUG && getChecker().isDocument(text)) RukoLog.log("MESSAGE_DOC risky=${v.risky}")
        if (BuildConfig.DEBUG) {
            val looks = when {
                rawSender.isBlank() -> "none"
                rawSender.none { it.isLetter() } -> "number"
                getChecker().isSelfChosenName(rawSender) -> "tilde"   // a named app's un-saved sender
                MessageChecker.isRegisteredSender(rawSender) -> "code" // a registered short-code sender
                else -> "name"
            }
            RukoLog.log("MESSAGE_SEEN app=${pkg.substringAfterLast('.')} looks=$looks kind=$kind link=${contactUri != null} chars=${text.length} risky=${v.risky} card=${v.cardId}")
        }
        // A repeated risky warning stops here, before the sender is remembered or any note or
        // event is sent.
        if (v.risky != null && WarnedMessages.isRepeat(pkg, text, CallMoment.risky(), System.currentTimeMillis())) { RukoLog.log("MESSAGE_REPEAT_SKIPPED"); return }
        if (v.risky != null) {
            RecentSender.remember(rawSender, timeMs, text)
            // Apps without a known name get a generic one.
            val appName = AppLists.MESSAGING_APP_NAMES[pkg] ?: getString(R.string.warning_from_some_app)
            LastRiskyMessage.remember(rawSender, appName, timeMs, text)
        }
        if (v.strangerMoneyNote) ContactCheck.showStranger(this, rawSender)
        if (v.gentleNote) ContactCheck.showGentle(this, rawSender)
        // A null event means the verdict carries nothing for the engine, so nothing is emitted.
        val ev = getChecker().toEvent(v, timeMs, text, rawSender) ?: return
        RukoLog.log("MESSAGE ${ev::class.simpleName} reason=${v.risky ?: v.bankSmsType}")
        // A readable bank message is recorded with its sender and is not windowed, unlike the
        // hidden case above.
        if (ev is BankSmsArrived) LastBankCode.remember(rawSender, hidden = false, now = System.currentTimeMillis())
        SignalBus.emit(Signal.EngineEvent(ev))
    }

    // A WhatsApp call counts as active when its notification shows a chronometer, or when it is ongoing
    // while audio is in communication mode. Each call is announced once per notification key; "video"
    // in the text marks a video call.
    private fun onWhatsAppCallNotification(sbn: StatusBarNotification, n: Notification, title: String, text: String) {
        val chronometer = n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false)
        val ongoing = n.flags and Notification.FLAG_ONGOING_EVENT != 0
        // A missing AudioManager counts as not in a call, so the chronometer alone decides.
        val audioInCall = getSystemService(AudioManager::class.java)?.mode == AudioManager.MODE_IN_COMMUNICATION
        val videoFromText = text.contains("video", ignoreCase = true)
        RukoLog.log("WA_CALL_NOTIF ongoing=$ongoing chrono=$chronometer audioInCall=$audioInCall video=$videoFromText")
        val ongoingCall = chronometer || (ongoing && audioInCall)
        // add returns false for a key already present, so WhatsApp's re-posts of the same call
        // emit nothing.
        if (ongoingCall && activeWhatsAppCalls.add(sbn.key)) {
            SignalBus.emit(Signal.WhatsAppCall(sbn.key, PhoneNumbers.callerKey(title), PhoneNumbers.looksLikeNumber(title), videoFromText))
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Clearing the watermark means a new notification under this key is read back to the
        // one-day cutoff.
        lastSeen.remove(sbn.key)
        if (activeWhatsAppCalls.remove(sbn.key)) {
            SignalBus.emit(Signal.WhatsAppCallEnded(sbn.key))
        }
    }
}
