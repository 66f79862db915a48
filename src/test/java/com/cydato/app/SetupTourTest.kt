/*
 * Two Robolectric UI test classes drive the app's Compose screens at a fixed 411×891 dp screen
 * size. SetupTourTest walks the first-run tour from its first screen to Home. Each step is reached
 * by tapping a button by its text. Where a step hands off to the system (contact picker,
 * permission grants, a settings page, a role request), the test plays the system's part through
 * Robolectric shadows and then moves on. HomeTest prepares the phone's state before each launch()
 * and checks which Home cards and setup steps appear. Results are read back from Prefs, WeekStats
 * and the intents and services the app started.
 */
package com.cydato.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.cydato.app.ui.MainActivity
import com.cydato.engine.HelperMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SetupTourTest {
    /**
     * createAndroidComposeRule launches MainActivity before each test, so the tour begins on the
     * first screen of a fresh start.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every read builds a new Prefs over Phone.app after whatever the taps have
     * stored.
     */
    private val prefs get() = Prefs(Phone.app)

    @Test fun theTourRunsFromTheFirstStepToHomeWithProtectionStarted() {
        rule.tap("Continue")
        rule.sees("Ruko stops scams"); rule.tap("Continue")
        rule.sees("Your phone stays yours"); rule.tap("Continue")
        // The helper comes from the contact picker; then a mode.
        rule.tap("Pick a helper")
        // Robolectric records the picker intent but runs no picker, so the test takes that intent
        // back and answers it itself on the next line with RESULT_OK and a contact's URI.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Phone.contact("Asha", "+91 98765 43210")))
        rule.sees("Your helper: Asha")
        rule.tap("Tell my helper")
        // Choosing to tell the helper is stored as AUTO before the tour moves on.
        assertEquals(HelperMode.AUTO, prefs.mode)
        rule.tap("Continue")
        // Calls, contacts and notifications together: Allow asks, the person grants.
        rule.sees("Calls, contacts and notifications"); rule.tap("Allow")
        Phone.grant(Perm.PHONE, Perm.CONTACTS, Perm.NOTIFICATIONS)
        // The grant happens outside the composition; advancing the Compose main clock by a second
        // lets any delayed work of the screen run before Continue is tapped.
        rule.mainClock.advanceTimeBy(1_000)
        rule.tap("Continue")
        rule.sees("Know who is calling"); rule.tap("Skip")
        // Robolectric's phone already allows usage access.
        rule.sees("Which app is open"); rule.tap("Continue")
        rule.sees("Show warnings over other apps"); rule.tap("Allow")
        Phone.grant(Perm.OVERLAY); rule.mainClock.advanceTimeBy(1_000); rule.tap("Continue")
        rule.sees("Read message notifications"); rule.tap("Skip")
        rule.sees("Keep Ruko running"); rule.tap("Show me how")
        // The application's shadow queues started activities; this takes the next one and checks
        // that its data is the guide page.
        assertEquals("https://setup-guide.example/keep-running", shadowOf(Phone.app).nextStartedActivity.dataString)
        rule.tap("Continue")
        rule.sees("Check links"); rule.tap("Allow")
        // Marking the browser role as held stands for the person accepting the system's role
        // request.
        shadowOf(Phone.app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_BROWSER)
        rule.mainClock.advanceTimeBy(1_000)
        rule.tap("Continue")
        rule.sees("Try a warning"); rule.tap("Show a test warning")
        // The test warning is the real overlay.
        rule.sees("TEST")
        rule.tap("Finish")
        assertTrue(prefs.setupDone)
        // component!! fails the test with a NullPointerException if the started service's intent
        // has no component.
        assertEquals(WatchService::class.java.name, shadowOf(Phone.app).nextStartedService.component!!.className)
        // Call screening was skipped, so Home says protection is off and lists what is missing.
        rule.sees("Protection is off")
        rule.sees("Know who is calling")
        rule.sees("Helper: Asha")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTest {
    /**
     * An empty rule starts nothing, so each test can change roles, permissions and prefs before
     * calling launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs get() = Prefs(Phone.app)

    @Test fun fixAsksOnlyForWhatIsMissing() {
        Phone.setUp()
        // Only call screening and drawing over other apps are taken away, so Fix protection should
        // show just those two screens; the last check proves that the calls, contacts and
        // notifications screen never appeared.
        shadowOf(Phone.app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        ShadowSettings.setCanDrawOverlays(false)
        launch()
        rule.sees("Protection is off")
        rule.tap("Fix protection")
        rule.sees("Know who is calling"); rule.tap("Skip")
        rule.sees("Show warnings over other apps"); rule.tap("Skip")
        rule.sees("Protection is off")
        assertTrue(rule.onAllNodesWithText("Calls, contacts and notifications").fetchSemanticsNodes().isEmpty())
    }

    @Test fun finishSetupAddsAKnownNumberAndTheSafeWord() {
        Phone.setUp()
        launch()
        rule.tap("Finish setup")
        rule.sees("Numbers you know")
        // Only five digits: the first Add leaves knownHashes empty. More digits then go into the
        // same field, now found by its text "98765", to make "9876543210". Only that number's hash
        // ends up stored.
        rule.onNodeWithText("Their number").performTextInput("98765")
        rule.tap("Add")
        assertTrue(prefs.knownHashes.isEmpty())
        rule.onNodeWithText("98765").performTextInput("43210")
        rule.tap("Add")
        rule.sees("1 number saved")
        assertEquals(setOf(com.cydato.app.signals.PhoneNumbers.hash("9876543210")), prefs.knownHashes)
        rule.tap("Continue")
        rule.tap("We have one")
        assertTrue(prefs.hasSafeWord && prefs.finishSetupDone)
        rule.sees("Protection is on")
        assertTrue(rule.onAllNodesWithText("Finish setup").fetchSemanticsNodes().isEmpty())
    }

    @Test fun homeShowsProtectionTheOptionsTheWeekAndThe1930Card() {
        Phone.setUp("Asha", "+91 98765 43210")
        prefs.mode = HelperMode.AUTO
        // One LINK record this week gives the "This week" card its "Links checked" line.
        WeekStats.add(Phone.app, WeekStats.Kind.LINK)
        launch()
        rule.sees("Protection is on")
        assertTrue(rule.onAllNodesWithText("Fix protection").fetchSemanticsNodes().isEmpty())
        listOf("Helper: Asha", "Scam library", "Check a message", "Finish setup", "Connect Asha", "This week", "Links checked")
            .forEach { rule.sees(it) }
        rule.tap("Lost money or your phone?")
        // The 1930 card starts an activity whose data is tel:1930.
        assertEquals("tel:1930", shadowOf(Phone.app).nextStartedActivity.dataString)
    }
}
