/*
 * Walks the settings pages through the UI and checks their effect on Prefs, AppLanguage, TestLog,
 * started intents, posted notifications and WorkManager jobs. setUp gives WorkManager a
 * synchronous executor, so work runs on the thread that triggers it, and sets up the phone with a
 * helper name and number so the helper pages have someone to show. Switches are found by position
 * among toggleable nodes, so the tests depend on the order the page lays them out. Periodic work
 * is moved on with the WorkManager test driver rather than by waiting out its period.
 */
package com.cydato.app

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cydato.app.helper.FeedbackCountWorker
import com.cydato.engine.HelperMode
import com.cydato.engine.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs get() = Prefs(Phone.app)

    @Before fun setUp() {
        // Must run before the app first asks for WorkManager, so that it gets this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(Phone.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Phone.setUp("Asha", "+91 98765 43210")
    }

    /**
     * Returns the scenario so a test can close or recreate the settings screen.
     */
    private fun settings() = launch().also { rule.tap("Settings") }

    /** The switches on the page showing, top to bottom. */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    /**
     * Pops the oldest activity intent the app started.
     */
    private fun started(): Intent = shadowOf(Phone.app).nextStartedActivity

    @Test fun theProtectionRowTestsWhenOnAndFixesWhenOff() {
        settings()
        rule.tap("Protection is on")
        rule.sees("Test protection")
        rule.onNodeWithContentDescription("Back").performClick()
        ShadowSettings.setCanDrawOverlays(false)
        // The screen gets a second of its clock before the row is expected to read off.
        rule.mainClock.advanceTimeBy(1_000)
        rule.tap("Protection is off")
        rule.sees("Show warnings over other apps")
    }

    @Test fun switchesStickAndTheLinksPageAsksForTheBrowserRole() {
        val first = settings()
        // The later checks find switch 0 off with weekly scam off, and switch 1 on with a safe
        // word set. So the first switch started on, the second started off, and both flipped.
        switch(0).performClick(); switch(1).performClick()
        rule.tap("Links")
        rule.sees("Off: links open without a check")
        (0..2).forEach { switch(it).performClick() }
        rule.tap("Turn on")
        // Turn on asks Android for a role through RoleManager's request action.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, started().action)
        assertTrue(prefs.webRiskOn && prefs.domainAgeOn && prefs.shortLinkLookupOn)
        // Settings again, as after the app is opened anew.
        first.close()
        settings()
        switch(0).assertIsOff(); switch(1).assertIsOn()
        assertFalse(prefs.weeklyScamOn); assertTrue(prefs.hasSafeWord)
        rule.tap("Links")
        (0..2).forEach { switch(it).assertIsOn() }
    }

    @Test fun theHelperPageChangesModeAndDisconnectsAndRemovesAfterAsking() {
        // A paired pact makes the helper page show the connected state.
        prefs.pactId = "p1"; prefs.pactPaired = true
        settings()
        rule.tap("Helper")
        rule.sees("Connected: Asha hears from Ruko at once")
        rule.tap("Ask me first")
        assertEquals(HelperMode.ASK_FIRST, prefs.mode)
        rule.tap("Change")
        // Change opens a contact picker through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, started().action)
        rule.tap("Disconnect Asha")
        rule.sees("Asha will no longer hear from Ruko.")
        rule.tap("Cancel")
        // Cancel leaves the pact in place.
        assertEquals("p1", prefs.pactId)
        rule.tap("Disconnect Asha")
        // The dialog's confirm button shares the row's text; onLast takes the last node with that
        // text.
        rule.onAllNodesWithText("Disconnect Asha").onLast().performClick()
        rule.sees("Your helper")
        assertNull(prefs.pactId)
        rule.tap("Remove Asha")
        rule.tap("Remove")
        rule.sees("No helper chosen")
        assertNull(prefs.helperName)
    }

    @Test fun theLanguagePageSwitchesToHindiAndBack() {
        val app = settings()
        rule.tap("Language")
        rule.tap("हिन्दी")
        // The choice is stored at once, before Android restarts the screen.
        assertEquals(Lang.HI, AppLanguage.chosen(Phone.app))
        // Android then restarts the screen in Hindi.
        RuntimeEnvironment.setQualifiers("hi-w411dp-h891dp")
        app.recreate()
        rule.sees("हिन्दी · beta")
        rule.tap("Language")
        rule.tap("English")
        assertEquals(Lang.EN, AppLanguage.chosen(Phone.app))
    }

    @Test fun theNeverPageListsWhatIsRememberedAndClearsIt() {
        // Two known numbers, one trusted sender, and one mark of each kind, which together make
        // the two answers counted below.
        prefs.addKnown("a"); prefs.addKnown("b")
        prefs.trustedSenderKeys = setOf("VM-SBIBNK")
        prefs.scamMarks = setOf("s|x"); prefs.notScamMarks = setOf("n|y")
        settings()
        rule.tap("Remembered on this phone")
        rule.sees("2 known numbers"); rule.sees("1 trusted bank"); rule.sees("2 answers remembered")
        // Pressing the first Clear three times empties all three sections.
        repeat(3) { rule.onAllNodesWithText("Clear")[0].performClick() }
        rule.sees("No known numbers"); rule.sees("No trusted bank senders"); rule.sees("No answers yet")
        assertTrue(prefs.knownHashes.isEmpty() && prefs.trustedSenderKeys.isEmpty() && prefs.scamMarks.isEmpty())
    }

    @Test fun theSetupCheckAllowsTestsCountsExportsAndClears() {
        // Two WARNING records make the count on the page read 2.
        repeat(2) { TestLog.record(Phone.app, TestLog.Type.WARNING, "rule=R1") }
        settings()
        rule.tap("Protection is on")
        // Notification access taken away while the page is open: Allow asks for it.
        Settings.Secure.putString(Phone.app.contentResolver, "enabled_notification_listeners", "")
        // A second of the screen's clock passes so the page notices the lost access.
        rule.mainClock.advanceTimeBy(1_000)
        rule.tap("Allow")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        rule.tap("Silent mode")
        switch(0).performClick()
        assertTrue(prefs.silentMode)
        rule.sees("2")
        rule.tap("Export log")
        // Export shares through a chooser; its EXTRA_INTENT holds the send intent, whose
        // EXTRA_STREAM is the log file.
        val shared = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both recorded R1 warnings must be in the exported file.
        assertEquals(2, Phone.app.contentResolver.openInputStream(file)!!.reader().readLines().count { "rule=R1" in it })
        rule.tap("Clear log")
        // Waits until the count of 2 has left the page.
        rule.waitUntil { rule.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
        assertTrue(TestLog.counts(Phone.app).isEmpty())
        rule.tap("Test warning")
        rule.sees("TEST")
    }

    @Test fun feedbackOpensAnEmailAndSharedAnswersAreCounted() {
        val server = StandIn().start()
        try {
            settings()
            rule.tap("Share my answers")
            // The third switch on the Share my answers page turns sharing on.
            switch(2).performClick()
            rule.tap("Send feedback")
            // The chooser wraps a SENDTO mail intent with a fixed subject.
            val mail = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("Ruko feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            // A warning was shown; Home asks whether it was a scam.
            prefs.pendingFeedbackRule = "R3"; prefs.pendingFeedbackAt = System.currentTimeMillis()
            // A second launch opens Home, which asks about the pending warning.
            launch()
            rule.tap("No")
            // The count waits for a network, which the phone has.
            val count = WorkManager.getInstance(Phone.app).getWorkInfosByTag(FeedbackCountWorker::class.java.name).get().single()
            // Declares every constraint met, including the network one, so the job runs at once.
            WorkManagerTestInitHelper.getTestDriver(Phone.app)!!.setAllConstraintsMet(count.id)
            // The server keys counts by rule and answer; "R3 no" must reach 1.
            rule.waitUntil(10_000) { synchronized(server) { server.feedback["R3 no"] == 1 } }
            rule.tap("Tell us Ruko was wrong")
            val wrong = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            // The subject names the rule of the pending warning.
            assertEquals("Ruko warned me wrongly (R3)", wrong.getStringExtra(Intent.EXTRA_SUBJECT))
        } finally { server.stop() }
    }

    /**
     * "android.title" is the key behind Notification.EXTRA_TITLE.
     */
    private fun titles() = Phone.notifications().map { it.extras.getString("android.title") }

    /** Lets the period pass for the periodic work Home scheduled under [name], once its last run is done. */
    private fun periodLater(name: String) {
        fun work() = WorkManager.getInstance(Phone.app).getWorkInfosForUniqueWork(name).get().single()
        // ENQUEUED means the last run has finished and the job is waiting for its next period; the
        // looper is idled on each check.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); work().state == WorkInfo.State.ENQUEUED }
        // Declares the period delay met, so the next run starts.
        WorkManagerTestInitHelper.getTestDriver(Phone.app)!!.setPeriodDelayMet(work().id)
    }

    @Test fun theWeeklyScamNamesANewCardEachWeek() {
        // Home schedules it, and WorkManager runs a new periodic work at once.
        launch()
        // Fails on a notification with no title.
        rule.waitUntil(10_000) { titles().any { it!!.startsWith("Scam of the week: ") } }
        // single requires exactly one notification to be showing.
        val first = titles().single()
        periodLater("scam_of_the_week")
        // The next week's run replaces the title with a different card's.
        rule.waitUntil(10_000) { titles().single() != first }
    }

    @Test fun theSafeWordReminderComesWhileAWordIsSet() {
        launch()
        // The safe word is set after launch, so only the next run of the reminder can show it.
        prefs.hasSafeWord = true
        periodLater("safe_word_reminder")
        rule.waitUntil(10_000) { "Do you remember your family safe word?" in titles() }
    }
}
