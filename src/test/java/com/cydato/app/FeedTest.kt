package com.cydato.app

import android.app.Notification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import standin.StandIn

/** A phone that has finished setup, with the stand-in server running. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class WithServer {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: StandIn

    @Before fun setUp() {
        Phone.setUp()
        // A real phone: Home checks for news when it opens.
        ShadowBuild.setFingerprint("ruko/test-phone")
        server = StandIn().start()
    }

    @After fun tearDown() = server.stop()
}

class FeedTest : WithServer() {
    @Test fun homeAdoptsTheSignedFeedAndRefreshKeepsItUntilAWrongSignatureOrNoServer() {
        rule.awaitLog("FEED_UPDATED") { launch() }
        val titles = Phone.notifications().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertTrue(titles.toString(), "1 new scam to know" to "Fake traffic challan" in titles)
        rule.tap("Scam library")
        rule.sees("Fake traffic challan")
        rule.awaitLog("FEED_") { rule.tap("Check for new scams") }
        rule.sees("You are up to date.")
        // A newer feed whose signature does not match is refused; the adopted one stays.
        server.feed = server.feed.decodeToString().replace("\"sequence\": 2", "\"sequence\": 3").toByteArray()
        rule.awaitLog("FEED_REJECTED") { rule.tap("Check for new scams") }
        rule.sees("No internet. Showing what Ruko already knows.")
        rule.sees("Fake traffic challan")
        assertEquals(2L, FeedRepo.feed(Phone.app)!!.sequence)
        server.stop()
        rule.tap("Check for new scams")
        rule.sees("No internet. Showing what Ruko already knows.", timeoutMs = 20_000)
    }
}

/** Its own class, so its own process: the feed above stays out of it. */
class UpdateCheckTest : WithServer() {
    @Test fun homeOffersTheUpdateOnlyWhenTheServerHasANewerVersion() {
        rule.awaitLog("UPDATE_CHECK") { launch() }
        rule.sees("Update ready")
        server.versionCode = 27
        rule.awaitLog("UPDATE_CHECK") { launch() }
        assertTrue(rule.onAllNodesWithText("Update ready").fetchSemanticsNodes().isEmpty())
    }
}
