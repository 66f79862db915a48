package com.cydato.app.links

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cydato.app.AppLanguage
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.app.Speaker
import com.cydato.app.TestLog
import com.cydato.app.WeekStats
import com.cydato.app.signals.Signal
import com.cydato.app.signals.SignalBus
import com.cydato.app.ui.RukoTheme
import com.cydato.engine.LinkLevel
import com.cydato.engine.LinkVerdict
import com.cydato.engine.RedLinkOpened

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
            // comes second is dropped. The online callback is posted to the main thread before
            // touching Compose state.
            main.postDelayed({ if (verdict == null) settle(url, offline) }, ONLINE_WAIT_MS)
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
