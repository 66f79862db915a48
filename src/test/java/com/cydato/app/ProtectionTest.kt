/*
 * Exercises the background protection by feeding it the inputs Android would: a screened incoming
 * call, call state changes, the app in front as read from usage stats, and notifications handed to
 * the notification listener. incomingCall builds Call.Details through hidden telecom classes by
 * reflection, post wraps a Notification in a StatusBarNotification, and appInFront adds a resumed
 * usage event. Time moves only through wait, which idles the main looper for a duration; because
 * the app's own packages are instrumented, their clock follows it. Outcomes are read from warning
 * text, posted notifications, Prefs and RukoLog lines.
 */
package com.cydato.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.telecom.Call
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.cydato.app.signals.RukoCallScreeningService
import com.cydato.app.signals.RukoNotificationListener
import com.cydato.app.helper.PactLink
import com.cydato.engine.HelperMode
import java.time.Duration
import standin.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
// The app's own classes are instrumented too, so that their clock is the phone's: calls last minutes.
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.cydato"])
class ProtectionTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The main looper's shadow; idling it runs due tasks and, with a duration, advances the
     * phone's clock.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        Phone.setUp()
        // Creates WatchService afresh for each test, so it can react to calls, usage and
        // notifications.
        Robolectric.setupService(WatchService::class.java)
    }

    /** Time passes on the phone. */
    private fun wait(duration: Duration) = main.idleFor(duration)

    /** An incoming call as Android hands it to call screening, then picked up. */
    private fun incomingCall(number: String) {
        // ParcelableCall and its builder are hidden from the SDK, so they are reached by
        // reflection.
        val builder = ReflectionHelpers.callConstructor(Class.forName("android.telecom.ParcelableCall\$ParcelableCallBuilder"))
        ReflectionHelpers.callInstanceMethod<Any>(builder, "setHandle", ClassParameter.from(Uri::class.java, Uri.fromParts("tel", number, null)))
        // These three lists are given empty values; only the handle carries the caller's number.
        for (list in listOf("setCannedSmsResponses", "setChildCallIds", "setConferenceableCallIds"))
            ReflectionHelpers.callInstanceMethod<Any>(builder, list, ClassParameter.from(List::class.java, emptyList<String>()))
        val parcelable = ReflectionHelpers.callInstanceMethod<Any>(builder, "createParcelableCall")
        // Call.Details has no public constructor, so its internal factory builds it from the
        // parcelable call.
        val details = ReflectionHelpers.callStaticMethod<Call.Details>(Call.Details::class.java, "createFromParcelableCall",
            ClassParameter(Class.forName("android.telecom.ParcelableCall"), parcelable))
        // The screening service is created and handed the call directly, as telecom would.
        Robolectric.setupService(RukoCallScreeningService::class.java).onScreenCall(details)
        val tm = shadowOf(Phone.app.getSystemService(TelephonyManager::class.java))
        // RINGING then OFFHOOK models the call ringing and being answered; the idle that follows
        // delivers the state callbacks.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        main.idle()
    }

    private fun appInFront(pkg: String) {
        val usage = shadowOf(Phone.app.getSystemService(UsageStatsManager::class.java))
        // The event is stamped with the phone clock that wait advances, so it falls at the current
        // moment of the call.
        usage.addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
    }

    private fun moneyAppDuringACallWithAStranger() {
        // The number is not among the known hashes, so the caller counts as a stranger.
        incomingCall("+91 90000 12345")
        wait(Duration.ofMinutes(3))
        // The payment app comes to the front three minutes into the call, and the warning is
        // checked eight seconds later.
        appInFront("net.one97.paytm")
        wait(Duration.ofSeconds(8))
    }

    @Test fun aMoneyAppDuringACallWithAStrangerShowsTheWarningAndItsButtonsReachTheEngine() {
        moneyAppDuringACallWithAStranger()
        rule.sees("Stop. This may be a scam")
        rule.sees("You opened a payment or bank app during a call with someone you don't know.")
        rule.tap("I know this caller")
        // Known numbers are stored as hashes of the ten national digits: "+91 90000 12345" becomes
        // "9000012345" before hashing.
        assertTrue(com.cydato.app.signals.PhoneNumbers.hash("9000012345") in Prefs(Phone.app).knownHashes)
    }

    @Test fun whenRukoMayNotDrawOverAppsTheWarningIsANotificationInTheSameWords() {
        // Takes back the overlay permission that Phone.setUp granted.
        ShadowSettings.setCanDrawOverlays(false)
        moneyAppDuringACallWithAStranger()
        // Pairs each active notification's title with its text, so a single membership check
        // covers both.
        val posted = Phone.notifications().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(posted.toString(), "Stop. This may be a scam" to
            "You opened a payment or bank app during a call with someone you don't know." in posted)
    }

    /**
     * Searches the last 200 log lines for one containing the given text.
     */
    private fun logged(line: String) = RukoLog.recent(200).any { line in it }

    /** The phone app's call notification, naming the other side of the call. */
    private fun dialerShows(title: String) = post("com.google.android.dialer",
        NotificationCompat.Builder(Phone.app, "calls").setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(title).setCategory(Notification.CATEGORY_CALL).build())

    /**
     * The first call is named by the dialer while ringing; the second is named only after it has
     * been answered.
     */
    @Test fun aCallNotScreenedIsNamedByItsOwnNotificationNotTheCallBefore() {
        // Counts lines recording a call from a number not saved as known.
        fun strangers() = RukoLog.recent(200).count { "CALL_INCOMING_FROM_NOTIFICATION saved=false" in it }
        val before = strangers()
        val tm = shadowOf(Phone.app.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        dialerShows("+91 90000 12345")
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK); main.idle()
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE); main.idle()
        // A minute later a number the person knows calls; the phone app names it once picked up.
        Prefs(Phone.app).addKnown(com.cydato.app.signals.PhoneNumbers.hash("9876543210"))
        wait(Duration.ofMinutes(1))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK); main.idle()
        dialerShows("+91 98765 43210")
        // Exactly one new stranger line means the second call was not given the first call's
        // number.
        assertEquals(before + 1, strangers())
        assertTrue(logged("CALL_INCOMING_FROM_NOTIFICATION saved=true"))
    }

    @Test fun aStrangerConfirmedAfterTheCallWarnsAndThatCallWasFineForgetsIt() {
        incomingCall("+91 90000 12345")
        wait(Duration.ofSeconds(30))
        appInFront("com.phonepe.app")
        wait(Duration.ofSeconds(8))
        rule.sees("Do you know this caller?")
        // The call ends before the answer is given, so the question must still be answerable
        // afterwards.
        shadowOf(Phone.app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        main.idle()
        rule.tap("No, I don't know them")
        rule.sees("That call was fine")
        rule.tap("That call was fine")
        assertTrue(logged("CALL_WAS_FINE"))
    }

    /** [n] posted by the app [pkg], handed to the notification listener. */
    private fun post(pkg: String, n: Notification) {
        // The post time comes from the phone clock, and "t${now}" gives each posting its own tag.
        val now = ShadowSystem.currentTimeMillis()
        // The full StatusBarNotification constructor is deprecated but is the only way to build
        // one directly.
        @Suppress("DEPRECATION")
        val sbn = StatusBarNotification(pkg, pkg, 1, "t${now}", 1000, 1, 0, n, UserHandle.getUserHandleForUid(1000), now)
        // Creates the listener service and hands it the notification as Android would.
        Robolectric.setupService(RukoNotificationListener::class.java).onNotificationPosted(sbn)
        main.idle()
    }

    /** A message as the messaging app posts it. */
    private fun message(sender: String, text: String, pkg: String = "com.google.android.apps.messaging") {
        // MessagingStyle with the phone's user as Me and one message from the sender, timed on the
        // phone clock.
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build())
            .addMessage(text, ShadowSystem.currentTimeMillis(), Person.Builder().setName(sender).build())
        post(pkg, NotificationCompat.Builder(Phone.app, "sms").setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(sender).setContentText(text).setStyle(style).build())
    }

    @Test fun aScamSmsWarnsAndIsHeldWhileThePhoneIsLocked() {
        message("VM-SBIUPD", "Dear customer your SBI KYC expires today, update now at http://sbi-kyc-update.top or your account will be blocked")
        rule.sees("This message looks like a scam")
        rule.sees("From VM-SBIUPD on Messages")
        rule.tap("Got it")
        // The second scam message arrives while the keyguard is locked.
        shadowOf(Phone.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        message("AD-HDFCBX", "Dear HDFC Bank customer, your account will be blocked today. Verify your KYC at http://hdfc-kyc-verify.top")
        val held = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }
        // Instead of a warning screen, a notification saying a warning was held must be posted.
        assertTrue(held.toString(), "Ruko held a warning for you" in held)
        // Matched as a substring, since the locked-phone note is part of a longer text.
        rule.sees("While your phone was locked", substring = true)
    }

    @Test fun aCodeAndroidHidDuringACallWithAStrangerWarns() {
        incomingCall("+91 90000 12345")
        wait(Duration.ofSeconds(40))
        // The body is the text Android puts in place of hidden notification content, so only the
        // sender and the call in progress are left to judge by.
        message("VM-SBIOTP", "Sensitive notification content hidden")
        rule.sees("A bank code came during a call with someone you don't know.")
    }

    @Test fun anOrdinaryMessageWarnsOfNothing() {
        // Counts DECISION lines first, since the log keeps lines from earlier tests.
        val decisions = RukoLog.recent(200).count { "DECISION" in it }
        message("Asha", "Reached home, will call you after dinner")
        assertEquals(decisions, RukoLog.recent(200).count { "DECISION" in it })
        // An empty result, allowed by atLeastOneRootRequired = false, means no Compose screen was
        // shown at all.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty())
    }

    @Test fun bootRestartsProtectionOnlyAfterSetup() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Clears the started services, so nextStartedService sees only what BootReceiver starts.
        shadowOf(Phone.app).clearStartedServices()
        Prefs(Phone.app).setupDone = false
        BootReceiver().onReceive(Phone.app, boot)
        // Null: while setup is not done, boot starts nothing.
        assertNull(shadowOf(Phone.app).nextStartedService)
        Prefs(Phone.app).setupDone = true
        BootReceiver().onReceive(Phone.app, boot)
        // Once setup is done, the same boot intent starts WatchService.
        assertEquals(WatchService::class.java.name, shadowOf(Phone.app).nextStartedService.component!!.className)
    }

    @Test fun aLongCallWithAStrangerShowsTheNoteAndAlertsTheConnectedHelper() {
        val server = StandIn().start()
        try {
            // AUTO mode, with a helper name and number set, as the notification title below
            // requires.
            Prefs(Phone.app).apply { helperName = "Asha"; helperNumber = "+91 98765 43210"; mode = HelperMode.AUTO }
            PactLink.create(Phone.app, true)
            // Marks the pact on the server as having a helper, as if the helper had joined.
            server.pacts.getValue(Prefs(Phone.app).pactId!!).helper = "helper"
            Prefs(Phone.app).pactPaired = true
            incomingCall("+91 90000 12345")
            // 46 minutes of phone time elapse with the stranger still on the line.
            wait(Duration.ofMinutes(46))
            val notes = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.getString(Notification.EXTRA_TITLE) }
            assertTrue(notes.toString(), "Long call with a stranger: Asha was told" in notes)
            // The alert travels to the server on another thread, so the test polls in wall-clock
            // time for up to 10 seconds.
            val end = System.currentTimeMillis() + 10_000
            while (server.alertsOf("R4").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            // Exactly one alert: the long call is reported once, not on every tick.
            assertEquals(1, server.alertsOf("R4").size)
        } finally {
            server.stop()
        }
    }

    /**
     * Reads the alerts under the server's lock, since its thread adds to the list.
     */
    private fun StandIn.alertsOf(rule: String) = synchronized(this) { alerts.filter { it.rule == rule } }
}
