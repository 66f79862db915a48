/*
 * Drives the scam library screens under Robolectric through Compose test actions: the card list
 * and its language, one card's source, speech and share, the practice round, and a refresh with no
 * server. Each test starts from Phone.setUp, which grants every permission and marks setup done,
 * and from Speaker.reset, so no speaker from an earlier test carries over. Taps and checks go
 * through the tap and sees helpers, which wait for the text to appear before acting. Intents the
 * app sends out are read back in order from the Robolectric shadow of the application.
 */
package com.cydato.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.cydato.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Native graphics mode makes Robolectric draw and decode bitmaps with the real graphics library,
 * which the shared picture is checked with. The fixed width and height qualifiers give every run
 * the same layout, so the positions compared in the list test do not vary.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LibraryTest {
    /**
     * The empty rule launches no activity of its own; each test starts one through
     * ActivityScenario and the rule finds its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        Phone.setUp()
        // A fresh process has no speaker yet.
        Speaker.reset()
    }

    /**
     * Reads the top edge, in root coordinates, of the first node showing the text, and throws if
     * none shows it. A smaller value means the node sits higher on the screen.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

    @Test fun theLibraryListsTheBundledCardsNewestFirstInTheAppLanguage() {
        val scenario = launch()
        rule.tap("Scam library")
        // Newest first; the draft shows only because this is a debug build.
        rule.sees("Scan to receive money"); rule.sees("Draft")
        // Digital arrest must have the smaller top, so it is listed above Fake KYC update.
        assertTrue(top("Digital arrest") < top("Fake KYC update"))
        // Switching the app to Hindi: Android then restarts the screen in Hindi.
        rule.tap("Back"); rule.tap("Settings"); rule.tap("Language"); rule.tap("हिन्दी")
        // Robolectric does not change its resource qualifiers when the app picks a language, so
        // the Hindi locale is set by hand. The size qualifiers are repeated because a qualifier
        // string without a leading plus replaces the previous one.
        RuntimeEnvironment.setQualifiers("hi-w411dp-h891dp")
        // recreate rebuilds the activity under the new configuration, as Android does after a
        // language change.
        scenario.recreate()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Scam library")
        // Once the configuration is Hindi, the bundled card titles must appear in Hindi.
        rule.sees("नकली केवाईसी अपडेट")
        rule.sees("डिजिटल अरेस्ट")
    }

    @Test fun aCardOpensItsSourceSpeaksAndSharesAPicture() {
        launch()
        rule.tap("Scam library")
        rule.tap("Fake KYC update")
        rule.sees("How to spot it")
        rule.tap("Source: RBI")
        // nextStartedActivity removes and returns the oldest intent the app started, so each call
        // consumes one.
        assertEquals("https://rbi.org.in/", shadowOf(Phone.app).nextStartedActivity.dataString)
        rule.tap("Listen")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() ?: error("no speaker"))
        // The shadow keeps the init listener the app passed. Calling it with SUCCESS completes
        // initialisation, so the spoken text can be read back as lastSpokenText.
        tts.onInitListener?.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.lastSpokenText.startsWith("Fake KYC update"))
        rule.tap("Share on WhatsApp")
        val sent = shadowOf(Phone.app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        // The getParcelableExtra overload without a class argument is deprecated from API 33,
        // hence the suppression.
        @Suppress("DEPRECATION") val picture = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val bitmap = Phone.app.contentResolver.openInputStream(picture)!!.use { BitmapFactory.decodeStream(it) }
        // The shared picture is read back through the content resolver and decoded, and it must be
        // 1080 pixels wide.
        assertEquals(1080, bitmap.width)
    }

    @Test fun practicePlaysARoundCountsRightAnswersAndStartsAgain() {
        // Starts MainActivity with EXTRA_OPEN_SCAMS set to true rather than through the launcher,
        // and the test then taps Spot the scam without first opening Scam library.
        ActivityScenario.launch<MainActivity>(Intent(Phone.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SCAMS, true))
        rule.tap("Spot the scam")
        var right = 0
        // Eight rounds, i from 0 to 7: even rounds answer Scam and odd rounds answer Real. If,
        // say, rounds 0, 3 and 6 show Right!, then right ends at 3 and the score screen must read
        // You got 3 of 8.
        repeat(8) { i ->
            rule.sees("${i + 1} of 8")
            // Every other item is answered "Scam"; the answer screen says which it really was.
            rule.tap(if (i % 2 == 0) "Scam" else "Real")
            // fetchSemanticsNodes neither waits nor fails, so a round without Right! counts as a
            // wrong answer rather than an error.
            val wasRight = rule.onAllNodesWithText("Right!").fetchSemanticsNodes().isNotEmpty()
            if (wasRight) right++
            rule.tap(if (i == 7) "See my score" else "Next")
        }
        rule.sees("You got $right of 8")
        rule.tap("Play again")
        // Play again must start the round count from item 1.
        rule.sees("1 of 8")
    }

    @Test fun refreshWithNoServerSaysOffline() {
        launch()
        rule.tap("Scam library")
        rule.tap("Check for new scams")
        // No StandIn server is started in this test, so the refresh has nothing to reach. The wait
        // is raised to 20 seconds to give the failed connection time to be reported.
        rule.sees("No internet. Showing what Ruko already knows.", timeoutMs = 20_000)
    }
}
