package com.cydato.app.links

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydato.app.AppLanguage
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.Speaker
import com.cydato.app.TestLog
import com.cydato.app.WeekStats
import com.cydato.app.signals.Signal
import com.cydato.app.signals.SignalBus
import com.cydato.app.ui.RukoTheme
import com.cydato.app.ui.buttonShape
import com.cydato.engine.LinkLevel
import com.cydato.engine.LinkSign
import com.cydato.engine.LinkVerdict
import com.cydato.engine.RedLinkOpened
import kotlinx.coroutines.delay

/**
 * The decision screen for a suspicious link. The app warns, it never blocks:
 * opening the link anyway is always possible.
 *
 * A link that [LinkGuard.check] finds clean is opened straight away, with no
 * screen. A flagged link gets a second look online when [LinkGuard.canCheckOnline]
 * allows it; whichever comes first, the online answer or the offline verdict
 * after [ONLINE_WAIT_MS], is the one that settles the screen.
 */
class LinkCheckActivity : ComponentActivity() {

    private val main = Handler(Looper.getMainLooper())
    private var handedOff = false

    // Compose state: null until a verdict has been settled.
    private var verdict by mutableStateOf<LinkVerdict?>(null)

    // Applies the app's chosen language.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent?.dataString
        // Without a link there is nothing to check or open.
        if (url.isNullOrBlank()) {
            finish()
            return
        }

        // Offline check first - no network.
        val offline = LinkGuard.check(this, url)
        // A null result means the offline check found nothing to warn about.
        if (offline == null) {
            openAndFinish(url) // a clean link: no screen, no delay
            return
        }

        RukoLog.log("LINK_CHECKED level=${offline.level} sign=${offline.sign}")
        WeekStats.add(this, WeekStats.Kind.LINK)

        // The first answer to arrive is settled: the online one, or the offline
        // one once the wait runs out. Without an online check, the offline one
        // is settled at once.
        if (LinkGuard.canCheckOnline(this, offline)) {
            // Both this timer and the online answer check that no verdict is set yet, so whichever
            // comes second is dropped; a clean online answer sets none but opens the link, so the
            // timer also checks that. The online callback is posted to the main thread before
            // touching Compose state.
            main.postDelayed({ if (verdict == null && !handedOff) settle(url, offline) }, ONLINE_WAIT_MS)
            LinkGuard.checkOnline(this, offline) { online ->
                main.post { if (verdict == null) settle(url, online) }
            }
        } else {
            settle(url, offline)
        }

        setContent {
            RukoTheme {
                val v = verdict
                // Render nothing until there is something worth saying;
                // a green (NONE) verdict is settled inside settle() and never
                // reaches the screen.
                if (v == null || v.level == LinkLevel.NONE) return@RukoTheme
                LinkWarningScreen(
                    v = v,
                    onOpen = {
                        record(v, "open_anyway")
                        wentAhead(v)
                        openAndFinish(url)
                    },
                    onDontOpen = {
                        record(v, "dont_open")
                        finish()
                    },
                    onTrust = {
                        LinkGuard.trust(this, v.site)
                        record(v, "trust_site")
                        openAndFinish(url)
                    },
                    onWrong = {
                        record(v, "was_wrong")
                        wentAhead(v)
                        openAndFinish(url)
                    },
                    noBrowser = LinkGuard.realBrowsers(this).isEmpty()
                )
            }
        }
    }

    // A wait still running when the screen goes must not speak or open the link afterwards.
    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Apply a verdict: green answers open the link without a screen, red ones
    // also speak the headline and the reason aloud.
    private fun settle(url: String, v: LinkVerdict) {
        if (v.level == LinkLevel.NONE) {
            openAndFinish(url)
            return
        }
        // Setting this state is what makes the warning screen appear; NONE returned above, so only
        // flagged verdicts get here.
        verdict = v
        TestLog.record(this, TestLog.Type.WARNING, "link_${v.level.name.lowercase()} ${v.sign}")
        if (v.level == LinkLevel.RED) {
            // When the verdict names a brand, it is formatted into the reason text; otherwise the
            // plain reason is used.
            val reason = v.brand?.let { getString(LinkGuard.reason(v.sign), it) }
                ?: getString(LinkGuard.reason(v.sign))
            Speaker.speak(this, getString(R.string.link_red_headline) + " " + reason)
        }
    }

    // Only going ahead past a red verdict is reported as an engine event.
    private fun wentAhead(v: LinkVerdict) {
        if (v.level != LinkLevel.RED) return
        // The event carries the time of going ahead, in epoch milliseconds.
        SignalBus.emit(Signal.EngineEvent(RedLinkOpened(System.currentTimeMillis())))
    }

    private fun record(v: LinkVerdict, tap: String) {
        RukoLog.log("LINK_TAP $tap level=${v.level}")
        TestLog.record(this, TestLog.Type.TAP, "link_$tap")
    }

    private fun openAndFinish(url: String) {
        // Several paths can reach here for one link: the timer and the online answer both settling
        // a green verdict, or a button tapped twice. Only the first call opens the link and
        // finishes.
        if (handedOff) return
        handedOff = true
        LinkGuard.open(this, url)
        finish()
    }

    companion object {
        /**
         * The offline verdict is settled after 4 seconds if no online answer has come.
         */
        private const val ONLINE_WAIT_MS = 4_000L
        const val RED_UNLOCK_SECONDS = 5
    }
}

