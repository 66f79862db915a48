/*
 * Tests the link between a person's phone and their helper's phone against the StandIn server,
 * with both phones in one process. use() swaps the whole "ruko" preferences file between a saved
 * person copy and a saved helper copy. paired() builds a pact as the two screens do: the code is
 * created as the person, joined as the helper, then refreshed as the person. The tests then cover
 * the code on screen, its expiry, a cut-off reply, the demo code, pushed and offline-queued
 * alerts, ending the pact and heartbeats.
 */
package com.cydato.app

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.cydato.app.helper.HeartbeatWorker
import com.cydato.app.helper.HelperAlertActivity
import com.cydato.app.helper.HelperAlertWorker
import com.cydato.app.helper.HelperAlerts
import com.cydato.app.helper.HelperLink
import com.cydato.app.helper.HelperPushService
import com.cydato.app.helper.PactLink
import com.cydato.app.ui.MainActivity
import com.cydato.engine.HelperMode
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HelperTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StandIn

    /** Two phones in one test: each keeps its own app data, here the preferences Ruko keeps. */
    private val saved = mutableMapOf<String, Map<String, *>>()
    /**
     * Starts as person, so the first use("helper") stores the person's preferences under that key.
     */
    private var current = "person"

    /**
     * Saves the loaded phone's preferences under its name, clears the file and refills it from the
     * target's copy. A phone never used before starts empty, like a fresh install.
     */
    private fun use(phone: String) {
        val sp = Phone.app.getSharedPreferences("ruko", Context.MODE_PRIVATE)
        saved[current] = sp.all.toMap()
        val edit = sp.edit().clear()
        saved[phone].orEmpty().forEach { (k, v) ->
            @Suppress("UNCHECKED_CAST")
            when (v) {
                is String -> edit.putString(k, v); is Boolean -> edit.putBoolean(k, v); is Long -> edit.putLong(k, v)
                is Int -> edit.putInt(k, v); is Set<*> -> edit.putStringSet(k, v as Set<String>)
            }
        }
        edit.commit()
        current = phone
    }

    private val prefs get() = Prefs(Phone.app)

    @Before fun setUp() {
        // A synchronous executor runs WorkManager jobs on the calling thread, which the
        // queued-alert test relies on once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(Phone.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = StandIn().start()
        Phone.setUp("Asha", "+91 98765 43210")
        prefs.mode = HelperMode.AUTO
    }

    @After fun tearDown() = server.stop()

    /** The person and their helper paired through the stand-in, as the two screens below do it. */
    private fun paired() {
        // The code is created while the person's preferences are loaded, then carried over to the
        // helper's side.
        val code = PactLink.create(Phone.app, true).code
        use("helper")
        // Joining waits for the push token, off the main thread as the join screen does it.
        Thread { HelperLink.join(Phone.app, code, "Ravi", "+91 91234 56789") }.apply { start(); join() }
        use("person")
        PactLink.refresh(Phone.app)
    }

    private fun pact() = synchronized(server) { server.pacts.values.single() }

    @Test fun aHelperConnectsWithTheCodeThePersonSends() {
        launch()
        rule.tap("Connect Asha")
        rule.tap("Get code")
        rule.sees("Send on WhatsApp")
        val code = pact().code
        // The screen shows the code in groups of three, so 123456 appears as 123 456.
        rule.sees(code.chunked(3).joinToString(" "))
        // The helper's phone, a fresh install: Help someone, a wrong code first.
        use("helper")
        prefs.setupDone = false
        val helper = launch()
        rule.tap("Continue")
        rule.tap("Help someone")
        // A wrong code comes first, with the person picked from contacts, so the error shows
        // before the real code is tried.
        rule.onNodeWithText("6-digit code").performTextInput("111111")
        rule.tap("Pick the person")
        helper.onActivity {
            val pick = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Phone.contact("Ravi", "+91 91234 56789")))
        }
        rule.tap("Connect")
        rule.sees("That code is not right. Check it and try again.")
        rule.onNodeWithText("111111").performTextClearance()
        rule.onNodeWithText("6-digit code").performTextInput(code)
        rule.tap("Connect")
        rule.sees("You are helping Ravi")
        assertEquals("Ravi", prefs.helpingName)
        helper.close()
        // Back on the person's phone: connected, and the test alert reaches the helper.
        use("person")
        // Each poll moves the Compose clock 4 s and calls settled(), until the person's prefs say
        // connected or 10 s of real time pass.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(4_000); settled(); prefs.pactConnected }
        rule.sees("Asha is connected")
        rule.tap("Test it")
        rule.sees("The test alert reached your helper.", timeoutMs = 10_000)
    }

    @Test fun aCodeLeftOpenPastItsTimeOffersANewOne() {
        server.codeTtlMs = 1_000
        launch()
        rule.tap("Connect Asha")
        rule.tap("Get code")
        rule.sees("Send on WhatsApp")
        val first = pact().code
        // With a 1 s lifetime, the real 1.1 s sleep passes the code's time on the server, and the
        // clock advance lets the screen notice.
        Thread.sleep(1_100)
        rule.mainClock.advanceTimeBy(1_000)
        rule.sees("This code has run out. Get a new one for Asha.")
        // A 10 minute lifetime keeps the new code alive; the wait ends when the server holds a
        // code different from the first.
        server.codeTtlMs = 10 * 60_000L
        rule.tap("New code")
        rule.waitUntil(10_000) { settled(); pact().code != first }
        rule.sees("Send on WhatsApp")
    }

    @Test fun aReplyCutOffMidwayReadsAsOffline() {
        // The server breaks off its replies, and the screen must read this as having no internet.
        server.dropBackend = true
        launch()
        rule.tap("Connect Asha")
        rule.tap("Get code")
        rule.sees("No internet. Try again when you are online.", timeoutMs = 10_000)
    }

    @Test fun theDemoCodeShowsADemoAlert() {
        prefs.setupDone = false
        launch()
        rule.tap("Continue")
        rule.tap("Help someone")
        // 000000 connects to the demo, and idling the main looper for 6 s lets its delayed alert
        // post the notification.
        rule.onNodeWithText("6-digit code").performTextInput("000000")
        rule.tap("Connect")
        rule.sees("A demo alert will ring in a few seconds.")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertTrue(Phone.notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Someone you help needs you" })
    }

    @Test fun aWarningReachesTheHelperWhoCallsAndThenSeesAllClear() {
        paired()
        // A decision that alerts the helper, as the watch service acts on it.
        HelperAlerts.send(Phone.app, "R1", 7)
        rule.waitUntil(10_000) { synchronized(server) { server.alerts.isNotEmpty() } }
        val alert = synchronized(server) { server.alerts.single() }
        assertEquals(server.devices.values.single(), alert.device)
        // On the helper's phone the push arrives.
        use("helper")
        // The push is simulated by calling onMessageReceived directly, with the alert id and rule
        // id as its data.
        Robolectric.setupService(HelperPushService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("alert_id" to alert.id, "rule_id" to alert.rule)))
        assertTrue(Phone.notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Ravi needs you" })
        val shown = shadowOf(Phone.app).nextStartedActivity
        assertEquals(HelperAlertActivity::class.java.name, shown.component!!.className)
        ActivityScenario.launch<HelperAlertActivity>(shown)
        rule.sees("Ravi opened a payment or bank app during a call with a stranger.")
        // A push with rule_id CLEAR and no alert id turns the open alert screen into All clear.
        Robolectric.setupService(HelperPushService::class.java).onMessageReceived(RemoteMessage(mapOf("rule_id" to "CLEAR")))
        rule.sees("All clear")
        rule.tap("Call Ravi")
        // Uri encodes the spaces in the number as %20, so they are put back before comparing.
        assertEquals("tel:+91 91234 56789", shadowOf(Phone.app).nextStartedActivity.data!!.toString().replace("%20", " "))
        rule.waitUntil(10_000) { synchronized(server) { alert.status == "called" } }
    }

    @Test fun anAlertWhileOfflineIsQueuedAndSentWhenTheServerIsBack() {
        paired()
        // With the server down the send fails, so the alert goes to WorkManager under the worker's
        // class name, waiting in ENQUEUED with delivery NOT_REACHED.
        server.stop()
        HelperAlerts.send(Phone.app, "R6", 5)
        fun queued() = WorkManager.getInstance(Phone.app).getWorkInfosByTag(HelperAlertWorker::class.java.name).get()
        rule.waitUntil(10_000) { queued().isNotEmpty() }
        assertEquals(HelperAlerts.Delivery.NOT_REACHED, HelperAlerts.delivery)
        val work = queued().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        server.start()
        // Marking the constraints met runs the job on the synchronous executor now that the server
        // is back, and the test passes once R6 reaches the server.
        WorkManagerTestInitHelper.getTestDriver(Phone.app)!!.setAllConstraintsMet(work.id)
        rule.waitUntil(10_000) { synchronized(server) { server.alerts.any { it.rule == "R6" } } }
    }

    @Test fun stopHelpingEndsThePactOnBothPhones() {
        paired()
        use("helper")
        val helper = launch()
        rule.tap("Stop helping Ravi")
        // Stopping needs both ends: the server's pact marked ended and the helper's own
        // helpingPactId cleared.
        rule.waitUntil(10_000) { synchronized(server) { pact().ended } && prefs.helpingPactId == null }
        helper.close()
        use("person")
        launch()
        rule.tap("Settings")
        // After Settings opens on the person's phone, the wait ends once prefs say not connected,
        // and pactId must then be null.
        rule.waitUntil(10_000) { settled(); !prefs.pactConnected }
        assertNull(prefs.pactId)
    }

    @Test fun heartbeatsKeepTheHelperInformedAndASilentDayNotifiesOnce() {
        paired()
        // The worker runs directly on the person's phone and must set lastSeen within the last
        // minute.
        runBlocking { TestListenableWorkerBuilder<HeartbeatWorker>(Phone.app).build().doWork() }
        assertTrue(synchronized(server) { pact().lastSeen!! > System.currentTimeMillis() - 60_000 })
        // lastSeen is pushed back 25 h, which is 90,000,000 ms and so past a day of silence.
        synchronized(server) { pact().lastSeen = System.currentTimeMillis() - 25 * 3_600_000L }
        use("helper")
        // Two runs on the helper's phone must still give only one notification.
        repeat(2) { runBlocking { TestListenableWorkerBuilder<HeartbeatWorker>(Phone.app).build().doWork() } }
        assertEquals(1, Phone.notifications().count { it.extras.getString(Notification.EXTRA_TITLE) == "No news from Ravi for a day" })
    }
}
