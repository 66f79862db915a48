package com.cydato.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.cydato.app.helper.HeartbeatWorker
import com.cydato.app.helper.HelperAlerts
import com.cydato.app.intervene.DeliveryNote
import com.cydato.app.intervene.LongCallNote
import com.cydato.app.intervene.MessageTone
import com.cydato.app.intervene.WarningInfo
import com.cydato.app.intervene.WarningOverlay
import com.cydato.app.signals.CallState
import com.cydato.app.signals.LastBankCode
import com.cydato.app.signals.LastRiskyMessage
import com.cydato.app.signals.MessageOrigin
import com.cydato.app.signals.PhoneNumbers
import com.cydato.app.signals.RecentSender
import com.cydato.app.signals.Signal
import com.cydato.app.signals.SignalBus
import com.cydato.app.ui.MainActivity
import com.cydato.engine.Action
import com.cydato.engine.AppInstalled
import com.cydato.engine.CallEnded
import com.cydato.engine.CallKind
import com.cydato.engine.CallStarted
import com.cydato.engine.Decision
import com.cydato.engine.Event
import com.cydato.engine.HelperMode
import com.cydato.engine.InstallerOpened
import com.cydato.engine.MoneyAppKind
import com.cydato.engine.MoneyAppOpened
import com.cydato.engine.RiskConfig
import com.cydato.engine.RiskEngine
import com.cydato.engine.RiskyMessage
import com.cydato.engine.RiskyReason
import com.cydato.engine.RuleId
import com.cydato.engine.ScamCards
import com.cydato.engine.Tick
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Foreground service that feeds call, app and message signals into the one risk engine and shows what
 * the engine decides; none of the warning rules live in here.
 */
class WatchService : Service() {