/**
 * Warning shown before a link is opened. RED leads with "Don't open" and only enables
 * opening after a short countdown; AMBER leads with opening the link.
 */
@Composable
fun LinkWarningScreen(
    v: LinkVerdict,
    onOpen: () -> Unit,
    onDontOpen: () -> Unit,
    onTrust: () -> Unit,
    onWrong: () -> Unit,
    noBrowser: Boolean,
) {
    // Every level other than RED gets the amber layout and colours.
    val red = v.level == LinkLevel.RED

    val bg = colorResource(if (red) R.color.danger else R.color.teal_900)

    // RED makes the user wait a few seconds before opening becomes possible.
    val wait = if (red) LinkCheckActivity.RED_UNLOCK_SECONDS else 0
    // The countdown state is remembered once and the effect restarts only when `red` flips, so a
    // new verdict of the same level keeps the current count instead of starting over.
    var left by remember { mutableIntStateOf(wait) }
    // The loop re-reads `left` after each one-second delay; with RED starting at 5, the label
    // shows 5, 4, 3, 2 and 1, and opening unlocks after about five seconds.
    LaunchedEffect(red) { while (left > 0) { delay(1_000); left-- } }

    Column(
        Modifier.fillMaxSize().background(bg)
            .statusBarsPadding().navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text whatever height the buttons leave, and the scroll keeps long
        // reasons from pushing the buttons off screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(24.dp))

            Text(
                text = if (red) stringResource(R.string.link_red_headline)
                       else stringResource(R.string.link_amber_headline),
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
            )

            Spacer(Modifier.height(20.dp))

            // The site the link opens, in large bold type.
            Text(stringResource(R.string.link_opens), color = Color.White, style = MaterialTheme.typography.bodyLarge)
            Text(v.site, style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold, color = Color.White)

            Spacer(Modifier.height(16.dp))

            // The reason for the warning; the brand is filled in when there is one.
            val sentence = if (v.brand != null) stringResource(LinkGuard.reason(v.sign), v.brand!!)
                else stringResource(LinkGuard.reason(v.sign))
            Text(sentence, style = MaterialTheme.typography.bodyLarge, color = Color.White)

            // Without a browser, "Don't open" stays enabled on both layouts, so the user can
            // always leave the screen.
            if (noBrowser) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.link_no_browser), style = MaterialTheme.typography.bodyLarge, color = Color.White)
            }
        }

        // The primary button is white with the background colour as its content colour.
        Column {
            // Using the screen background as the content colour ties the label colour to the
            // danger or teal background.
            val primary = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = bg)

            if (red) {
                // "Don't open" leads and is always enabled; opening waits for the countdown.
                Button(onClick = onDontOpen,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, colors = primary) {
                    Text(stringResource(R.string.link_dont_open), style = MaterialTheme.typography.labelLarge)
                }

                // Opening needs both a finished countdown and an available browser; either one
                // alone keeps it disabled.
                TextButton(onClick = onOpen,
                    enabled = left == 0 && !noBrowser,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    // `left` is passed both as the plural count and as the format argument, so the
                    // number shown always matches the plural form chosen.
                    Text(
                        if (left > 0) pluralStringResource(R.plurals.link_open_in, left, left)
                        else stringResource(R.string.link_open_anyway),
                        color = Color.White, style = MaterialTheme.typography.labelLarge)
                }

                TextButton(onClick = onWrong, enabled = !noBrowser,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.link_was_wrong), color = Color.White,
                        style = MaterialTheme.typography.labelLarge)
                }
            } else {
                // On AMBER there is no countdown, so opening depends only on a browser being
                // available.
                Button(onClick = onOpen, enabled = !noBrowser,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    shape = buttonShape, colors = primary) {
                    Text(stringResource(R.string.link_open_anyway), style = MaterialTheme.typography.labelLarge)
                }

                TextButton(onClick = onDontOpen,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.link_dont_open), color = Color.White,
                        style = MaterialTheme.typography.labelLarge)
                }

                // Trusting the site is not offered for short links, risky moments or
                // links that open an app.
                val trustNotOffered = v.sign in setOf(
                    LinkSign.SHORT_LINK,
                    LinkSign.RISKY_MOMENT,
                    LinkSign.OPENS_AN_APP,
                )
                // The trust button is left out entirely rather than shown disabled.
                if (!trustNotOffered) {
                    TextButton(onClick = onTrust, enabled = !noBrowser,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                        Text(stringResource(R.string.link_trust_site), color = Color.White,
                            style = MaterialTheme.typography.labelLarge)
                    }
                }
            }

        }
    }
}
