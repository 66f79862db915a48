/*
 * Tests LinkCheckActivity, which receives VIEW intents for web links, against the outcomes the
 * tests show: a clean link passes straight to the browser, an amber link warns and offers trust,
 * and a red link warns aloud and holds its open button for five seconds. setUp registers a
 * browsable activity in a browser package so links have somewhere to go, and opened reads back the
 * next started activity only when it targets that package. Online tests start a StandIn server and
 * turn on the matching lookups in Prefs before tapping; tearDown stops any server a test started.
 */
package com.cydato.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.cydato.app.links.LinkCheckActivity
import com.cydato.app.links.LinkGuard
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LinkGatewayTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs get() = Prefs(Phone.app)
    /**
     * Set only by online, so tearDown has nothing to stop in the offline tests.
     */
    private var server: StandIn? = null

    @Before fun setUp() {
        Phone.setUp()
        Speaker.reset()
        // The phone's real browser, which clean links open in.
        shadowOf(Phone.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.chrome"; name = "Browser" } },
        )
    }

    /**
     * The safe call skips stop when no server was started.
     */
    @After fun tearDown() { server?.stop() }

    /** A link tapped anywhere, as Android hands it to the default browser: Ruko. */
    private fun tap(url: String): ActivityScenario<LinkCheckActivity> =
        ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(Phone.app, LinkCheckActivity::class.java))

    /**
     * Consumes the next started activity either way, and returns null both when none was started
     * and when it went to another package.
     */
    private fun opened(): String? = shadowOf(Phone.app).nextStartedActivity?.takeIf { it.`package` == "com.android.chrome" }?.dataString

    @Test fun aCleanLinkOpensInTheBrowserWithNoScreen() {
        val link = tap("https://www.onlinesbi.sbi/")
        assertEquals("https://www.onlinesbi.sbi/", opened())
        // DESTROYED shows the activity finished at once, without keeping a screen open.
        assertEquals(Lifecycle.State.DESTROYED, link.state)
    }

    @Test fun aRedLinkWaitsFiveSecondsThenOpensAndTellsTheWatch() {
        // A phone with an English voice installed.
        ShadowTextToSpeech.addLanguageAvailability(Phone.app.resources.configuration.locales[0])
        // Creates WatchService and runs its onCreate, so it is running when the link screen
        // reports its decision.
        Robolectric.setupService(WatchService::class.java)
        val first = tap("http://sbi-kyc-update.top/login")
        rule.sees("Stop. This link looks like a scam")
        // The double-bang fails the test if the warning created no speaker.
        val speaker = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
        speaker.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(speaker.lastSpokenText.startsWith("Stop. This link looks like a scam"))
        // Before the Compose clock moves, the button reads Open in 5 seconds and cannot be
        // pressed.
        rule.onNodeWithText("Open in 5 seconds").assertIsNotEnabled()
        // Advancing the Compose main clock by 5,000 ms passes the wait; the label then becomes
        // Open anyway and the button is enabled.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Open anyway").assertIsEnabled()
        rule.tap("Open anyway")
        assertEquals("http://sbi-kyc-update.top/login", opened())
        // Idling the main looper runs work posted after the link opened, so the decision line is
        // logged before it is searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(RukoLog.recent(50).any { "DECISION" in it && "rule=R7" in it })
        // Closing the first screen lets the second tap start a new activity instance.
        first.close()
        val again = tap("http://sbi-kyc-update.top/login")
        // On a repeat visit the red link can also be opened at once through this button, with no
        // five-second wait.
        rule.tap("Ruko is wrong about this")
        assertEquals("http://sbi-kyc-update.top/login", opened())
        again.close()
    }

    @Test fun anAmberLinkCanBeTrustedAndThenOpensAtOnce() {
        tap("https://best-deals.xyz/")
        rule.sees("Be careful with this link")
        rule.sees("Don't open")
        rule.tap("Trust this site")
        assertEquals("https://best-deals.xyz/", opened())
        tap("https://best-deals.xyz/")
        // The second tap opens the site with no button pressed, so the trust choice outlives the
        // activity that recorded it.
        assertEquals("https://best-deals.xyz/", opened())
    }

    /**
     * Each lookup flag is set explicitly, so a test turns on only the lookup it exercises and
     * leaves the other two off.
     */
    private fun online(webRisk: Boolean = false, age: Boolean = false, shortLinks: Boolean = false) {
        server = StandIn().start()
        prefs.setWebRiskOn(webRisk); prefs.setDomainAgeOn(age); prefs.setShortLinkLookupOn(shortLinks)
    }

    @Test fun checkingOnlineTurnsAListedSiteRed() {
        online(webRisk = true)
        tap("https://free-gift-claims.com/")
        // The longer timeout covers the lookup's round trip to the local server.
        rule.sees("This site is known to be dangerous.", timeoutMs = 10_000)
    }

    @Test fun aSiteMadeDaysAgoIsRaisedALevel() {
        online(age = true)
        tap("https://cheap-deals.top/")
        rule.sees("This site was made only a few days ago.", timeoutMs = 10_000)
        // The age finding must show together with the red heading, not with the amber one.
        rule.sees("Stop. This link looks like a scam")
    }

    @Test fun aShortLinkFoundToLeadToATrustedSiteOpensWithNoLateWarning() {
        online(shortLinks = true)
        // Trusting the domain beforehand is what the short link is expected to lead to.
        LinkGuard.trust(Phone.app, "best-deals.xyz")
        tap("http://bit.ly/deals")
        // The browser receives the short link as tapped, not its expanded form.
        rule.waitUntil(10_000) { opened() == "http://bit.ly/deals" }
        // Five seconds of looper time let any late check run before the log is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A null count, rather than zero, means no WARNING was ever recorded.
        assertEquals(null, TestLog.counts(Phone.app)[TestLog.Type.WARNING])
    }

    @Test fun aShortLinkIsJudgedByWhereItLeads() {
        online(shortLinks = true)
        tap("http://bit.ly/3kYcScam")
        // The expanded destination's domain must be shown on the warning screen.
        rule.sees("sbi-kyc-update.top", timeoutMs = 10_000)
        rule.sees("Stop. This link looks like a scam")
    }
}