    private lateinit var prefs: Prefs
    private lateinit var engine: RiskEngine
    private val main = Handler(Looper.getMainLooper())

    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        engine = RiskEngine(mode = prefs.effectiveMode, knownCallers = prefs.knownHashes)
        startAsForeground()
        main.postDelayed(protectionCheck, PROTECTION_CHECK_MS)
        // Signals are posted to the main looper. The telephony and audio callbacks also run on
        // mainExecutor, so the call-state fields are only touched on the main thread.
        SignalBus.listener = { signal -> main.post { onSignal(signal) } }
        listenForPhoneCalls()
        Speaker.warmUp(this)
        RukoLog.log("WATCH_STARTED mode=${prefs.effectiveMode}")
        // The first heartbeat is sent off the main thread, and any failure is ignored.
        thread { runCatching { HeartbeatWorker.ping(this) } }
        runCatching { HeartbeatWorker.schedule(this) }
        logAudioModes()
        watchInternetCalls()
    }

    /** WhatsApp/Telegram/etc. calls show up as AudioManager.MODE_IN_COMMUNICATION: a change to that mode
     *  with no call in progress is taken as an internet call starting, if a messaging app was on screen.
     *  Only which messaging app was on screen is logged. */
    private fun watchInternetCalls() {
        val am = getSystemService(AudioManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 31) {
            // API 31+ reports mode changes directly. Older versions poll every 3 s, so an internet
            // call may be seen up to 3 s late.
            am.addOnModeChangedListener(mainExecutor, AudioManager.OnModeChangedListener { onAudioMode(it) }.also { modeListener = it })
        } else {
            main.post(audioModePoll)
        }
    }

    // Held so onDestroy can remove it (API 31+).
    private var modeListener: AudioManager.OnModeChangedListener? = null
    private var lastAudioMode = -1
    private val audioModePoll = object : Runnable {
        override fun run() {
            val am = getSystemService(AudioManager::class.java) ?: return
            // lastAudioMode starts at -1, so the first poll always reports the current mode. After
            // that only changes are reported.
            am.mode.let { if (it != lastAudioMode) { lastAudioMode = it; onAudioMode(it) } }
            main.postDelayed(this, 3_000)
        }
    }

    private fun onAudioMode(mode: Int) {
        val now = System.currentTimeMillis()
        // With any call already active, a switch to MODE_IN_COMMUNICATION starts nothing.
        if (mode == AudioManager.MODE_IN_COMMUNICATION && activeCallId == null) {
            val app = recentMessagingApp(now)
            if (app == null) {
                RukoLog.log("INTERNET_CALL_IGNORED (no messaging app on screen)")
                return
            }
            val id = "net-$now"
            internetCallId = id
            // No caller number exists for these calls, so it counts as an unknown number.
            RukoLog.log("INTERNET_CALL app=${app.substringAfterLast('.')}")
            startCall(id, CallKind.WHATSAPP, isVideo = false, isUnknown = true,
                isInternational = false, numberHash = "internet-call", now, identityHidden = true)
        } else if (mode == AudioManager.MODE_NORMAL && internetCallId != null && activeCallId == internetCallId) {
            endActiveCall(now)
            internetCallId = null
        }
    }

    /** The messaging app most recently brought to the front in the last minute, if any. */
    private fun recentMessagingApp(now: Long): String? {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        // One minute back from now. The last matching resume read is the most recent one.
        val events = usm.queryEvents(now - 60_000, now)
        val event = UsageEvents.Event()
        var latest: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED &&
                event.packageName in AppLists.MESSAGING_APPS) latest = event.packageName
        }
        return latest
    }

    /** Debug-only: log the audio mode and every change of it. */
    private fun logAudioModes() {
        // This listener is for logging only and runs in debug builds on API 31+.
        if (!BuildConfig.DEBUG || Build.VERSION.SDK_INT < 31) return
        val am = getSystemService(AudioManager::class.java) ?: return
        RukoLog.log("AUDIO_MODE ${am.mode}")
        am.addOnModeChangedListener(mainExecutor) { mode -> RukoLog.log("AUDIO_MODE $mode") }
    }

    /** The internet (WhatsApp/Telegram/etc.) call currently in progress, if any. */
    private var internetCallId: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Settings changed since onCreate reach the engine on each start command.
        engine.mode = prefs.effectiveMode
        engine.setKnown(prefs.knownHashes)
        startAsForeground()
        if (!listening) listenForPhoneCalls()
        // START_STICKY has the system recreate the service after it is killed. The intent is never
        // read, so a null one is fine.
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(TelephonyManager::class.java)?.let { unregisterSims(it) }
        simChanges?.let { getSystemService(SubscriptionManager::class.java)?.removeOnSubscriptionsChangedListener(it) }
        SignalBus.listener = null
        if (Build.VERSION.SDK_INT >= 31) modeListener?.let { getSystemService(AudioManager::class.java)?.removeOnModeChangedListener(it) }
        // This removes every pending runnable: the protection check, audio polling and all call
        // timers.
        main.removeCallbacksAndMessages(null)
        RukoLog.log("WATCH_STOPPED")
        super.onDestroy()
    }

    // ------------------------------------------------------------------ call-state listening

    private var listening = false
    /** Held so they can be un-registered again. */
    private val callCallbacks = mutableListOf<Pair<TelephonyManager, Any>>()
    private var simChanges: SubscriptionManager.OnSubscriptionsChangedListener? = null

    private fun listenForPhoneCalls() {
        // Without the permission, listening stays false, so the next onStartCommand tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            RukoLog.log("PHONE_PERMISSION_MISSING")
            return
        }
        val tm = getSystemService(TelephonyManager::class.java) ?: return
        val sm = getSystemService(SubscriptionManager::class.java)

        // Listen on every active SIM; the states of all lines are folded together in onLineState.
        registerAllSims(tm, sm)
        // Re-register whenever the set of SIMs changes.
        val changes = object : SubscriptionManager.OnSubscriptionsChangedListener() {
            // registerAllSims removes the old callbacks first, so a SIM change never leaves
            // duplicate listeners.
            override fun onSubscriptionsChanged() = registerAllSims(tm, sm)
        }
        simChanges = changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sm?.addOnSubscriptionsChangedListener(mainExecutor, changes)
        } else {
            @Suppress("DEPRECATION")
            sm?.addOnSubscriptionsChangedListener(changes)
        }
        listening = true
    }

    /** SubId -> that SIM's last call state; cleared whenever the listeners are re-registered. */
    private val lineStates = mutableMapOf<Int, Int>()

    private fun registerAllSims(tm: TelephonyManager, sm: SubscriptionManager?) {
        unregisterSims(tm)
        // Reading the subscription list may throw without permission. A failure or an empty list
        // falls back to DEFAULT_SUBSCRIPTION_ID, which listens on tm itself.
        val ids = runCatching { sm?.activeSubscriptionInfoList?.map { it.subscriptionId } }
            .getOrNull()?.ifEmpty { null } ?: listOf(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)
        RukoLog.log("LISTENING_ON_SIMS ${ids.size}")
        for (subId in ids) {
            val line = if (subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) tm
                       else tm.createForSubscriptionId(subId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A named local class, because the callback must extend TelephonyCallback and
                // implement CallStateListener. Each instance captures its own subId.
                class LineCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onLineState(subId, state)
                }
                val cb = LineCallback()
                line.registerTelephonyCallback(mainExecutor, cb)
                // Held with the TelephonyManager it was registered on, because unregistering has
                // to go through that same instance.
                callCallbacks += line to cb
            } else {
                @Suppress("DEPRECATION")
                val cb = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                        onLineState(subId, state)
                }
                @Suppress("DEPRECATION")
                line.listen(cb, PhoneStateListener.LISTEN_CALL_STATE)
                callCallbacks += line to cb
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun unregisterSims(tm: TelephonyManager) {
        // Each callback is removed inside its own runCatching, so one failure does not stop the
        // rest from being removed.
        for ((line, cb) in callCallbacks) runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cb is TelephonyCallback) {
                line.unregisterTelephonyCallback(cb)
            }
            if (cb is PhoneStateListener) line.listen(cb, PhoneStateListener.LISTEN_NONE)
        }
        callCallbacks.clear()
        lineStates.clear()
    }

    /** A call on SIM 2 arrives while SIM 1 is idle, so per-line states are folded into one:
     *  offhook on ANY line means a call is in progress, and only ALL-lines-idle ends it. */
    private fun onLineState(subId: Int, state: Int) {
        // Example: SIM 1 idle and SIM 2 offhook gives offhook. A call waiting on one line while
        // the other is offhook also gives offhook, because offhook is checked before ringing.
        lineStates[subId] = state
        val combined = when {
            lineStates.values.any { it == TelephonyManager.CALL_STATE_OFFHOOK } -> TelephonyManager.CALL_STATE_OFFHOOK
            lineStates.values.any { it == TelephonyManager.CALL_STATE_RINGING } -> TelephonyManager.CALL_STATE_RINGING
            else -> TelephonyManager.CALL_STATE_IDLE
        }
        onCallState(combined)
    }

    /** When the phone last rang. */
    private var lastRingingAt = 0L
    /** The dialer's most recent call title: a contact name, a number, or a state such as "Dialing". */
    private var lastDialerTitle: Signal.PhoneCallShown? = null

    /** Whether the call in progress was placed from this phone rather than received. */
    private var activeOutgoing = false

    /** The call in progress was not screened, so its caller can only be read from the phone app's
     *  notification. */
    private var callerFromNotification = false

    /** The notification title has already been used to resolve the call in progress. */
    private var outgoingResolved = false

    private fun onCallState(state: Int) {
        val now = System.currentTimeMillis()
        RukoLog.log("PHONE_STATE ${when (state) {
            TelephonyManager.CALL_STATE_RINGING -> "ringing"
            TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
            else -> "idle"
        }}")
        // A phone call taking over from a WhatsApp or internet call ends that call first. Without
        // this, the check below (activeCallId == null) would stop the phone call from starting.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && activeCallId != null &&
            activeKind == CallKind.WHATSAPP) {
            RukoLog.log("STALE_WHATSAPP_CALL_ENDED (a phone call started)")
            endActiveCall(now)
        }
        when (state) {
            // All lines idle ends whatever call is active, whatever its kind.
            // A held dialer title belongs to the call that ended, never to the next one.
            TelephonyManager.CALL_STATE_IDLE -> { endActiveCall(now); lastDialerTitle = null }
            TelephonyManager.CALL_STATE_RINGING -> lastRingingAt = now
            // Further offhook reports during a call that has already started do nothing.
            TelephonyManager.CALL_STATE_OFFHOOK -> if (activeCallId == null) {
                // The screened caller is used only while it is fresh: an older one belongs to an earlier call.
                val sensed = CallState.lastIncoming
                // 120 000 ms is 2 minutes. A screened caller older than that is taken to belong to
                // an earlier call.
                val detected = sensed?.takeIf { now - it.timeMs < 120_000 }
                // Not screened, but the phone rang just now: an incoming call.
                val rang = detected == null && now - lastRingingAt < 120_000
                // Neither screened nor rung: the call was placed from this phone.
                val outgoing = detected == null && !rang
                if (detected == null) {
                    val why = when {
                        rang -> "CALL_NOT_SCREENED incoming: caller read from the phone app's notification"
                        sensed == null -> "CALL_NOT_SCREENED outgoing: caller read from the phone app's notification"
                        else -> "CALL_SCREENED_TOO_LONG_AGO ${(now - sensed.timeMs) / 1000}s: treated as outgoing"
                    }
                    RukoLog.log(why)
                }
                startCall(UUID.randomUUID().toString(), CallKind.PHONE,
                    isVideo = false, isUnknown = detected?.isUnknown ?: false, isInternational = detected?.isInternational ?: false,
                    numberHash = detected?.numberHash, now = now, outgoing = outgoing,
                    bankSeries = detected?.bankSeries ?: false)
                // Set after startCall, which resets outgoingResolved, and before the title check
                // below, because resolveOutgoing returns at once unless this flag is true.
                callerFromNotification = detected == null
                // Spent: the next call has to be screened for itself, never inherit this one.
                CallState.lastIncoming = null
                // A dialer title that arrived before offhook is applied now, if it is under 2
                // minutes old. It arrived earlier while activeCallId was still null, so
                // resolveOutgoing returned without using it.
                lastDialerTitle?.takeIf { now - it.timeMs < 120_000 }?.let { resolveOutgoing(it.title, now) }
            }
        }
    }

    private fun startCall(
        id: String,
        kind: CallKind,
        isVideo: Boolean,
        isUnknown: Boolean,
        isInternational: Boolean,
        numberHash: String?,
        now: Long,
        identityHidden: Boolean = false, // no real caller identity: no number hash is kept for the call
        outgoing: Boolean = false,       // placed from this phone
        bankSeries: Boolean = false,     // a number from the series companies call from
    ) {
        // Call state is set before feed() below, because a decision acted on at once reads
        // activeNumberHash and activeCallId in showWarning.
        activeOutgoing = outgoing
        outgoingResolved = false
        activeCallStartedAt = now
        engine.mode = prefs.effectiveMode
        activeCallId = id
        activeKind = kind
        // When the identity is hidden, no number hash is kept for this call.
        activeNumberHash = if (identityHidden) null else numberHash
        // Clearing this makes the app already in front count again, as a new foreground app for
        // this call.
        lastForegroundPackage = null // start clean: only apps opened from this call on count
        // Unknown only if flagged unknown, not bank series, and not in the known list. A null hash
        // counts as not known. Example: isUnknown=true with a hash already in knownHashes gives
        // false.
        activeCallUnknown = isUnknown && !bankSeries && (numberHash?.let { it !in prefs.knownHashes } ?: true)
        CallMoment.strangerOnCall = activeCallUnknown
        // Only incoming unknown calls count towards the week's stats.
        if (activeCallUnknown && !outgoing) WeekStats.add(this, WeekStats.Kind.UNKNOWN_CALL)
        RukoLog.log("CALL_STARTED kind=${kind.name.lowercase()} unknown=$activeCallUnknown video=$isVideo" +
            if (bankSeries) " bank_series=true" else "")
        // A null hash reaches the engine as "outgoing". Internet calls pass "internet-call" with
        // identityHidden=true, and no hash is kept locally for them.
        feed(CallStarted(id, kind, isVideo, isUnknown, isInternational, numberHash ?: "outgoing", now,
            identityHidden, outgoing, bankSeries))
        startCallTimers()
    }

    private fun onSignal(signal: Signal) {
        val now = System.currentTimeMillis()
        when (signal) {
            is Signal.WhatsAppCall -> if (activeCallId == null) {
                startCall(signal.key, CallKind.WHATSAPP, signal.isVideo, signal.looksLikeNumber,
                    isInternational = false, numberHash = signal.numberHash, now = now)
            }
            is Signal.WhatsAppCallEnded ->
                if (activeCallId == signal.key) endActiveCall(now)
            is Signal.EngineEvent -> feed(signal.event)
            is Signal.PhoneCallShown -> {
                lastDialerTitle = signal // hold it: the title can arrive before the call is seen starting
                resolveOutgoing(signal.title, now)
            }
        }
    }

    /** A phone call that started without a screened caller is resolved from the title of the phone app's
     *  call notification: a saved contact name, a number, or a state such as "Dialing". */
    private fun resolveOutgoing(title: String, now: Long) {
        val id = activeCallId ?: return
        // Only a call without a screened caller uses this title, and only once.
        if (!callerFromNotification || outgoingResolved || activeKind != CallKind.PHONE) return
        val t = title.trim()
        if (t.isEmpty()) return
        val lower = t.lowercase()
        // Titles that describe the call's state rather than the caller are skipped.
        val state = lower.trimEnd('.', '…', ' ')
        if (state in GENERIC_CALL_TITLES) return
        outgoingResolved = true
        // A title starting with "~" is never treated as a number, even if it looks like one.
        val isNumber = PhoneNumbers.looksLikeNumber(t) && !t.startsWith("~")
        val info = if (isNumber) PhoneNumbers.describe(this, t, now) else null
        val callerHash = info?.numberHash ?: PhoneNumbers.callerKey(t)
        // Not in the phone's contacts and not marked known: a stranger.
        val unknownContact = info?.isUnknown ?: (!PhoneNumbers.isSavedName(this, t))
        val nowUnknown = unknownContact && callerHash !in prefs.knownHashes
        val bank = isNumber && PhoneNumbers.isBankSeries(t)
        val tag = if (activeOutgoing) "CALL_OUTGOING" else "CALL_INCOMING_FROM_NOTIFICATION"
        // A saved or known caller leaves the call as it started. outgoingResolved stays true, so
        // later titles for this call are not tried again.
        if (!nowUnknown) { RukoLog.log("$tag saved=true"); return }

        activeNumberHash = callerHash
        RukoLog.log("$tag saved=false number=$isNumber" + if (bank) " bank_series=true" else "")
        // Outgoing calls and bank-series numbers never mark the call as with a stranger, but the
        // engine still gets the resolved identity below.
        if (!activeOutgoing && !bank) {
            // Incoming strangers only, as in startCall.
            if (!activeCallUnknown) WeekStats.add(this, WeekStats.Kind.UNKNOWN_CALL)
            activeCallUnknown = true
            CallMoment.strangerOnCall = true
        }
        // Re-emit the call start with the resolved identity and the original start time.
        feed(CallStarted(id, CallKind.PHONE, false, true, info?.isInternational ?: false,
            callerHash, activeCallStartedAt, outgoing = activeOutgoing, bankSeries = bank))
    }

    private fun endActiveCall(now: Long) {
        val id = activeCallId ?: return
        // The tick runnable stops itself once activeCallId is null. The app check keeps running
        // through the post-call window.
        main.removeCallbacks(twoMinuteCheck)
        feed(CallEnded(id, now))
        // Starts the post-call window that appCheckRunnable keeps polling through.
        if (activeCallUnknown) lastUnknownCallEndedAt = now
        CallMoment.strangerOnCall = false
        RukoLog.log("CALL_ENDED unknown=$activeCallUnknown")
        // activeNumberHash is left as it is, so a warning raised after the call still carries that
        // caller's hash.
        activeCallId = null
        activeKind = null
    }

    // ------------------------------------------------------------------ timers

    private var activeCallStartedAt = 0L
    private var activeCallId: String? = null
    private var activeKind: CallKind? = null
    private var activeNumberHash: String? = null
    private var activeCallUnknown = false
    private var lastUnknownCallEndedAt = 0L
    private var appWatchOn = false            // log the watch window open/shut, once each
    private var lastForegroundPackage: String? = null

    /** Once an unknown call has run past the minimum length, a money app still in front counts as opened. */
    private val twoMinuteCheck = Runnable {
        // Only unknown calls re-check. The money app is fed straight away because it has already
        // been in front since before this check.
        if (activeCallId != null && activeCallUnknown) {
            val pkg = lastForegroundPackage ?: return@Runnable
            val kind = AppLists.MONEY_APPS[pkg] ?: return@Runnable
            RukoLog.log("MONEY_APP_STILL_OPEN kind=$kind")
            feed(MoneyAppOpened(pkg, kind, System.currentTimeMillis()))
        }
    }

    /** A money-app open during a call only counts once the app is still up 5 s later: opens that close
     *  in a second are switching noise. */
    private var pendingMoney: Pair<String, MoneyAppKind>? = null
    private val moneyStillOpen = Runnable {
        val (pkg, kind) = pendingMoney ?: return@Runnable
        pendingMoney = null
        // A call that ended during the 5 s wait drops the pending open.
        if (activeCallId == null) return@Runnable
        val now = System.currentTimeMillis()
        // pendingMoney is cleared before this refresh. A different money app found in front here
        // can set a new pending entry and timer, and that entry is not wiped.
        checkForegroundApp(now) // refresh before comparing
        if (lastForegroundPackage == pkg) {
            feed(MoneyAppOpened(pkg, kind, now))
        } else {
            RukoLog.log("MONEY_APP_CLOSED_QUICKLY kind=$kind (not counted)")
        }
    }

    /**
     * Ticks once a minute while a call is active and stops on its own once it ends.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (activeCallId == null) return
            feed(Tick(System.currentTimeMillis()))
            main.postDelayed(this, 60_000)
        }
    }

    private val appCheckRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Hot during a call and for POST_CALL_MIN minutes after the last unknown call ended,
            // that is POST_CALL_MIN × 60 000 ms.
            val callHot = activeCallId != null || (now - lastUnknownCallEndedAt < POST_CALL_MIN * 60_000)
            // Polling stops here. startCallTimers or startInstallWatch posts it again.
            if (!callHot && now >= installWatchUntil) {
                if (appWatchOn) RukoLog.log("APP_WATCH_OFF")
                appWatchOn = false
                return // nothing left to watch
            }
            checkForegroundApp(now, callHot)
            main.postDelayed(this, 2_000)
        }
    }

    private fun startCallTimers() {
        // Each runnable is removed before it is posted, so repeated starts never leave two copies
        // running.
        main.removeCallbacks(tickRunnable)
        main.postDelayed(tickRunnable, 60_000)
        main.removeCallbacks(appCheckRunnable)
        main.post(appCheckRunnable)
        main.removeCallbacks(twoMinuteCheck)
        // One second past the minimum length of an unknown call.
        main.postDelayed(twoMinuteCheck, RiskConfig().minUnknownCallSec * 1000 + 1000)
        if (!appWatchOn) RukoLog.log("APP_WATCH_ON (until $POST_CALL_MIN min after the call)")
        appWatchOn = true
    }

    /** Until when an installer coming to the front is reported, after a message offering an APK. */
    private var installWatchUntil = 0L

    private fun startInstallWatch(now: Long) {
        // A later APK message restarts the window from its own time rather than adding to it.
        installWatchUntil = now + INSTALL_WATCH_MIN * 60_000
        RukoLog.log("INSTALL_WATCH_ON (${INSTALL_WATCH_MIN} min)")
        // The app check is restarted here, because it may have stopped when no call was hot.
        main.removeCallbacks(appCheckRunnable)
        main.post(appCheckRunnable)
    }

    private fun checkForegroundApp(now: Long, callHot: Boolean = true) {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
        // Only activities resumed in the last 5 s are seen, and the last one read wins. With no
        // resume in that window the result is null and nothing changes, so an app that stays in
        // front is reported only once.
        val events = usm.queryEvents(now - 5_000, now)
        val event = UsageEvents.Event()
        var pkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                pkg = event.packageName
            }
        }
        // The same package as last time is ignored, so each app counts once per time it comes to
        // the front. startCall clears lastForegroundPackage so the app already in front counts
        // again for a new call.
        if (pkg == null || pkg == lastForegroundPackage) return
        lastForegroundPackage = pkg
        // Installers are reported even outside a call, but only during the install window.
        if (pkg in AppLists.INSTALLERS && now < installWatchUntil) {
            RukoLog.log("INSTALLER_OPEN")
            feed(InstallerOpened(now))
        }
        // Outside a call and its post-call window, only the installer check above runs.
        if (!callHot) return // outside a call and its post-call window only the installer watch matters
        val kind = AppLists.MONEY_APPS[pkg]
        if (kind == null && pkg !in AppLists.REMOTE_ACCESS_APPS) {
            RukoLog.log("APP_IN_FRONT other") // the foreground app is in no list
        }
        if (kind != null) {
            if (activeCallId != null) {
                // During a call, count it only if it is still open 5 s later.
                RukoLog.log("MONEY_APP_OPEN kind=$kind (counted if still open in 5 s)")
                // A newer money app replaces the pending one and restarts the 5 s wait.
                pendingMoney = pkg to kind
                main.removeCallbacks(moneyStillOpen)
                main.postDelayed(moneyStillOpen, MONEY_WAIT_MS)
            } else {
                // Outside a call it counts at once.
                RukoLog.log("MONEY_APP_OPEN kind=$kind")
                feed(MoneyAppOpened(pkg, kind, now))
            }
        }
        if (pkg in AppLists.REMOTE_ACCESS_APPS) {
            RukoLog.log("REMOTE_ACCESS_APP_OPEN")
            // A remote-access app is fed to the engine each time it comes to the front.
            feed(AppInstalled(pkg, true, true, now))
        }
    }

    // ------------------------------------------------------------------ routing

    private fun feed(event: Event) = act(engine.onEvent(event), event.timeMs, event)

    private fun act(decision: Decision, timeMs: Long, event: Event?) {
        if (decision.action == Action.NOTHING) {
            // A NOTHING decision only logs the engine's skip reason. With no event, the log labels
            // it StrangerConfirmed.
            engine.lastSkip?.let { RukoLog.log("NO_WARNING ${event?.let { it::class.simpleName } ?: "StrangerConfirmed"}: $it") }
            return
        }
        val silent = prefs.silentMode
        RukoLog.log("DECISION ${decision.action} rule=${decision.ruleId} score=${decision.score} silent=$silent")
        // Recorded even when silent mode keeps the warning quiet.
        TestLog.record(this, TestLog.Type.WARNING, "rule=${decision.ruleId} score=${decision.score} " +
            "action=${decision.action} silent=$silent")
        // Silent mode stops here, before helper alerts, week stats, the overlay and the install
        // watch.
        if (silent) return // silent mode: log everything, show nothing
        // R7 and R4 are handled before the feedback fields are set, so neither changes the pending
        // feedback question.
        if (decision.ruleId == RuleId.R7) {
            // R7 only alerts the helper; nothing is shown.
            if (decision.action == Action.WARN_AND_ALERT_HELPER) HelperAlerts.send(this, "R7", decision.score)
            return
        }
        if (decision.ruleId == RuleId.R4) {
            // Long call: shared only with a connected helper, and only when that is switched on.
            val helper = prefs.helperName
            if (prefs.longCallAlert && prefs.pactConnected && helper != null) {
                HelperAlerts.send(this, "R4", decision.score, true)
                LongCallNote.show(this, helper)
            } else {
                RukoLog.log("LONG_CALL not shared (switch off or no helper)")
            }
            return
        }
        if (decision.deliveryNote) {
            // A delivery-style decision gets a note instead of a warning.
            DeliveryNote.show(this, decision.deliveryBrand)
            return
        }
        prefs.pendingFeedbackRule = decision.ruleId?.name ?: "R?"
        prefs.pendingFeedbackAt = timeMs
        // For a message warning, keep the recent sender, its sites and the card for the feedback question.
        val riskyAnswer = if (decision.ruleId == RuleId.R6) RecentSender.forAnswer(System.currentTimeMillis()) else null
        prefs.pendingFeedbackSender = riskyAnswer?.first
        prefs.pendingFeedbackSites = riskyAnswer?.second ?: emptySet()
        // The card is kept only when a recent sender was found for an R6 warning.
        prefs.pendingFeedbackCard = if (riskyAnswer != null) decision.cardId else null
        // Whether a helper heads-up actually went out.
        val helperAlerted = decision.action == Action.WARN_AND_ALERT_HELPER &&
            prefs.mode == HelperMode.AUTO && prefs.pactConnected
        if (decision.action == Action.WARN_AND_ALERT_HELPER) {
            HelperAlerts.send(this, decision.ruleId?.name ?: "R1", decision.score)
        }
        WeekStats.add(this, WeekStats.Kind.WARNING)
        showWarning(decision, helperAlerted)
        // The install watch starts only when an APK message warning was actually shown, never in
        // silent mode.
        if (event is RiskyMessage && event.reason == RiskyReason.APK) startInstallWatch(event.timeMs)
    }

    // ------------------------------------------------------------------ showing it

    /** Is the phone locked or asleep right now? */
    private fun phoneLocked(): Boolean {
        val keyguard = getSystemService(KeyguardManager::class.java)
        val power = getSystemService(PowerManager::class.java)
        // A screen that is off counts as locked. A missing system service never counts as locked.
        return keyguard?.isKeyguardLocked == true || (power != null && !power.isInteractive)
    }

    private var heldCount = 0

    /**
     * A message warning that arrives while the phone is locked is shown as held, together with the
     * earlier held ones, and a quiet notification points to it.
     */
    private fun holdMessageWarning(info: WarningInfo) {
        heldCount++
        RukoLog.log("WARNING_HELD_LOCKED count=$heldCount")
        // Newest-first list of the warnings held before this one.
        val earlier = heldOrigins.toList()
        // A warning with no message is counted but adds no origin.
        info.message?.let { heldOrigins.add(0, it) }
        // Dismissing the held overlay clears the count, the origins and the notification.
        WarningOverlay.show(this, info.copy(whileLocked = true, earlier = earlier, onClosed = ::clearHeld))

        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            HELD_CHANNEL, getString(R.string.held_warning_channel), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(this, HELD_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ruko)
            .setColor(ContextCompat.getColor(this, R.color.danger))
            .setContentTitle(getString(R.string.held_warning_title))
            .setContentText(getString(R.string.held_warning_text))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .setContentIntent(open)
            .build()
        // A notification that cannot be posted must not break the warning path.
        runCatching { nm.notify(HELD_NOTIFICATION_ID, note) }
    }

    private val heldOrigins = mutableListOf<MessageOrigin>() // where the held warnings came from, newest first

    internal fun clearHeld() {
        // Does nothing when no warning is held, so showing a normal warning does not log or cancel
        // for no reason.
        if (heldCount == 0) return
        RukoLog.log("WARNING_HELD_CLOSED count=$heldCount")
        heldCount = 0
        heldOrigins.clear()
        getSystemService(NotificationManager::class.java)?.cancel(HELD_NOTIFICATION_ID)
    }

    private fun showWarning(decision: Decision, helperAlerted: Boolean = false) {
        val numberHash = activeNumberHash
        // The bank code read from the screen is taken only for an R3 warning raised after asking.
        val fromScreen = if (decision.afterAsk && decision.ruleId == RuleId.R3)
            LastBankCode.take(System.currentTimeMillis()) else null
        // The helper name is passed only when a helper is set up; the helper number is passed
        // either way.
        val helperName = if (prefs.hasHelper) prefs.helperName else null
        val helperNumber = prefs.helperNumber
        val warning = WarningInfo(
            decision,
            helperName,
            helperNumber,
            numberHash,
            onKnownCaller = { hash ->
                prefs.addKnown(hash)
                engine.markKnown(hash)
                // The call in progress is no longer with a stranger.
                if (hash == activeNumberHash) CallMoment.strangerOnCall = false
                // Tell the helper it is cleared, only if an alert actually went out.
                if (helperAlerted) HelperAlerts.send(this, "CLEAR", 0)
            },
            onCallWasFine = {
                engine.forgetRecentCall()
                // Ends the post-call window for that call.
                lastUnknownCallEndedAt = 0L
                RukoLog.log("CALL_WAS_FINE (after-call warning dismissed; that call is forgotten)")
                if (helperAlerted) HelperAlerts.send(this, "CLEAR", 0)
            },
            onStranger = {
                val now = System.currentTimeMillis()
                act(engine.strangerConfirmed(now), now, null)
            },
            onAfterYes = {
                val now = System.currentTimeMillis()
                act(engine.afterCallConfirmed(now), now, null)
            },
            onAfterNo = {
                engine.afterCallDenied()
                lastUnknownCallEndedAt = 0L
                RukoLog.log("AFTER_CALL_NO (that call is forgotten)")
            },
            askAppName = decision.askApp?.takeIf { decision.afterAsk }?.let { pkg ->
                runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }.getOrNull()
            },
            askCodeFrom = fromScreen?.from,
            askCodeHidden = fromScreen?.hidden == true,
            // "I trust this sender" is offered on bank-style message cards whose sender is still recent.
            onTrustSender = if (decision.ruleId != RuleId.R6 || decision.cardId !in BANK_STYLE_CARDS) null
            else RecentSender.recent(System.currentTimeMillis())?.let { key ->
                { prefs.trustedSenderKeys = prefs.trustedSenderKeys + key }
            },
            message = if (decision.ruleId == RuleId.R6) LastRiskyMessage.take(System.currentTimeMillis()) else null,
            tone = if (decision.ruleId == RuleId.R6 &&
                !ScamCards.messageIsUrgent(decision, CardsRepo.byId(this, decision.cardId))) MessageTone.CALM
            else MessageTone.RED,
        )
        // A message warning on a locked phone is held until it can be seen.
        if (decision.ruleId == RuleId.R6 && phoneLocked()) holdMessageWarning(warning) else {
            // Any warning shown normally also closes the held ones.
            clearHeld()
            WarningOverlay.show(this, warning)
        }
    }

    // ------------------------------------------------------------------ foreground

    private fun notifyProtectionOff() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            PROTECTION_CHANNEL, getString(R.string.protection_off_channel), NotificationManager.IMPORTANCE_DEFAULT))
        // The caller-ID text is shown when call screening is among the missing basic permissions.
        val callerIdLost = Health.missing(this, Level.BASIC).contains(Perm.CALL_SCREENING)
        val open = PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val body = getString(if (callerIdLost) R.string.protection_off_callerid else R.string.protection_off_body)
        val note = NotificationCompat.Builder(this, PROTECTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(getString(R.string.protection_off_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).build()
        runCatching { nm.notify(PROTECTION_NOTIFICATION_ID, note) } // may fail without the notification permission
        RukoLog.log("PROTECTION_OFF_NOTIFIED caller_id=$callerIdLost")
    }

    /** Re-posts the service notification whenever protection turned on or off since the last check. */
    private val protectionCheck = object : Runnable {
        override fun run() {
            // A fresh Prefs reads the value that startAsForeground last stored, so only a change
            // re-posts the notification.
            if (Health.protectionOn(this@WatchService) != Prefs(this@WatchService).lastProtectionOn) {
                startAsForeground()
            }
            main.postDelayed(this, PROTECTION_CHECK_MS)
        }
    }

    private fun startAsForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = "watch"
        nm.createNotificationChannel(
            NotificationChannel(channel, getString(R.string.watch_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val on = Health.protectionOn(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The notification says whether protection is actually on.
        val note = getString(if (on) R.string.watch_text else R.string.watch_text_off)
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_ruko)
            .setContentTitle(getString(if (on) R.string.watch_title else R.string.watch_title_off))
            .setContentText(note)
            .setStyle(NotificationCompat.BigTextStyle().bigText(note))
            .setContentIntent(open).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+ needs the foreground-service type passed explicitly.
            ServiceCompat.startForeground(
                this, 1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(1, notification)
        }
        if (!on) RukoLog.log("PROTECTION_OFF missing=${Health.missing(this, Level.BASIC).joinToString { it.name }}")
        // Only a change from on to off records this, alerts the helper and notifies the person, so
        // it happens once per loss.
        if (!on && prefs.lastProtectionOn) {
            // Only on a change from on to off: record it, tell the helper and the person once.
            TestLog.record(this, TestLog.Type.PROTECTION_OFF)
            HelperAlerts.send(this, "OFF", 0)
            notifyProtectionOff()
        }
        // Protection being back on removes any earlier protection-off notification.
        if (on) getSystemService(NotificationManager::class.java)?.cancel(PROTECTION_NOTIFICATION_ID)
        // Stored after the comparison above, so the next check compares against this state.
        prefs.lastProtectionOn = on
    }

    companion object {
        private const val HELD_NOTIFICATION_ID = 11
        private const val HELD_CHANNEL = "held_warnings"
        // How long a money app opened during a call must stay in front before it counts.
        private const val MONEY_WAIT_MS = 5_000L
        /**
         * 15 minutes is 900 000 ms.
         */
        private const val PROTECTION_CHECK_MS = 15 * 60_000L

        private const val PROTECTION_NOTIFICATION_ID = 12
        private const val PROTECTION_CHANNEL = "protection_alerts"

        /**
         * Read once from a default RiskConfig and fixed for the life of the process.
         */
        private val POST_CALL_MIN = RiskConfig().postCallWindowMin
        private val INSTALL_WATCH_MIN = RiskConfig().installWatchMin

        /** Message cards styled as a bank's own message; these offer "I trust this sender". */
        private val BANK_STYLE_CARDS = setOf(
            "kyc-update", "reward-points", "fake-debit-reply", "fake-credit-sms", "bank-call-otp",
        )

        /** Title words that describe a STATE rather than a caller - compared after trimming punctuation, so
         *  "on hold", "On hold..." and "Ongoing call." all fall away and only real names get through. */
        private val GENERIC_CALL_TITLES = setOf(
            "dialing", "dialling", "calling", "ongoing call", "incoming call", "outgoing call", "call",
            "on hold", "connecting", "ringing", "phone", "wi-fi call", "wifi call", "video call",
            "conference call", "call ended", "voicemail", "emergency call", "hd call", "volte",
        )

        fun start(context: Context) {
            // A service started this way must call startForeground soon after. onCreate and
            // onStartCommand both do that.
            ContextCompat.startForegroundService(context, Intent(context, WatchService::class.java))
        }
    }
}
